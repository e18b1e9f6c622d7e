/*
 * Holds a station's status, listener counts, bitrate and current song title, and offers one shared
 * instance that stands for no data.
 */
package com.ixsario.music;

/** A SHOUTcast station's status as its 7.html page gives it. */
public class ShoutcastInfo {
    /**
     * Stands for "no status known"; the activity recognizes it by identity, so there is only this
     * one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * The title starts as an empty string, so an instance whose title was never set, EMPTY
     * included, returns that string rather than null.
     */
    String songTitle = "";

    public static ShoutcastInfo emptyInfo() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
