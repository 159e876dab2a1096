package org.telroro.apptranslator.settings.credit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase data JSON (kept as received, since its
 * signature covers exactly those bytes) and the store's signature of it.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;
    private final String developerPayload;

    /** Reads the store's purchase data JSON. */
    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject o = new JSONObject(originalJson);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /** The token the store consumes the purchase by. */
    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * True when the purchase carries a developer payload, i.e. the app set its own payload in place
     * of the store's empty one when it bought the item.
     */
    public boolean isDevPayloadOverride() {
        return !developerPayload.isEmpty();
    }

    /** The purchase data exactly as the store sent it. */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
