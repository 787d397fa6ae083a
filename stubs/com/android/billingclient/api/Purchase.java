package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's Purchase: the products, the state and the token of one purchase. */
public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * The library's Purchase is built from purchase JSON and a signature instead.
     */
    public Purchase(List<String> products, int purchaseState, String purchaseToken) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
