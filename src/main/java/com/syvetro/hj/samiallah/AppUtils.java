/*
 * Looks up the application's name: getAppNameId gives the label's string resource, and getAppName
 * turns any string id into text.
 */
package com.syvetro.hj.samiallah;

import android.content.Context;

public class AppUtils {

    /**
     * The string resource of the application's label.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
