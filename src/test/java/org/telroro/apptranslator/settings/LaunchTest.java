/*
 * Checks that a fresh launch of MainActivity hands over to WizardActivity with
 * FLAG_ACTIVITY_CLEAR_TASK. The wizard is built from that recorded intent and, once Device reports
 * overlay permission, the service enabled and an account signed in, must show its first intro
 * description. A later launch of MainActivity must then stay on the main screen.
 */
package org.telroro.apptranslator.settings;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void handsOverToTheWizardUntilTheThreeStepsAreMet() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // There is no skip_wizard extra here, unlike in the other settings tests, so the launch
        // check runs.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The flag must be set, so the wizard starts in a cleared task.
        assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // the user allows both settings and has picked an account: the wizard signs in and says so
        Device.setOverlayGranted(true);
        Device.setServiceEnabled(true);
        Device.signIn("ann@example.com");
        // The wizard gets window focus as well as setup before its text is polled.
        final WizardActivity shown = Robolectric.buildActivity(WizardActivity.class, wizard).setup().windowFocusChanged(true).get();
        waitFor(() -> text(shown.findViewById(R.id.wizard_intro_description_main)).contains(shown.getString(R.string.wizard_intro_description_main_0)));

        // Drops the earlier wizard intent, so the assert below sees only what the second launch
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("the main screen stays", shadowOf(app).getNextStartedActivity());
    }
}
