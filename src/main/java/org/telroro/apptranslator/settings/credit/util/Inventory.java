package org.telroro.apptranslator.settings.credit.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an inventory query: the owned purchases and the item details, by sku. Only purchases
 * whose signature was verified get here.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The details of a sku, or null when the store listed none for it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** The owned purchase of a sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
