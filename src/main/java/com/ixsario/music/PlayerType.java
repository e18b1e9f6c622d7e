/*
 * Holds a single constant, STREAM, so every track takes the one playback path.
 */
package com.ixsario.music;

/**
 * How tracks reach the player; the audio service streams them (or plays their downloaded file).
 */
public enum PlayerType {
    STREAM
}
