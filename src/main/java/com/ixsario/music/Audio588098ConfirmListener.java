/*
 * Finishes a track-info lookup on the owning Audio588098. It dismisses dialog 3 and drops the task
 * reference, then copies the item's title and the fetched artist, album and year into the owner,
 * resets the description, shoutcast text and scroll position, and shows dialog 2.
 */
package com.ixsario.music;

final class Audio588098ConfirmListener implements TrackInfoCallback {
    final Audio588098 owner;
    final AudioItem item;

    Audio588098ConfirmListener(Audio588098 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with only the title filled in.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackDescription = "";
        owner.trackShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
