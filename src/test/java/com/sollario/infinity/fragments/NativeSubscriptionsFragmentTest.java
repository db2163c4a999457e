/*
 * Checks NativeSubscriptionsFragment as hosted by FragmentHolderActivity, which learns from intent
 * extras which fragment to load and how to present it. The first test opens it as a dialog, checks
 * that its views and container background are there, and recreates the activity to confirm the
 * fragment is not added twice. The second test taps the Google Play button and checks the product
 * request sent to the stub server and the toast shown when billing answers unpaid.
 */
package com.sollario.infinity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class NativeSubscriptionsFragmentTest {

	@Test
	public void asADialogWithTheActionBarOverlaidTheHolderShowsTheFragmentOnceAlsoAfterARotation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHolderActivity.class);
		// The holder loads the fragment named by this class name.
		intent.putExtra("loadThisFragment", NativeSubscriptionsFragment.class.getName());
		intent.putExtra("isDialog", true);
		intent.putExtra("alteredActionBar", true);
		ActivityController<FragmentHolderActivity> controller = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(controller.get().findViewById(R.id.subs_googlePlayButton));
		// In dialog mode, the container has a background set.
		assertNotNull(controller.get().findViewById(R.id.fragmentHolder_container).getBackground());

		// recreate stands in for a rotation; exactly one fragment afterwards means the restored
		// fragment was not added again.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void googlePlayFetchesTheProductsFromTheContentServerAndAsksBillingForTheFirst() throws Exception {
		ContentServer server = ContentServer.withDefaults(new File("stubs/content"), 8787).start();
		try {
			// Opened as MainActivity opens it when uses_usesNativeSubs is true.
			InfinityApplication application = (InfinityApplication) RuntimeEnvironment.getApplication();
			Intent intent = new Intent(application, FragmentHolderActivity.class);
			intent.putExtra("fragmentTitle", application.getString(R.string.subs_actionBarTitle));
			intent.putExtra("loadThisFragment", NativeSubscriptionsFragment.class.getName());
			Activity activity = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
			// Payments are initialised with this activity before the button is tapped.
			application.initializePayments(activity);
			shadowOf(Looper.getMainLooper()).idle();

			activity.findViewById(R.id.subs_googlePlayButton).performClick();
			// Polls for up to about 10 s until the first toast appears.
			for (int i = 0; i < 400 && ShadowToast.shownToastCount() == 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}

			// The products request carries the package name, the app id, the main-publication type
			// and the en_GB locale, with empty udid and sortBy values.
			assertTrue(server.requests().toString(), server.requests().contains("GET /API/get_products.aspx?udid=&android="
					+ application.getPackageName() + "&apid=infinity-sample&type=mainpub&sortBy=&locale=en_GB"));
			// The billing stand-in answers unpaid.
			assertEquals(application.getString(R.string.errors_subs_purchaseUnsuccessful), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}
}
