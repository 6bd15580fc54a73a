/*
 * Ends a track info lookup for one item without any fetched data. It clears the pending task and
 * item, fills the activity's fields from the item's title and description, and opens dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81542InfoRunnable
  implements Runnable
{

  final Radio81542 activity;

  private final AudioItem item;

  Radio81542InfoRunnable(Radio81542 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // avoid that a leftover of the last invocation is still around
    activity.removeDialog(3);
    // the lookup is over
    activity.trackInfoTask = null;
    activity.pendingItem = null;

    activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item are not shown.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset so the new info opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
