/*
 * Takes the result of one tag lookup for an item, closes dialog 3, drops the finished task and
 * copies the tags into the radio's track-info fields. Dialog 2 is then opened to show those
 * fields. The title and description always come from the item itself, whatever tags were read.
 */
package com.melvilia.dupahit;

/**
 * Fills the radio's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio82035$16
        implements TrackInfoListener
{
    final Radio82035 radio;
    final AudioItem item;

    Radio82035$16(
            final Radio82035 radio,
            final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo)
    {
        final Radio82035 radio = this.radio;
        radio.removeDialog(3);
        radio.infoTask = null;
        // The title is taken from the item, so trackInfo.title is never read here.
        radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so that values from the previous track are
        // not shown.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // The scroll is reset so the newly filled text starts at its top.
        radio.trackInfoScrollY = 0;
        // The flags are set before showDialog(2), so they are already in place when the dialog
        // opens.
        radio.showingTrackInfo = true;
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }
}
