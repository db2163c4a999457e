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
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.fragments.TemplateFragment;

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
