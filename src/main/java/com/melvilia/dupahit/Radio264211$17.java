/*
 * Runnable that opens dialog 2 for an AudioItem without any looked-up metadata. It takes the title
 * and description from the item and leaves artist, album, year and shoutcast blank, after closing
 * dialog 3 and clearing the pending task.
 */
package com.melvilia.dupahit;

final class Radio264211$17
        implements Runnable {
    final Radio264211 radio;
    final AudioItem item;

    Radio264211$17(Radio264211 player, AudioItem audioItem) {
        radio = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
