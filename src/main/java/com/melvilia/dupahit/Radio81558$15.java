package com.melvilia.dupahit;

final class Radio81558$15
        implements StreamMetadataTask.DownloadListener{

    Radio81558$15(Radio81558 a, AudioItem audioitem)
    {
       this.radio = a;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo trackdownloader)
    {
        // Hands the station info and the originating item to the activity for display.
        radio.showTrackInfo(item, trackdownloader);
    }

    @Override
    public final void onError(String s, int i)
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
