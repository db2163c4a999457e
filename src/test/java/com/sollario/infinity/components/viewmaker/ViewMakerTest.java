package com.sollario.infinity.components.viewmaker;

import static com.sollario.infinity.components.viewmaker.TemplateScreens.onTap;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.show;
import static com.sollario.infinity.components.viewmaker.TemplateScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class ViewMakerTest {

	@Test
	public void labelImageAndButtonAreBuiltUnderTheirTags() {
		TemplateFragment fragment = show(view("headline", "label", "Hello"), view("photo", "image", null), view("more", "button", "More"));

		assertEquals("Hello", ((TextView) fragment.rootView.findViewWithTag("headline")).getText().toString());
		assertTrue(fragment.rootView.findViewWithTag("photo") instanceof ImageView);
		assertEquals("More", ((Button) fragment.rootView.findViewWithTag("more")).getText().toString());
	}

	@Test
	public void tapOnLoadViewOpensThePopupWithItsViewId() {
		TemplateFragment fragment = show(onTap(view("open", "button", "Open"), "loadView", "viewid", "popup-view", "presentationStyle", "lightBox"));

		fragment.rootView.findViewWithTag("open").performClick();

		Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(LightBoxActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("popup-view", started.getStringExtra("viewIdDownload"));
	}

	@Test
	public void tapOnLoadDigitalEditionOpensTheReaderOnThePublicationsLatestEdition() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			TemplateFragment fragment = show(onTap(view("read", "button", "Read"), "loadDigitalEdition",
					"downloadIdentifier", "pub1-2024-05-02", "publicationguid", "pub1", "viewid", "reader"));

			fragment.rootView.findViewWithTag("read").performClick();
			Intent started = null;
			for (int i = 0; i < 400 && started == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
				started = shadowOf(fragment.getActivity()).getNextStartedActivity();
			}

			assertEquals(InfinityReaderActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("reader", started.getStringExtra("viewIdDownload"));
			Bundle edition = started.getBundleExtra("readerBundle");
			assertEquals("pub1-2024-05-02", edition.getString("EDITIONGUID"));
			assertEquals("pub1", edition.getString("PUBLICATIONGUID"));
			assertEquals("Thursday", edition.getString("EDITIONNAME"));
			assertEquals("The Sample Daily", edition.getString("PUBLICATIONNAME"));
			assertEquals("2024-05-02", edition.getString("editionDate"));
			assertEquals("4", edition.getString("pageCount"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void confirmClearCacheAnsweredYesEmptiesTheFeedsFolder() throws Exception {
		TemplateFragment fragment = show(onTap(view("clear", "button", "Clear"), "confirmClearCache"));
		File feeds = new File(fragment.getActivity().getFilesDir(), "feeds");
		feeds.mkdirs();
		assertTrue(new File(feeds, "cached-feed").createNewFile());

		fragment.rootView.findViewWithTag("clear").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(feeds.exists());
	}
}
