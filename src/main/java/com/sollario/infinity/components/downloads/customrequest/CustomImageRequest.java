/*
 * Extends Volley's ImageRequest so that, while the response is parsed, the caller also gets it as
 * a Cache.Entry with its URL and can store the image bytes itself. The bitmap still goes to the
 * normal listener.
 */
package com.sollario.infinity.components.downloads.customrequest;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.components.Listeners;

/**
 * Purpose: ImageRequest that also hands the Cache.Entry of a good response to
 * cacheListener, with the request URL, so the caller can store it.
 * */
public class CustomImageRequest extends ImageRequest {
    /**
     * Set after construction and before the request runs; if left null, only the bitmap is
     * delivered.
     */
    public Listeners.CacheListener cacheListener;

    public CustomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                              Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Response<Bitmap> result = super.parseNetworkResponse(response);
        // Only a response that decoded to a bitmap is handed on.
        if (result.isSuccess() && cacheListener != null) {
            Cache.Entry entry = result.cacheEntry;
            if (entry == null) {
                // "no-cache"/"no-store" responses give no entry; the data and headers are kept,
                // already expired.
                entry = new Cache.Entry();
                entry.data = response.data;
                entry.responseHeaders = response.headers;
                entry.allResponseHeaders = response.allHeaders;
            }
            // Runs on the thread that parses the response, before the bitmap is delivered, so the
            // listener must not touch views directly.
            cacheListener.cacheEntry(entry, getUrl());
        }
        return result;
    }
}
