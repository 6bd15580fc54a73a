/*
 * Fills the activity's track info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, and clears the task and pending item. It then swaps dialog 3 for dialog 2, as
 * Radio81560$16 does when no track info arrives.
 */
package com.melvilia.dupahit;

final class Radio81560$17
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio81560 activity;
    final AudioItem item;

    Radio81560$17(Radio81560 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
