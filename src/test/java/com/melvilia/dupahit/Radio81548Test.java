package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Radio81548's own rule: its playlist manager names actions and broadcasts with getPrefix(), a
 * prefix of its own, and the screen must use the same names.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio81548Test {
    @Test
    public void refreshReachesTheManagerAndItsExpandedBroadcastReachesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Radio81548 screen = Robolectric.buildActivity(Radio81548.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Radio81548_PlaylistManager.getPrefix() + "action.EXPAND", expand.getAction());
        Robolectric.buildService(Radio81548_PlaylistManager.class).create().get().onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        Playlist expanded = Radio81548_PlaylistManager.getLastPlaylist();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertSame(expanded.getItem(0), ((PlaylistAdapter) rows.getAdapter()).getItem(0));
    }
}
