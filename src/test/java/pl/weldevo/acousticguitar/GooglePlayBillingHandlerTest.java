/*
 * Checks GooglePlayBillingHandler against the BillingClient stub, which keeps its purchases,
 * history and purchase listeners in static collections. Each test fills those collections and, if
 * needed, installs the Play Store package. It then gets the handler and idles the main looper,
 * because the stub posts its connection and query answers there. What the handler told Unity is
 * read back from the log, where the UnityPlayer stub writes each message under the tag Unity, and
 * what it kept is read from its cached product arrays. The order matters: the store must be filled
 * and the package installed before getInstance, which starts the connection.
 */
package pl.weldevo.acousticguitar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingHandlerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The handler is a singleton and the stand-in's store is static: both outlive one test.
        Field instance = GooglePlayBillingHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target; the next getInstance then finds no
        // handler from an earlier test.
        instance.set(null, null);
        BillingClient.OWNED_PURCHASES.clear();
        BillingClient.PURCHASE_HISTORY.clear();
        // Without this, a later test that calls every registered listener would also reach the
        // clients built in earlier tests.
        BillingClient.PURCHASES_UPDATED_LISTENERS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The stub client connects only when the package manager knows this package; otherwise its
     * setup answer is BILLING_UNAVAILABLE.
     */
    private void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);
    }

    /** Sorted: the product and history answers arrive in either order. */
    private static List<String> unityMessages() {
        // The UnityPlayer stub logs each message as object.method("text"), so these strings are
        // the calls the handler made.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).sorted().collect(Collectors.toList());
    }

    private static void idleMainLooper() {
        // Runs everything posted to the main looper, including answers posted while it runs, so
        // the queries the handler starts from the connection answer also complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFetchesPurchasedProductsAndHistoryForUnity() {
        installPlayStore();
        // Expected active products: guitar_pack from INAPP and vip from SUBS, in that order;
        // drum_pack is left out because its state is PENDING.
        BillingClient.OWNED_PURCHASES.put(BillingClient.ProductType.INAPP, List.of(
                new Purchase(List.of("guitar_pack"), Purchase.PurchaseState.PURCHASED, "t1"),
                new Purchase(List.of("drum_pack"), Purchase.PurchaseState.PENDING, "t2")));
        BillingClient.OWNED_PURCHASES.put(BillingClient.ProductType.SUBS, List.of(
                new Purchase(List.of("vip"), Purchase.PurchaseState.PURCHASED, "t3")));
        // The expected history holds only guitar_pack: neither the INAPP record with null products
        // nor the SUBS record vip appears in it.
        BillingClient.PURCHASE_HISTORY.put(BillingClient.ProductType.INAPP, List.of(
                new PurchaseHistoryRecord(List.of("guitar_pack"), 1000L),
                new PurchaseHistoryRecord(null, 2000L)));
        BillingClient.PURCHASE_HISTORY.put(BillingClient.ProductType.SUBS, List.of(
                new PurchaseHistoryRecord(List.of("vip"), 3000L)));

        GooglePlayBillingHandler handler = GooglePlayBillingHandler.getInstance(activity);
        idleMainLooper();

        assertTrue(handler.isBillingSetupFinished());
        // Each answer reaches Unity once, with an empty message; the products themselves are read
        // from the handler's caches.
        assertEquals(List.of("PHManager.OnNativeActiveSkusReady(\"\")", "PHManager.OnNativeHistoryReady(\"\")"),
                unityMessages());
        assertArrayEquals(new String[]{"guitar_pack", "vip"}, handler.getCachedActiveSkus());
        assertArrayEquals(new String[]{"guitar_pack"}, handler.getCachedHistoricalSkus());
    }

    @Test
    public void withoutPlayStoreSetupFailsAndUnityHearsNothing() {
        GooglePlayBillingHandler handler = GooglePlayBillingHandler.getInstance(activity);
        idleMainLooper();

        // Without the package the stub answers BILLING_UNAVAILABLE, and the test expects no query
        // messages and empty arrays rather than null.
        assertFalse(handler.isBillingSetupFinished());
        assertTrue(unityMessages().isEmpty());
        assertEquals(0, handler.getCachedActiveSkus().length);
        assertEquals(0, handler.getCachedHistoricalSkus().length);
    }

    @Test
    public void fetchesBeforeTheConnectionAnswersSendNothing() {
        installPlayStore();
        GooglePlayBillingHandler handler = GooglePlayBillingHandler.getInstance(activity);

        // Both calls come before the looper is idled, while the queued connection answer has not
        // yet run and the stub client is not ready; the expected messages are still a single pair.
        handler.fetchActiveSkusWithCallback();
        handler.fetchHistoricalSkus();
        idleMainLooper();

        // Only the fetches that follow the connection's answer reach Unity.
        assertEquals(List.of("PHManager.OnNativeActiveSkusReady(\"\")", "PHManager.OnNativeHistoryReady(\"\")"),
                unityMessages());
    }

    @Test
    public void purchaseCompletedWhileRunningReachesTheCache() {
        installPlayStore();
        GooglePlayBillingHandler handler = GooglePlayBillingHandler.getInstance(activity);
        idleMainLooper();

        // Simulates the service reporting a completed purchase; after setUp the list holds only
        // listeners registered during this test. No looper idle follows, so the cache must change
        // within the call, and bass_pack is the only product because the owned purchases are
        // empty.
        for (PurchasesUpdatedListener listener : BillingClient.PURCHASES_UPDATED_LISTENERS) {
            listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                    List.of(new Purchase(List.of("bass_pack"), Purchase.PurchaseState.PURCHASED, "t4")));
        }

        assertArrayEquals(new String[]{"bass_pack"}, handler.getCachedActiveSkus());
    }
}
