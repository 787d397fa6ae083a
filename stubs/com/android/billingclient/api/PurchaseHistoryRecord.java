package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's PurchaseHistoryRecord: the products and the time of a past purchase. */
public final class PurchaseHistoryRecord {
    private final List<String> products;
    private final long purchaseTime;

    /**
     * The library builds this from JSON and a signature instead.
     */
    public PurchaseHistoryRecord(List<String> products, long purchaseTime) {
        this.products = products;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
