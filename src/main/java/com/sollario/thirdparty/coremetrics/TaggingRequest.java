/*
 * Builds a query string for each event and sends it as one GET to the URL fixed at construction.
 * Each fire blocks until the response code arrives, and any status outside 2xx becomes an
 * IOException.
 */
package com.sollario.thirdparty.coremetrics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One CoreMetrics tag per fire: a GET to the tagging host. Ids and categories come URL-encoded
 * from the callers and are sent as they are. Fire off the main thread.
 */
public class TaggingRequest {
	protected final String taggingUrl;

	public TaggingRequest(String taggingUrl) {
		this.taggingUrl = taggingUrl;
	}

	/**
	 * Page view tag (tid=1).
	 */
	public void firePageview(String pageId, String categoryId, String userId) throws IOException {
		// Only userId is encoded here; pageId and categoryId are concatenated into the query
		// unchanged.
		send("tid=1&pi=" + pageId + "&cg=" + categoryId + "&cd=" + URLEncoder.encode(userId, "UTF-8"));
	}

	/**
	 * Conversion event tag (tid=14); actionType "1" starts a conversion, "2" completes it.
	 */
	public void fireConversionEvent(String eventId, String categoryId, String actionType, String points, String userId) throws IOException {
		send("tid=14&cid=" + eventId + "&cat=" + categoryId + "&cact=" + actionType + "&cpt=" + points + "&cd=" + URLEncoder.encode(userId, "UTF-8"));
	}

	protected void send(String query) throws IOException {
		// The connection carries no body; asking for the response code is what makes the request
		// go out.
		HttpURLConnection connection = (HttpURLConnection) new URL(taggingUrl + "?" + query).openConnection();
		try {
			int status = connection.getResponseCode();
			// For example, 204 passes, while 302 or 404 throws with the status and the query in
			// the message.
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " for tag " + query);
		} finally {
			connection.disconnect();
		}
	}
}
