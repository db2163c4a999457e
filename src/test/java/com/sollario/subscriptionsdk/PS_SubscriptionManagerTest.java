package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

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

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PS_SubscriptionManagerTest {

	/** A login manager whose server always grants all access. */
	public static class AllAccessLoginManager extends PS_LoginManager {
		@Override
		public void login(String pUserName, String pPassword, LoginListener pListener) {
			loginResult(pUserName, pPassword, "", pListener);
		}

		@Override
		protected void loginResult(String pUserName, String pPassword, String pResult, LoginListener pListener) {
			put(UNIVERSAL_SUB, new PS_SubscriptionPurchase(UNIVERSAL_SUB, ""));
			saveLogin(pUserName, pPassword);
			pListener.success();
		}
	}

	Activity activity;
	KeyPair storeKeys;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		storeKeys = generator.generateKeyPair();
	}

	@After
	public void tearDown() {
		InAppBillingService.reset();
	}

	PS_SubscriptionManager manager(String publicKey) {
		PS_SubscriptionManager manager = new PS_SubscriptionManager(activity, 0, activity.getPackageName(), false,
				AllAccessLoginManager.class, null, publicKey);
		final boolean[] verified = new boolean[1];
		manager.initialize(() -> verified[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(verified[0]);
		return manager;
	}

	String appKey() {
		return Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** {data, signature} of a purchase signed by the store for the given guid. */
	String[] signedPurchase(String sku, String guid) throws Exception {
		String data = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + guid + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(storeKeys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
	}

	@Test
	public void permissionDeniedUnpaidAndAllowedForOwnedPurchase() throws Exception {
		assertFalse(manager(appKey()).requestPermission("pub-1", "ed-1"));

		String[] purchase = signedPurchase("monthly", "pub-1");
		InAppBillingService.addOwnedPurchase("subs", purchase[0], purchase[1]);
		PS_SubscriptionManager manager = manager(appKey());
		assertTrue(manager.requestPermission("pub-1", "ed-1"));
		assertFalse(manager.requestPermission("pub-2", "ed-2"));
	}

	@Test
	public void purchaseNotSignedForTheAppKeyDoesNotCount() throws Exception {
		String[] purchase = signedPurchase("monthly", "pub-1");
		InAppBillingService.addOwnedPurchase("subs", purchase[0], purchase[1]);
		assertFalse(manager(PublicKey.GOOGLE_PUBLIC_KEY).requestPermission("pub-1", "ed-1"));
	}

	@Test
	public void purchaseEndsUnpurchasedUnlessTheStorePays() throws Exception {
		PS_SubscriptionManager manager = manager(appKey());
		assertEquals("fail", buy(manager, "single", "ed-1"));
		assertFalse(manager.requestPermission("pub-1", "ed-1"));

		String[] purchase = signedPurchase("single", "ed-1");
		InAppBillingService.setNextPurchase(purchase[0], purchase[1]);
		assertEquals("success", buy(manager, "single", "ed-1"));
		assertTrue(manager.requestPermission("pub-1", "ed-1"));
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
		PS_SubscriptionManager manager = manager(appKey());
		manager.getLoginManager().login("reader", "secret", new PS_LoginManager.LoginListener() {
			public void success() {}
			public void failure(String reason) {}
		});
		assertTrue(manager(appKey()).requestPermission("pub-1", "ed-1"));

		manager.getLoginManager().logout();
		assertFalse(manager.requestPermission("pub-1", "ed-1"));
		assertFalse(manager(appKey()).requestPermission("pub-1", "ed-1"));
	}
}
