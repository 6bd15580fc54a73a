/*
 * Checks Playlist's navigation, lookup and track-type rules under Robolectric. Every test uses a
 * four-track playlist that fourTracks builds fresh, so no test sees another test's index or mode
 * changes. Tests set repeatMode and shuffleMode directly as fields, drive next and previous, and
 * read the result back through getCurrentIndex. The lookup test compares two separately built
 * playlists. The expandable test wraps the app's resources in a ContextWrapper to feed a different
 * type array.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules the station screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used as the Context whose real resource arrays isExpandable
     * reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistBuilder fourTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.melvilia.dupahit.Radio81551", "Radio81551/radio_playlist_12");
        // The type strings are in mixed case, so the later checks on items 1 and 2 show that
        // "Asset" and "DOWNLOADABLE" still parse to their types; the third array is four nulls.
        return builder.addTracks(new String[] {"a", "b", "c", "d"}, new String[] {"A", "B", "C", "D"}, new String[4], new String[] {"live", "Asset", "DOWNLOADABLE", "expandable"});
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fourTracks().build();
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat OFF, next from the last index returns false and leaves the index at 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 goes back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on a COMPLETED advance: index 1 stays 1, while a MANUAL next
        // still moves it from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // At index 0 with repeat OFF, previous returns false and does not wrap.
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        Playlist playlist = fourTracks().build();
        // Starting at 2, each of the three next calls must succeed and land on an unvisited index,
        // so the set reaches 4; a fourth call fails, and previous walks back along the same
        // shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        played.add(2);
        int[] order = new int[4];
        order[0] = 2;
        for (int i = 1; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            order[i] = playlist.getCurrentIndex();
            played.add(order[i]);
        }
        assertEquals(4, played.size());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(order[3], playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(order[2], playlist.getCurrentIndex());

        // Back on the last shuffled track with ALL_TRACKS, next returns to order[0], the track the
        // shuffle started from.
        playlist.setCurrentIndex(order[3]);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(order[0], playlist.getCurrentIndex());
    }

    @Test
    public void lookupsFindTheSamePlaylistAndItem() {
        Playlist playlist = fourTracks().build();
        Playlist rebuilt = fourTracks().build();
        // Two playlists built from the same arguments satisfy matches but not isEqualTo; null and
        // a playlist with a different folder never match.
        assertTrue(playlist.matches(rebuilt));
        assertFalse(playlist.isEqualTo(rebuilt));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.matches(new Playlist.PlaylistBuilder("com.melvilia.dupahit.Radio81551", "Radio81551/radio_playlist_13").build()));

        // The item comes from the separately built playlist, yet indexOf still finds it at 2; an
        // empty item and an unknown uri give -1.
        assertEquals(2, playlist.indexOf(rebuilt.getItem(2)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(3, playlist.indexOfUri("d"));
        assertEquals(-1, playlist.indexOfUri("e"));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(playlist.getItem(0), null));
        // Past the end, getItem returns null instead of throwing.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void trackTypesDecideWhatAnItemIsAndWhetherAListIsExpandable() {
        Playlist playlist = fourTracks().build();
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertFalse(playlist.getItem(1).isWebLink());
        assertTrue(playlist.getItem(2).isDownloadable());
        // An unrecognised type string falls back to LIVE.
        assertEquals(TrackType.LIVE, TrackType.parse("unknown"));

        // The app's real Radio81551 type array holds no expandable entry; the wrapper below
        // replaces only that array with one that does, which turns the result true.
        assertFalse(Playlist.isExpandable(app, R.array.Radio81551_track_types, R.array.Radio81551_track_files));
        ContextWrapper withFeed = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                // Built from the same assets, metrics and configuration, so every lookup other
                // than the type array behaves as the app's own.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return (id == R.array.Radio81551_track_types) ? new String[] {"live", "Expandable"} : super.getStringArray(id);
                    }
                };
            }
        };
        assertTrue(Playlist.isExpandable(withFeed, R.array.Radio81551_track_types, R.array.Radio81551_track_files));
    }
}
