/*
 * Exercises InfinityPushReceiver from a received intent to the stored, badged and notified push.
 * The first test sends a push with a rich-push id and has the receiver fetch that rich content
 * from a local content server. It then checks the saved push, the inbox counts, the badge text and
 * the notification's open intent. The second test pushes ten messages back to back and checks that
 * each keeps its own notification with a distinct "received" time. Work runs off the main thread,
 * so both tests poll the saved push file while idling the main looper.
 */
package com.sollario.infinity.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InfinityPushReceiverTest {
	/**
	 * Gives each test a fresh folder that the content server serves as its root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRichPushIsStoredUnreadBadgedAndNotified() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// A set-up activity holding an InboxImageView lets the test read the badge the receiver
		// updates.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		InboxImageView icon = new InboxImageView(screen);
		screen.setContentView(icon);
		File content = tmp.newFolder("content");
		new File(content, "push/rich").mkdirs();
		// Rich content for rich-push id 7 is served at push/rich/7.json; its web value is what the
		// stored push must carry.
		Files.write(new File(content, "push/rich/7.json").toPath(),
				"{\"type\":\"web\",\"value\":\"http://localhost:8787/guide.html\"}".getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extra keys come from the same string resources the app uses, so renaming a resource
		// keeps the test in step.
		intent.putExtra(context.getString(R.string.json_id_gcm), "p1");
		intent.putExtra(context.getString(R.string.json_message_gcm), "Harbour guide");
		intent.putExtra(context.getString(R.string.json_richPush_gcm), "7");
		ContentServer server = ContentServer.withDefaults(content, 8787).start();
		try {
			new InfinityPushReceiver().onReceive(context, intent);
			// Polls up to 400 times at 25 ms (about 10 s) until the push is saved, idling the main
			// looper each round so callbacks posted from the fetch can run.
			for (int i = 0; i < 400 && PushSaveLoad.readPushFile(context).isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			// One more idle runs work posted after the save, such as the badge and notification
			// updates.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop();
		}
		assertEquals("http://localhost:8787/guide.html", PushSaveLoad.readPushFile(context).get(0).mRichContent.value);
		// After a single push, both inbox counts read 1.
		assertArrayEquals(new int[] {1, 1}, PushSaveLoad.getInboxCount(context));
		// The badge shows the count padded by a space on each side.
		assertEquals(" 1 ", icon.mBadge.getText().toString());

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InfinityApplication.getMainActivity().getName(), open.getComponent().getClassName());
		Bundle push = open.getBundleExtra("pushNotification");
		assertEquals("p1", push.getString(context.getString(R.string.json_id_gcm)));
		// The rich-push id arrived as the string "7" but is an int in the notification's bundle.
		assertEquals(7, push.getInt(context.getString(R.string.json_richPush_gcm)));
	}

	@Test
	public void pushesReceivedTogetherEachGetTheirOwnNotificationNamingTheirOwnTime() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Uses the shared stubs/content folder, resolved from the working directory, which serves
		// rich push 7.
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			for (int i = 0; i < 10; i++) {
				InfinityGeoPush push = new InfinityGeoPush();
				push.mId = "p" + i;
				push.mRichPushId = 7;
				// Each push goes straight into receivePush, with null as the last argument,
				// skipping intent parsing.
				InfinityPushReceiver.receivePush(context, push, null);
			}
			// Waits until all ten pushes are saved, with the same 400 × 25 ms bound.
			for (int i = 0; i < 400 && PushSaveLoad.readPushFile(context).size() < 10; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
		} finally {
			server.stop();
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Long> received = new HashSet<Long>();
		for (Notification notification : shadowOf(manager).getAllNotifications())
			received.add(shadowOf(notification.contentIntent).getSavedIntent().getBundleExtra("pushNotification").getLong("received"));
		// Ten distinct times: a lost notification or two sharing a time would leave fewer entries
		// in the set.
		assertEquals(10, received.size());
	}
}
