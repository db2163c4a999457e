/*
 * Receives a download's id, rounded percentage and source url.
 */
package com.sollario.infinity.components.downloads.manager;

public interface DownloadProgressListener {
    public void progressUpdate(long downloadId, int percentage, String url);
}
