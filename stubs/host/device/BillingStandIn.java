/*
 * Stand-in for the Google Play store's in-app billing service (in-app billing v3) on the
 * Robolectric device. It answers unpaid: in-app billing is supported, the skus asked for get
 * plain prices, nothing is owned, the store refuses every buy (item unavailable), and consuming
 * fails for every token (none was ever sold). install(IBinder) lets a test put another service
 * in its place.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {

    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";
    static final ComponentName COMPONENT =
            new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");

    // The store's response codes.
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ERROR = 6;

    /** Prices of the skus, in the order they are asked for. */
    private static final String[] PRICES = {"€0.99", "€1.99", "€3.99", "€14.99", "€4.99"};

    /** Registers the unpaid stand-in as the device's billing service. */
    public static void install() {
        install(new BillingStandIn());
    }

    /**
     * Registers binder as the device's billing service: the store package's service answers the
     * billing bind intent (as IabHelper looks it up), and binding to it hands over binder.
     */
    public static void install(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, binder);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (int i = 0; i < skus.size(); i++) {
                details.add(new JSONObject()
                        .put("productId", skus.get(i))
                        .put("type", type)
                        .put("price", PRICES[i % PRICES.length])
                        .put("title", skus.get(i))
                        .toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** Nothing is for sale: the store answers that the item is unavailable. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    /** No token was ever sold, so none can be consumed. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ERROR;
    }
}
