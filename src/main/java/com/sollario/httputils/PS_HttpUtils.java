/*
 * Wraps ConnectivityManager for two connectivity checks and normalizes URLs into the form the
 * retrievers use as a cache key. It also performs the blocking GET that both retrievers run on
 * their pool threads; get blocks on the network, so it belongs off the main thread.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollario.infinity.utils.StaticUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Connectivity checks and the plain HTTP GET that the retrievers share.
 */
public class PS_HttpUtils {
	/**
	 * Applied separately to connecting and to reading, in milliseconds.
	 */
	static final int TIMEOUT_MS = 15000;

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and a missing active network both read as offline in the two checks
		// above.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * The canonical form of a URL, under which its download is cached: trimmed, without a
	 * fragment, with the scheme and host in lower case.
	 */
	public static String normalizeUrl(String url) {
		String result = url.trim();
		int hash = result.indexOf('#');
		if (hash >= 0)
			result = result.substring(0, hash);
		int schemeEnd = result.indexOf("://");
		if (schemeEnd < 0)
			return result;
		int hostEnd = result.indexOf('/', schemeEnd + 3);
		if (hostEnd < 0)
			hostEnd = result.length();
		return result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
	}

	/** The body of a successful GET; any other answer throws. */
	public static byte[] get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			// Any status outside 200–299 surfaces as an IOException, so callers treat it like a
			// network failure.
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " for " + url);
			try (InputStream in = connection.getInputStream()) {
				return StaticUtils.readBytes(in);
			}
		} finally {
			// Runs after both a return and a throw, so the connection is released either way.
			connection.disconnect();
		}
	}
}
