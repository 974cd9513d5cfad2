package com.soltevo.moha_lasquale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. They take no Context, so they ask the running application's services.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the active network is a connected Wi-Fi network.
     */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /**
     * The running application, from ActivityThread.currentApplication (the app declares no
     * Application class that could hold it).
     */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
