/*
 * Opens the main screen past the wizard and uses its menu. The About item starts AboutActivity,
 * whose views must show the app name followed by the description. The feedback item must start
 * nothing while no activity handles mailto. Once one does, it must start a chooser that wraps an
 * email addressed to the developer address from resources.
 */
package org.telroro.apptranslator.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.telroro.apptranslator.R;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AboutAndFeedbackTest {

    @Test
    public void menuOpensAboutAndAnEmailToTheDeveloper() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("skip_wizard", true)).setup().get();
        // Clears whatever MainActivity started during setup, so the next read returns the About
        // intent.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(main).clickMenuItem(R.id.action_about);
        // Robolectric only records started activities, so the recorded intent is built into an
        // activity here.
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // SettingsSupport.text ends each visible TextView's text with |, so the name and the
        // description must be adjacent TextViews.
        waitFor(() -> text(about.getWindow().getDecorView()).contains(app.getString(R.string.app_name) + "|" + app.getString(R.string.about_description)));

        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // With no handler for mailto installed, the feedback item must not start any activity.
        assertNull("no email app, no chooser", shadowOf(app).getNextStartedActivity());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers a mail activity with an ACTION_SENDTO filter for the mailto scheme, so the
        // package manager can resolve an email intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent travels inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{app.getString(R.string.app_dev_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
