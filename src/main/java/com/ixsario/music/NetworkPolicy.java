/*
 * Checks the active network to decide whether the offline cache may use it: isAllowed accepts any
 * connected network, isWifiConnected only a connected Wi-Fi network.
 */
package com.ixsario.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the offline cache may use the network. Its static calls have no Context, so
 * AudioCacheService.onCreate gives it the application context.
 */
final class NetworkPolicy {
    /**
     * Must be set before either check runs; activeNetwork dereferences it without a null check.
     */
    static Context context;

    private NetworkPolicy() {
    }

    /** A connected network; AudioCacheService asks this before a download and before a delete. */
    static boolean isAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity manager both checks answer false, as if there were no network.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
