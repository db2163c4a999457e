/*
 * Process-wide factory for TaggingRequest objects. The Context form reads the tagging URL from
 * resources and stores it in the shared instance, so later calls to the no-argument form reuse it.
 */
package com.sollario.thirdparty.coremetrics;

import android.content.Context;

import com.sollario.infinity.R;

/**
 * Makes CoreMetrics tag requests for the tagging host named by R.string.urls_coreMetricsTagging.
 */
public class TaggingHttpClient {
	protected static TaggingHttpClient instance;

	/**
	 * Stays null until createRequest(Context) has run; the no-argument form hands on whatever is
	 * stored here.
	 */
	protected String taggingUrl;

	public static synchronized TaggingHttpClient getInstance() {
		if (instance == null)
			instance = new TaggingHttpClient();
		return instance;
	}

	public TaggingRequest createRequest(Context context) {
		taggingUrl = context.getString(R.string.urls_coreMetricsTagging);
		return createRequest();
	}

	/**
	 * A request to the tagging host of the last createRequest(Context).
	 */
	public TaggingRequest createRequest() {
		return new TaggingRequest(taggingUrl);
	}
}
