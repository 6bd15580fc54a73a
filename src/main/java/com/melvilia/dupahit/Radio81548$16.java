/*
 * Closes dialog 3, fills the radio's track-info fields for the captured item from a lookup result,
 * clears the pending task and item, and shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81548$16
  implements TrackInfoListener
{
  final Radio81548 radio;
  final AudioItem item;
  
  Radio81548$16(Radio81548 radio, AudioItem item)
  {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    
    radio.trackInfoTask = null;
    
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty; title and description always come from
    // the item, and the scroll position starts at 0.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    

    radio.trackInfoItem = null;
    radio.showDialog(2);
  }
}
