/*
 * Reports whether the device has a connected network and whether that network is Wi-Fi. Each call
 * asks the system connectivity service again through the application context, so nothing is
 * cached.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether it is on Wi-Fi.
 */
public final class NetworkStatus {
    private NetworkStatus() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service lookup can yield null; both checks then report false rather than throw.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
