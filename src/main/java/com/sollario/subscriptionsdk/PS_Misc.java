/*
 * Callback interfaces that report billing setup, purchase reads, purchases and restores;
 * PS_SubscriptionManager wraps the caller's listeners, and PS_BillingManager calls them.
 */
package com.sollario.subscriptionsdk;

/**
 * Listener types of the subscription SDK.
 */
public class PS_Misc {

	/** Billing set up: ready with the store's user id (null on Google Play), or not supported (platform 0 = Google, 1 = Amazon). */
	public interface BillingReadyListener {
		public void onBillingReady(String userId);
		public void onBillingNotSupported(int platform);
	}

	/** The purchases the store reports have been read. */
	public interface SubscriptionsVerifiedListener {
		public void onSubscriptionsVerified();
	}

	public interface PurchaseListener {
		public void onPurchaseSuccess();
		public void onPurchaseFail();
	}

	public interface TransactionRestoreListener {
		public void onTransactionsRestored();
	}
}
