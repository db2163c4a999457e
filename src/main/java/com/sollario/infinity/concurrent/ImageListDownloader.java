/*
 * Turns each URL in the downloads stack into a cached Volley image request. Both listeners are
 * empty because only the cache entry is wanted, and failures are dropped silently.
 */
package com.sollario.infinity.concurrent;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.Stack;

/**
 * Pre-downloads a list of image URLs into the request queue's cache, so that screens show them
 * without waiting. doDownload only queues the requests: the queue's own threads fetch them.
 */
public class ImageListDownloader {
	public Stack<String> downloads;

	public void doDownload() {
		if (downloads == null)
			return;
		RequestQueueSingleton queue = RequestQueueSingleton.getInstance();
		// If there is no request queue yet, nothing is fetched and nothing is retried later.
		if (queue.getRequestQueue() == null)
			return;
		// The stack is iterated bottom to top without popping, so the URLs stay in it and a second
		// call queues them all again.
		for (String url : downloads) {
			// A max width and height of 0 mean the image is decoded without a size limit.
			ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
				public void onResponse(Bitmap bitmap) {
				}
			}, 0, 0, null, null, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
				}
			});
			request.setShouldCache(true);
			queue.addToRequestQueue(request);
		}
	}
}
