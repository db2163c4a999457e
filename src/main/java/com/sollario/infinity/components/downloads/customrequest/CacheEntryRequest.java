/*
 * Wraps a Volley GET so the caller receives the raw response as a Cache.Entry, together with the
 * URL it asked for. parseNetworkResponse builds the entry off the main thread, and deliverResponse
 * hands it to the success listener. deliverError reports twice: first through Volley's
 * ErrorListener, then through onErrorSFResponse with the request itself.
 */
package com.sollario.infinity.components.downloads.customrequest;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Purpose: GET request that delivers the response as a Cache.Entry (data, headers
 * and ttl/softTtl from the response's cache headers).
 * The same object may be added to the queue again after a failure.
 * */
public class CacheEntryRequest extends Request<Cache.Entry> {
    /**
     * Passed back to both listeners, so one listener can serve many requests and tell them apart.
     */
    private final String mRequestUrl;
    private final CacheEntrySuccessListener mSuccessListener;
    private final CacheEntryFailureListener mFailureListener;

    public CacheEntryRequest(String url, CacheEntrySuccessListener successListener, CacheEntryFailureListener failureListener) {
        // failureListener doubles as Volley's ErrorListener, so super.deliverError reaches its
        // onErrorResponse.
        super(Method.GET, url, failureListener);
        mRequestUrl = url;
        mSuccessListener = successListener;
        mFailureListener = failureListener;
    }

    @Override
    protected Response<Cache.Entry> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            // "no-cache"/"no-store" responses give no entry; the data and headers are kept,
            // already expired.
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
            entry.allResponseHeaders = response.allHeaders;
        }
        // The entry is both the result and the cache entry, so the object the listener receives is
        // the same one Volley may cache.
        return Response.success(entry, entry);
    }

    @Override
    protected void deliverResponse(Cache.Entry entry) {
        // With no success listener, the parsed entry is simply dropped.
        if (mSuccessListener != null) {
            mSuccessListener.onSuccess(mRequestUrl, entry);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Calling super first keeps the order the listener relies on: onErrorResponse runs before
        // onErrorSFResponse.
        super.deliverError(error);
        if (mFailureListener != null) {
            mFailureListener.onErrorSFResponse(mRequestUrl, this, error);
        }
    }

    public interface CacheEntrySuccessListener {
        /**
         * Callback fired when the response has arrived
         * @param url String url given to the request
         * @param entry Cache.Entry of the response
         * */
        public void onSuccess(String url, Cache.Entry entry);
    }

    public interface CacheEntryFailureListener extends Response.ErrorListener {
        /**
         * Callback fired on every error, after onErrorResponse
         * @param url String url given to the request
         * @param itself CacheEntryRequest that failed, so it can be queued again
         * @param error VolleyError describing the failure
         * */
        public void onErrorSFResponse(String url, CacheEntryRequest itself, VolleyError error);
    }
}
