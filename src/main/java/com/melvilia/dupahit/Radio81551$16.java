package com.melvilia.dupahit;

final class Radio81551$16 implements TrackInfoListener {
    final Radio81551 owner;
    final AudioItem item;
    Radio81551$16(Radio81551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the task cleared before the fields are filled. Dialog 2 is shown
     * last, so it reads the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.pendingTask = null;

        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingItem = null;

        owner.showDialog(2);
    }
}
