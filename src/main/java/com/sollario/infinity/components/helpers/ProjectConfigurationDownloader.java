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
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Downloads the project configuration (dns_root + urls_projectConfig), fills the application's
 * settings from it, names the root view and then downloads the root template, whose listener hears
 * templatesLoaded or errored. When the download fails while offline and there is no cached copy,
 * conRec waits on the host activity for connectivity and then calls successListener.success() so
 * the host restarts its setup; success() is heard for nothing else.
 */
public class ProjectConfigurationDownloader {
	public InfinityApplication application;
	public boolean usingFakeSplash;
	public Listeners.TemplatesListener templatesListener;
	public Listeners.PassFailListener successListener;
	public Activity hostActivity;
	public String screenHeight;
	public String screenWidth;
	public String landscapeWidth;
	public String landscapeHeight;
	public Listeners.RootViewListener rootViewIdListener;
	public boolean receiverRegistered;
	public BroadcastReceiver conRec;

	protected PS_HttpRetrieverV25 downloader;

	public void downloadConfig() {
		final String url = application.getString(R.string.dns_root) + application.getString(R.string.urls_projectConfig)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", application.getApplicationPlatform());
		downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				String rootViewId;
				try {
					rootViewId = readConfig(new JSONObject(result));
				} catch (JSONException ex) {
					ex.printStackTrace();
					downloader.fileDidNotParse(application, url, "feeds", fromCache, false, false);
					configFailed();
					return;
				}
				downloader.fileParsedCorrectly(application, url, "feeds", fromCache);
				rootViewIdListener.setRootViewId(rootViewId);
				ArrayList<Object> viewIds = new ArrayList<Object>();
				viewIds.add(rootViewId);
				application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
			}

			@Override
			public void failed(DownloaderException ex) {
				configFailed();
			}

			@Override
			public void cancelled() {
				configFailed();
			}
		});
		downloader.execute();
	}

	/**
	 * Fills the application's settings and returns the root view id.
	 */
	protected String readConfig(JSONObject json) throws JSONException {
		String rootViewId = json.getString("rootViewId");
		application.splashUrl = json.optString("splashUrl", null);
		application.splashDelay = json.optInt("splashDelay", application.splashDelay);
		application.dataCaptureUrl = json.optString("dataCaptureUrl", null);
		application.alwaysShowDataCapture = json.optBoolean("alwaysShowDataCapture");
		application.defaultPublication = json.optString("defaultPublication", null);
		application.readerComponentId = json.optString("readerComponentId", null);

		application.templateIds = new ArrayList<Object>();
		JSONArray templateIds = json.optJSONArray("templateIds");
		for (int i = 0; templateIds != null && i < templateIds.length(); i++)
			application.templateIds.add(templateIds.getString(i));

		application.imagesList = new Stack<String>();
		JSONArray images = json.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++)
			application.imagesList.push(images.getString(i));

		JSONObject pushSuite = json.optJSONObject("pushSuite");
		if (pushSuite != null) {
			PushSuiteConfig config = new PushSuiteConfig();
			config.mAppId = pushSuite.getString("appId");
			config.mKey = pushSuite.getString("key");
			config.mSecret = pushSuite.getString("secret");
			InfinityApplication.setPushSuiteConfig(config);
		}
		return rootViewId;
	}

	protected void configFailed() {
		templatesListener.errored();
		successListener.failure();
		// Only an offline failure waits for connectivity: a server that fails while online would
		// otherwise restart the setup over and over.
		if (!receiverRegistered && !PS_HttpUtils.isNetworkAvailable(application)) {
			conRec = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (receiverRegistered && PS_HttpUtils.isNetworkAvailable(context)) {
						hostActivity.unregisterReceiver(this);
						receiverRegistered = false;
						successListener.success();
					}
				}
			};
			hostActivity.registerReceiver(conRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
	}
}
