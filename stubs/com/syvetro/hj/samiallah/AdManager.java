// Stand-in: there is no ad service here. loadContentAd and refresh show no ad; they let the code run.
package com.syvetro.hj.samiallah;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
