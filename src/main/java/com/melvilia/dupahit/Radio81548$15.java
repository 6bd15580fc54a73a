/*
 * Receives the outcome of a stream metadata download for one captured item and passes the station
 * info to the radio screen.
 */
package com.melvilia.dupahit;

final class Radio81548$15
  implements StreamMetadataTask.DownloadListener
{
  final Radio81548 radio;
  final AudioItem item;
  
  Radio81548$15(Radio81548 radio, AudioItem item)
  {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void onStationInfo(StationInfo info)
  {
    radio.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML on the radio; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
