/*
 * Answers whether the device has a connected network, through the application context that init
 * stores; isConnected must not run before init, because the context field stays null until then
 * and the call would fail.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    /** The application context, handed over by AudioPlayerApplication at start. */
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network at all (null) counts as not connected, the same as a network that
        // exists but is not connected.
        return network != null && network.isConnected();
    }
}
