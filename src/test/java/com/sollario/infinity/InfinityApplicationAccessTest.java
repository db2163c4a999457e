/*
 * Checks isAccessAllowed with a subscription manager built for the test and no purchases made. For
 * the same edition id, a publication whose purchase options are marked free is allowed, and one
 * without that flag is denied.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class InfinityApplicationAccessTest {

	@Test
	public void withoutPurchaseAPaidPublicationIsDeniedAndAFreeOneAllowed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InfinityApplication application = (InfinityApplication) activity.getApplication();
		// Replaces the application's manager before any check, so access is decided by this
		// manager.
		application.mSubscriptionManager = new PS_SubscriptionManager(activity, 0, activity.getPackageName(), false,
				Infinity_LoginManager.class, null, PublicKey.GOOGLE_PUBLIC_KEY);
		application.mSubscriptionManager.initialize(null);
		// Runs whatever initialize posted to the main looper before the checks begin.
		shadowOf(Looper.getMainLooper()).idle();

		PurchaseOptions paid = new PurchaseOptions();
		paid.publicationGuid = "paid-pub";
		PurchaseOptions free = new PurchaseOptions();
		free.publicationGuid = "free-pub";
		free.isFreeAccess = true;
		// Options are keyed by their publicationGuid, the same id passed to isAccessAllowed below.
		application.purchaseOptions.put(paid.publicationGuid, paid);
		application.purchaseOptions.put(free.publicationGuid, free);

		assertFalse(application.isAccessAllowed("paid-pub", "ed-1"));
		assertTrue(application.isAccessAllowed("free-pub", "ed-1"));
	}
}
