// Stand-in for Amazon In-App Purchasing v1 (not the real library): only the members the app calls.
// It answers unpaid (no purchases; a purchase request fails) unless a test calls setPaying(true).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/** Answers on the main thread, to the observer registered last. */
public class PurchasingManager {
    public static final String STAND_IN_USER_ID = "stand-in-amazon-user";

    private static PurchasingObserver observer;
    private static final Set<String> owned = new HashSet<>();
    private static boolean paying;
    private static int requestCount;

    public static void registerObserver(PurchasingObserver pObserver) {
        observer = pObserver;
        post(() -> observer.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, STAND_IN_USER_ID)));
        return nextRequestId();
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        PurchaseResponse response;
        if (paying) {
            owned.add(sku);
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku));
        } else {
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        post(() -> observer.onPurchaseResponse(response));
        return nextRequestId();
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        Set<Receipt> receipts = new HashSet<>();
        for (String sku : owned)
            receipts.add(new Receipt(sku));
        post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts)));
        return nextRequestId();
    }

    /** For tests: whether purchase requests succeed (the item then stays owned). False resets to unpaid. */
    public static synchronized void setPaying(boolean pPaying) {
        paying = pPaying;
        if (!pPaying)
            owned.clear();
    }

    private static synchronized String nextRequestId() {
        return "request-" + (++requestCount);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
