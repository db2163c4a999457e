/*
 * Builds the login manager by reflection and the billing manager, then answers access questions
 * from both. The constructor restores the saved login and starts billing setup, and
 * mBillingAvailable follows the setup result. initialize and restoreTransactions both make the
 * billing manager read the store's purchases and differ only in which listener hears of it.
 * requestPermission checks login subscriptions first and then the guids the billing manager holds.
 * Store purchases therefore count only after a read or a purchase in this session.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;

import com.sollario.subscriptionsdk.managers.billing.PS_BillingManager;
import com.sollario.subscriptionsdk.managers.billing.PS_GooglePurchaseHelper;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

/**
 * Front of the subscription SDK: store billing (subOS 0 = Google Play, 1 = Amazon) and the
 * credential login manager of the given class. Access to a publication or edition is allowed by a
 * login subscription (all-access or that publication) while logged in, or by a store purchase
 * made for that publication or edition.
 */
public class PS_SubscriptionManager {

	protected PS_LoginManager mLoginManager;
	protected PS_BillingManager mBillingManager;
	protected boolean mBillingAvailable = false;

	/**
	 * pSkipLegacy is taken for the callers' signature; this SDK reads no older purchase store.
	 * pListener hears later, on the main thread, whether billing is ready.
	 */
	public PS_SubscriptionManager(Activity pActivity, int pSubOS, String pPackageName, boolean pSkipLegacy,
			Class<? extends PS_LoginManager> pLoginManagerClass, final PS_Misc.BillingReadyListener pListener, String pPublicKey) {
		try {
			// pLoginManagerClass needs a no-argument constructor that can be reached here; any
			// reflective failure becomes IllegalArgumentException before billing is touched.
			mLoginManager = pLoginManagerClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create the login manager " + pLoginManagerClass, e);
		}
		// Must run before the billing setup below and before requestPermission, since it sets the
		// context that isLoggedIn reads.
		mLoginManager.initialise(pActivity);

		// The billing manager gets the application context, so it keeps no reference to pActivity.
		mBillingManager = new PS_BillingManager(pActivity.getApplicationContext(), pSubOS, pPackageName, pPublicKey);
		mBillingManager.setup(new PS_Misc.BillingReadyListener() {
			@Override
			public void onBillingReady(String userId) {
				// Set before the caller's listener runs, so isBillingAvailable already returns
				// true inside onBillingReady.
				mBillingAvailable = true;
				if (pListener != null)
					pListener.onBillingReady(userId);
			}

			@Override
			public void onBillingNotSupported(int platform) {
				mBillingAvailable = false;
				if (pListener != null)
					pListener.onBillingNotSupported(platform);
			}
		});
	}

	/** Reads the store's purchases, then tells the listener. */
	public void initialize(final PS_Misc.SubscriptionsVerifiedListener pListener) {
		mBillingManager.queryPurchases(new Runnable() {
			@Override
			public void run() {
				if (pListener != null)
					pListener.onSubscriptionsVerified();
			}
		});
	}

	public boolean requestPermission(String pPublicationGuid, String pEditionGuid) {
		// Login subscriptions count only while the saved loggedin flag is set.
		if (mLoginManager.isLoggedIn()) {
			if (mLoginManager.get(PS_LoginManager.UNIVERSAL_SUB) != null)
				return true;
			if (pPublicationGuid != null && mLoginManager.get(pPublicationGuid) != null)
				return true;
		}
		// owns is false for null, so a null guid falls back to the other one; for example,
		// publication P bought through the store and edition E not bought gives true for (P, E).
		return mBillingManager.owns(pPublicationGuid) || mBillingManager.owns(pEditionGuid);
	}

	public boolean isBillingAvailable() {
		return mBillingAvailable;
	}

	public void requestSinglePurchase(Activity pActivity, String pSku, String pEditionGuid, PS_Misc.PurchaseListener pListener) {
		// The edition guid becomes the purchase's payload on Google Play, or the guid recorded for
		// the sku on Amazon.
		mBillingManager.purchase(pActivity, pSku, PS_GooglePurchaseHelper.ITEM_TYPE_INAPP, pEditionGuid, pListener);
	}

	public void requestSubscriptionPurchase(Activity pActivity, String pSku, String pPublicationGuid, PS_Misc.PurchaseListener pListener) {
		// Subscriptions are tied to the publication guid, so they open every edition of that
		// publication.
		mBillingManager.purchase(pActivity, pSku, PS_GooglePurchaseHelper.ITEM_TYPE_SUBS, pPublicationGuid, pListener);
	}

	/** Reads the store's purchases again (e.g. on a new device), then tells the listener. */
	public void restoreTransactions(final PS_Misc.TransactionRestoreListener pListener) {
		mBillingManager.queryPurchases(new Runnable() {
			@Override
			public void run() {
				if (pListener != null)
					pListener.onTransactionsRestored();
			}
		});
	}

	public PS_LoginManager getLoginManager() {
		return mLoginManager;
	}

	public PS_BillingManager getBillingManager() {
		return mBillingManager;
	}

	public void destroy() {
		// Only flags the login manager and keeps its saved login; the billing manager drops its
		// Google helper and stored listeners.
		mLoginManager.isDestroyed = true;
		mBillingManager.destroy();
		mBillingAvailable = false;
	}
}
