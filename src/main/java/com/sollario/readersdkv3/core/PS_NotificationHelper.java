/*
 * Keys each edition's notification by the hashCode of its guid, so progress updates, the finished
 * notice and cancel all act on the same status bar entry. On Android O and later every
 * notification goes to one low-importance channel created in the constructor. Older versions build
 * notifications without a channel.
 */
package com.sollario.readersdkv3.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows the progress and end of edition downloads in the status bar, one notification per edition.
 */
public class PS_NotificationHelper {
	protected static final String CHANNEL = "edition_downloads";

	protected Context context;
	protected NotificationManager notificationManager;

	public PS_NotificationHelper(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
	}

	public void showProgress(String editionGuid, String title, int progress) {
		Notification.Builder builder = builder(title, android.R.drawable.stat_sys_download);
		// The bar runs to 100 and is determinate, so progress is a percent; ongoing stops the user
		// from swiping it away while the download runs.
		builder.setProgress(100, progress, false).setOngoing(true);
		notificationManager.notify(editionGuid.hashCode(), builder.build());
	}

	public void showFinished(String editionGuid, String title) {
		// Posting under the same id replaces the ongoing progress notice with one that has no bar
		// and is not ongoing.
		notificationManager.notify(editionGuid.hashCode(), builder(title, android.R.drawable.stat_sys_download_done).build());
	}

	public void cancel(String editionGuid) {
		notificationManager.cancel(editionGuid.hashCode());
	}

	protected Notification.Builder builder(String title, int icon) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		return builder.setSmallIcon(icon).setContentTitle(title);
	}
}
