// Stand-in for the Play Store's in-app billing service (v3), not the real service: it answers unpaid
// (no purchases; a purchase request ends cancelled) unless a test's own call sets purchases.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The store side of the purchase helper. Purchases are JSON purchase data with a signature made
 * by the store's private key (a test supplies both).
 */
public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final ArrayList<String[]> owned = new ArrayList<>();

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The owned purchases of one type, as INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /**
     * Starts a purchase. The store's purchase screen is not shown: its answer comes back at once in
     * BUY_INTENT as the screen's result data (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
     * It is always a cancel.
     */
    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent answer = new Intent();
        answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", answer);
        return bundle;
    }

    /** For tests: a purchase the user already owns. */
    public static synchronized void addOwnedPurchase(String type, String purchaseData, String signature) {
        owned.add(new String[] {type, purchaseData, signature});
    }

    /** For tests: back to unpaid. */
    public static synchronized void reset() {
        owned.clear();
    }
}
