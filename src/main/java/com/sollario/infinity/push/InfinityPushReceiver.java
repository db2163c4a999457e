/*
 * Turns each incoming push broadcast into a stored push and a notification. onReceive reads the
 * id, message and rich push id from the intent extras and hands them to receivePush, together with
 * the broadcast's PendingResult. receivePush stamps the push with a distinct receive time and may
 * fetch rich content over HTTP. Every path then ends in deliver, which saves the push, posts the
 * notification and finishes the PendingResult. The static lastReceived is shared by all calls so
 * that each receive time differs from the one before.
 */
package com.sollario.infinity.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.infinity.utils.PushSaveLoad;

import org.json.JSONObject;

/**
 * Receives pushes from the push service (action com.google.android.c2dm.intent.RECEIVE; the
 * extras named by json_id_gcm, json_message_gcm and json_richPush_gcm). A push with a rich push
 * id first gets its rich content from dns_root + urls_richPush. The push is then stored and a
 * notification opens the main activity with the Bundle extra "pushNotification", which names the
 * rich push only when its content was fetched, and holds the time the push was received.
 */
public class InfinityPushReceiver extends BroadcastReceiver {
	/**
	 * Channel id used both to create the channel on Android O and later and to build every
	 * notification.
	 */
	static final String CHANNEL_ID = "pushes";
	/**
	 * Last receive time handed out, in milliseconds; it is kept across calls so the next push
	 * always gets a later time, e.g. two pushes at 1000 get 1000 and 1001.
	 */
	static long lastReceived;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent without extras carries no push, so nothing is stored or shown and goAsync is
		// never called.
		if (extras == null) {
			return;
		}
		InfinityGeoPush push = new InfinityGeoPush();
		push.mId = extras.getString(context.getString(R.string.json_id_gcm));
		push.mMessage = extras.getString(context.getString(R.string.json_message_gcm));
		// Read as Object so the rich push id can arrive as any type; its text form is what gets
		// parsed.
		Object richPush = extras.get(context.getString(R.string.json_richPush_gcm));
		try {
			push.mRichPushId = richPush == null ? 0 : Integer.parseInt(richPush.toString());
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		// goAsync keeps the broadcast alive after onReceive returns while the rich content is
		// fetched; deliver later calls finish on it.
		receivePush(context, push, goAsync());
	}

	/**
	 * Stores the push and posts its notification, after fetching its rich content if it names
	 * one. result, if not null, is finished afterwards.
	 */
	public static void receivePush(Context context, final InfinityGeoPush push, final PendingResult result) {
		// The application context is kept because the HTTP callbacks below run after this method
		// has returned.
		final Context app = context.getApplicationContext();
		// Pushes received in one millisecond still get their own time, which names the push.
		push.mReceived = lastReceived = Math.max(System.currentTimeMillis(), lastReceived + 1);
		// Every new push starts unread, whatever the caller set.
		push.mRead = false;
		// Content is fetched only for a positive rich push id with no content yet; a push passed
		// in with content already attached goes straight to deliver.
		if (push.mRichPushId > 0 && push.mRichContent == null) {
			// For example, rich push id 42 replaces {PUSH_ID} in urls_richPush, and the result is
			// appended to dns_root.
			String url = app.getString(R.string.dns_root)
					+ app.getString(R.string.urls_richPush).replace("{PUSH_ID}", String.valueOf(push.mRichPushId));
			new PS_HttpRetriever(app, url, new PS_HttpRetriever.HttpRetrieverListener() {
				@Override
				public void finished(String json) {
					try {
						JSONObject content = new JSONObject(json);
						PS_PushContent richContent = new PS_PushContent();
						richContent.type = content.optString("type");
						// value is required: without it getString throws, mRichContent stays null
						// and the notification names no rich push; type and caption fall back to
						// empty strings.
						richContent.value = content.getString("value");
						richContent.caption = content.optString("caption");
						push.mRichContent = richContent;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Delivered whether or not the content parsed, so the push is kept and the
					// PendingResult is always finished.
					deliver(app, push, result);
				}

				@Override
				public void cancelled() {
					// A cancelled fetch still delivers the push, just without rich content.
					deliver(app, push, result);
				}
			}).execute();
		} else {
			deliver(app, push, result);
		}
	}

	/**
	 * Saves before notifying. Both share one try, so a failing save also skips the notification,
	 * but the PendingResult is finished either way.
	 */
	static void deliver(Context context, InfinityGeoPush push, PendingResult result) {
		try {
			PushSaveLoad.savePush(context, push);
			notify(context, push);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (result != null) {
			result.finish();
		}
	}

	static void notify(Context context, InfinityGeoPush push) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists keeps the existing channel, so this can
			// run for every push.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_channelName), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Bundle pushBundle = new Bundle();
		pushBundle.putString(context.getString(R.string.json_id_gcm), push.mId);
		pushBundle.putString(context.getString(R.string.json_message_gcm), push.mMessage);
		// Only a push whose rich content was fetched names it: opening it shows that content.
		pushBundle.putInt(context.getString(R.string.json_richPush_gcm), push.mRichContent != null ? push.mRichPushId : 0);
		pushBundle.putLong("received", push.mReceived);
		Intent open = new Intent(context, InfinityApplication.getMainActivity());
		open.putExtra("pushNotification", pushBundle);
		// NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP with
		// CLEAR_TOP hands the intent to a main activity that is already running instead of
		// stacking a new one.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// One notification, and one distinct PendingIntent, per push received.
		int notificationId = (int) push.mReceived;
		// The int cast above keeps the low 32 bits of mReceived, so pushes one millisecond apart
		// get ids that differ by one. UPDATE_CURRENT puts this push's extras into the
		// PendingIntent, and from Android M on it is also marked immutable.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, open, flags);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(push.mMessage)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Posting with an id already in use would replace that notification, so the distinct
		// receive times keep each push visible.
		manager.notify(notificationId, builder.build());
	}
}
