package com.sollario.infinity.components.helpers;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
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
public class TrackingConfigurationDownloader {
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;

	protected PS_HttpRetrieverV25 downloader;

	public void downloadTrackingConfig() {
		final String url = application.getString(R.string.dns_root) + application.getString(R.string.urls_trackingConfig)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", application.getApplicationPlatform());
		downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				try {
					application.trackingConfigs = parseConfigs(new JSONObject(result));
				} catch (JSONException ex) {
					ex.printStackTrace();
					downloader.fileDidNotParse(application, url, "feeds", fromCache, false, false);
					successListener.failure();
					return;
				}
				downloader.fileParsedCorrectly(application, url, "feeds", fromCache);
				successListener.success();
			}

			@Override
			public void failed(DownloaderException ex) {
				successListener.failure();
			}

			@Override
			public void cancelled() {
				successListener.failure();
			}
		});
		downloader.execute();
	}

	protected ArrayList<TrackingConfig> parseConfigs(JSONObject json) throws JSONException {
		ArrayList<TrackingConfig> configs = new ArrayList<TrackingConfig>();
		JSONArray list = json.getJSONArray("trackingConfigs");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			TrackingConfig config = new TrackingConfig();
			config.provider = item.getString("provider");
			config.id = item.optString("id", null);
			JSONObject events = item.optJSONObject("events");
			if (events != null) {
				for (Iterator<String> names = events.keys(); names.hasNext(); ) {
					String name = names.next();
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
		return configs;
	}
}
