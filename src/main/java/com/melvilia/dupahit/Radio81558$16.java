/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into the activity's
 * track-info fields, then swaps dialog 3 for dialog 2 so those fields are shown.
 */
package com.melvilia.dupahit;

final class Radio81558$16
        implements TrackInfoListener {

    Radio81558$16(Radio81558 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // The lookup has finished, so the task field is cleared first.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {

            radio.trackInfoArtist = trackInfo.artist;

            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            // A null result still opens the dialog, but with empty artist, album and year, so
            // values left from an earlier item are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio81558 radio;
    final AudioItem item;
}
