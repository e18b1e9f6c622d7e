package com.ixsario.music;

/**
 * Opens the info dialog with only title and path known. The other fields are cleared so values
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
        Audio588098.access$5300(owner);
        Audio588098.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio588098.access$5100(owner);
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
