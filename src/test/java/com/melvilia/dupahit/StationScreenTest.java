package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each station, opened from the start screen as a user does, plays its first row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {Radio81540.class},
            {Radio81541.class},
            {Radio81542.class},
            {Radio81548.class},
            {Radio81550.class},
            {Radio81551.class},
            {Radio81553.class},
            {Radio81555.class},
            {Radio81556.class},
            {Radio81558.class},
            {Radio81559.class},
            {Radio81560.class},
            {Radio81561.class},
            {Radio81564.class},
            {Radio81565.class},
            {Radio82032.class},
            {Radio82034.class},
            {Radio82035.class},
            {Radio264209.class},
            {Radio82036.class},
            {Radio264210.class},
            {Radio82038.class},
            {Radio264211.class},
        });
    }

    private final Class<? extends AndromoActivity> station;

    public StationScreenTest(Class<? extends AndromoActivity> station) {
        this.station = station;
    }

    @Test
    public void opensFromTheStartScreenAndPlaysItsFirstRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));

        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter titles = list.getAdapter();
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0).loadLabel(app.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(titles.getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(station.getName(), opened.getComponent().getClassName());

        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(station, opened).setup();
        AndromoActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
            // What the screen started on opening (an auto-play, say) is left out: the tap below plays.
        }
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioItem first = ((PlaylistAdapter) rows.getAdapter()).getItem(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(first, service.getCurrentItem());
        // Closed, so its receivers leave the process-wide LocalBroadcastManager before the next test.
        controller.pause().stop().destroy();
    }
}
