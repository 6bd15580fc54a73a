/*
 * Opens the track-info view for one item without reading any tags. It closes dialog 3, drops the
 * running lookup and shows dialog 2 with only the item's title and description. The fields end up
 * as Radio82035$16 leaves them for a null result.
 */
package com.melvilia.dupahit;

/**
 * Shows the item's own title and description with every other track-info field blank.
 */
final class Radio82035$17
        implements Runnable
{
    final Radio82035 radio;
    final AudioItem item;

    Radio82035$17(
            final Radio82035 radio,
            final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        final Radio82035 radio = this.radio;
        radio.removeDialog(3);
        radio.infoTask = null;
        // Called before the fields are filled here, whereas the callback calls it after.
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
