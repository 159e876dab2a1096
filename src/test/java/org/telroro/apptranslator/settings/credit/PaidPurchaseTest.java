/*
 * Runs CreditActivity against PaidStore, a BillingStandIn subclass that signs its purchase data
 * with a freshly generated RSA key and records the payload, the query and the consume calls it
 * receives. The test waits for the first getPurchases call and lets background work settle. It
 * then checks that the signed 2m purchase set no owned flag and that no price was stored. Next it
 * drives two buy flows through the same activity: one cancelled, and one answered with data
 * rebuilt from the payload the app sent, signed with the store key. The second must show the
 * purchase error and leave both the bank and the consume count unchanged. Last, Purchase objects
 * built by reflection exercise verifyDeveloperPayload directly.
 */
package org.telroro.apptranslator.settings.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.util.IabHelper;
import org.telroro.apptranslator.settings.credit.util.Purchase;

import backend.BackendServer;
import device.BillingStandIn;

/**
 * Buying characters against a store that sells and signs (this test's own billing binder): the
 * app has no store key (app_license_key is empty), so the signature check fails closed and nothing
 * is given.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

    /** A paid store: it owns a signed 2m purchase, hands out buy intents, records what it is asked. */
    static class PaidStore extends BillingStandIn {
        /**
         * A new key pair is generated for each store, so the app can hold no matching public key
         * for these signatures.
         */
        final KeyPair storeKey;
        /**
         * The developer payload from the latest getBuyIntent call. It is null until the first buy
         * click and is overwritten on each one.
         */
        String payload;
        /**
         * Written by whichever thread calls getPurchases and polled by waitFor on the test thread.
         * Declaring it volatile makes that write visible across threads.
         */
        volatile boolean queried;
        /**
         * Counts consumePurchase calls. It stays 0 as long as no purchase passes verification.
         */
        int consumed;

        PaidStore() throws Exception {
            storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }

        /**
         * Builds purchase JSON with purchaseState 0 and a token derived from the sku. For example,
         * data("characters_10k", p) gives productId characters_10k, purchaseToken
         * token-characters_10k and developerPayload p.
         */
        String data(String sku, String developerPayload) throws Exception {
            return new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                    .put("purchaseState", 0).put("developerPayload", developerPayload).toString();
        }

        /**
         * Signs the UTF-8 bytes of the exact string handed to the app, then Base64-encodes the
         * result without line breaks. Any re-encoding of the data after signing would break the
         * match.
         */
        String sign(String data) throws Exception {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Recorded so the test can rebuild purchase data that carries the payload the app
            // generated for this buy.
            payload = developerPayload;
            Bundle answer = new Bundle();
            // The intent's target does not matter: the test answers the buy itself through
            // onActivityResult.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            queried = true;
            // Keeps whatever the base binder answers and replaces only its two lists with one
            // signed 2m entry.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            try {
                // The payload comes from an IabHelper's generateDeveloperPayload for the 2m sku,
                // so the entry carries a payload in the helper's own format for that sku.
                String data = data("characters_2m", new IabHelper(null, "").generateDeveloperPayload("characters_2m"));
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(data)));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList(sign(data))));
            } catch (Exception e) {
                // The override cannot throw the checked exceptions of data and sign, so they are
                // wrapped unchecked.
                throw new IllegalStateException(e);
            }
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Always answers 0, which is success, so any consume the app attempted would show in
            // the count.
            consumed++;
            return 0;
        }
    }

    @Test
    public void signedPurchaseIsRefused() throws Exception {
        BackendServer.start();
        CreditPurchaseTest.signIn("payer@example.com");
        final PaidStore store = new PaidStore();
        BillingStandIn.install(store);
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        int bank = prefs.getCharacterBank();
        final CreditActivity activity =
                Robolectric.buildActivity(CreditActivity.class).setup().windowFocusChanged(true).get();
        // The wait is on the query flag rather than on a price, because no price is expected in
        // this run.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return store.queried; }
        });
        // The inventory result is handled after getPurchases returns, so background work is given
        // time to post before the flags are checked.
        settle();
        // the owned, signed 2m purchase does not verify: not owned, and the inventory query fails
        assertFalse(prefs.getIAPCharacters2mPurchased());
        assertNull(prefs.getIAPCharacters10kPrice());

        // the user cancels the store's buy screen: no error
        activity.findViewById(R.id.credit_10k_view).performClick();
        ShadowLooper.idleMainLooper();
        // Copied now because the next buy click overwrites store.payload.
        String payload = store.payload;
        // The payload the app sent for the 10k buy equals the helper's payload for that sku, which
        // verifyDeveloperPayload relies on below.
        assertEquals(activity.iabHelper.generateDeveloperPayload("characters_10k"), payload);
        // A cancelled result with null data is what a backed-out buy screen returns. The app must
        // treat it as no error.
        activity.onActivityResult(PurchasableActivity.RC_IAP_REQUEST, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(CreditPurchaseTest.purchaseErrorShown());

        // the store answers paid, with its signature: refused (no key), the purchase error, no credit
        activity.findViewById(R.id.credit_10k_view).performClick();
        ShadowLooper.idleMainLooper();
        // Uses the payload from the second click, so only the signature can make this purchase
        // fail.
        String data = store.data("characters_10k", store.payload);
        // RESPONSE_CODE 0 together with data and signature extras is how a successful buy is
        // reported.
        activity.onActivityResult(PurchasableActivity.RC_IAP_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", store.sign(data)));
        settle();
        assertTrue(CreditPurchaseTest.purchaseErrorShown());
        // A refused purchase is never consumed, so the count stays 0.
        assertEquals(0, store.consumed);
        assertEquals(bank, prefs.getCharacterBank());

        // the payload check: a purchase matches only the payload made for its own sku
        Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class, String.class);
        purchase.setAccessible(true);
        assertTrue(activity.verifyDeveloperPayload(purchase.newInstance(data, "")));
        // The data carries the 10k payload but names the 250k sku, so the check fails. This shows
        // the payload is tied to its sku.
        assertFalse(activity.verifyDeveloperPayload(purchase.newInstance(store.data("characters_250k", payload), "")));
    }

    /**
     * Ten rounds of idling the main looper and sleeping 50 ms, about half a second in all. This
     * gives background threads time to post results and the main looper time to run them. It waits
     * a fixed time, not on a condition.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
