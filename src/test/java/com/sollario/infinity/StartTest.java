/*
 * Runs the whole app through AppDriver in three cases. With the sample content it must reach the
 * home screen and, after Read, the paywall screen with its lightbox template. With no server it
 * must stay on the loading screen without crashing. With a data capture URL and an earlier capture
 * recorded, it must reach the push prompt.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class StartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherEndsOnTheHomeScreenWhoseReadShowsThePaywallOnTheSampleContent() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), ContentServer.DEFAULT_PORT).start();
		try {
			final AppDriver app = new AppDriver(MainActivity.class);
			// Stops as soon as the home feed item is on screen, 60 s at most; if it never appears,
			// the asserts after this report the failure.
			app.run(60000, () -> app.top() instanceof MainActivity
					&& AppDriver.texts(app.top().getWindow().getDecorView()).contains(HOME_FEED_ITEM));
			Activity top = app.top();
			assertTrue(top instanceof MainActivity);
			List<String> texts = AppDriver.texts(top.getWindow().getDecorView());
			assertTrue(texts.toString(), texts.contains(HOME_LABEL));
			assertTrue(texts.toString(), texts.contains(HOME_FEED_ITEM));

			// The sample purchases grant nothing: Read opens the publication's paywall.
			top.getWindow().getDecorView().findViewWithTag("read").performClick();
			// Waits up to 20 s for an InfinityActivity on top that shows the lightbox's "More
			// news" text.
			app.run(20000, () -> app.top() instanceof InfinityActivity
					&& AppDriver.texts(app.top().getWindow().getDecorView()).contains("More news"));
			assertTrue(app.top() instanceof InfinityActivity);
			assertTrue(AppDriver.texts(app.top().getWindow().getDecorView()).contains("More news"));
			// The paywall must have asked for the second template as a popup for the newest
			// edition, with fonts.
			assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /templates/second.json?popup=1&editionguid=pub1-2024-05-02&fonts=true")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void launcherWithTheServerDownAndNothingCachedEndsWithoutACrash() throws Exception {
		// No ContentServer is started here, so every request fails and a fresh app has nothing
		// cached.
		final AppDriver app = new AppDriver(MainActivity.class);
		app.run(8000, null);
		Activity top = app.top();
		assertTrue(top instanceof MainActivity);
		// The loading text is still visible after 8 s, showing that the app stayed in its loading
		// state.
		assertEquals(View.VISIBLE, top.findViewById(R.id.layout_loadingText).getVisibility());
	}

	@Test
	public void aDataCaptureShownOnAnEarlierLaunchStillLeadsToThePushPrompt() throws Exception {
		// Inserts dataCaptureUrl as the first key of the sample project.json; replaceFirst touches
		// only the first "{".
		String project = new String(Files.readAllBytes(new File("stubs/content/config/project.json").toPath()), "UTF-8")
				.replaceFirst("\\{", "{\"dataCaptureUrl\": \"http://localhost:8787/get_sub_project.aspx\",");
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), ContentServer.DEFAULT_PORT)
				.handle("/config/project.json", (method, path, query, body, dir) -> ContentServer.Response.json(200, project)).start();
		try {
			// The data capture screen was displayed on an earlier launch; this one goes on to the push prompt.
			RuntimeEnvironment.getApplication().getSharedPreferences("appSettings", 0).edit().putBoolean("showDataCapture", true).commit();
			final AppDriver app = new AppDriver(MainActivity.class);
			final String prompt = RuntimeEnvironment.getApplication().getString(R.string.str_push_preference);
			app.run(40000, () -> pushPromptShown(prompt));
			assertTrue(pushPromptShown(prompt));
		} finally {
			server.stop();
		}
	}

	static boolean pushPromptShown(String prompt) {
		// ProgressDialog extends AlertDialog, so it is ruled out; a dialog counts only when its
		// message equals the push preference string.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && prompt.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage())))
				return true;
		return false;
	}

	/**
	 * Texts from the sample content that the home screen must show.
	 */
	static final String HOME_LABEL = "Today's news";
	static final String HOME_FEED_ITEM = "Council approves new library";
}
