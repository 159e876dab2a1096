package org.telroro.apptranslator.settings.credit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details as the store lists them: its sku and its price, formatted by the store in
 * the user's currency.
 */
public class SkuDetails {

    private final String json;
    private final String sku;
    private final String price;

    /** Reads the store's JSON for one item. */
    SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
