/*
 * Signs a user in through Device and MainActivity, waits until the preferences hold that account's
 * subject, then builds CreditActivity and exercises its ad, rate and invite rows. While the
 * connectivity shadow reports no network, each row must show a dialog containing "No network",
 * start no activity and queue no ad reward. The saved network is then restored for the later
 * steps. The rate step checks that the backend and the local bank each gain 3000, and that asking
 * for the reward again leaves the backend unchanged. The invite step accepts the invite dialog,
 * answers the started invite intent with two invitation ids, and polls the backend until both are
 * recorded under the user's subject.
 */
package org.telroro.apptranslator.settings.credit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.rate.RemoteRateManager;

import backend.BackendServer;
import device.BillingStandIn;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.startMain;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.texts;

/** Rate the app, invite friends; offline, these and the ad show the no-network dialog. */
@RunWith(RobolectricTestRunner.class)
public class RateAndInviteTest {

    @Test
    public void rateOnceInviteAndNoNetwork() throws Exception {
        BackendServer backend = BackendServer.start();
        BillingStandIn.install();
        String cy = "cy@example.com";
        // Built from the same account constructor the sign-in uses. Its id is the subject that
        // keys the backend's bank and invitations.
        String sub = new GoogleSignInAccount(cy, "Cy").getId();
        Device.signIn(cy);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        startMain(new Intent());
        // The credit screen is built only once the subject is stored, so its rewards and
        // invitations are made for this user.
        waitFor(() -> sub.equals(prefs.getUserSubject()));
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().windowFocusChanged(true).get();
        // Kept so its visibility can be checked after the reward.
        View rate = credit.findViewById(R.id.credit_3k_view);

        // offline: ad, rate and invite show the no-network dialog and start nothing
        ConnectivityManager connectivity = (ConnectivityManager) credit.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Rows 2k, 3k and 15k are the ad, rate and invite rows. Each dialog is dismissed through
        // its positive button before the next row is clicked.
        for (int row : new int[]{R.id.credit_2k_view, R.id.credit_3k_view, R.id.credit_15k_view}) {
            credit.findViewById(row).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("No network"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // A single check covers all three clicks: null means none of them queued a started
        // activity.
        assertNull(shadowOf(credit).getNextStartedActivity());
        // The offline ad row must not leave a pending reward to claim later.
        assertTrue(prefs.getPendingAdRewards().isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // rate: the store page opens, the reward is credited once and the row hides
        rate.performClick();
        // Read right after the click with no idling, so the store page is started synchronously.
        assertEquals("market://details?id=org.telroro.apptranslator",
                shadowOf(credit).getNextStartedActivity().getDataString());
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("3000 characters were added"));
        // Both the backend and the preferences show the initial bank plus 3000.
        assertEquals(Integer.valueOf(BackendServer.INITIAL_BANK + 3000), backend.bank(sub));
        assertEquals(BackendServer.INITIAL_BANK + 3000, prefs.getCharacterBank());
        assertEquals(View.GONE, rate.getVisibility());
        // A second reward request goes straight to the manager. After a fixed half-second wait the
        // backend still shows only one 3000 credit.
        RemoteRateManager.getInstance().requestRateReward();
        Thread.sleep(500);
        assertEquals(Integer.valueOf(BackendServer.INITIAL_BANK + 3000), backend.bank(sub));

        // invite: the dialog, the invite screen, the sent invitations created at the backend
        credit.findViewById(R.id.credit_15k_view).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent invite = shadowOf(credit).getNextStartedActivity();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
        // The deep link carries the user's name and a photo parameter.
        assertTrue(invite.getStringExtra(AppInviteInvitation.EXTRA_DEEP_LINK).contains("name=cy&photo="));
        // receiveResult delivers this answer to the activity's onActivityResult as the result of
        // the invite intent.
        shadowOf(credit).receiveResult(invite, Activity.RESULT_OK, new Intent()
                .putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"inv-cy-1", "inv-cy-2"}));
        // Both ids must end up at the backend with this user's subject as the inviter.
        waitFor(() -> sub.equals(backend.invitationInviter("inv-cy-1")) && sub.equals(backend.invitationInviter("inv-cy-2")));

    }
}
