package com.melvarel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET downloads. Each method returns null when the request fails or the server does not
 * answer 200.
 */
public class ServiceHandler {
	public static final String LOGTAG = "ZYGOLEX";
	private static final int TIMEOUT_MILLIS = 15000;

	public Bitmap DownloadImage(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = openGet(url);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOGTAG, "Image download failed, HTTP " + connection.getResponseCode() + ": " + url);
				return null;
			}
			in = connection.getInputStream();
			// null when the body is not an image
			return BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			Log.e(LOGTAG, "Image download failed: " + url + ": " + ex.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	public String DownloadJSON(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = openGet(url);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOGTAG, "Text download failed, HTTP " + connection.getResponseCode() + ": " + url);
				return null;
			}
			in = connection.getInputStream();
			return IOUtils.toString(in, "UTF-8");
		} catch (Exception ex) {
			Log.e(LOGTAG, "Text download failed: " + url + ": " + ex.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection openGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setDoInput(true);
		return connection;
	}
}
