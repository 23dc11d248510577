/*
 * Holds the result of one inventory query: product details and owned purchases, each keyed by SKU,
 * so a later entry for the same SKU replaces the earlier one.
 */
package org.cocos2dx.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the purchases owned, as an inventory query found them.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Map<String, SkuDetails> getSkuMap() {
        // Returns the live map, so changes made through it alter this inventory.
        return mSkuMap;
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // A copy of the keys, in no fixed order; changing it leaves the inventory alone.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
