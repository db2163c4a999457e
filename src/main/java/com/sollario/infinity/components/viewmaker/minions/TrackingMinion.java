/*
 * Builds each hit's query string from its parts; send then adds the property ids and the client id
 * and queues a GET on one background thread, and nothing waits for the result.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Analytics hits, sent by the app itself: one GET per screen view or event to
 * R.string.urls_analytics, with tid = the ids of the app's "Google Analytics" TrackingConfigs
 * (comma separated), cid = this run's client id, cd = the screen name, and t = screenview or event
 * (ec/ea/el = category/action/label). Nothing is sent while the app holds no such config.
 */
public class TrackingMinion {
	protected static final String TAG = "TrackingMinion";
	/**
	 * One thread sends the hits one by one, in the order they were queued, off the calling thread.
	 */
	protected static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
	/**
	 * Made once per process, so every hit of one run has the same client id.
	 */
	protected static final String CLIENT_ID = UUID.randomUUID().toString();

	/**
	 * Shared by every caller; events carry the last name set, or an empty cd before any is set.
	 */
	protected static String screenName;

	public static void setScreenName(String name) {
		screenName = name;
	}

	public static void trackPageSession(Context context, String pageName) {
		// The page name goes into cd directly; screenName is not changed.
		send("t=screenview&cd=" + encode(pageName));
	}

	public static void trackEvent(String eventName) {
		send("t=event&ec=App&ea=" + encode(eventName) + "&cd=" + encode(screenName));
	}

	/**
	 * An event hit for the event of a TrackingConfig, with each value of the bundle as a parameter
	 * of its own name.
	 */
	public static void trackSpecialOnGA(TrackingEvent event, Bundle values) {
		StringBuilder hit = new StringBuilder("t=event&ec=" + encode(event.category) + "&ea=" + encode(event.action)
				+ "&el=" + encode(event.label) + "&cd=" + encode(screenName));
		if (values != null) {
			for (String key : values.keySet())
				hit.append('&').append(encode(key)).append('=').append(encode(String.valueOf(values.get(key))));
		}
		send(hit.toString());
	}

	protected static void send(String hit) {
		InfinityApplication application = InfinityApplication.getInstance();
		StringBuilder ids = new StringBuilder();
		if (application.trackingConfigs != null) {
			for (TrackingConfig config : application.trackingConfigs) {
				if ("Google Analytics".equalsIgnoreCase(config.provider) && config.id != null)
					ids.append(ids.length() > 0 ? "," : "").append(config.id);
			}
		}
		// Without an id, no request is made and the hit is lost.
		if (ids.length() == 0)
			return;
		// Ids "A" and "B" give tid=A%2CB, as Uri.encode escapes the comma.
		final String url = application.getString(R.string.urls_analytics) + "?v=1&tid=" + encode(ids.toString()) + "&cid=" + CLIENT_ID + "&" + hit;
		SENDER.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						// Reading the response code sends the request; the body is never read.
						connection.getResponseCode();
					} finally {
						connection.disconnect();
					}
				} catch (Exception ex) {
					// A failed hit is logged and not retried.
					Log.w(TAG, "Hit not sent: " + url, ex);
				}
			}
		});
	}

	protected static String encode(String value) {
		// Null becomes an empty parameter value.
		return value == null ? "" : Uri.encode(value);
	}
}
