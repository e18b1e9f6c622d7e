package com.ixsario.music;

/**
 * Fills the owner's info fields from a track lookup, removes dialog 3 and opens dialog 2.
 */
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
        Audio588098.access$5300(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio588098.access$5100(owner);
        owner.infoRequested = true;
        Audio588098.access$5500(owner);
        owner.showDialog(2);
    }
}
