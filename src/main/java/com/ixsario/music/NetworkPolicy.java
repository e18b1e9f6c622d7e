package com.ixsario.music;

/** SKELETON ([cache] issue fills it). */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }

    static boolean isWifiConnected() {
        return false;
    }
}
