/*
 * Seeds the backend bank with 800 for the user's subject, signs in, opens the credit screen from
 * MainActivity's shopping row, and follows the ad row through two watches. The first ad is
 * credited locally with a dialog, then its pending reward is claimed so the backend reaches 2800.
 * The row then counts down about five minutes, and advancing the main looper clock by 300 seconds
 * re-enables it. A second ad watched with a wrong subject is credited locally only: the local bank
 * is 4800, the backend stays at 2800 and one reward stays pending. Restoring the subject lets the
 * claim through, and re-adding the same reward id credits nothing. The amount's text colour
 * differs between 800 and 2800.
 */
package org.telroro.apptranslator.settings.credit;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.common.view.DetailTextView;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.credit.remote.ad.RemoteAdManager;

import java.time.Duration;
import java.util.Set;

import backend.BackendServer;
import device.BillingStandIn;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.startMain;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.texts;

/** The credit screen, its ad countdown, and ads watched, credited and claimed. */
@RunWith(RobolectricTestRunner.class)
public class WatchAdTest {

    @Test
    public void adsAreCreditedClaimedOnceAndCountedDown() throws Exception {
        BackendServer backend = BackendServer.start();
        BillingStandIn.install();
        String bob = "bob@example.com";
        // The subject derived the same way the app derives it keys setBank and bank() at the
        // backend.
        String sub = new GoogleSignInAccount(bob, null).getId();
        backend.setBank(sub, 800);
        Device.signIn(bob);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();

        // the account card's credit row opens the credit screen
        MainActivity main = startMain(new Intent());
        // Waits until the main screen has copied the backend's 800 into the preferences, so the
        // credit screen starts from that value.
        waitFor(() -> prefs.getCharacterBank() == 800);
        main.findViewById(R.id.shopping_view).performClick();
        Intent creditIntent = shadowOf(main).getNextStartedActivity();
        // Built from the intent the shopping row started, so the credit screen gets the extras the
        // app sends it.
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class, creditIntent)
                .setup().windowFocusChanged(true).get();
        TextView amount = credit.findViewById(R.id.credit_amount_detail);
        DetailTextView ad = credit.findViewById(R.id.credit_2k_view);
        assertEquals("800 characters", amount.getText().toString());
        assertEquals(Color.parseColor("#D32F2F"), amount.getCurrentTextColor());
        assertTrue("no ad seen yet: no wait", ad.isEnabled());

        // an ad watched: credited at once and animated, then claimed; the bank is the backend's
        ad.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is up after a single idle, before the backend claim finishes, so the credit
        // is shown locally first.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("2000 characters were added"));
        // The claim is done when the pending list is empty and the backend holds 800 + 2000 =
        // 2800.
        waitFor(() -> prefs.getPendingAdRewards().isEmpty() && backend.bank(sub) == 2800);
        assertEquals(2800, prefs.getCharacterBank());
        // one ad seen: 5 minutes to wait, and no ad meanwhile
        assertTrue(texts(ad), texts(ad).matches("(?s).*(04:5\\d|05:00).*"));
        // performClick returns false here, meaning no click listener ran while the countdown is
        // active.
        assertFalse(ad.performClick());
        // Advances the main looper clock by 300 seconds, running every countdown tick until the
        // wait is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(ad.isEnabled());
        assertEquals("2800 characters", amount.getText().toString());
        assertEquals(Color.parseColor("#F57C00"), amount.getCurrentTextColor());

        // a claim signed with another subject fails verification: the ad stays pending, credited locally only
        prefs.setUserSubject("someone-else");
        ad.performClick();
        ShadowLooper.idleMainLooper();
        // After two ads the wait grows from 5 to 15 minutes. The same window of 14:50 to 15:00 is
        // accepted.
        assertTrue("two ads seen: 15 minutes to wait", texts(ad).matches("(?s).*(14:5\\d|15:00).*"));
        // The failed claim runs in the background, so the test sleeps and idles before reading the
        // pending set.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        Set<String> pending = prefs.getPendingAdRewards();
        assertEquals(1, pending.size());
        assertEquals(Integer.valueOf(2800), backend.bank(sub));
        // 2800 + 2000 = 4800 locally while the backend stays at 2800, so the two banks diverge
        // until the claim succeeds.
        assertEquals(4800, prefs.getCharacterBank());

        // signed right, the pending ad is claimed (the list cleared); the same ad claimed again credits nothing
        prefs.setUserSubject(sub);
        RemoteAdManager.getInstance().requestAdRewards();
        waitFor(() -> prefs.getPendingAdRewards().isEmpty() && backend.bank(sub) == 4800);
        // Re-queues the reward id that was just claimed. The backend must refuse it as a
        // duplicate, so both banks stay at 4800.
        prefs.addPendingAdReward(pending.iterator().next());
        RemoteAdManager.getInstance().requestAdRewards();
        waitFor(() -> prefs.getPendingAdRewards().isEmpty());
        assertEquals(Integer.valueOf(4800), backend.bank(sub));
        assertEquals(4800, prefs.getCharacterBank());
    }
}
