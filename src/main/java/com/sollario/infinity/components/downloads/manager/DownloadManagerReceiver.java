/*
 * Responds to a finished-download broadcast by looking the download up in DownloadManager. It
 * reports the download to NewsdayDownloadManager as complete or cancelled, depending on the row's
 * status.
 */
package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Hears the end of a system download and hands it to the NewsdayDownloadManager: the local file
 * of a successful one, or the failure (as a cancel) of any other.
 */
public class DownloadManagerReceiver extends BroadcastReceiver {
	/**
	 * Both fields must be set before the receiver is registered, because onReceive uses them
	 * without checks.
	 */
	public DownloadManager mDownloadManager;
	public NewsdayDownloadManager mNewsdayDownloadManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id is -1 when the extra is absent; an id with no matching row reports nothing.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			if (c.moveToFirst()) {
				String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
					mNewsdayDownloadManager.downloadComplete(downloadId, c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)), url);
				else
					mNewsdayDownloadManager.cancelDownload(url);
			}
		} finally {
			// Closed in finally so the cursor is released even when a callback throws.
			c.close();
		}
	}
}
