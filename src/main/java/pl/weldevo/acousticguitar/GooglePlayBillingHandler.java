/*
 * Keeps one billing client connected to Google Play and caches two lists for the Unity side to
 * read: the product IDs the user owns now, and the in-app product IDs in their purchase history.
 * Building the handler starts the connection. When setup reports OK, it runs the active-purchase
 * query (in-app, then subscriptions, chained) and the in-app history query. Each query fills its
 * own list and then sends an empty message to the PHManager object, which reads the data back
 * through the two cached getters. Purchases that finish while the app runs go into the same active
 * list through the update listener, and each owned product ID is mapped to its purchase token.
 */
package pl.weldevo.acousticguitar;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBillingHandler {
    /**
     * Created lazily by getInstance; later calls return this object and ignore the activity they
     * pass.
     */
    private static GooglePlayBillingHandler instance;
    private final BillingClient billingClient;

    /**
     * Product IDs from purchases in the PURCHASED state, filled by both the update listener and
     * fetchActiveSkusWithCallback; a purchase with several products adds every one of them.
     */
    private final List<String> activeSKUs = new ArrayList<>();
    /**
     * Maps each owned product ID to the token of the purchase containing it; a later purchase of
     * the same ID overwrites the earlier token, and nothing here clears this map.
     */
    private final Map<String, String> purchaseTokens = new HashMap<>();

    /**
     * In-app product IDs from purchase history, rebuilt from scratch on each successful history
     * query.
     */
    private final List<String> historicalSKUs = new ArrayList<>();

    private GooglePlayBillingHandler(Activity activity) {
        android.util.Log.d("GooglePlayBillingHandler", "Initializing GooglePlayBillingHandler...");

        // Receives purchases completed while the app runs; pending and other non-PURCHASED states
        // are skipped, and a non-OK result or null list is only logged.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    List<String> products = purchase.getProducts();
                    activeSKUs.addAll(products);
                    for (String sku : products) {
                        purchaseTokens.put(sku, purchase.getPurchaseToken());
                    }
                }
                android.util.Log.d("GooglePlayBillingHandler", "Updated SKUs (Real-Time): " + activeSKUs);
            } else {
                android.util.Log.e("GooglePlayBillingHandler", "Error in purchases update: " + billingResult.getResponseCode());
            }
        };

        // Pending purchases are enabled for one-time products, so purchases can arrive in the
        // PENDING state, which is why each listener filters on PURCHASED.
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is asynchronous: until onBillingSetupFinished reports OK, isReady is
        // false and both fetch methods return without querying; a disconnect is only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                android.util.Log.w("GooglePlayBillingHandler", "Billing service disconnected.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                android.util.Log.d("GooglePlayBillingHandler", "Billing setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    android.util.Log.d("GooglePlayBillingHandler", "Billing setup successful. Ready to accept Unity calls.");
                    // Both fetches start as soon as setup succeeds, so the caches fill without any
                    // call from Unity; the two run independently and each sends its own completion
                    // message.
                    fetchActiveSkusWithCallback();
                    fetchHistoricalSkus();
                } else {
                    android.util.Log.e("GooglePlayBillingHandler", "Billing setup failed: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * The activity only matters on the first call, when it is handed to the billing client
     * builder.
     */
    public static GooglePlayBillingHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new GooglePlayBillingHandler(activity);
        }
        return instance;
    }

    /**
     * Queries owned in-app purchases and, from inside that callback, owned subscriptions, so both
     * results are in the list before the single notification is sent; if the client is not ready
     * it returns before clearing, keeping the old cache and sending no message.
     */
    public void fetchActiveSkusWithCallback() {
        android.util.Log.d("GooglePlayBillingHandler", "Calling fetchActiveSkusWithCallback()");

        if (!billingClient.isReady()) {
            android.util.Log.w("GooglePlayBillingHandler", "fetchActiveSkusWithCallback() called before billing client is ready.");
            return;
        }
        // Cleared before the async queries, so getCachedActiveSkus returns an empty array until
        // the callbacks refill it.
        activeSKUs.clear();

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            List<String> products = purchase.getProducts();
                            activeSKUs.addAll(products);
                            for (String sku : products) {
                                purchaseTokens.put(sku, purchase.getPurchaseToken());
                                android.util.Log.d("GooglePlayBillingHandler",
                                        "Active INAPP product: " + sku);
                            }
                        }
                    }

                    // Subscriptions are queried even if the in-app query failed, so a failure for
                    // one type still lets the other be reported.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            (billingResult2, purchases2) -> {
                                if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases2 != null) {
                                    for (Purchase purchase : purchases2) {
                                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                            continue;
                                        }
                                        List<String> products = purchase.getProducts();
                                        activeSKUs.addAll(products);
                                        for (String sku : products) {
                                            purchaseTokens.put(sku, purchase.getPurchaseToken());
                                            android.util.Log.d("GooglePlayBillingHandler",
                                                    "Active SUB product: " + sku);
                                        }
                                    }
                                }

                                android.util.Log.d("GooglePlayBillingHandler", "Active SKUs fetched. Total: " + activeSKUs.size());

                                // Sent whether or not either query succeeded; the payload is empty
                                // and the data is read back through getCachedActiveSkus.
                                UnityPlayer.UnitySendMessage("PHManager", "OnNativeActiveSkusReady", "");
                            });
                });
    }

    /**
     * Only in-app history is queried, so subscriptions never appear here; every product ID of
     * every record is added, so two records for the same product add its ID twice.
     */
    public void fetchHistoricalSkus() {
        android.util.Log.d("GooglePlayBillingHandler", "Calling fetchHistoricalSkus()");

        if (!billingClient.isReady()) {
            android.util.Log.w("GooglePlayBillingHandler", "fetchHistoricalSkus() called before billing client is ready.");
            return;
        }

        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> history) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && history != null) {
                            // Cleared only on success, so a failed query keeps the previous
                            // history and sends no OnNativeHistoryReady.
                            historicalSKUs.clear();
                            android.util.Log.d("GooglePlayBillingHandler", "Successfully fetched purchase history. Total records: " + history.size());

                            for (PurchaseHistoryRecord record : history) {
                                List<String> products = record.getProducts();
                                if (products != null) {
                                    for (String sku : products) {
                                        android.util.Log.d("GooglePlayBillingHandler", "Historical purchase product found: " + sku);
                                        historicalSKUs.add(sku);
                                    }
                                }

                                android.util.Log.d("GooglePlayBillingHandler", "Purchase time (historic): " + record.getPurchaseTime());
                            }

                            // Reached only after a successful history query; on failure the Unity
                            // side gets no message.
                            UnityPlayer.UnitySendMessage("PHManager", "OnNativeHistoryReady", "");

                        } else {
                            android.util.Log.e("GooglePlayBillingHandler", "Failed to fetch historical SKUs: " + billingResult.getResponseCode());
                        }
                    }

                });
    }

    /**
     * Returns a new array copied from the list; it is empty before the first active query finishes
     * and right after fetchActiveSkusWithCallback clears the list.
     */
    public String[] getCachedActiveSkus() {
        android.util.Log.d("GooglePlayBillingHandler", "Returning cached active SKUs. Count: " + activeSKUs.size());
        for (int i = 0; i < activeSKUs.size(); i++) {
            android.util.Log.d("GooglePlayBillingHandler", "Cached SKU [" + i + "]: " + activeSKUs.get(i));
        }
        if (activeSKUs.isEmpty()) {
            android.util.Log.w("GooglePlayBillingHandler", "Cached active SKUs are empty");
        }
        return activeSKUs.toArray(new String[0]);
    }

    /**
     * Works like getCachedActiveSkus but for history; the array stays empty until the first
     * successful history query.
     */
    public String[] getCachedHistoricalSkus() {
        android.util.Log.d("GooglePlayBillingHandler", "Returning cached historical SKUs. Count: " + historicalSKUs.size());
        for (int i = 0; i < historicalSKUs.size(); i++) {
            android.util.Log.d("GooglePlayBillingHandler", "Cached SKU [" + i + "]: " + historicalSKUs.get(i));
        }
        if (historicalSKUs.isEmpty()) {
            android.util.Log.w("GooglePlayBillingHandler", "Cached SKUs are empty — history may not have loaded yet");
        }
        return historicalSKUs.toArray(new String[0]);
    }

    /**
     * Reflects isReady at the moment of the call, so it is false before setup succeeds and can
     * turn false again after a disconnect.
     */
    public boolean isBillingSetupFinished() {
        boolean ready = billingClient != null && billingClient.isReady();
        android.util.Log.d("GooglePlayBillingHandler", "isBillingSetupFinished() called. Billing client ready? " + ready);
        return ready;
    }
}
