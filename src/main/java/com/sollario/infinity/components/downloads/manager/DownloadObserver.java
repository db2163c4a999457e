/*
 * Reports download progress from the system DownloadManager to a DownloadProgressListener each
 * time the observed content changes. Both public fields must be set before changes arrive, and
 * nothing is queried while the listener is null. A null uri scans every download and reports each
 * running one; any other uri names one download by its last path segment, unless that segment is
 * "my_downloads". Progress is bytes downloaded divided by total bytes, times 100, rounded.
 */
package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class DownloadObserver extends ContentObserver {
    public DownloadProgressListener mProgressListener;
    public DownloadManager mDownloadManager;
    public DownloadObserver(Handler handler) {
        super(handler);
    }
    /**
     * Forwards with a null uri, so this form always takes the full scan of every download.
     */
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onChange(selfChange, null);
    }
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Cursor c = null;
        try {
            if(mProgressListener != null) {
                DownloadManager.Query q = new DownloadManager.Query();
                c = mDownloadManager.query(q);
                if (uri == null) {
                    // Only rows with STATUS_RUNNING are reported; pending, paused or finished
                    // downloads are skipped.
                    while (c.moveToNext()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (c.getInt(columnIndex) == DownloadManager.STATUS_RUNNING) {
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            long bytesDownloaded = c.getLong(columnIndex);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            long bytesToDownload = c.getLong(columnIndex);
                            // For example, 512 of 2048 bytes gives 0.25 * 100, which rounds to 25.
                            int progress = (int) Math.round(((double) bytesDownloaded /
                                    bytesToDownload) * 100);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
                            long downloadId = c.getLong(columnIndex);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                            String url = c.getString(columnIndex);
                            mProgressListener.progressUpdate(downloadId, progress, url);
                        }
                    }
                } else {
                    String lastSegment = uri.getLastPathSegment();
                    // The root uri names no single download, so no update is sent for it.
                    if (!lastSegment.equalsIgnoreCase("my_downloads")) {
                        // Slashes are stripped before parsing; a segment that is not a number
                        // throws, and the catch below only prints it.
                        long downloadId = Long.parseLong(lastSegment.replace("/", ""));
                        q.setFilterById(downloadId);
                        // Re-run the query so the id filter applies
                        c.close();
                        c = mDownloadManager.query(q);
                        // Unlike the scan, the status is not checked here, so this download is
                        // reported whatever its status.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            long bytesDownloaded = c.getLong(columnIndex);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            long bytesToDownload = c.getLong(columnIndex);
                            int progress = (int) Math.round(((double) bytesDownloaded /
                                    bytesToDownload) * 100);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                            String url = c.getString(columnIndex);
                            mProgressListener.progressUpdate(downloadId, progress, url);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Whichever cursor is open last is closed on every path, including the root uri and
            // an exception.
            if (c != null) {
                c.close();
            }
        }
    }
}
