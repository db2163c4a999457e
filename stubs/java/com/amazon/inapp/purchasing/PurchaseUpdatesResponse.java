// Stand-in for Amazon In-App Purchasing v1 (not the real library): only the members the app calls.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    private final Set<Receipt> receipts;

    public PurchaseUpdatesResponse(Set<Receipt> receipts) {
        this.receipts = receipts;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
