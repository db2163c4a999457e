/*
 * Overrides only the page list address of the base downloader; everything else comes from
 * PS_EditionDownloader.
 */
package com.sollario.infinity.reader.downloads;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.download.PS_EditionDownloader;

/**
 * Downloads an edition from the app's content server: its page list is the one the reader opens
 * (urls_editionPages), so the reader finds the downloaded copy.
 */
public class InfinityEditionDownloader extends PS_EditionDownloader {

	@Override
	protected String getPageListUrl() {
		// context and edition come from the base class, and the cast requires the application to
		// be an InfinityApplication.
		InfinityApplication application = (InfinityApplication) context.getApplicationContext();
		// Each replace swaps every occurrence of its placeholder, and a template that lacks a
		// placeholder is left unchanged.
		String url = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionPages).replace("{EGUID}", edition.editionguid);
		url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
		url = url.replace("{APPID}", application.getString(R.string.config_appId));
		return url.replace("{PLATFORMID}", application.getApplicationPlatform());
	}
}
