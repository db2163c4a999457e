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
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Subscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Downloads the purchases configuration (dns_root + urls_purchasesConfig) into the application's
 * purchaseOptions, purchasesURL, isGlobalAccess and globalPopupView, then calls success() or
 * failure() once. After an offline failure with no cached copy, conRec (registered on the host
 * activity) downloads it again when connectivity returns, without calling the listener again.
 */
public class PurchasesDownloader {
	public Activity hostActivity;
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;
	public String screenWidth;
	public String screenHeight;
	public boolean receiverRegistered;
	public BroadcastReceiver conRec;

	protected PS_HttpRetrieverV25 downloader;

	public void downloadPurchaseConfig() {
		download(successListener);
	}

	protected void download(final Listeners.PassFailListener listener) {
		final String url = application.getString(R.string.dns_root) + application.getString(R.string.urls_purchasesConfig)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", application.getPurchasedApplicationPlatform());
		downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				try {
					readConfig(new JSONObject(result));
				} catch (JSONException ex) {
					ex.printStackTrace();
					downloader.fileDidNotParse(application, url, "feeds", fromCache, false, false);
					configFailed(listener);
					return;
				}
				downloader.fileParsedCorrectly(application, url, "feeds", fromCache);
				if (listener != null)
					listener.success();
			}

			@Override
			public void failed(DownloaderException ex) {
				configFailed(listener);
			}

			@Override
			public void cancelled() {
				configFailed(listener);
			}
		});
		downloader.execute();
	}

	protected void readConfig(JSONObject json) throws JSONException {
		HashMap<String, PurchaseOptions> purchaseOptions = new HashMap<String, PurchaseOptions>();
		JSONArray list = json.optJSONArray("purchaseOptions");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			PurchaseOptions options = new PurchaseOptions();
			options.publicationGuid = item.getString("publicationGuid");
			options.isFreeAccess = item.optBoolean("isFreeAccess");
			options.isLoggedIn = item.optBoolean("isLoggedIn");
			options.popupViewUrl = item.optString("popupViewUrl", null);
			options.loggedInpopupviewurl = item.optString("loggedInpopupviewurl", null);
			JSONArray editions = item.optJSONArray("editions");
			for (int j = 0; editions != null && j < editions.length(); j++)
				options.editions.add(editions.getString(j));
			JSONArray subscriptions = item.optJSONArray("subscriptions");
			for (int j = 0; subscriptions != null && j < subscriptions.length(); j++) {
				Subscription subscription = new Subscription();
				subscription.access = subscriptions.getJSONObject(j).optBoolean("access");
				options.subscriptions.add(subscription);
			}
			purchaseOptions.put(options.publicationGuid, options);
		}
		application.purchaseOptions = purchaseOptions;
		application.purchasesURL = json.optString("purchasesURL", null);
		application.isGlobalAccess = json.optBoolean("isGlobalAccess", true);
		application.globalPopupView = json.optString("globalPopupView", null);
	}

	protected void configFailed(Listeners.PassFailListener listener) {
		if (!receiverRegistered && !PS_HttpUtils.isNetworkAvailable(application)) {
			conRec = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (receiverRegistered && PS_HttpUtils.isNetworkAvailable(context)) {
						hostActivity.unregisterReceiver(this);
						receiverRegistered = false;
						download(null);
					}
				}
			};
			hostActivity.registerReceiver(conRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
		if (listener != null)
			listener.failure();
	}
}
