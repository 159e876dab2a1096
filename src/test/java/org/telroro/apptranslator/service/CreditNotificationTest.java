/*
 * Drives the overlay service through Phone against a local backend and checks the credit
 * notifications and the character bank. Each translate call shows the Notes window with texts,
 * waits until the first one is translated and compares the local bank with an expected value.
 * Between phases, setBank resets the backend's amount, so each phase starts from a known number.
 */
package org.telroro.apptranslator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.telroro.apptranslator.service.Phone.NOTES;

/**
 * The bank crossing the low amount, then reaching 0, raises the low- and no-credit notifications
 * once each; without credit the widgets show the error border and the refused batch waits in the
 * queue until credit comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditNotificationTest {

    @Test
    public void lowAndNoCreditNotifiedOnceEach() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendServer backend = Phone.setUp("dan@example.com");
        String sub = SharedPreferencesManager.getInstance().getUserSubject();
        // 1010 covers two rounds of the 21 characters in "Bonjour" plus "Merci beaucoup": 1010 -
        // 21 = 989, then 989 - 21 = 968.
        backend.setBank(sub, 1010);
        final TranslatorAccessibilityService service = Phone.startService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        translate(service, 989, "Bonjour", "Merci beaucoup");
        assertEquals("Few characters left", Phone.text(Phone.notification(3), Notification.EXTRA_TITLE));
        Notification translating = Phone.notification(1);
        assertEquals("989 characters left", Phone.text(translating, Notification.EXTRA_SUB_TEXT));
        assertEquals("Get characters", translating.actions[1].title.toString());
        // Cancelling the low-credit notification lets the next round show whether it is raised
        // again; it must not be, since the bank was already low before that round.
        manager.cancel(3);
        translate(service, 968, "Bonjour", "Merci beaucoup");
        assertNull(Phone.notification(3));

        // 21 is exactly one round, so the next translation leaves the bank at 0.
        backend.setBank(sub, 21);
        translate(service, 0, "Bonjour", "Merci beaucoup");
        assertEquals("No characters left", Phone.text(Phone.notification(3), Notification.EXTRA_TITLE));
        assertEquals("No characters left", Phone.text(Phone.notification(1), Notification.EXTRA_SUB_TEXT));

        // no credit: error border; the batch is refused and stays queued until credit comes back
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Au revoir");
        final int error = ContextCompat.getColor(app, R.color.widgetErrorBorder);
        Phone.waitFor(() -> Phone.edgeColor(service, 0) == error);
        // The backend has received the new text, yet the widget stays untranslated until the bank
        // is refilled below.
        Phone.waitFor(() -> Collections.singletonList("Au revoir").equals(backend.lastTexts()));
        backend.setBank(sub, 100);
        Phone.waitFor(() -> Phone.widget("Au revoir").isTranslated());
        // 100 minus the 9 characters of "Au revoir" leaves 91, and the queued batch goes through
        // without the window being shown again.
        assertEquals(91, SharedPreferencesManager.getInstance().getCharacterBank());
    }

    /** The app's window shows the texts anew; once translated, the bank is the backend's. */
    private static void translate(TranslatorAccessibilityService service, int bank, String... texts) throws Exception {
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, texts);
        // Only the first text is awaited. Idling the main looper afterwards runs whatever the
        // translation posted to the main thread before the bank and the notifications are checked.
        Phone.waitFor(() -> Phone.widget(texts[0]).isTranslated());
        ShadowLooper.idleMainLooper();
        assertEquals(bank, SharedPreferencesManager.getInstance().getCharacterBank());
    }
}
