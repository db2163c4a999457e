package com.sollario.infinity.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.infinity.utils.PushSaveLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InboxActivityTest {

	static InfinityGeoPush push(String id, long received, boolean rich) {
		InfinityGeoPush push = new InfinityGeoPush();
		push.mId = id;
		push.mMessage = "message " + id;
		push.mReceived = received;
		if (rich) {
			push.mRichContent = new PS_PushContent();
			push.mRichContent.type = "web";
			push.mRichContent.value = "about:blank";
		}
		return push;
	}

	@Test
	public void listsTheRichPushesAndSelectingOneMarksItRead() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		PushSaveLoad.savePush(context, push("a", 1, true));
		PushSaveLoad.savePush(context, push("plain", 2, false));
		PushSaveLoad.savePush(context, push("b", 3, true));

		InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.nav_left_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b", ((InfinityGeoPush) list.getAdapter().getItem(0)).mId);
		// The first push is shown, and so read, at once.
		assertArrayEquals(new int[] {2, 1}, PushSaveLoad.getInboxCount(context));

		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] {2, 0}, PushSaveLoad.getInboxCount(context));
	}
}
