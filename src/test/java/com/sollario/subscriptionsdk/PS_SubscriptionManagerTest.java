/*
 * Checks PS_SubscriptionManager.requestPermission in three cases: no purchase or a purchase whose
 * signature does not verify, a single purchase that fails, and a login subscription that lasts
 * until logout, even for a new manager. manager() builds and initializes a fresh manager on each
 * call, which is how a restart is modelled. InAppBillingService keeps owned purchases through
 * static calls, so tearDown resets it between tests.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PS_SubscriptionManagerTest {

	/** A login manager whose server always grants all access. */
	public static class AllAccessLoginManager extends PS_LoginManager {
		@Override
		public void login(String pUserName, String pPassword, LoginListener pListener) {
			// No request is made: login goes straight to loginResult with an empty result.
			loginResult(pUserName, pPassword, "", pListener);
		}

		@Override
		protected void loginResult(String pUserName, String pPassword, String pResult, LoginListener pListener) {
			// Every login grants UNIVERSAL_SUB, whatever the result text, and saves the
			// credentials, which lets a later manager still find the login.
			put(UNIVERSAL_SUB, new PS_SubscriptionPurchase(UNIVERSAL_SUB, ""));
			saveLogin(pUserName, pPassword);
			pListener.success();
		}
	}

	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		InAppBillingService.reset();
	}

	PS_SubscriptionManager manager() {
		// The login manager is passed as a class, not an instance; the app's public key is what
		// purchase signatures are checked against.
		PS_SubscriptionManager manager = new PS_SubscriptionManager(activity, 0, activity.getPackageName(), false,
				AllAccessLoginManager.class, null, PublicKey.GOOGLE_PUBLIC_KEY);
		final boolean[] verified = new boolean[1];
		manager.initialize(() -> verified[0] = true);
		// Idling runs whatever initialization left on the main looper, and the assertion makes
		// sure the init callback came.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(verified[0]);
		return manager;
	}

	static String purchaseData(String sku, String guid) {
		// developerPayload carries the publication guid that requestPermission is later asked
		// about.
		return "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + guid + "\"}";
	}

	@Test
	public void permissionDeniedUnpaidAndForAPurchaseNotSignedForTheAppKey() {
		assertFalse(manager().requestPermission("pub-1", "ed-1"));

		// The purchase is owned and for pub-1, but its signature does not verify against the app
		// key, so permission is still denied.
		InAppBillingService.addOwnedPurchase("subs", purchaseData("monthly", "pub-1"), "bm90IHNpZ25lZA==");
		assertFalse(manager().requestPermission("pub-1", "ed-1"));
	}

	@Test
	public void purchaseEndsUnpurchased() {
		// buy idles the looper and returns the last result the listener heard, or null if it heard
		// none.
		PS_SubscriptionManager manager = manager();
		assertEquals("fail", buy(manager, "single", "ed-1"));
		assertFalse(manager.requestPermission("pub-1", "ed-1"));
	}

	String buy(PS_SubscriptionManager manager, String sku, String editionGuid) {
		final String[] heard = new String[1];
		manager.requestSinglePurchase(activity, sku, editionGuid, new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() { heard[0] = "success"; }
			public void onPurchaseFail() { heard[0] = "fail"; }
		});
		shadowOf(Looper.getMainLooper()).idle();
		return heard[0];
	}

	@Test
	public void loginSubscriptionAllowsUntilLogoutAndOutlivesRestart() {
		PS_SubscriptionManager manager = manager();
		manager.getLoginManager().login("reader", "secret", new PS_LoginManager.LoginListener() {
			public void success() {}
			public void failure(String reason) {}
		});
		// A second manager, built after login, still grants access, so the login was saved and not
		// only kept in the first manager.
		assertTrue(manager().requestPermission("pub-1", "ed-1"));

		manager.getLoginManager().logout();
		assertFalse(manager.requestPermission("pub-1", "ed-1"));
		// After logout neither the old manager nor a new one grants access, so logout also clears
		// what was saved.
		assertFalse(manager().requestPermission("pub-1", "ed-1"));
	}
}
