/*
 * Drives views built by TemplateScreens through the view maker: it checks which widget each type
 * becomes and what each tap action does. Taps either start an activity, read back as the next
 * started Intent, show a toast, or open an alert dialog whose positive button the test presses.
 * Tests needing edition data start the stub content server on port 8787 and stop it in finally.
 */
package com.sollario.infinity.components.viewmaker;

import static com.sollario.infinity.components.viewmaker.TemplateScreens.onTap;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.show;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class ViewMakerTest {

	@Test
	public void labelImageAndButtonAreBuiltUnderTheirTags() {
		// Label and button texts come from the "default" state binding, while the image has no
		// text.
		TemplateFragment fragment = show(view("headline", "label", "Hello"), view("photo", "image", null), view("more", "button", "More"));

		assertEquals("Hello", ((TextView) fragment.rootView.findViewWithTag("headline")).getText().toString());
		assertTrue(fragment.rootView.findViewWithTag("photo") instanceof ImageView);
		assertEquals("More", ((Button) fragment.rootView.findViewWithTag("more")).getText().toString());
	}

	@Test
	public void tapOnLoadViewOpensThePopupWithItsViewId() {
		// A loadView tap with the lightBox presentation style opens LightBoxActivity, passing the
		// viewid on as "viewIdDownload".
		TemplateFragment fragment = show(onTap(view("open", "button", "Open"), "loadView", "viewid", "popup-view", "presentationStyle", "lightBox"));

		fragment.rootView.findViewWithTag("open").performClick();

		Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(LightBoxActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("popup-view", started.getStringExtra("viewIdDownload"));
	}

	/** Taps the view and runs the app until it starts a screen (returned) or shows a toast (null). */
	static Intent tap(TemplateFragment fragment, String tag) throws InterruptedException {
		// The toast count is taken before the click, so only a new toast ends the loop.
		int toasts = ShadowToast.shownToastCount();
		fragment.rootView.findViewWithTag(tag).performClick();
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			// getNextStartedActivity removes the intent it returns, so each tap sees only the
			// activity it started.
			Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
			if (started != null)
				return started;
		}
		// Null is also returned when neither a screen nor a toast appears within about 10 s.
		return null;
	}

	@Test
	public void tapOnLoadDigitalEditionOpensTheNamedEditionOrThePublicationsLatest() throws Exception {
		// The fixed port 8787 matches the localhost:8787 URLs the stub content and the download
		// tests use.
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			TemplateFragment fragment = show(
					onTap(view("named", "button", "Named"), "loadDigitalEdition", "downloadIdentifier", "pub1-2024-05-01", "publicationguid", "pub1", "viewid", "reader"),
					onTap(view("latest", "button", "Latest"), "loadDigitalEdition", "publicationguid", "pub1", "viewid", "reader"),
					onTap(view("unknown", "button", "Unknown"), "loadDigitalEdition", "downloadIdentifier", "pub1-1999-01-01", "publicationguid", "pub1", "viewid", "reader"));

			// With a downloadIdentifier, the named edition is opened, and its name comes from the
			// server's edition data.
			Bundle named = tap(fragment, "named").getBundleExtra("readerBundle");
			assertEquals("pub1-2024-05-01", named.getString("EDITIONGUID"));
			assertEquals("Wednesday", named.getString("EDITIONNAME"));

			// Without a downloadIdentifier, the publication's latest edition is opened, which is
			// pub1-2024-05-02 here.
			Intent started = tap(fragment, "latest");
			assertEquals(InfinityReaderActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("reader", started.getStringExtra("viewIdDownload"));
			Bundle edition = started.getBundleExtra("readerBundle");
			assertEquals("pub1-2024-05-02", edition.getString("EDITIONGUID"));
			assertEquals("pub1", edition.getString("PUBLICATIONGUID"));
			assertEquals("The Sample Daily", edition.getString("PUBLICATIONNAME"));
			assertEquals("2024-05-02", edition.getString("editionDate"));
			assertEquals("4", edition.getString("pageCount"));

			// An identifier the server does not list starts no screen and shows a toast instead.
			assertNull(tap(fragment, "unknown"));
			assertEquals("This edition could not be found.", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void tapOnDownloadWithoutItemDataDownloadsTheEditionAndADeleteResetsTheButton() throws Exception {
		InfinityApplication application = (InfinityApplication) RuntimeEnvironment.getApplication();
		// The page list URL carries the app's version, which the test manifest does not set.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "1.0";
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			ViewConfiguration get = onTap(view("get", "button", "Get"), "download", "downloadIdentifier", "pub1-2024-05-02", "publicationguid", "pub1");
			State downloaded = new State();
			downloaded.bindings.put("text", "Downloaded");
			// Adding a "downloaded" state lets the test see the button switch text once the
			// download ends.
			get.portraitConfiguration.states.put("downloaded", downloaded);
			TemplateFragment fragment = show(get, onTap(view("delete", "button", "Delete"), "confirmDeleteEdition", "downloadIdentifier", "pub1-2024-05-02"));

			fragment.rootView.findViewWithTag("get").performClick();
			// Polls up to about 10 s until the button shows the downloaded state's text.
			for (int i = 0; i < 400 && !"Downloaded".equals(((Button) fragment.rootView.findViewWithTag("get")).getText().toString()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals(4, application.getDownloadManager().getEditionDataSource().getEdition("pub1-2024-05-02").download_state);
			assertEquals("Downloaded", ((Button) fragment.rootView.findViewWithTag("get")).getText().toString());

			fragment.rootView.findViewWithTag("delete").performClick();
			// confirmDeleteEdition asks first, so the positive button must be pressed for the
			// delete to happen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(application.getDownloadManager().getEditionDataSource().getEdition("pub1-2024-05-02"));
			// With the edition gone, the button falls back to its default text.
			assertEquals("Get", ((Button) fragment.rootView.findViewWithTag("get")).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void confirmClearCacheAnsweredYesEmptiesTheFeedsFolder() throws Exception {
		// confirmClearCache is given no params, so it needs none.
		TemplateFragment fragment = show(onTap(view("clear", "button", "Clear"), "confirmClearCache"));
		File feeds = new File(fragment.getActivity().getFilesDir(), "feeds");
		feeds.mkdirs();
		assertTrue(new File(feeds, "cached-feed").createNewFile());

		fragment.rootView.findViewWithTag("clear").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The whole feeds folder is removed, not just the cached file inside it.
		assertFalse(feeds.exists());
	}
}
