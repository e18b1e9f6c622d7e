package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
