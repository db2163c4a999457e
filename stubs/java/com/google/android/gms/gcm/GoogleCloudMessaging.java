// Stand-in for Google's push service client (GCM) on this machine: it hands out a registration
// token and delivers nothing. Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("gcmStandIn", Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/** The device's registration token, the same one until unregister. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String token = prefs.getString("token", null);
		if (token == null) {
			token = "standin-" + UUID.randomUUID();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

	public synchronized void unregister() throws IOException {
		prefs.edit().remove("token").commit();
	}
}
