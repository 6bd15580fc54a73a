/*
 * Shows dialog 2 for one audio item using only its title and description, after removing dialog 3,
 * clearing the pending task and item, and blanking the other track fields.
 */
package com.melvilia.dupahit;

final class Radio82032$17 implements Runnable {
    final Radio82032 outer;
    final AudioItem item;

    Radio82032$17(Radio82032 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
