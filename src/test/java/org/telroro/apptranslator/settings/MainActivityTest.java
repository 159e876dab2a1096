/*
 * Starts MainActivity past the wizard with an account signed in and one installed app, labelled
 * Notes, added to the list. It then checks the email shown, the checklist and account sections,
 * and the apps list.
 */
package org.telroro.apptranslator.settings;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.telroro.apptranslator.R;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test: the backend is started, the app is installed and added, and an
     * account is signed in, so the main screen has content for every section.
     */
    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        Device.installApp("com.example.notes", "Notes");
        Device.addApp("com.example.notes");
        Device.signIn("ann@example.com");
    }

    @Test
    public void startsAndShowsItsSections() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skip_wizard", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        // Waits for the account email to appear before the other checks run on the screen.
        waitFor(() -> text(activity.findViewById(R.id.email_view)).contains("ann@example.com"));

        // skip_wizard is set, so no activity may be started.
        assertNull("no hand-over to the wizard", shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_view).getVisibility());
        ViewGroup apps = activity.findViewById(R.id.apps_view);
        // There are two header children plus one card per added app, so a second added app would
        // make 4.
        assertEquals("the two header children and the added app's card", 3, apps.getChildCount());
        assertTrue(text(apps.getChildAt(2)).contains("Notes"));
    }
}
