package com.android.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing Library's BillingClient, which is not served here. It answers
 * on the main looper, as the service does, from the device's purchases kept below. It connects
 * only when the Play Store app is installed. A new device owns nothing, and nothing here buys.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The device's owned purchases by product type, as the Play Store keeps them. */
    public static final Map<String, List<Purchase>> OWNED_PURCHASES = new HashMap<>();
    /** The device's purchase history by product type. */
    public static final Map<String, List<PurchaseHistoryRecord>> PURCHASE_HISTORY = new HashMap<>();
    /** The listeners of the built clients, to which the service reports completed purchases. */
    public static final List<PurchasesUpdatedListener> PURCHASES_UPDATED_LISTENERS = new ArrayList<>();

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result;
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            result = new BillingResult(BillingResponseCode.OK, "");
        } catch (PackageManager.NameNotFoundException e) {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "The Play Store app is not installed on this device.");
        }
        BillingResult answer = result;
        // The answer depends only on whether the Play Store package is installed, and this stub
        // never calls onBillingServiceDisconnected.
        mainHandler.post(() -> {
            ready = answer.getResponseCode() == BillingResponseCode.OK;
            listener.onBillingSetupFinished(answer);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Answers OK even before the connection is ready, unlike the library's client, which
        // reports SERVICE_DISCONNECTED in that case.
        List<Purchase> owned = new ArrayList<>(OWNED_PURCHASES.getOrDefault(params.productType, List.of()));
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>(PURCHASE_HISTORY.getOrDefault(params.productType, List.of()));
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), history));
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            // Every listener is also kept in the static list that the tests call.
            PURCHASES_UPDATED_LISTENERS.add(listener);
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * No check is made here, unlike the library's Builder, which throws when no
         * purchases-updated listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
