/*
 * A static check whether the device reports a network with internet capability. Each step of the
 * lookup returns false instead of throwing when a piece is missing.
 */
package com.gardalio.tvshowmovies1.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network reports internet capability. It does not check that the
     * internet is actually reachable.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null for a service the context cannot provide.
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        // No active network, for example in airplane mode, means no connection.
        if (network == null) return false;
        // This can be null when the network is lost between the two calls.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
