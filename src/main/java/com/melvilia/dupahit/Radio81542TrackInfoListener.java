/*
 * Receives the track info result for one item and fills the activity's display from it. It closes
 * dialog 3, clears the task and pending item, takes the title and description from the item and
 * the artist, album and year from the result, then opens dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81542TrackInfoListener
  implements TrackInfoListener
{

  final Radio81542 activity;

  private final AudioItem item;

  Radio81542TrackInfoListener(Radio81542 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the display, with artist, album and year left empty.
    if (ti != null)
    {
      activity.trackInfoArtist = ti.artist;
      activity.trackInfoAlbum = ti.album;
      activity.trackInfoYear = ti.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared even when a result arrives.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
