/*
 * Holds stateless helpers for hashing and URL coding, for file handling, and for device and screen
 * queries. Each works only from its arguments and the context it is given. The checked exceptions
 * of the MD5 and UTF-8 lookups are rethrown as IllegalStateException, so callers need not catch
 * them.
 */
package com.sollario.infinity.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers shared by the screens, the downloads and the reader.
 */
public class StaticUtils {
	private static final String TAG = "StaticUtils";

	public static boolean isNotEmptyOrNull(String value) {
		// Null and "" count as empty; a string of spaces does not.
		return value != null && value.length() > 0;
	}

	/** Hex MD5 of the string: the name under which a download is cached. */
	public static String makeMd5(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashing the UTF-8 bytes makes the same URL always give the same 32-character name.
			byte[] hash = digest.digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The query arguments of a URL, decoded, in the order they stand in the URL. A URL without a
	 * query gives an empty map. The map may be changed by the caller.
	 */
	public static Map<String, String> splitQuery(String url) {
		Map<String, String> args = new LinkedHashMap<>();
		int start = url.indexOf('?');
		if (start < 0)
			return args;
		for (String pair : url.substring(start + 1).split("&")) {
			// Empty pairs from "&&" or a trailing "&" are skipped.
			if (pair.length() == 0)
				continue;
			// Only the first '=' splits, so "a=b=c" gives a mapped to "b=c"; a pair without '='
			// maps to an empty value.
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// Decoding after splitting means an encoded %26 or %3D inside a value does not split
			// it. A repeated key keeps its last value but its first position.
			args.put(urlDecode(key), urlDecode(value));
		}
		return args;
	}

	public static String urlEncode(String value) {
		try {
			// Form-style encoding: a space becomes "+", which urlDecode turns back into a space.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String urlDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes a file, or a folder with all that it holds. */
	public static void deleteRecursive(File fileOrDirectory) {
		// listFiles gives null for a plain file, which ends the recursion; children go first
		// because a folder must be empty to be deleted. A failed delete is ignored.
		File[] children = fileOrDirectory.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	public static void copy(File source, File target) throws IOException {
		// The target is created or truncated, and both streams are closed even when copying fails.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			// read blocks until at least one byte arrives or the stream ends, so the loop stops
			// only at the end, when it returns -1.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
	}

	/** Everything left in the stream; the caller closes it. */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/** The file's text (UTF-8), or null when it cannot be read. */
	public static String loadFileAsString(Context context, String path) {
		// Any read failure, a missing file included, is logged and gives null.
		try (InputStream in = new FileInputStream(path)) {
			return new String(readBytes(in), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + path, e);
			return null;
		}
	}

	/** Width and height of the screen in pixels, in the current orientation, without the nav bar. */
	public static int[] getScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return new int[]{size.x, size.y};
	}

	public static float getScreenDensityScale(Context context) {
		// 1 on a baseline screen and 2 on one with twice the density, so 16 dp is 32 px at scale
		// 2.
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean hasNavBar(Resources resources) {
		// The system's own setting is looked up by name; an id of 0 means the device has no such
		// value, which counts as no navigation bar.
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && resources.getBoolean(id);
	}

	/** Height in pixels of the navigation bar in portrait, or in landscape. */
	public static int getNavigationBarHeight(Resources resources, boolean landscape) {
		int id = resources.getIdentifier(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
		// A missing resource gives 0 rather than throwing.
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string when the package cannot be found.
			return "";
		}
	}

	/** Whether Google Play services can be used on this device. */
	public static boolean checkPlayServices(Context context) {
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// Any result other than success, an outdated version included, is logged and treated as
		// unavailable.
		if (result != ConnectionResult.SUCCESS)
			Log.w(TAG, "Google Play services unavailable: " + result);
		return result == ConnectionResult.SUCCESS;
	}
}
