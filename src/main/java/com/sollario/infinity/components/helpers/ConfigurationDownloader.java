/*
 * Base of the configuration downloaders. A subclass supplies read() and calls
 * downloadConfiguration, which builds the URL, fetches it through PS_HttpRetrieverV25 under the
 * "feeds" cache name, parses it and reports pass or fail to the given listener.
 * waitForConnectivity lets a subclass answer a failure by waiting for the network, with
 * receiverRegistered guarding against a second registration. application and hostActivity must be
 * set before either method runs.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the configuration downloaders share: the download of one JSON configuration through the
 * feeds cache, and the receiver (conRec, on the host activity) that waits for connectivity.
 */
abstract class ConfigurationDownloader {
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;
	public Activity hostActivity;
	public boolean receiverRegistered;
	public BroadcastReceiver conRec;

	/**
	 * Held so the finished callback can report the parse result back to the retriever that fetched
	 * the file.
	 */
	protected PS_HttpRetrieverV25 downloader;

	/** Reads the downloaded configuration into the application. */
	protected abstract void read(JSONObject json) throws JSONException;

	/**
	 * Downloads dns_root + the URL setting urlId with {APPID} and {PLATFORMID} filled in. A copy
	 * that read() takes is kept and outcome hears success(); one that does not parse is dropped
	 * and, like a failed download, outcome hears failure().
	 */
	protected void downloadConfiguration(int urlId, String platform, final Listeners.PassFailListener outcome) {
		// Example: with dns_root "root/", a URL setting of "cfg/{APPID}/{PLATFORMID}", app id A
		// and platform "android", the URL is "root/cfg/A/android".
		final String url = application.getString(R.string.dns_root) + application.getString(urlId)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", platform);
		downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				try {
					// read() may have set some application fields before a JSONException stops it,
					// and those values stay set.
					read(new JSONObject(result));
				} catch (JSONException ex) {
					ex.printStackTrace();
					downloader.fileDidNotParse(application, url, "feeds", fromCache, false, false);
					outcome.failure();
					return;
				}
				downloader.fileParsedCorrectly(application, url, "feeds", fromCache);
				outcome.success();
			}

			@Override
			public void failed(DownloaderException ex) {
				// A failed or cancelled download reports failure exactly as a parse error does, so
				// callers cannot tell them apart.
				outcome.failure();
			}

			@Override
			public void cancelled() {
				outcome.failure();
			}
		});
		downloader.execute();
	}

	/**
	 * While offline and not yet waiting: registers conRec on the host activity, which unregisters
	 * itself and runs onConnected once connectivity returns.
	 */
	protected void waitForConnectivity(final Runnable onConnected) {
		// Returns at once when online or already waiting, so repeated failures register at most
		// one receiver.
		if (receiverRegistered || PS_HttpUtils.isNetworkAvailable(application))
			return;
		conRec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Connectivity broadcasts also arrive on disconnects, hence the availability
				// check; the flag ignores broadcasts that come after unregistering.
				if (receiverRegistered && PS_HttpUtils.isNetworkAvailable(context)) {
					hostActivity.unregisterReceiver(this);
					receiverRegistered = false;
					onConnected.run();
				}
			}
		};
		hostActivity.registerReceiver(conRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;
	}
}
