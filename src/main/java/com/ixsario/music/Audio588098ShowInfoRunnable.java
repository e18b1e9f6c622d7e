package com.ixsario.music;

/**
 * Opens the info dialog with only the title known. The other fields are cleared so values
 * from a previous track do not remain.
 */
final class Audio588098ShowInfoRunnable implements Runnable {
    final Audio588098 owner;
    final AudioItem item;

    Audio588098ShowInfoRunnable(Audio588098 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackDescription = "";
        owner.trackShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
