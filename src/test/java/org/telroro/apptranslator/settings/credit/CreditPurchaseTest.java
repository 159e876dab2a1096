/*
 * Drives the credit screen under Robolectric against the local backend and the default
 * BillingStandIn binder, after signing a user in through GoogleTokenManager. The test builds
 * CreditActivity, polls the shared preferences until the price query has stored prices, then uses
 * the same activity for two clicks. The first click happens with the connectivity shadow reporting
 * no network. The second happens with the saved network put back, so the offline step must come
 * first and the network must be restored before the paid row is tapped. The static helpers signIn
 * and purchaseErrorShown are also called from PaidPurchaseTest.
 */
package org.telroro.apptranslator.settings.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

import backend.BackendServer;
import device.BillingStandIn;

/** Buying characters on the credit screen, against the store's unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditPurchaseTest {

    /** Setup, prices and an unpaid purchase; offline, the no-network dialog. */
    @Test
    public void pricesAndUnpaidPurchase() throws Exception {
        BackendServer.start();
        signIn("buyer@example.com");
        BillingStandIn.install();
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // The flag is set to true before the activity is built. The later assertFalse therefore
        // shows that the inventory query actively clears it, not merely that nothing ever set it.
        prefs.setIAPCharacters2mPurchased(true); // stale: the store owns nothing for this user
        CreditActivity activity = Robolectric.buildActivity(CreditActivity.class).setup().windowFocusChanged(true).get();
        // Prices reach the preferences only after the activity's queries answer, so no price is
        // read before the 10k price is present.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return prefs.getIAPCharacters10kPrice() != null; }
        });
        assertEquals("€0.99", prefs.getIAPCharacters10kPrice());
        assertEquals("€14.99", prefs.getIAPCharacters250kPrice());
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.credit_50k_view);
        // The row's second child is a group whose second child is the price label. These two
        // indexes must follow any change to the row layout.
        assertEquals("Buy for €3.99", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText().toString());
        assertFalse(prefs.getIAPCharacters2mPurchased());
        // The bank is read before any buy, so the final assertion can show that the refused
        // purchase credited nothing.
        int bank = prefs.getCharacterBank();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so the online step can restore it. Setting it to null
        // makes getActiveNetworkInfo return null, which the screen treats as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.credit_10k_view).performClick();
        // Runs the work posted by the click, so the dialog fragment is added before it is looked
        // up by tag.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NoNetworkDialogFragment"));
        // Offline, the click stops at the network check and never reaches the store, so no
        // purchase error may appear.
        assertFalse(purchaseErrorShown());

        // online: the store refuses the buy (unpaid), the purchase error, no credit
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.credit_20k_view).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(purchaseErrorShown());
        // The bank equals the value read before the refused buy, so nothing was credited.
        assertEquals(bank, prefs.getCharacterBank());
    }

    /** The user signed in before: the account picker's answer, as the app handles it. */
    static void signIn(String email) {
        // Hands the token manager the result a successful account picker would deliver, with no
        // activity, so a test can sign in without launching the picker.
        GoogleTokenManager.getInstance().onActivityResult(null, 9001, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email));
    }

    /** Whether the purchase error alert is showing. */
    static boolean purchaseErrorShown() {
        // ShadowDialog keeps every dialog shown during the test, dismissed ones included, so
        // isShowing keeps only those still up. ProgressDialog is excluded because it extends
        // AlertDialog. String.valueOf turns a null message into "null", which never matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && "Something went wrong".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        // Also reached when no dialog was ever shown.
        return false;
    }
}
