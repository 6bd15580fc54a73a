/*
 * doInBackground turns the stream address into the status address, reads at most MAX_BYTES of that
 * page and parses it. Each failing step stores its code in errorCode and returns null.
 * onPostExecute then reads url and errorCode on the UI thread, so these fields carry state from
 * one run to its callback, and a task serves a single execute.
 */
package com.melvilia.dupahit;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server. Its body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * On failure the listener first gets onError with the stream address given to execute and a code,
 * then StationInfo.empty().
 */
final class StreamMetadataTask extends TrackInfoTask<String, StationInfo> {
	/** The address is not an http(s) address with a host. */
	private static final int ERROR_UNKNOWN_URL = -1;
	/** The server could not be reached or read; may work next time. */
	private static final int ERROR_IO = -2;
	/** The server answered, but not with a status line. */
	private static final int ERROR_BAD_HTML = -3;

	/**
	 * Used for both the connect and each wait for data.
	 */
	private static final int TIMEOUT_MS = 10000;
	/**
	 * Caps the body that is read, so a server that answers with the audio stream instead of the
	 * page cannot keep the task reading without end.
	 */
	private static final int MAX_BYTES = 8192;
	// Shoutcast v1 servers send the page only to browsers; other agents get the stream.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

	/**
	 * Called on the UI thread: onError first when the lookup failed, then onStationInfo.
	 */
	interface DownloadListener {
		void onStationInfo(StationInfo info);
		void onError(String url, int code);
	}

	private final DownloadListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
	 * background visible in onPostExecute.
	 */
	private String url;
	/**
	 * Meaningful only when the result is null.
	 */
	private int errorCode;

	StreamMetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StationInfo doInBackground(String... params) {
		// Stored first so onError can report the address even when it cannot be parsed.
		url = params[0];
		URL statusUrl;
		try {
			URL streamUrl = new URL(url);
			String protocol = streamUrl.getProtocol();
			if (!("http".equals(protocol) || "https".equals(protocol))
					|| (streamUrl.getHost() == null) || (streamUrl.getHost().length() == 0)) {
				errorCode = ERROR_UNKNOWN_URL;
				return null;
			}
			statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			errorCode = ERROR_UNKNOWN_URL;
			return null;
		}
		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Any status other than 200, including a redirect the connection did not follow,
			// counts as ERROR_BAD_HTML rather than ERROR_IO.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_BAD_HTML;
				return null;
			}
			page = read(connection.getInputStream());
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			// disconnect runs on every exit, both after the body is read and after a failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Parsing runs after the connection is closed. A page without a valid status line is also
		// ERROR_BAD_HTML.
		StationInfo info = parse(page);
		if (info == null) {
			errorCode = ERROR_BAD_HTML;
		}
		return info;
	}

	@Override
	protected void onPostExecute(StationInfo info) {
		// On failure the code is reported first and the shared empty info is passed after it, so
		// onStationInfo is called exactly once either way.
		if (info == null) {
			listener.onError(url, errorCode);
			info = StationInfo.empty();
		}
		listener.onStationInfo(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Each read asks for no more than what is left under MAX_BYTES, so out never grows
			// past 8192 bytes. After eight full 1024-byte reads the loop stops even if more data
			// is waiting.
			while ((out.size() < MAX_BYTES) && ((count = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1)) {
				out.write(buffer, 0, count);
			}
			// The bytes are decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Returns null when the page holds no status line.
	 */
	private static StationInfo parse(String page) {
		String body = page;
		String lower = page.toLowerCase(Locale.US);
		// When the page has a body tag, only the body's contents are parsed. Without one, the
		// whole page is parsed.
		int bodyTag = lower.indexOf("<body");
		if (bodyTag >= 0) {
			// start is one past the '>' that ends the tag. If no '>' follows, indexOf returns -1
			// and start becomes 0.
			int start = lower.indexOf('>', bodyTag) + 1;
			// With no closing body tag, the text runs to the end of the page.
			int end = lower.indexOf("</body>", start);
			body = page.substring(start, end >= 0 ? end : page.length());
		}
		// The song title may hold commas, so the split stops at 7 fields.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// For example, "5,1,12,100,4,128,Artist - Song, Live" gives seven fields, the last being
		// "Artist - Song, Live". Six or fewer fields means there is no status line.
		if (fields.length < 7) {
			return null;
		}
		try {
			// Each number is trimmed before parsing, and a non-numeric field gives null. The title
			// goes through Html.fromHtml so entities such as &amp; become characters.
			return new StationInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
					Html.fromHtml(fields[6]).toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
