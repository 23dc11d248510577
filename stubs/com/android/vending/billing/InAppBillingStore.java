// Stand-in for Google Play's billing service (not rebuilt here): a plain store in memory with the
// catalog its host fills, the purchases owned, and the purchase screen. The screen answers unpaid
// (RESULT_CANCELED) unless the host's own call to pay() pays it; no key is made, so signatures are
// empty.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStore extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Map<String, String> mSkuByToken = new LinkedHashMap<String, String>();
    private int mOrderCount = 0;

    public InAppBillingStore(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String price, String currencyCode, String title)
            throws JSONException {
        mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("price_currency_code", currencyCode).put("title", title)
                .toString());
    }

    /**
     * Pays the purchase that the screen was started for: the product is owned from now on, and
     * the returned data is the screen's RESULT_OK answer.
     */
    public synchronized Intent pay(Intent purchaseScreen) throws JSONException {
        String sku = purchaseScreen.getStringExtra(EXTRA_SKU);
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject()
                .put("orderId", "order." + (++mOrderCount))
                .put("packageName", mContext.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", purchaseScreen.getStringExtra(EXTRA_DEVELOPER_PAYLOAD))
                .put("purchaseToken", token)
                .toString();
        mOwned.put(sku, purchase);
        mSkuByToken.put(token, sku);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /**
     * Any type but "inapp", "subs" included, gives BILLING_UNAVAILABLE here, while Google Play's
     * billing service can report subscriptions as supported.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalog.containsKey(sku)) {
                details.add(mCatalog.get(sku));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        if (!mCatalog.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mOrderCount, screen,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * Type and continuation token are ignored here: every owned product comes back in one bundle
     * with no INAPP_CONTINUATION_TOKEN, whereas Google Play's service returns only the requested
     * type and may split the list across calls.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < mOwned.size(); i++) {
            signatures.add("");
        }
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = mSkuByToken.remove(purchaseToken);
        if (sku == null) {
            return RESULT_ITEM_NOT_OWNED;
        }
        mOwned.remove(sku);
        return RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
