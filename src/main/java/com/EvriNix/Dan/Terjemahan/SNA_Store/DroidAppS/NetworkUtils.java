/*
 * Checks connectivity through the ConnectivityManager of the context from App.getContext(), so it
 * can be called without an activity.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as unavailable; a network
        // that exists but is still connecting also gives false.
        return network != null && network.isConnected();
    }
}
