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
        // Clears earlier values first, so fields from a previous track never carry over.
        Radio81558.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty rather than
        // null.
        if (trackInfo != null)
        {

            radio.trackInfoArtist = trackInfo.artist;

            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio81558.fillTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio81558.showTrackInfoViews(radio);
        radio.showDialog(2);
    }

    final Radio81558 radio;
    final AudioItem item;
}
