/*
 * Does the same field filling as the track-info listener but with no lookup result: only the
 * item's title and description are kept, artist, album, year and shoutcast text are emptied, and
 * dialog 2 is shown.
 */
package com.melvilia.dupahit;

final class Radio81548$17
  implements Runnable
{
  final Radio81548 radio;
  final AudioItem item;
  
  Radio81548$17(Radio81548 radio, AudioItem item)
  {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    
    radio.trackInfoTask = null;
    
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    
    radio.showDialog(2);
  }
}
