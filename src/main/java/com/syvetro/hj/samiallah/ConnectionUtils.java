package com.syvetro.hj.samiallah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. The application context is set by AndromoActivity.onCreate, the app's entry.
 */
public class ConnectionUtils {
    private static Context appContext;

    static void init(Context context) {
        appContext = context;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads need only a connection.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
