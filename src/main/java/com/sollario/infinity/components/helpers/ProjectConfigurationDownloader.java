/*
 * Fields screenWidth, screenHeight, landscapeWidth, landscapeHeight, templatesListener and
 * rootViewIdListener must be set before downloadConfig, along with the inherited ones. read() runs
 * first and stores rootViewId, which success() then passes to rootViewIdListener and as the only
 * view id to downloadTemplates. A failure reports errored() and failure() before it may start
 * waiting for connectivity.
 */
package com.sollario.infinity.components.helpers;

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
public class ProjectConfigurationDownloader extends ConfigurationDownloader {
	public boolean usingFakeSplash;
	public Listeners.TemplatesListener templatesListener;
	/**
	 * The four sizes are passed unchanged, as strings, to downloadTemplates.
	 */
	public String screenHeight;
	public String screenWidth;
	public String landscapeWidth;
	public String landscapeHeight;
	public Listeners.RootViewListener rootViewIdListener;

	/** The root view id of the configuration read last. */
	protected String rootViewId;

	public void downloadConfig() {
		downloadConfiguration(R.string.urls_projectConfig, application.getApplicationPlatform(), new Listeners.PassFailListener() {
			@Override
			public void success() {
				rootViewIdListener.setRootViewId(rootViewId);
				// A one-element list: only the root template is requested here.
				ArrayList<Object> viewIds = new ArrayList<Object>();
				viewIds.add(rootViewId);
				application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
			}

			@Override
			public void failure() {
				configFailed();
			}
		});
	}

	/**
	 * Fills the application's settings and keeps the root view id.
	 */
	@Override
	protected void read(JSONObject json) throws JSONException {
		// getString throws when rootViewId is missing, so such a configuration counts as unparsed
		// and takes the failure path.
		rootViewId = json.getString("rootViewId");
		application.splashUrl = json.optString("splashUrl", null);
		// A missing splashDelay keeps the application's current value, while missing optString
		// fields become null and alwaysShowDataCapture becomes false.
		application.splashDelay = json.optInt("splashDelay", application.splashDelay);
		application.dataCaptureUrl = json.optString("dataCaptureUrl", null);
		application.alwaysShowDataCapture = json.optBoolean("alwaysShowDataCapture");
		application.defaultPublication = json.optString("defaultPublication", null);
		application.readerComponentId = json.optString("readerComponentId", null);

		// Fresh collections on every read, so entries from an earlier configuration never linger;
		// a missing array leaves its collection empty rather than null.
		application.templateIds = new ArrayList<Object>();
		JSONArray templateIds = json.optJSONArray("templateIds");
		for (int i = 0; templateIds != null && i < templateIds.length(); i++)
			application.templateIds.add(templateIds.getString(i));

		// Images are pushed in JSON order, so popping the stack yields the last image first.
		application.imagesList = new Stack<String>();
		JSONArray images = json.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++)
			application.imagesList.push(images.getString(i));

		JSONObject pushSuite = json.optJSONObject("pushSuite");
		// Without pushSuite, the earlier config stays as it was; when pushSuite is present, all
		// three keys are required or the whole read fails.
		if (pushSuite != null) {
			PushSuiteConfig config = new PushSuiteConfig();
			config.mAppId = pushSuite.getString("appId");
			config.mKey = pushSuite.getString("key");
			config.mSecret = pushSuite.getString("secret");
			InfinityApplication.setPushSuiteConfig(config);
		}
	}

	protected void configFailed() {
		// Both listeners hear the failure first, so the host sees it even if a reconnect later
		// calls success().
		templatesListener.errored();
		successListener.failure();
		// Only an offline failure waits for connectivity: a server that fails while online would
		// otherwise restart the setup over and over.
		waitForConnectivity(new Runnable() {
			@Override
			public void run() {
				successListener.success();
			}
		});
	}
}
