package com.melvilia.dupahit;

/**
 * Shows the item's own title and description with every other track-info field blank.
 */
final class TrackInfoRefreshTask
        implements Runnable
{
    final Radio82035 radio;
    final AudioItem item;

    TrackInfoRefreshTask(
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
        radio.setControlsVisibility();
        // Called before the fields are filled here, whereas the callback calls it after.
        radio.updateTrackInfoRefresh();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.setTrackDetails();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
