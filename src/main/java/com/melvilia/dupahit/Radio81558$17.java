/*
 * Runnable that opens the track-info dialog for an item with only its own title and description,
 * after clearing the lookup task and the artist, album, year and shoutcast fields.
 */
package com.melvilia.dupahit;

final class Radio81558$17
        implements Runnable {

    Radio81558$17(Radio81558 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }


    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll is reset so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio81558 radio;
    final AudioItem item;
}
