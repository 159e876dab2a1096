/*
 * Checks the edge colour of the first widget, through Phone.edgeColor, against two colours read
 * from resources: the error border and the light border. With no account signed in, a Notes text
 * gets the error colour and nothing reaches the backend. Signing in later translates that waiting
 * text and restores the light border. The network is then cut and restored through the shadow
 * ConnectivityManager plus a CONNECTIVITY_ACTION broadcast.
 */
package org.telroro.apptranslator.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.service.Phone.NOTES;

/**
 * Widgets draw the error border instead of the progress bar without an account or without network;
 * texts seen before signing in are translated once the user signs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetErrorTest {

    @Test
    public void errorBorderWithoutAccountOrNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final int error = ContextCompat.getColor(app, R.color.widgetErrorBorder);
        final int border = ContextCompat.getColor(app, R.color.widgetBorderLight);
        // null means no account is signed in. The backend is still returned for the later checks.
        BackendServer backend = Phone.setUp(null);
        final TranslatorAccessibilityService service = Phone.startService();

        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Bonjour");
        assertEquals("Sign in to translate", Phone.text(Phone.notification(1), Notification.EXTRA_SUB_TEXT));
        Phone.waitFor(() -> Phone.edgeColor(service, 0) == error);
        // lastTexts stays null because no batch was ever sent.
        assertNull(backend.lastTexts());

        // the user signs in: the waiting text is translated
        Phone.setUp("carol@example.com");
        Phone.waitFor(() -> Phone.widget("Bonjour").isTranslated());
        Phone.waitFor(() -> Phone.edgeColor(service, 0) == border);

        // network lost, then back (the backend refuses, so the texts stay untranslated)
        backend.setBank(SharedPreferencesManager.getInstance().getUserSubject(), 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. The broadcast and the idle deliver the change
        // before the next text is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Merci");
        Phone.waitFor(() -> Phone.edgeColor(service, 0) == error);
        // A connected Wi-Fi network puts the device back online, so the next text's border must
        // return to the light colour.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Phone.show(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES, "Au revoir");
        Phone.waitFor(() -> Phone.edgeColor(service, 0) == border);
    }
}
