/*
 * Checks StreamMetadataTask against a local HTTP server whose /7.html reply code and body each
 * test sets. run() starts the task on a URL, waits for it, then delivers its callbacks, which the
 * listener appends to calls in order. The tests cover a full status line, malformed or failed
 * replies (error -3), and addresses that are not http (error -1); each failure also reports the
 * shared empty StationInfo.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads them while the test thread sets them.
	 */
	private volatile int replyCode;
	private volatile String replyBody;
	/**
	 * Keeps callback order, so tests can check that each error comes before its info call.
	 */
	private final List<String> calls = new ArrayList<>();
	private StationInfo result;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which streamUrl() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the server's root /7.html answers; the stream path below must be dropped.
		server.createContext("/7.html", exchange -> {
			byte[] body = replyBody.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(replyCode, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/81540/live";
	}

	private void run(String url) throws Exception {
		StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.DownloadListener() {
			@Override
			public void onStationInfo(StationInfo info) {
				calls.add("info");
				result = info;
			}

			@Override
			public void onError(String url, int code) {
				calls.add("error " + url + " " + code);
			}
		});
		// doInBackground runs on AsyncTask's real executor; once get() returns, the result is posted,
		// and idling the paused main looper delivers it.
		task.execute(url);
		// Fails the test if the background work takes more than 20 s.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusLine() throws Exception {
		replyCode = 200;
		// The first six comma-separated numbers map in order to current, status, peak, max, unique
		// and bitrate; everything after the sixth comma is the title, commas included, with &amp;
		// decoded to &.
		replyBody = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,"
				+ "Band, The &amp; Co - Song</body></html>";
		run(streamUrl());
		assertEquals(List.of("info"), calls);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band, The & Co - Song", result.getSongTitle());
	}

	@Test
	public void badRepliesGiveCodeMinus3ThenEmpty() throws Exception {
		replyCode = 200;
		// "many" is not a number, the next body has only three fields and the third reply is a
		// 404, and each of these gives code -3.
		replyBody = "<html><body>12,1,30,many,9,128,Song</body></html>";
		run(streamUrl());
		replyBody = "<html><body>12,1,30</body></html>";
		run(streamUrl());
		replyCode = 404;
		replyBody = "Not found";
		run(streamUrl());
		String error = "error " + streamUrl() + " -3";
		assertEquals(List.of(error, "info", error, "info", error, "info"), calls);
		// assertSame shows the failures pass one shared empty instance, not a new object each
		// time.
		assertSame(StationInfo.empty(), result);
	}

	@Test
	public void nonHttpAddressGivesCodeMinus1() throws Exception {
		run("rtsp://127.0.0.1/live");
		run("not an address");
		// Both the rtsp scheme and a string that is no URL give -1, each followed by the empty
		// info.
		assertEquals(List.of("error rtsp://127.0.0.1/live -1", "info", "error not an address -1", "info"), calls);
		assertSame(StationInfo.empty(), result);
	}
}
