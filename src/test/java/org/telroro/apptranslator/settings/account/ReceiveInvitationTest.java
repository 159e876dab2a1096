/*
 * Tests the invited side of invitations against a local BackendServer, opening MainActivity with
 * intents that carry an invitation id and an invite link. It first checks that bob's own
 * invitation and an unknown id are both refused: neither is claimed in the backend, each stays
 * stored but unclaimed in SharedPreferencesManager, and bob's bank is unchanged. It then opens
 * with ann's invitation and checks the claim, the credit to both banks, the cleared stored id and
 * the welcome dialog. The backend and the preferences carry over from step to step, so the order
 * of the steps matters.
 */
package org.telroro.apptranslator.settings.account;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.post;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.startMain;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.texts;

/** The invited side: opened from an invitation, the app claims it and welcomes the user. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveInvitationTest {

    @Test
    public void claimsAnotherUsersInvitationOnly() throws Exception {
        BackendServer backend = BackendServer.start();
        String bob = "bob@example.com";
        // Each user's subject id comes from an account built from the email alone; the backend's
        // claimer, inviter and bank lookups below are keyed by these ids.
        String bobSub = new GoogleSignInAccount(bob, null).getId();
        String annSub = new GoogleSignInAccount("ann@example.com", null).getId();
        // Ann's invitation is created by a direct post under her email, so it exists in the
        // backend without her signing in on this device.
        post("ann@example.com", "/reward/invite/create", "{\"inviteData\":[\"inv-ann\"]}");
        Device.signIn(bob);
        startMain(new Intent());
        // Bob's invitation goes through the app's manager. The test waits until the backend
        // records bob as inviter, so the own-invitation case below is refused for being bob's, not
        // for being unknown.
        RemoteInviteManager.getInstance().requestInviteCreation(new String[]{"inv-bob"});
        waitFor(() -> bobSub.equals(backend.invitationInviter("inv-bob")));

        // one's own and an unknown invitation are refused: kept, unclaimed, nothing credited
        for (String id : new String[]{"inv-bob", "inv-nobody"}) {
            // The same app start is tried with bob's own id and with an id the backend never saw.
            startMain(invitation(id));
            // A refusal sets no flag to wait for, so the test sleeps, then runs pending
            // main-looper tasks, and only then checks that nothing changed.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertNull(backend.invitationClaimer(id));
            // A refused id is kept in preferences rather than cleared, and the claimed flag stays
            // false.
            assertEquals(id, SharedPreferencesManager.getInstance().getInvitationId());
            assertFalse(SharedPreferencesManager.getInstance().getInvitationClaimed());
        }
        // Neither refusal credited anything: bob's bank still holds INITIAL_BANK.
        assertEquals(Integer.valueOf(BackendServer.INITIAL_BANK), backend.bank(bobSub));

        // another user's invitation is claimed: both are credited, the welcome names the inviter
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                invitation("inv-ann").putExtra("skip_wizard", true)).setup().windowFocusChanged(true);
        // The claim runs asynchronously, so the test waits on the claimed flag in preferences
        // before it reads the backend.
        waitFor(() -> SharedPreferencesManager.getInstance().getInvitationClaimed());
        assertEquals(bobSub, backend.invitationClaimer("inv-ann"));
        // A claim credits both sides by 15000. Bob goes from INITIAL_BANK to INITIAL_BANK + 15000,
        // and ann's bank is expected at the same sum.
        assertEquals(Integer.valueOf(BackendServer.INITIAL_BANK + 15000), backend.bank(bobSub));
        assertEquals(Integer.valueOf(BackendServer.INITIAL_BANK + 15000), backend.bank(annSub));
        assertTrue(backend.rewardedInvitations(annSub).contains("inv-ann"));
        // Once the invitation is claimed, the stored id is cleared, unlike in the refused cases.
        assertNull(SharedPreferencesManager.getInstance().getInvitationId());
        // The welcome is checked after a pause and resume. Its text uses the name from the link's
        // query, where Ann+Lee decodes to Ann Lee.
        main.pause().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ann Lee invited you"));
    }

    /**
     * Builds the launch intent: the id goes under the AppInviteReferral extra, and the link's
     * query holds the inviter's name and a percent-encoded photo URL on the local backend's port.
     */
    private static Intent invitation(String id) {
        return new Intent().putExtra(AppInviteReferral.EXTRA_INVITATION_ID, id)
                .setData(Uri.parse("https://apptranslator.example.org/invite?name=Ann+Lee&photo=http%3A%2F%2Flocalhost%3A"
                        + BackendServer.PORT + "%2Fphoto.png"));
    }
}
