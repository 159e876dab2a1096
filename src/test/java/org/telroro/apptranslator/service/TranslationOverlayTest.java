/*
 * Drives one translation pass end to end under Robolectric. A signed-in user's service adds an
 * overlay window, and a Notes window with two French texts raises the translation notification.
 * Each text then gets a widget that first shows pending and then the backend's answer. The test
 * goes on to check the one-batch charge against both the backend's bank and the stored one. It
 * also checks the overlay's delayed display after a new window, and the drop of a node that is no
 * longer visible. Private OverlayView fields are read by reflection, so renaming them breaks this
 * test.
 */
package org.telroro.apptranslator.service;

import android.app.Notification;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.views.OverlayView;
import org.telroro.apptranslator.service.widgets.TextWidget;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telroro.apptranslator.service.Phone.NOTES;

/** The chosen app's texts are translated over it, with the translation notification. */
@RunWith(RobolectricTestRunner.class)
public class TranslationOverlayTest {

    @Test
    @SuppressWarnings("unchecked")
    public void chosenAppIsTranslatedOverItWithItsNotification() throws Exception {
        // The returned backend is queried later for the last batch of texts and for the user's
        // bank.
        BackendServer backend = Phone.setUp("ann@example.com");
        // The subject is the key under which the backend keeps this user's bank.
        String sub = SharedPreferencesManager.getInstance().getUserSubject();
        TranslatorAccessibilityService service = Phone.startService();
        // The shadow window manager lists the views the service has added; the overlay must be
        // among them right after start.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windowManager.getViews().stream().anyMatch(view -> view instanceof OverlayView));

        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Bonjour", "Merci beaucoup");
        Notification notification = Phone.notification(1);
        assertEquals("Translating Notes", Phone.text(notification, Notification.EXTRA_TITLE));
        assertEquals("From French to English", Phone.text(notification, Notification.EXTRA_TEXT));
        // The sub-text shows the full bank, because nothing has been charged yet.
        assertEquals("10000 characters left", Phone.text(notification, Notification.EXTRA_SUB_TEXT));
        assertEquals("Pause", notification.actions[0].title.toString());

        // each widget draws its progress bar first, then its translation
        final TextWidget bonjour = Phone.widget("Bonjour"), merci = Phone.widget("Merci beaucoup");
        // Each widget must be seen pending before it is translated, so a widget that went straight
        // to its translation would fail this wait.
        Phone.waitFor(() -> bonjour.wasPending && merci.wasPending);
        assertFalse(bonjour.isTranslated() || merci.isTranslated());
        Phone.waitFor(() -> bonjour.isTranslated() && merci.isTranslated() && !bonjour.wasPending && !merci.wasPending);
        assertEquals(" [en] Bonjour ", bonjour.getText().toString());
        assertEquals(" [en] Merci beaucoup ", merci.getText().toString());

        // one batch, charged to the user's bank; the app keeps the backend's answer
        assertEquals(new HashSet<>(Arrays.asList("Bonjour", "Merci beaucoup")), new HashSet<>(backend.lastTexts()));
        // Bonjour has 7 characters and Merci beaucoup has 14, so 21 are charged in all.
        assertEquals(BackendServer.INITIAL_BANK - 21, (int) backend.bank(sub));
        assertEquals(BackendServer.INITIAL_BANK - 21, SharedPreferencesManager.getInstance().getCharacterBank());
        // 10000 less 21 gives 9979. The notification is fetched again, since the first instance
        // still holds the old sub-text.
        assertEquals("9979 characters left", Phone.text(Phone.notification(1), Notification.EXTRA_SUB_TEXT));

        // a new window: the overlay shows only once the screen has settled for overlaySleepTimeMs on the phone's clock
        OverlayView overlay = (OverlayView) windowManager.getViews().stream().filter(view -> view instanceof OverlayView).findFirst().get();
        // displayOverlay is private, so it is read by reflection on the overlay instance found
        // above.
        Field shown = OverlayView.class.getDeclaredField("displayOverlay");
        shown.setAccessible(true);
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Bonjour", "Merci beaucoup");
        // One second of wall time passes and due tasks run, yet displayOverlay must still be
        // false.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertFalse(shown.getBoolean(overlay));
        final TextWidget again = Phone.widget("Bonjour");
        // The same texts get fresh widgets, which again go through pending before their
        // translation.
        Phone.waitFor(() -> again.isTranslated() && !again.wasPending && shown.getBoolean(overlay));

        // the first text's node turns invisible (scrolled away) and a new text comes at its place
        Field nodesField = OverlayView.class.getDeclaredField("nodes");
        nodesField.setAccessible(true);
        List<AccessibilityNodeInfo> nodes = (List<AccessibilityNodeInfo>) nodesField.get(overlay);
        // The node is changed inside the overlay's own list, so the next content change finds it
        // not visible to the user.
        nodes.stream().filter(node -> "Bonjour".contentEquals(node.getText())).findFirst().get().setVisibleToUser(false);
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, NOTES, "Salut");
        // The list must shrink to a single node after the first content change.
        Phone.waitFor(() -> nodes.size() == 1);
        // Salut's widget is only awaited after this second content event, once the node list has
        // settled.
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, NOTES, "Salut");
        Phone.waitFor(() -> Phone.widget("Salut") != null && Phone.widget("Salut").isTranslated());
    }
}
