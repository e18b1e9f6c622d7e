package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static ShoutcastInfo emptyInfo() {
        return EMPTY;
    }

    public String getSongTitle() {
        return "";
    }
}
