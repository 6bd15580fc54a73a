/*
 * Checks the two tag-reading tasks: StreamInfoTask takes a URL and AssetInfoTask takes an
 * AssetFileDescriptor. Tags are registered with ShadowMediaMetadataRetriever under the exact data
 * source each task should open. Each task must report exactly one TrackInfo to the listener, or
 * null when the source cannot be read.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {
	private final List<TrackInfo> results = new ArrayList<>();
	/**
	 * A method reference works because TrackInfoListener takes a single TrackInfo; every delivery
	 * lands in results.
	 */
	private final TrackInfoListener listener = results::add;

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	// Waits for doInBackground on AsyncTask's real executor, then delivers onPostExecute on the main looper.
	private static void finish(TrackInfoTask<?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertTags(TrackInfo info) {
		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void readsTagsOfRemoteFile() throws Exception {
		// The shadow retriever answers from this registration, so no server is contacted on port
		// 8000.
		addTags(DataSource.toDataSource("http://127.0.0.1:8000/track.mp3"));
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute("http://127.0.0.1:8000/track.mp3");
		finish(task);
		assertEquals(1, results.size());
		assertTags(results.get(0));
	}

	@Test
	public void unreadableFileGivesNull() throws Exception {
		// setDataSource on this source throws, and the task turns that into a null result rather
		// than an exception.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8000/bad.mp3"),
				new IllegalArgumentException("unreadable"));
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute("http://127.0.0.1:8000/bad.mp3");
		finish(task);
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}

	@Test
	public void readsTagsOfAsset() throws Exception {
		// 64 zero bytes are enough; the content is never parsed, since the shadow returns the
		// tags.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		// The shadow matches on descriptor, offset and length, so the tags are found only if the
		// task opens the asset at offset 16 with length 32, not the whole file.
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32));
		AssetInfoTask task = new AssetInfoTask(listener);
		task.execute(afd);
		finish(task);
		assertEquals(1, results.size());
		assertTags(results.get(0));
	}
}
