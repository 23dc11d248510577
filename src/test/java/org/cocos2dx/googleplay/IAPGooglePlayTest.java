/*
 * Runs the Play billing bridge against an in-memory store that Robolectric binds in place of the
 * billing service. Init reports each product, then each owned purchase, then success; buying opens
 * the store's screen, whose paid reply reaches native code as a receipt. The tests also check
 * consume, the bridge's error codes for no billing service, a cancelled purchase and no network,
 * and the payload attached to a purchase.
 */
package org.cocos2dx.googleplay;

import static org.cocos2dx.lib.GameHarness.activity;
import static org.cocos2dx.lib.GameHarness.awaitNative;
import static org.cocos2dx.lib.GameHarness.call;
import static org.cocos2dx.lib.GameHarness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingStore;

import java.util.List;

import org.cocos2dx.lib.GameHarness;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class IAPGooglePlayTest {

    private InAppBillingStore store;

    @Before
    public void startGameWithStore() throws Exception {
        GameHarness.start();
        store = new InAppBillingStore(activity);
        store.addProduct("coins_100", "$0.99", "USD", "100 coins");
        store.addProduct("coins_500", "$3.99", "USD", "500 coins");
        // Any bind to the billing package now connects to the store, so the helper's setup talks
        // to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(IabHelper.BILLING_PACKAGE, "InAppBillingService"), store);
    }

    private static void init(String skus) throws Exception {
        call(IAPGooglePlay.class, "googleplay_init", "KEY", skus, true);
        awaitNative("nativeOnInitSuccess");
    }

    /** Buys the product, and returns the purchase screen that opened. */
    private static IntentForResult openPurchase(String sku) throws Exception {
        call(IAPGooglePlay.class, "googleplay_payForProduct", sku, "{\"uid\":\"u1\"}");
        // Runs pending UI-thread work so the purchase screen has been started before it is read.
        GameHarness.runUiThread();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Buys the product and pays for it, and returns the receipt that reached native code. */
    private String buy(String sku) throws Exception {
        IntentForResult screen = openPurchase(sku);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, store.pay(screen.intent));
        return new JSONObject(awaitNative("nativeOnPurchaseSuccess")).getString("receipt");
    }

    @Test
    public void initReportsProductsOwnedPurchasesThenSuccess() throws Exception {
        // Pays for coins_500 before init, so init finds it owned.
        store.pay(new Intent().putExtra(InAppBillingStore.EXTRA_SKU, "coins_500"));
        init("[\"coins_100\",\"coins_500\"]");
        List<String> calls = logs("native");
        // Four calls: one product callback per SKU, one cached receipt for coins_500, then the
        // init success.
        assertEquals(4, calls.size());
        assertTrue(calls.get(0).startsWith("nativeOnStoreProduct {\"productId\":\"coins_"));
        assertTrue(calls.get(1).startsWith("nativeOnStoreProduct {\"productId\":\"coins_"));
        assertTrue(calls.get(2).startsWith("nativeOnCacheResult {\"receipt\":") && calls.get(2).contains("coins_500"));

        init("[\"coins_100\"]");
        calls = logs("native");
        // The second init adds three: coins_100's product, the still-owned coins_500 receipt and
        // success, so the first of them sits at index 4.
        assertEquals(7, calls.size());
        assertTrue(calls.get(4).startsWith("nativeOnStoreProduct {\"productId\":\"coins_100\""));
    }

    @Test
    public void initWithoutBillingServiceGives104() throws Exception {
        // Binding now fails, which the helper reports as code 3; the bridge passes it on to native
        // code as 104.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IabHelper.BIND_ACTION);
        call(IAPGooglePlay.class, "googleplay_init", "KEY", "[\"coins_100\"]", false);
        assertEquals(104, new JSONObject(awaitNative("nativeOnPurchaseException")).getInt("errorCode"));
    }

    @Test
    public void paidPurchaseReachesNativeWithPayload() throws Exception {
        init("[\"coins_100\"]");
        IntentForResult screen = openPurchase("coins_100");
        // The developer payload holds the caller's JSON plus the product's details.
        JSONObject payload = new JSONObject(screen.intent.getStringExtra(InAppBillingStore.EXTRA_DEVELOPER_PAYLOAD));
        assertEquals("u1", payload.getString("uid"));
        assertEquals("coins_100", payload.getJSONObject("skuDetails").getString("productId"));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, store.pay(screen.intent));
        JSONObject paid = new JSONObject(awaitNative("nativeOnPurchaseSuccess"));
        assertEquals(payload.toString(), new JSONObject(paid.getString("receipt")).getString("developerPayload"));
        // The store signs nothing, and the empty signature is passed on as it is.
        assertEquals("", paid.getString("signature"));
    }

    @Test
    public void consumeReachesNativeAndLeavesInventory() throws Exception {
        init("[\"coins_100\"]");
        String receipt = buy("coins_100");
        call(IAPGooglePlay.class, "googleplay_consumeForProduct", "coins_100");
        assertEquals(receipt, new JSONObject(awaitNative("nativeOnConsumeSuccess")).getString("receipt"));
        init("[\"coins_100\"]");
        // After consume, the new init reports no cached receipt, so the purchase left the
        // inventory.
        assertTrue(logs("native").stream().noneMatch(c -> c.startsWith("nativeOnCacheResult")));
    }

    @Test
    public void unpaidPurchaseGives105() throws Exception {
        init("[\"coins_100\"]");
        // A cancelled screen gives -1005 from the helper, which native code sees as 105 with that
        // description.
        shadowOf(activity).receiveResult(openPurchase("coins_100").intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"errorCode\":105,\"message\":\"User canceled. (response: -1005:User cancelled)\"}",
                awaitNative("nativeOnPurchaseException"));
    }

    @Test
    public void noNetworkGives101() throws Exception {
        init("[\"coins_100\"]");
        // With no active network, both pay and consume fail with 101 before anything is sent to
        // the store.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call(IAPGooglePlay.class, "googleplay_payForProduct", "coins_100", "{}");
        assertEquals("{\"errorCode\":101,\"message\":\"Network Unreachable\"}", awaitNative("nativeOnPurchaseException"));
        call(IAPGooglePlay.class, "googleplay_consumeForProduct", "coins_100");
        assertEquals("{\"errorCode\":101,\"message\":\"Network Unreachable\"}", awaitNative("nativeOnPurchaseException"));
    }
}
