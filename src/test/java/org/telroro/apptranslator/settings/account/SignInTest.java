/*
 * Tests the sign-in flow in MainActivity against a local BackendServer that is started fresh
 * before each test. It answers the Google sign-in activity that the app starts on launch, first
 * with a cancel and then with an account. It checks the stored email, the account card and the
 * credit read from the backend. It then moves the shadow clock to test how GoogleTokenManager
 * reuses and renews the id token, signs out through the confirmation dialog, and signs in again
 * from the login item.
 */
package org.telroro.apptranslator.settings.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;

import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;
import static org.telroro.apptranslator.settings.account.AccountTestSupport.startMain;

/** Sign in when prompted on start, the account card and its credit, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Set in setUp, so each test gets its own backend; this test seeds a bank balance through it.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
    }

    @Test
    public void signInWhenPromptedThenSignOut() throws Exception {
        String ann = "ann@example.com";
        // Ann's bank is set to 4321 under her subject id, so that number can be looked for in the
        // shopping view once she is signed in.
        backend.setBank(new GoogleSignInAccount(ann, null).getId(), 4321);
        MainActivity first = startMain(new Intent());

        // prompted on start; the user backs out of the picker: nothing is stored
        Intent prompt = shadowOf(first).getNextStartedActivity();
        // The intent the app started on launch is read from the activity's shadow and must be the
        // sign-in action.
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, prompt.getAction());
        // A cancelled result with no data is how the user backing out of the picker is simulated.
        shadowOf(first).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertNull(SharedPreferencesManager.getInstance().getUserEmail());
        assertEquals(View.GONE, first.findViewById(R.id.account_view).getVisibility());

        // opened again, prompted again: the picked account is stored and shown with its credit
        MainActivity activity = startMain(new Intent());
        // The second start prompts again; it is answered with an OK result whose only extra is the
        // chosen email.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, ann));
        View accountView = activity.findViewById(R.id.account_view);
        // The credit arrives from the backend asynchronously, so the test waits for 4321 to show
        // before it checks the rest of the card.
        waitFor(() -> texts(activity, R.id.shopping_view).contains("4321"));
        assertEquals(ann, SharedPreferencesManager.getInstance().getUserEmail());
        assertEquals(View.VISIBLE, accountView.getVisibility());
        assertTrue(texts(activity, R.id.email_view).contains(ann));
        assertTrue(texts(activity, R.id.login_view).contains("Signed in as " + ann));

        // the token is kept for its hour, then renewed (silent sign-in) before use
        String token = GoogleTokenManager.getInstance().getIdToken(App.context);
        // After 59 minutes the token is still within its hour, so the very same instance is
        // expected back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertSame(token, GoogleTokenManager.getInstance().getIdToken(App.context));
        // Two more minutes make 61, past the hour, so a different token instance is expected.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertNotSame(token, GoogleTokenManager.getInstance().getIdToken(App.context));

        // sign out: tap the email, confirm
        activity.findViewById(R.id.email_view).performClick();
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the sign-out; idling again lets its effects land before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Signing out clears both the email and the subject from preferences and hides the account
        // card. The login item then offers sign-in again.
        assertNull(SharedPreferencesManager.getInstance().getUserEmail());
        assertNull(SharedPreferencesManager.getInstance().getUserSubject());
        assertEquals(View.GONE, accountView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertTrue(texts(activity, R.id.login_view).contains("Sign in with Google"));
        assertNull("the signed-out user's token is gone", GoogleTokenManager.getInstance().getIdToken(App.context));

        // signed in again from the card: a token whose base64url holds '-' or '_' is kept for its hour too
        activity.findViewById(R.id.login_view).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "dan~~~~~@example.com"));
        // The new token is compared by identity one minute later, well inside its hour.
        token = GoogleTokenManager.getInstance().getIdToken(App.context);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertSame(token, GoogleTokenManager.getInstance().getIdToken(App.context));
    }

    /**
     * Gathers all text under the view with the given id, for the contains checks above.
     */
    private static String texts(Activity activity, int id) {
        return AccountTestSupport.texts(activity.findViewById(id));
    }
}
