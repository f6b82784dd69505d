// Audio621236 calls android.support.v4.view.g.b/a; the support library has no such class, so it lives here.
package android.support.v4.view;

import android.view.MenuItem;

import com.syvetro.hj.samiallah.R;

/**
 * Refresh progress on a menu item.
 */
public class g {

    /**
     * Shows an indeterminate progress as the item's action view.
     */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.menu_progress);
    }

    /**
     * Takes the progress away.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
