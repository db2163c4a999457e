/*
 * Hides which store is in use behind setup, queryPurchases, purchase and owns, and collects bought
 * guids in mOwnedGuids. On Google Play, the helper is built and checked on the main thread and
 * purchases are read by payload. A purchase succeeds only when its verified payload equals the
 * requested guid. On Amazon, AmazonObserver receives every answer, and each is mapped back to a
 * guid through the sku recorded in preferences before the request. Without setup, a Google
 * purchase fails at once and queries find nothing.
 */
package com.sollario.subscriptionsdk.managers.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.sollario.subscriptionsdk.PS_Misc;

import java.util.HashSet;

/**
 * The store side: Google Play (platform 0) through PS_GooglePurchaseHelper, or Amazon (platform 1)
 * through its purchasing manager. Keeps the guids (publications for subscriptions, editions for
 * single purchases) the store reports as bought. Amazon purchases carry no payload, so the guid of
 * each requested Amazon sku is kept in the preferences file AMAZON_SKUS_FILE.
 */
public class PS_BillingManager {

	public static final int PLATFORM_GOOGLE = 0;
	public static final int PLATFORM_AMAZON = 1;
	/**
	 * Handed to the Google helper so that handleActivityResult can tell this flow's result from
	 * other activity results.
	 */
	protected static final int PURCHASE_REQUEST_CODE = 10001;
	protected static final String AMAZON_SKUS_FILE = "ps_amazon_skus";

	protected final Context mContext;
	protected final int mPlatform;
	protected final String mPackageName;
	protected final String mPublicKey;
	/**
	 * Google setup and purchase reads are posted here, so their listeners and pDone run on the
	 * main thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts empty and only grows, so owns stays false until a query or purchase adds a guid.
	 */
	protected final HashSet<String> mOwnedGuids = new HashSet<String>();
	protected PS_GooglePurchaseHelper mGoogleHelper;

	protected PS_Misc.BillingReadyListener mReadyListener;
	/**
	 * Only one Amazon purchase is awaited at a time; a second purchase before the answer replaces
	 * this listener.
	 */
	protected PS_Misc.PurchaseListener mAmazonPurchaseListener;
	protected Runnable mAmazonUpdatesDone;

	public PS_BillingManager(Context pContext, int pPlatform, String pPackageName, String pPublicKey) {
		mContext = pContext;
		mPlatform = pPlatform;
		mPackageName = pPackageName;
		mPublicKey = pPublicKey;
	}

	/** Null unless Google Play billing is set up. */
	public PS_GooglePurchaseHelper getGooglePurchaseHelper() {
		return mGoogleHelper;
	}

	/** Sets billing up; the listener hears of it later on the main thread. */
	public void setup(final PS_Misc.BillingReadyListener pListener) {
		mReadyListener = pListener;
		if (mPlatform == PLATFORM_AMAZON) {
			// Amazon reports readiness through the observer: onSdkAvailable asks for the user id,
			// and onGetUserIdResponse tells mReadyListener.
			PurchasingManager.registerObserver(new AmazonObserver(mContext));
			return;
		}
		// Posting delays the check, so the listener never runs inside setup itself.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PS_GooglePurchaseHelper helper = new PS_GooglePurchaseHelper(mPackageName, mPublicKey);
				if (helper.isBillingSupported()) {
					mGoogleHelper = helper;
					// Google Play gives no user id, so null is passed.
					pListener.onBillingReady(null);
				} else {
					pListener.onBillingNotSupported(PLATFORM_GOOGLE);
				}
			}
		});
	}

	/** Reads the purchases the store reports, then runs pDone on the main thread. */
	public void queryPurchases(final Runnable pDone) {
		if (mPlatform == PLATFORM_AMAZON) {
			mAmazonUpdatesDone = pDone;
			// Asks for every purchase update from the start; pDone runs from
			// onPurchaseUpdatesResponse.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mGoogleHelper != null)
					mOwnedGuids.addAll(mGoogleHelper.queryPurchasePayloads());
				pDone.run();
			}
		});
	}

	/** Buys pSku for pGuid; pType is PS_GooglePurchaseHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS. */
	public void purchase(Activity pActivity, String pSku, String pType, final String pGuid, final PS_Misc.PurchaseListener pListener) {
		if (mPlatform == PLATFORM_AMAZON) {
			// The sku-to-guid record is committed before the request because the answer carries
			// only the sku; buying the same sku for another guid overwrites it.
			mContext.getSharedPreferences(AMAZON_SKUS_FILE, Context.MODE_PRIVATE).edit().putString(pSku, pGuid).commit();
			mAmazonPurchaseListener = pListener;
			PurchasingManager.initiatePurchaseRequest(pSku);
			return;
		}
		if (mGoogleHelper == null) {
			// Fails at once, synchronously, when Google billing was never set up.
			pListener.onPurchaseFail();
			return;
		}
		mGoogleHelper.launchPurchaseFlow(pActivity, pSku, pType, PURCHASE_REQUEST_CODE, new PS_GooglePurchaseHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(String payload) {
				// The payload must equal the guid asked for; for example, buying for edition E
				// with verified payload E adds E, while a null payload (failed, cancelled or
				// unverified) or another guid reports failure.
				if (payload != null && payload.equals(pGuid)) {
					mOwnedGuids.add(payload);
					pListener.onPurchaseSuccess();
				} else {
					pListener.onPurchaseFail();
				}
			}
		}, pGuid);
	}

	public boolean owns(String pGuid) {
		// Null is never owned.
		return pGuid != null && mOwnedGuids.contains(pGuid);
	}

	public void destroy() {
		mGoogleHelper = null;
		mReadyListener = null;
		mAmazonPurchaseListener = null;
		mAmazonUpdatesDone = null;
	}

	protected String amazonGuid(Receipt pReceipt) {
		SharedPreferences skus = mContext.getSharedPreferences(AMAZON_SKUS_FILE, Context.MODE_PRIVATE);
		// A null receipt or a sku with no recorded guid gives null, and callers then skip that
		// receipt.
		return pReceipt == null ? null : skus.getString(pReceipt.getSku(), null);
	}

	protected class AmazonObserver extends PurchasingObserver {

		public AmazonObserver(Context pContext) {
			super(pContext);
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			// Readiness is reported only after the user id comes back, not when the SDK becomes
			// available.
			PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse response) {
			// After destroy the listener is null, so the answer is dropped.
			if (mReadyListener == null)
				return;
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
				mReadyListener.onBillingReady(response.getUserId());
			else
				mReadyListener.onBillingNotSupported(PLATFORM_AMAZON);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response) {
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			// Taken and cleared first, so a later response finds no listener and each request is
			// answered at most once.
			PS_Misc.PurchaseListener listener = mAmazonPurchaseListener;
			mAmazonPurchaseListener = null;
			String guid = amazonGuid(response.getReceipt());
			// Success needs both a successful status and a guid recorded for the receipt's sku.
			if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL && guid != null) {
				mOwnedGuids.add(guid);
				if (listener != null)
					listener.onPurchaseSuccess();
			} else if (listener != null) {
				listener.onPurchaseFail();
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			// Each receipt whose sku has a recorded guid adds that guid; receipts for skus missing
			// from AMAZON_SKUS_FILE are skipped.
			for (Receipt receipt : response.getReceipts()) {
				String guid = amazonGuid(receipt);
				if (guid != null)
					mOwnedGuids.add(guid);
			}
			// Taken and cleared, so pDone runs once per queryPurchases call.
			Runnable done = mAmazonUpdatesDone;
			mAmazonUpdatesDone = null;
			if (done != null)
				done.run();
		}
	}
}
