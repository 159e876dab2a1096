/*
 * Tests AzureActivity against a local BackendServer that is told to accept one key. A key typed
 * into the field is checked for format, tested against the backend, and stored when it works.
 * Turning on the enabled switch requires the characters_2m purchase. A Store subclass of
 * BillingStandIn records which item the app asks to buy. The user is signed in through
 * CreditPurchaseTest before the screen is built.
 */
package org.telroro.apptranslator.settings.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

import backend.BackendServer;
import device.BillingStandIn;

/** The Azure key screen, its key test against the Azure replacement, and its switch. */
@RunWith(RobolectricTestRunner.class)
public class AzureActivityTest {

    /**
     * Thirty-two lowercase hex digits, the key the backend is told to accept.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    /** The unpaid stand-in, noting which item the app tries to buy. */
    static class Store extends BillingStandIn {
        /**
         * The last item asked for in getBuyIntent, null until then.
         */
        String sku;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Records the item, then hands the call to the parent unchanged.
            this.sku = sku;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    @Test
    public void keyTestAndSwitch() throws Exception {
        BackendServer.start().acceptAzureKey(KEY);
        CreditPurchaseTest.signIn("azure@example.com");
        Store store = new Store();
        BillingStandIn.install(store);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        ActivityController<AzureActivity> controller = Robolectric.buildActivity(AzureActivity.class).setup();
        final AzureActivity activity = controller.get();
        EditText key = (EditText) activity.findViewById(R.id.azure_key);
        final View progress = activity.findViewById(R.id.azure_test_progress);
        // Text in this red marks a malformed key.
        int red = activity.getResources().getColor(android.R.color.holo_red_dark);

        // not 32 lowercase hex digits: red, nothing tested
        for (String bad : new String[] {KEY.toUpperCase(), KEY.substring(1), KEY + "0"}) {
            key.setText(bad);
            assertEquals(red, key.getCurrentTextColor());
            // The test view stays GONE for these, so no key test is shown for them.
            assertEquals(View.GONE, activity.findViewById(R.id.azure_test).getVisibility());
        }

        // a key Azure does not know: its error message, not stored
        key.setText("ffffffffffffffffffffffffffffffff");
        // A well-formed key starts the test by itself; the test is over once the progress view is
        // GONE.
        waitFor(gone(progress));
        assertEquals("Access denied due to invalid subscription key.", text(activity, R.id.azure_error_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.azure_error_message).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.azure_switch_container).getVisibility());
        // A refused key is not stored.
        assertNull(prefs.getAzureAuthenticationKey());

        // a known key: token, one translation of the test input fr -> zh, green check, stored
        key.setText(KEY);
        waitFor(gone(progress));
        // The backend's translation is expected as the test input prefixed with [zh].
        assertEquals("[zh] " + activity.getString(R.string.azure_test_input), text(activity, R.id.azure_test_output));
        // The backend is expected to have received exactly one text, the test input.
        assertEquals(Collections.singletonList(activity.getString(R.string.azure_test_input)),
                BackendServer.start().lastTexts());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.azure_checkmark).getVisibility());
        assertEquals(KEY, prefs.getAzureAuthenticationKey());

        // switched on without the 2m purchase: the 2m purchase runs, ends unpaid, the switch falls back
        Switch enabled = (Switch) activity.findViewById(R.id.azure_enabled_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.azure_switch_container).getVisibility());
        // Clicking the switch starts the purchase; idling lets it run to its failure.
        enabled.performClick();
        ShadowLooper.idleMainLooper();
        // The purchase asked for is characters_2m.
        assertEquals("characters_2m", store.sku);
        assertTrue(CreditPurchaseTest.purchaseErrorShown());
        // After a pause and resume the switch is expected unchecked and the Azure preference
        // false.
        controller.pause().resume();
        assertFalse(enabled.isChecked());
        assertFalse(prefs.useAzureTranslationAPI());
    }

    /**
     * Gives waitFor a check that turns true once the view is GONE.
     */
    private static Callable<Boolean> gone(final View view) {
        return new Callable<Boolean>() {
            public Boolean call() { return view.getVisibility() == View.GONE; }
        };
    }

    /**
     * Reads the current text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
