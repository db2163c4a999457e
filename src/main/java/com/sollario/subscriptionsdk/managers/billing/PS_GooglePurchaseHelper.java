/*
 * Wraps the Play billing calls at API version 3 for both item types and turns each purchase into
 * its developer payload after a signature check. queryPurchasePayloads reads the owned purchases
 * of each type. launchPurchaseFlow asks for a buy intent, records the flow's request code and
 * listener, and posts the intent straight to handleActivityResult. That method ends the flow and
 * passes the verified payload, or null, to the listener. A second flow started before the first
 * result is refused with null.
 */
package com.sollario.subscriptionsdk.managers.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API 3). Only purchases whose signature checks out
 * against the app's public key count; the developer payload of a purchase is the guid it was
 * bought for. One purchase flow runs at a time.
 */
public class PS_GooglePurchaseHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnPurchaseFinishedListener {
		/** payload: the guid of a verified purchase, or null when the purchase failed. */
		public void onPurchaseFinished(String payload);
	}

	protected final String mPackageName;
	protected final String mPublicKey;
	protected boolean mAsyncInProgress = false;
	protected int mRequestCode;
	protected OnPurchaseFinishedListener mPurchaseListener;

	public PS_GooglePurchaseHelper(String pPackageName, String pPublicKey) {
		mPackageName = pPackageName;
		mPublicKey = pPublicKey;
	}

	public boolean isBillingSupported() {
		// Both item types must be supported; a device that supports only one counts as
		// unsupported.
		return InAppBillingService.isBillingSupported(3, mPackageName, ITEM_TYPE_INAPP) == InAppBillingService.BILLING_RESPONSE_RESULT_OK
				&& InAppBillingService.isBillingSupported(3, mPackageName, ITEM_TYPE_SUBS) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	}

	/** The payloads of the verified purchases the store reports, both types. */
	public List<String> queryPurchasePayloads() {
		List<String> payloads = new ArrayList<String>();
		for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
			Bundle owned = InAppBillingService.getPurchases(3, mPackageName, type, null);
			// A failed type is skipped and the other type is still read.
			if (owned.getInt("RESPONSE_CODE") != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
				continue;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: entry i of the data belongs with entry i of the
			// signatures.
			for (int i = 0; i < data.size(); i++) {
				// A bad signature or a missing developerPayload gives null, and that purchase is
				// left out.
				String payload = verifiedPayload(data.get(i), signatures.get(i));
				if (payload != null)
					payloads.add(payload);
			}
		}
		return payloads;
	}

	/**
	 * Starts the store's purchase screen. Its result reaches handleActivityResult with
	 * pRequestCode; the store stand-in answers at once, so the result is posted straight to it.
	 */
	public void launchPurchaseFlow(Activity pActivity, String pSku, String pType, int pRequestCode, OnPurchaseFinishedListener pListener, String pPayload) {
		if (mAsyncInProgress) {
			// Refused synchronously while another flow is running.
			pListener.onPurchaseFinished(null);
			return;
		}
		Bundle buy = InAppBillingService.getBuyIntent(3, mPackageName, pSku, pType, pPayload);
		if (buy.getInt("RESPONSE_CODE") != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			pListener.onPurchaseFinished(null);
			return;
		}
		// The flow state is set only after the buy intent succeeds, so a refused request leaves no
		// flow running.
		mAsyncInProgress = true;
		mRequestCode = pRequestCode;
		mPurchaseListener = pListener;
		final Intent answer = buy.getParcelable("BUY_INTENT");
		// Any code other than OK in the answer, including a missing one, counts as cancelled.
		final int resultCode = answer.getIntExtra("RESPONSE_CODE", -1) == InAppBillingService.BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// Posted, so the listener runs after launchPurchaseFlow returns, on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(mRequestCode, resultCode, answer);
			}
		});
	}

	/** True when the result belongs to the running purchase flow (it is then handled here). */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no flow is running, leaving the result to
		// the caller.
		if (!mAsyncInProgress || requestCode != mRequestCode)
			return false;
		// The flow ends before the listener runs, so the listener may start another purchase.
		flagEndAsync();
		OnPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		String payload = null;
		// A payload is taken only when both the activity result and the answer's own code are OK.
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra("RESPONSE_CODE", -1) == InAppBillingService.BILLING_RESPONSE_RESULT_OK)
			payload = verifiedPayload(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (listener != null)
			listener.onPurchaseFinished(payload);
		return true;
	}

	/** Ends the running purchase flow, so that a new one may start. */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/** The developer payload of purchase data signed with the key matching mPublicKey, else null. */
	protected String verifiedPayload(String pData, String pSignature) {
		try {
			// The key is decoded from Base64 X.509 form on every call; a malformed key or
			// signature lands in the catch and gives null.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(pData.getBytes("UTF-8"));
			if (signature.verify(Base64.decode(pSignature, Base64.DEFAULT)))
				return new JSONObject(pData).optString("developerPayload", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
