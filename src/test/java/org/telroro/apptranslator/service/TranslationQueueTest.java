package org.telroro.apptranslator.service;

import android.view.accessibility.AccessibilityEvent;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.translation.remote.RemoteTranslationManager;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.telroro.apptranslator.service.Phone.NOTES;

/**
 * Batches stay under maxTextsPerRemoteRequest and maxCharactersPerRemoteRequest and all of a
 * screen's texts are sent; past maxQueuedRequests the oldest is dropped; a 401 renews the token
 * and the batch is retried; a refused batch is re-queued with the back-off doubled up to its maximum.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationQueueTest {

    @Test
    public void batchesQueueTokenRenewalAndBackOff() throws Exception {
        BackendServer backend = Phone.setUp("erin@example.com");
        TranslatorAccessibilityService service = Phone.startService();

        // 102 texts: the 2 oldest are dropped, the rest go 19 a batch, the last batch holds 5
        final String[] texts = new String[102];
        for (int i = 0; i < texts.length; i++) texts[i] = "Texte " + i;
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, texts);
        Phone.waitFor(() -> Arrays.stream(texts, 2, 102).allMatch(text -> Phone.widget(text).isTranslated()));
        assertFalse(Phone.widget("Texte 0").isTranslated() || Phone.widget("Texte 1").isTranslated());
        assertEquals(Arrays.asList("Texte 6", "Texte 5", "Texte 4", "Texte 3", "Texte 2"), backend.lastTexts());

        // 3 texts of 700 characters: 2 in a batch (under 2000), then the oldest alone
        final String[] long3 = {StringUtils.repeat('a', 700), StringUtils.repeat('b', 700), StringUtils.repeat('c', 700)};
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, long3);
        Phone.waitFor(() -> Arrays.stream(long3).allMatch(text -> Phone.widget(text).isTranslated()));
        assertEquals(Collections.singletonList(long3[0]), backend.lastTexts());

        // a text of 2000 characters reaches the limit alone: it is sent in a batch of its own
        final String[] huge = {StringUtils.repeat('d', 2000), "Salut"};
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, huge);
        Phone.waitFor(() -> Arrays.stream(huge).allMatch(text -> Phone.widget(text).isTranslated()));
        assertEquals(Collections.singletonList(huge[0]), backend.lastTexts());

        // the backend no longer takes the token: it is renewed and the batch retried
        Field idToken = GoogleTokenManager.class.getDeclaredField("idToken");
        idToken.setAccessible(true);
        idToken.set(GoogleTokenManager.getInstance(), "revoked.token.x");
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Merci");
        Phone.waitFor(() -> Phone.widget("Merci").isTranslated());
        assertEquals(GoogleTokenManager.getInstance().getIdToken(RuntimeEnvironment.getApplication()), backend.lastToken());
        assertFalse("revoked.token.x".equals(backend.lastToken()));

        // the backend refuses the batch: it is sent again, each time after twice the wait, up to the maximum
        backend.setBank(SharedPreferencesManager.getInstance().getUserSubject(), 0);
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Au revoir");
        Field tick = RemoteTranslationManager.class.getDeclaredField("requestTickTimeMs");
        tick.setAccessible(true);
        List<Integer> ticks = new ArrayList<>(Collections.singletonList(100));
        for (int i = 0; i < 3000 && ticks.get(ticks.size() - 1) < 10000; i++) {
            int value = tick.getInt(RemoteTranslationManager.getInstance());
            if (value != ticks.get(ticks.size() - 1)) ticks.add(value);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(100, 200, 400, 800, 1600, 3200, 6400, 10000), ticks);
        assertEquals(Collections.singletonList("Au revoir"), backend.lastTexts());
        assertFalse(Phone.widget("Au revoir").isTranslated());
    }
}
