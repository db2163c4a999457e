/*
 * Registers and unregisters the device for pushes, and remembers the user's push choice in private
 * shared preferences. registerDevice and unregisterDevice queue their work on one background
 * thread, so calls run one at a time in the order they were made. Each talks to the push service
 * and then to the push-suite server through post, and answer reports the outcome on the main
 * thread. The token saved after a successful registration is the one a later unregistration sends
 * to the server.
 */
package com.sollario.infinity.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.pushsdk.Interfaces;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push registration: the push service hands out the device's token, which is then registered
 * with the push-suite server (POST dns_root + urls_pushRegister, form fields appId, key, secret,
 * token, os). Also keeps the user's answer to the push prompt.
 */
public class InfinityPushSDK {
	static final String PREFS = "pushPreferences";
	static final String KEY_PREFERENCE = "userPreference";
	static final String KEY_TOKEN = "registrationToken";
	/**
	 * Applied to connecting and to reading separately, so one request can take up to about 30
	 * seconds.
	 */
	static final int TIMEOUT_MS = 15000;
	/**
	 * A single thread keeps a registration and an unregistration from running at the same time and
	 * keeps them in call order.
	 */
	static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/** Whether the user has answered the push prompt (either way). */
	public static boolean checkUserPreference(Context context) {
		// Tests only that a value is stored, not whether it is true or false.
		return prefs(context).contains(KEY_PREFERENCE);
	}

	public static void setUserPreference(Context context, boolean receivePushes) {
		prefs(context).edit().putBoolean(KEY_PREFERENCE, receivePushes).apply();
	}

	/** Registers the device off the main thread; the listener, if any, hears the outcome on the main thread. */
	public static void registerDevice(Context context, final String operatingSystem, final Interfaces.SuccessListener listener) {
		final Context app = context.getApplicationContext();
		EXECUTOR.execute(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					// register blocks on the network, which is why this runs on the executor; an
					// IOException here skips the server post and reports failure.
					String token = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.push_senderId));
					ok = post(app, R.string.urls_pushRegister, token, operatingSystem);
					// The token is stored only once the server has accepted it, so
					// unregisterDevice later sends the server that same token.
					if (ok) {
						prefs(app).edit().putString(KEY_TOKEN, token).apply();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				answer(listener, ok);
			}
		});
	}

	/** Unregisters the device registered by registerDevice, off the main thread. */
	public static void unregisterDevice(Context context, final String operatingSystem, final Interfaces.SuccessListener listener) {
		final Context app = context.getApplicationContext();
		EXECUTOR.execute(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					String token = prefs(app).getString(KEY_TOKEN, null);
					// With no stored token, the server post is skipped and ok is true, so only the
					// push service unregistration runs.
					ok = token == null || post(app, R.string.urls_pushUnregister, token, operatingSystem);
					if (ok) {
						GoogleCloudMessaging.getInstance(app).unregister();
						// The token is removed only after the push service unregistration has
						// returned.
						prefs(app).edit().remove(KEY_TOKEN).apply();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				answer(listener, ok);
			}
		});
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Posts the device to the push-suite server; false without a push-suite configuration or on an error status. */
	static boolean post(Context context, int urlId, String token, String operatingSystem) throws IOException {
		PushSuiteConfig config = InfinityApplication.getPushSuiteConfig();
		// Without a push-suite configuration nothing is sent and the call counts as a failure,
		// except for an unregistration with no stored token, which never gets here.
		if (config == null) {
			return false;
		}
		// Each value is URL-encoded and a null one is sent empty, giving
		// appId=...&key=...&secret=...&token=...&os=...
		String body = "appId=" + encode(config.mAppId) + "&key=" + encode(config.mKey) + "&secret=" + encode(config.mSecret)
				+ "&token=" + encode(token) + "&os=" + encode(operatingSystem);
		HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.dns_root) + context.getString(urlId)).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the request and waits for the answer. Only a 2xx status counts
			// as success; network errors propagate as IOException to the runnable, which reports
			// failure.
			int status = connection.getResponseCode();
			return status >= 200 && status < 300;
		} finally {
			// Runs even when writing or reading throws.
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		return value == null ? "" : StaticUtils.urlEncode(value);
	}

	private static void answer(final Interfaces.SuccessListener listener, final boolean ok) {
		// Without a listener there is nothing to report. Otherwise the result is posted to the
		// main looper so the callbacks can touch views.
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ok) {
					listener.onSuccess();
				} else {
					listener.onFailure();
				}
			}
		});
	}
}
