/*
 * Walks one Notes session through the notification's action button and the per-app settings
 * screen. The first press pauses: it clears the widgets, disables the package in
 * PackageConfigurationManager and swaps in a paused notification. The paused notification's own
 * action then resumes translation. Picking German in AppActivity's target spinner must clear the
 * overlay and change the tag on the next translation from [en] to [de]. Finally, a window from
 * another package must remove both the widgets and the notification.
 */
package org.telroro.apptranslator.service;

import android.app.Notification;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.settings.app.AppActivity;
import org.telroro.apptranslator.settings.app.LanguageCodeName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.telroro.apptranslator.service.Phone.NOTES;

/**
 * The notification's pause and resume, a new language pair chosen in the app's settings, and
 * another app coming to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationPauseTest {

    @Test
    public void pauseResumeNewLanguagesAndOtherApp() throws Exception {
        Phone.setUp("bob@example.com");
        TranslatorAccessibilityService service = Phone.startService();
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Bonjour");
        Phone.waitFor(() -> Phone.widget("Bonjour") != null && Phone.widget("Bonjour").isTranslated());

        // pause: the overlay is hidden, the notification turns paused, and the app's next texts are neither shown nor sent
        Phone.notification(1).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(Phone.widget("Bonjour"));
        Notification paused = Phone.notification(1);
        assertEquals(false, PackageConfigurationManager.getInstance().getPackageConfiguration(NOTES).isEnabled);
        assertEquals("Translation of Notes paused", Phone.text(paused, Notification.EXTRA_TITLE));
        // 10000 less the 7 characters of Bonjour. While paused, the bank moves to the main text
        // line.
        assertEquals("9993 characters left", Phone.text(paused, Notification.EXTRA_TEXT));
        assertEquals("Resume", paused.actions[0].title.toString());
        // This is sent while paused, so no widget may appear for either text.
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Merci");
        assertNull(Phone.widget("Bonjour"));
        assertNull(Phone.widget("Merci"));

        // resume
        paused.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Translating Notes", Phone.text(Phone.notification(1), Notification.EXTRA_TITLE));
        // After resume, a content change rather than a window change is enough for Merci to be
        // translated.
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, NOTES, "Merci");
        Phone.waitFor(() -> Phone.widget("Merci") != null && Phone.widget("Merci").isTranslated());
        assertEquals(" [en] Merci ", Phone.widget("Merci").getText().toString());

        // the user picks German in the app's settings: its overlay is cleared, the next texts go fr -> de
        AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("package_name", NOTES)).setup().get();
        Spinner to = activity.findViewById(R.id.app_to_spinner);
        // Scans the spinner for the item whose language code is de and selects it. The selection
        // is the only user action before the overlay must be cleared.
        for (int i = 0; i < to.getCount(); i++) {
            if (((LanguageCodeName) to.getItemAtPosition(i)).languageCode.equals("de")) to.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
        assertNull(Phone.widget("Merci"));
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, NOTES, "Merci");
        Phone.waitFor(() -> Phone.widget("Merci") != null && Phone.widget("Merci").isTranslated());
        assertEquals(" [de] Merci ", Phone.widget("Merci").getText().toString());

        // another app in front: overlay cleared, notification gone
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.other", "Hello");
        assertNull(Phone.widget("Merci"));
        assertNull(Phone.notification(1));
    }
}
