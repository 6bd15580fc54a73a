/*
 * Handles a track-info lookup that could not run: dialog 3 is closed and the user is told, with
 * the previous track-info state kept.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track-info fields and showingTrackInfo are left
 * unchanged.
 */
final class Radio82035$18
        implements Runnable
{
    final Radio82035 radio;

    Radio82035$18(
            final Radio82035 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        final Radio82035 radio = this.radio;
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
