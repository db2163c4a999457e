/*
 * Unlike the other downloaders, it passes successListener straight to downloadConfiguration and
 * never waits for connectivity, so a failure stands until downloadTrackingConfig is called again.
 * read() turns each entry of trackingConfigs into a TrackingConfig with its named events.
 */
package com.sollario.infinity.components.helpers;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Downloads the tracking configuration (dns_root + urls_trackingConfig) into the application's
 * trackingConfigs, then calls success() or failure() once.
 */
public class TrackingConfigurationDownloader extends ConfigurationDownloader {

	public void downloadTrackingConfig() {
		downloadConfiguration(R.string.urls_trackingConfig, application.getApplicationPlatform(), successListener);
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		ArrayList<TrackingConfig> configs = new ArrayList<TrackingConfig>();
		// getJSONArray makes trackingConfigs required; without it the copy counts as unparsed and
		// failure() is heard.
		JSONArray list = json.getJSONArray("trackingConfigs");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			TrackingConfig config = new TrackingConfig();
			// provider is required for every entry, while id and the event fields fall back to
			// null.
			config.provider = item.getString("provider");
			config.id = item.optString("id", null);
			JSONObject events = item.optJSONObject("events");
			if (events != null) {
				for (Iterator<String> names = events.keys(); names.hasNext(); ) {
					String name = names.next();
					// Every value under events must be an object, or the whole read fails.
					JSONObject eventJson = events.getJSONObject(name);
					TrackingEvent event = new TrackingEvent();
					event.category = eventJson.optString("category", null);
					event.action = eventJson.optString("action", null);
					event.label = eventJson.optString("label", null);
					config.events.put(name, event);
				}
			}
			configs.add(config);
		}
		// Assigned only after every entry has parsed, so a failed read keeps the earlier list.
		application.trackingConfigs = configs;
	}
}
