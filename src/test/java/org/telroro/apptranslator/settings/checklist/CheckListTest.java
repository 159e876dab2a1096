/*
 * Tests the checklist in MainActivity, which has items for sign-in, the accessibility service and
 * the overlay permission. For each item the test clicks it, checks the intent or dialog that
 * follows, then meets the condition: a sign-in result, the service enabled and running, and the
 * overlay granted. It checks that the item's text turns to its checked title, and that the service
 * item turns back when the service stops. The sign-in item slides out once met, and once all three
 * are met the whole checklist view is gone after animations play.
 */
package org.telroro.apptranslator.settings.checklist;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.service.TranslatorAccessibilityService;
import org.telroro.apptranslator.settings.MainActivity;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.playAnimations;
import static org.telroro.apptranslator.settings.SettingsSupport.text;

@RunWith(RobolectricTestRunner.class)
public class CheckListTest {

    @Test
    public void itemsTurnCheckedAsTheStepsAreMetAndTheListHides() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("skip_wizard", true)).setup().windowFocusChanged(true);
        MainActivity main = controller.get();
        CheckListView login = main.findViewById(R.id.login_view);
        CheckListView service = main.findViewById(R.id.service_view);
        CheckListView overlay = main.findViewById(R.id.overdraw_view);
        // An unmet item's first text is holo red dark; it is child 0 of the item's second child.
        assertEquals(app.getResources().getColor(android.R.color.holo_red_dark), ((TextView) ((ViewGroup) login.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
        assertTrue(text(service).contains(app.getString(R.string.checklist_service_title)));
        // Starts recorded during setup are cleared, so the next read is the one from the click.
        shadowOf(app).clearNextStartedActivities();

        login.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        // The result goes to the activity with the email as its only extra.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com"));
        assertTrue(text(login).contains("Signed in as ann@example.com"));
        // 3000 ms of animations let the checked sign-in item slide out to GONE.
        playAnimations(3000);
        assertEquals("slid out", View.GONE, login.getVisibility());

        service.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The setting is enabled and the service is created and started before the checked title
        // is expected; idling delivers the update.
        Device.setServiceEnabled(true);
        ServiceController<TranslatorAccessibilityService> running = Robolectric.buildService(TranslatorAccessibilityService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(text(service).contains(app.getString(R.string.checklist_service_checked_title)));
        // Disabling the setting and destroying the service are expected to return the item to its
        // unchecked title.
        Device.setServiceEnabled(false);
        running.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue("unchecked again", text(service).contains(app.getString(R.string.checklist_service_title)));

        // With activity checking on, a start that no activity resolves fails. The overlay click is
        // then expected to show MissingOverlaySettingDialogFragment instead.
        shadowOf(app).checkActivities(true);
        overlay.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MissingOverlaySettingDialogFragment"));
        // Checking is turned off again so that later starts are not affected.
        shadowOf(app).checkActivities(false);

        // the user turns both on in the phone's settings and comes back
        Device.setServiceEnabled(true);
        Device.setOverlayGranted(true);
        // Losing and regaining window focus simulates returning from the phone's settings; the
        // items are expected to update on that.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertTrue(text(overlay).contains(app.getString(R.string.checklist_overdraw_checked_title)));
        playAnimations(3000);
        assertEquals(View.GONE, main.findViewById(R.id.checklist_view).getVisibility());
    }
}
