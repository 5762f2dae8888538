/*
 * Reports whether the device has a connected active network, using the application context so
 * callers need no Context.
 */
package com.jallefen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * Whether the active network is connected.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected.
        return info != null && info.isConnected();
    }
}
