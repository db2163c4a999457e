/*
 * Drives the inbox screen under Robolectric, then checks the list, the pager and the counts from
 * PushSaveLoad.getInboxCount. Pushes reach it either stored directly through PushSaveLoad or
 * delivered through InfinityPushReceiver. The static push helper builds each push, giving it a
 * rich body only when asked. tap finds a posted notification by its text and replays its content
 * intent through MainActivity, to learn whether an InboxActivity gets started. Each test fills
 * storage, builds the activity, then idles the main looper so that work posted during setup has
 * run before the assertions.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.InboxMenuAdapter;
import com.sollario.infinity.fragments.InboxFragment;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.infinity.push.InfinityPushReceiver;
import com.sollario.infinity.utils.PushSaveLoad;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InboxActivityTest {

	/**
	 * Builds a push whose message is "message " plus the id, which is the text tap later matches.
	 * received orders the stored pushes, and the list shows the newest first. Only a rich push
	 * gets a rich id and web content, and only rich pushes are listed in the inbox.
	 */
	static InfinityGeoPush push(String id, long received, boolean rich) {
		InfinityGeoPush push = new InfinityGeoPush();
		push.mId = id;
		push.mMessage = "message " + id;
		push.mReceived = received;
		if (rich) {
			push.mRichPushId = 7;
			push.mRichContent = new PS_PushContent();
			push.mRichContent.type = "web";
			push.mRichContent.value = "about:blank";
		}
		return push;
	}

	@Test
	public void listsTheRichPushesAndSelectingOneMarksItRead() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Received times are 1, 2 and 3. The plain push in the middle is stored, but the list
		// count of 2 shows it is left out of the inbox.
		PushSaveLoad.savePush(context, push("a", 1, true));
		PushSaveLoad.savePush(context, push("plain", 2, false));
		PushSaveLoad.savePush(context, push("b", 3, true));

		InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.nav_left_list);
		// Only the two rich pushes are listed, and "b" (received 3) comes first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b", ((InfinityGeoPush) list.getAdapter().getItem(0)).mId);
		// The first push is shown, and so read, at once.
		assertArrayEquals(new int[] {2, 1}, PushSaveLoad.getInboxCount(context));

		// Clicking row 1 shows the older push "a" and marks it read, so the second figure falls
		// from 1 to 0 while the first stays 2.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] {2, 0}, PushSaveLoad.getInboxCount(context));
	}

	@Test
	public void inEditModeSelectAllChecksTheListRowsSoATapUnchecksOnlyThatRow() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The three rich pushes share one received time, so the test depends only on there being
		// three rows, not on their order.
		for (String id : new String[] {"a", "b", "c"})
			PushSaveLoad.savePush(context, push(id, 0, true));
		InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.nav_left_list);
		list.setItemChecked(0, true); // as a long press on the first row does
		// Idling runs the work posted by the check before the select-all control is searched for
		// by its text.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> selectAll = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(selectAll, context.getString(R.string.inbox_select_all), View.FIND_VIEWS_WITH_TEXT);
		selectAll.get(0).performClick();
		// With all three rows checked, tapping row 0 unchecks just that row. The list's checked
		// count and the adapter's own count must both fall to 2, so the two records of the
		// selection stay in step.
		list.performItemClick(null, 0, 0);
		assertEquals(2, list.getCheckedItemCount());
		assertEquals(2, ((InboxMenuAdapter) list.getAdapter()).getCheckedSize());
	}

	@Test
	public void afterTheInboxIsRefreshedTheOpenedPageMarksItsOwnPushRead() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		PushSaveLoad.savePush(context, push("a", 1, true));
		PushSaveLoad.savePush(context, push("b", 2, true));
		InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// "c" arrives; the refreshed list is c, b, a and page 1 shows "b", read already.
		PushSaveLoad.savePush(context, push("c", 3, true));
		// The fragment is refreshed with the stored list, now three long, and told to show page 1.
		// The first figure rises to 3 while the second stays 2, because "b" on that page was
		// already read and "c" and "a" are not.
		InboxFragment inbox = (InboxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		inbox.notifyViewPager(PushSaveLoad.readPushFile(context));
		inbox.displayNotification(1);
		assertArrayEquals(new int[] {3, 2}, PushSaveLoad.getInboxCount(context));
	}

	@Test
	public void aTappedNotificationOpensTheInboxAtItsRichPushAndAPlainOneOnlyTheApp() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Each push goes through receivePush, which posts its notification. The short sleep keeps
		// the deliveries from falling in the same millisecond.
		for (InfinityGeoPush push : new InfinityGeoPush[] {push("tapped", 0, true), push("newer", 0, true), push("plain", 0, false)}) {
			InfinityPushReceiver.receivePush(context, push, null);
			Thread.sleep(5);
		}
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, tap(context, "message tapped")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The inbox lists "newer" first; it opens at the tapped push, and only that one is read.
		assertEquals(1, ((ViewPager) inbox.findViewById(R.id.inbox_viewpager)).getCurrentItem());
		assertArrayEquals(new int[] {2, 1}, PushSaveLoad.getInboxCount(context));
		// The notification of a plain push starts no InboxActivity, so tap returns null.
		assertNull(tap(context, "message plain"));
	}

	/** Taps the notification of the push with the message; the inbox that the app then opens, or null. */
	static Intent tap(Application context, String message) {
		// Every notification whose text equals the message has its saved content intent replayed
		// by creating MainActivity with it. MainActivity is then expected to start the inbox
		// itself.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (message.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
				Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
		// Started activities are drained in order and the first one aimed at InboxActivity is
		// returned. Those without a component or aimed elsewhere are skipped.
		for (Intent started; (started = shadowOf(context).getNextStartedActivity()) != null; )
			if (started.getComponent() != null && started.getComponent().getClassName().equals(InboxActivity.class.getName()))
				return started;
		return null;
	}
}
