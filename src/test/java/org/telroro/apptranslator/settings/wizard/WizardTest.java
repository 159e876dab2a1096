/*
 * Walks a wizard on a device where nothing is granted through four pages: intro, overlay, service
 * and account. The controller is kept as a field so leaveAndReturn can drive the same activity's
 * lifecycle as a trip to a settings screen. The overlay button is tapped twice. With activity
 * checks on, the settings intent cannot be resolved and the missing-setting dialog appears. With
 * checks off, the intent is queued. After each grant, leaving and returning moves the pager to the
 * next page. The account picker's result finishes the wizard and starts MainActivity with
 * skip_wizard set.
 */
package org.telroro.apptranslator.settings.wizard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.settings.MainActivity;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * The application's shadow holds the queue of started activities and the activity-check switch
     * used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WizardActivity> controller;
    private WizardActivity wizard;

    @Test
    public void walksThroughTheThreeStepsAndFinishesOnTheMainScreen() throws Exception {
        BackendServer.start();
        controller = Robolectric.buildActivity(WizardActivity.class).setup().windowFocusChanged(true);
        wizard = controller.get();
        final ViewPager pager = wizard.findViewById(R.id.wizard_pager);
        // With all three steps missing, the intro shows the _3 description, not the _2 one
        // WizardPagesTest sees.
        assertTrue(text(wizard.findViewById(R.id.wizard_intro_description_main)).contains(wizard.getString(R.string.wizard_intro_description_main_3)));
        assertMenu(R.string.wizard_menu_next, false);
        shadowOf(wizard).clickMenuItem(R.id.wizard_menu_next);
        // The pager moves synchronously on the menu click.
        assertEquals(1, pager.getCurrentItem());
        assertMenu(R.string.wizard_menu_skip, true);

        // a phone without the overlay settings screen: the dialog tells so
        shadowOf(app).checkActivities(true);
        wizard.findViewById(R.id.wizard_overlay_grant_button).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("MissingOverlaySettingDialogFragment")).dismiss();
        // Turned off again so later settings intents are queued instead of failing.
        shadowOf(app).checkActivities(false);

        wizard.findViewById(R.id.wizard_overlay_grant_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        Device.setOverlayGranted(true);
        // The wizard rechecks the grant only when it comes back. The page change is then awaited
        // rather than read at once.
        leaveAndReturn();
        // Index 2 is the service page.
        waitFor(() -> pager.getCurrentItem() == 2);

        wizard.findViewById(R.id.wizard_service_button).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Device.setServiceEnabled(true);
        leaveAndReturn();
        // Index 3 is the account page, the last one, which shows Quit.
        waitFor(() -> pager.getCurrentItem() == 3);
        assertMenu(R.string.wizard_menu_quit, true);

        // the account picker answers while the wizard keeps its focus
        wizard.findViewById(R.id.wizard_account_sign_in_button).performClick();
        shadowOf(wizard).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com"));
        // The wizard finishes itself after the sign-in result, asynchronously, so the test waits
        // on isFinishing.
        waitFor(wizard::isFinishing);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("skip_wizard", false));
    }

    /** The user goes to a settings screen and comes back. */
    private void leaveAndReturn() {
        // Focus is lost before pause and stop, and regained only after restart and resume, in the
        // order Android delivers these events.
        controller.windowFocusChanged(false).pause().stop();
        controller.restart().resume().windowFocusChanged(true);
    }

    private void assertMenu(int nextTitle, boolean previousEnabled) {
        // Idles first so any menu invalidation posted by the last action is applied before the
        // items are read.
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(wizard).getOptionsMenu();
        assertEquals(wizard.getString(nextTitle), menu.findItem(R.id.wizard_menu_next).getTitle().toString());
        assertEquals(previousEnabled, menu.findItem(R.id.wizard_menu_previous).isEnabled());
    }
}
