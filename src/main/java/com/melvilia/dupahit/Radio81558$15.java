package com.melvilia.dupahit;

final class Radio81558$15
        implements TrackDownloader.DownloadListener{

    Radio81558$15(Radio81558 a, AudioItem audioitem)
    {
       this.radio = a;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(Track trackdownloader)
    {
        // Hands the downloaded track and the originating item to the activity for display.
        radio.showTrackInfo(item, trackdownloader);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    final Radio81558 radio;
    final AudioItem item;
}
