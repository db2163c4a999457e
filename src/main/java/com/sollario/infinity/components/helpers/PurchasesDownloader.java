/*
 * download() carries the listener through to success or configFailed, and the retry after a
 * reconnect passes null, so the original listener hears one outcome only. read() rebuilds
 * purchaseOptions as a map from publicationGuid to options, then sets the global fields.
 */
package com.sollario.infinity.components.helpers;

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
public class PurchasesDownloader extends ConfigurationDownloader {
	public String screenWidth;
	public String screenHeight;

	public void downloadPurchaseConfig() {
		download(successListener);
	}

	protected void download(final Listeners.PassFailListener listener) {
		downloadConfiguration(R.string.urls_purchasesConfig, application.getPurchasedApplicationPlatform(), new Listeners.PassFailListener() {
			@Override
			public void success() {
				// The listener is null on the reconnect retry, so a late success is silent.
				if (listener != null)
					listener.success();
			}

			@Override
			public void failure() {
				configFailed(listener);
			}
		});
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		// Built locally and assigned only at the end, so a JSONException leaves the application's
		// previous map and global fields in place.
		HashMap<String, PurchaseOptions> purchaseOptions = new HashMap<String, PurchaseOptions>();
		JSONArray list = json.optJSONArray("purchaseOptions");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			PurchaseOptions options = new PurchaseOptions();
			// A missing publicationGuid fails the whole read; with a duplicate guid, the later
			// entry replaces the earlier one in the map.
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
				// Only access is kept from each subscription; an element that is not an object
				// makes the read fail.
				subscription.access = subscriptions.getJSONObject(j).optBoolean("access");
				options.subscriptions.add(subscription);
			}
			purchaseOptions.put(options.publicationGuid, options);
		}
		application.purchaseOptions = purchaseOptions;
		application.purchasesURL = json.optString("purchasesURL", null);
		// Defaults to true when absent, unlike the per-publication flags, which default to false.
		application.isGlobalAccess = json.optBoolean("isGlobalAccess", true);
		application.globalPopupView = json.optString("globalPopupView", null);
	}

	protected void configFailed(Listeners.PassFailListener listener) {
		// The retry goes through download(null). If it fails while still offline,
		// configFailed(null) waits again, repeating until a download succeeds or a failure happens
		// while online.
		waitForConnectivity(new Runnable() {
			@Override
			public void run() {
				download(null);
			}
		});
		if (listener != null)
			listener.failure();
	}
}
