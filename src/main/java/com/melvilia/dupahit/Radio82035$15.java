/*
 * Relays one StreamMetadataTask lookup back to Radio82035 for the item it was built with. The task
 * calls onError, if at all, before onStationInfo, so a failed lookup still reaches showTrackInfo
 * with StationInfo.empty().
 */
package com.melvilia.dupahit;

/**
 * Passes track load results for one AudioItem back to its Radio82035.
 */
final class Radio82035$15
        implements StreamMetadataTask.DownloadListener
{
    final Radio82035 radio;
    final AudioItem item;

    Radio82035$15(
            final Radio82035 radio,
            final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(
            final StationInfo audioTracks)
    {
        this.radio.showTrackInfo(this.item, audioTracks);
    }

    @Override
    public final void onError(
            final String feedHtml,
            final int errorCode)
    {
        // Only codes -3 and -1 keep the feed HTML. Other errors are dropped without telling the
        // radio anything.
        if (errorCode == -3 || errorCode == -1)
            this.radio.lastBadHtml = feedHtml;
    }
}
