/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and shoutcast empty.
 */
package com.melvilia.dupahit;

final class Radio81551$17 implements Runnable {
    final Radio81551 owner;
    final AudioItem item;
    Radio81551$17(Radio81551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending task and item are cleared before dialog 2 opens, so
        // it reads these values.
        owner.removeDialog(3);

        owner.pendingTask = null;

        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
