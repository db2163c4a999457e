/*
 * Turns Volley's error subclasses into a small enum, so listeners can branch on a code instead of
 * on exception types. The mapping is a chain of instanceof checks tried in a fixed order.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Holds the download error codes given to RequestQueueSingleton.DownloadListener.onFailure.
 */
public class DownloadErrorHolder {

    public enum DownloadError {
        NO_CONNECTION,
        TIMEOUT,
        AUTH_FAILURE,
        SERVER_ERROR,
        NETWORK_ERROR,
        PARSE_ERROR,
        UNKNOWN
    }

    /**
     * Maps a Volley error to a DownloadError code
     * @param error VolleyError to map (may be null)
     * @return DownloadError code, UNKNOWN when the error is none of Volley's known kinds
     * */
    public static DownloadError volleyErrorToDownloadError(VolleyError error) {
        // NoConnectionError is a NetworkError, so it is checked first.
        if (error instanceof NoConnectionError) {
            return DownloadError.NO_CONNECTION;
        } else if (error instanceof TimeoutError) {
            return DownloadError.TIMEOUT;
        } else if (error instanceof AuthFailureError) {
            return DownloadError.AUTH_FAILURE;
        } else if (error instanceof ServerError) {
            return DownloadError.SERVER_ERROR;
        } else if (error instanceof NetworkError) {
            // Reached only by a NetworkError that is not a NoConnectionError, since that subclass
            // returned earlier.
            return DownloadError.NETWORK_ERROR;
        } else if (error instanceof ParseError) {
            return DownloadError.PARSE_ERROR;
        }
        // A null error also lands here, because instanceof is false for null, as does a plain
        // VolleyError.
        return DownloadError.UNKNOWN;
    }
}
