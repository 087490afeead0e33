/*
 * Fetches a URL's body with one HTTP GET and returns it either decoded as a bitmap or as UTF-8
 * text. Both public methods share download. It opens the connection through openGet, rejects any
 * status other than 200, and reads the whole body into memory. Its finally block closes the stream
 * and disconnects on every path.
 */
package com.melvarel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET downloads. Each method returns null when the request fails or the server does not
 * answer 200.
 */
public class ServiceHandler {
	public static final String LOGTAG = "ZYGOLEX";
	private static final int TIMEOUT_MILLIS = 15000;

	public Bitmap DownloadImage(String url) {
		byte[] body = download(url);
		// null when the download failed or the body is not an image
		return (body == null) ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
	}

	public String DownloadJSON(String url) {
		byte[] body = download(url);
		// Decoded as UTF-8 whatever charset the server declares.
		return (body == null) ? null : new String(body, StandardCharsets.UTF_8);
	}

	private static byte[] download(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = openGet(url);
			// getResponseCode sends the request, so connect and I/O errors surface here and are
			// caught below like any other failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOGTAG, "Download failed, HTTP " + connection.getResponseCode() + ": " + url);
				return null;
			}
			in = connection.getInputStream();
			// The whole body is held in memory as one array before it is returned.
			return IOUtils.toByteArray(in);
		} catch (Exception ex) {
			Log.e(LOGTAG, "Download failed: " + url + ": " + ex.getMessage());
			return null;
		} finally {
			// Also runs after the early return on a non-200 status, when in is still null;
			// closeQuietly accepts null.
			IOUtils.closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection openGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		// Both limits are 15 seconds: one bounds the connect, the other each wait for data, so a
		// stalled server ends in a caught exception and null.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setDoInput(true);
		return connection;
	}
}
