/*
 * Follows the inviter's side of invitations against the local backend. The signed-in user creates
 * three invitation ids through RemoteInviteManager, and other accounts claim them through
 * AccountTestSupport.claimInvitation. After that, a start of MainActivity must turn the unseen
 * rewards into one notification with id 2 and clear them on the backend. The stored character bank
 * must follow the backend's new total, and a start with nothing new must post no notification.
 */
package org.telroro.apptranslator.settings.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.telroro.apptranslator.App;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.claimInvitation;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.startMain;

/** The inviter's side: redeemed invitations are notified once and marked viewed. */
@RunWith(RobolectricTestRunner.class)
public class InvitationRedeemedTest {

    @Test
    public void inviterIsNotifiedOncePerRedeemedInvitation() throws Exception {
        BackendServer backend = BackendServer.start();
        String ann = "ann@example.com";
        // The inviter subject is derived from the account the same way the claim helper derives
        // the claimant's.
        String sub = new GoogleSignInAccount(ann, null).getId();
        Device.signIn(ann);
        startMain(new Intent());
        // The test waits until the last id is recorded with this user as its inviter before any
        // claim is made.
        RemoteInviteManager.getInstance().requestInviteCreation(new String[]{"inv-1", "inv-2", "inv-3"});
        waitFor(() -> sub.equals(backend.invitationInviter("inv-3")));
        // The shadow of this manager records posted notifications by id, which the later checks
        // read.
        NotificationManager manager = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // two friends claim: the next /user/me brings one notification for both; they are marked viewed
        claimInvitation("bob@example.com", "inv-1");
        claimInvitation("cy@example.com", "inv-2");
        // A new start of MainActivity is what brings the claims to the inviter's phone.
        startMain(new Intent());
        // Both parts must hold: the emptied backend list shows the claims were marked viewed, and
        // notification 2 shows they were notified.
        waitFor(() -> backend.rewardedInvitations(sub).isEmpty() && notifications.getNotification(2) != null);
        Notification notification = notifications.getNotification(2);
        assertEquals("2 friends installed App Translator", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two claims give +30000, 15000 each as this test expects, and the stored bank must grow
        // by the same amount.
        assertEquals("+30000 characters", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        waitFor(() -> SharedPreferencesManager.getInstance().getCharacterBank() == BackendServer.INITIAL_BANK + 30000);

        // nothing new: no notification; a third friend: notified alone
        manager.cancelAll();
        startMain(new Intent());
        // A fixed wait, because there is no condition to poll for a notification that must not
        // come.
        Thread.sleep(500);
        assertNull(notifications.getNotification(2));
        claimInvitation("dan@example.com", "inv-3");
        startMain(new Intent());
        waitFor(() -> notifications.getNotification(2) != null);
        // A single claim uses the singular wording.
        assertEquals("A friend installed App Translator", notifications.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }
}
