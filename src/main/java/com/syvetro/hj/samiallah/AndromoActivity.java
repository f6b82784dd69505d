package com.syvetro.hj.samiallah;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through the subclass, puts up the
 * toolbar as the support action bar and, once created, hands the toolbar colour to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity named as a parent of a screen exists in this app.
     */
    public static class ParentChecker {
        /**
         * True when a class named by the activity's getParentClassNamesArray() is an activity of
         * this app. The style name is not used here.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        try {
                            activity.getPackageManager().getActivityInfo(
                                    new ComponentName(activity, name), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not an activity of this app; try the next name.
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate before the subclass looks its views up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when a parent screen exists, which gives the toolbar an Up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the subclass colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The title and type analytics would report. There is no analytics service, so nothing reads
     * them.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionUtils.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's views exist by now, so the toolbar colour (colorPrimary under the theme named
     * by toolbar_theme, -1 when that attribute is not set) is handed over with no body colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(toolbarTheme != 0 ? ThemeUtils.getThemeColor(this, toolbarTheme) : -1, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Receives the toolbar colour and the body colour, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
    }

    /**
     * Hook for loading ads late. There is no ad service here, so nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the subclass's menu creation. The app has no shared menu entries, so the flag asking
     * for them adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
