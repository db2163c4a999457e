package com.sollario.infinity.reader.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pdftron.PDF.PDFDoc;

@RunWith(RobolectricTestRunner.class)
public class Infinity_LinkActionTest {
	private String jumpedTo;

	@Test
	public void pageNumberLinkJumpsToThatPage() throws Exception {
		tapLinkOf("2.pdf");
		assertEquals("4", jumpedTo);
	}

	@Test
	public void webLinkOpensTheAddress() throws Exception {
		FragmentActivity activity = tapLinkOf("1.pdf");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.example.com/story", opened.getDataString());
	}

	/** Shows the sample page in a reader page view and taps its link (top-left 200 x 100 units). */
	private FragmentActivity tapLinkOf(String pdf) throws Exception {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		V3_PDFViewCtrl view = new V3_PDFViewCtrl(activity);
		activity.setContentView(view);
		view.setDoc(new PDFDoc("stubs/content/editions/pub1-2024-05-02/pages/" + pdf));
		shadowOf(Looper.getMainLooper()).idle();

		ReaderFragment reader = new ReaderFragment() {
			@Override
			public void findAndJumpToPage(String pageNum) {
				jumpedTo = pageNum;
			}
		};
		reader.application = (InfinityApplication) activity.getApplication();
		view.setToolManager(new InfinityToolManager(view, reader));

		double[] at = view.convPagePtToScreenPt(100, 550, 1);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at[0], (float) at[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, (float) at[0], (float) at[1], 0));
		return activity;
	}
}
