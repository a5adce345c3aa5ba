/*
 * Answers whether a network is connected right now. It asks the system connectivity service
 * through the context AndromoApplication hands out, so callers need no Context of their own.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private NetworkChecker() {}

    /** Whether the device has a connected network now. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network, so the result
        // is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
