/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and shoutcast after dropping the pending task and item.
 */
package com.melvilia.dupahit;

final class Radio82034$17 implements Runnable {

    final Radio82034 activity;

    final AudioItem item;

    Radio82034$17(Radio82034 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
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
}
