/*
 * Runs InfinityActivity under Robolectric to check three things: how its template fragment gets
 * screen sizes on rotation, how a failed template download recovers on reload, and the date rule
 * for a daily relaunch. open builds the launching intent with a single string extra. run advances
 * the main looper in 100 ms steps with short real sleeps between them, so background work has time
 * to finish and post back.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sollario.infinity.AppDriver;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class InfinityActivityTest {

	static Intent open(String extra, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), InfinityActivity.class).putExtra(extra, value);
	}

	/**
	 * millis is cut to whole 100 ms steps: run(300) idles three times and run(250) only twice, and
	 * each step also sleeps 20 ms of real time.
	 */
	static void run(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Test
	public void rotatingGivesTheTemplateTheLandscapeSizesAndRotatingBackThePortraitOnes() throws Exception {
		ActivityController<InfinityActivity> controller = Robolectric.buildActivity(InfinityActivity.class, open("viewId", "home")).setup();
		run(300);
		InfinityActivity activity = controller.get();
		// Changing the qualifier and calling configurationChange makes the activity handle the
		// rotation in place. The activity's sizes are strings, so they are parsed before being
		// compared with the fragment's ints.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(Integer.parseInt(activity.landscapeWidth), activity.templateFragment.screenWidth);
		assertEquals(Integer.parseInt(activity.landscapeHeight), activity.templateFragment.screenHeight);

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// Back in portrait the sizes are read from the fragment's view maker, so the portrait
		// figures must reach that level too.
		assertEquals(Integer.parseInt(activity.screenWidth), activity.templateFragment.viewMaker.screenWidth);
		assertEquals(Integer.parseInt(activity.screenHeight), activity.templateFragment.viewMaker.screenHeight);
	}

	@Test
	public void aTemplateWhoseDownloadFailedLoadsOnALaterReload() throws Exception {
		// The server is not up yet, so the first download fails.
		InfinityActivity activity = Robolectric.buildActivity(InfinityActivity.class, open("viewIdDownload", "second")).setup().get();
		run(3000);
		// The content server is started on its default port only after the failed first attempt.
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), ContentServer.DEFAULT_PORT).start();
		try {
			// Reload is tried at most ten times, two seconds apart, stopping as soon as the text
			// "More news" from the downloaded template appears in the window's views.
			for (int i = 0; i < 10 && !AppDriver.texts(activity.getWindow().getDecorView()).contains("More news"); i++) {
				activity.templateFragment.viewMaker.remakeListener.reload();
				run(2000);
			}
			assertTrue(AppDriver.texts(activity.getWindow().getDecorView()).contains("More news"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aLaunchLateInOneMonthAsksForTheDailyRelaunchEarlyInTheNext() {
		// The launch is late on one day and the check is early the next morning, so the case spans
		// a change of month as well as of day. The activity is built but not created, because the
		// method needs only its arguments.
		long launch = new GregorianCalendar(2025, Calendar.JANUARY, 31, 10, 0).getTimeInMillis();
		long now = new GregorianCalendar(2025, Calendar.FEBRUARY, 1, 9, 0).getTimeInMillis();
		assertTrue(Robolectric.buildActivity(InfinityActivity.class).get().isRelaunchRequiredByDate(now, launch, "8"));
	}
}
