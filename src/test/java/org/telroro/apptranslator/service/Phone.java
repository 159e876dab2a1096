/*
 * Builds the device state the overlay tests need and drives TranslatorAccessibilityService under
 * Robolectric. setUp comes first: it starts the backend, installs and configures Notes, signs in
 * and waits until the local bank matches the backend's. startService then creates and connects the
 * service. show feeds the service a window of texts; widget, edgeColor, notification and text read
 * back what it produced, and waitFor polls for results computed on other threads.
 */
package org.telroro.apptranslator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.views.OverlayView;
import org.telroro.apptranslator.service.widgets.TextWidget;
import org.telroro.apptranslator.service.widgets.TextWidgetManager;
import org.telroro.apptranslator.service.widgets.WidgetKey;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.common.TranslationTheme;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone for the overlay tests: the chosen app, the user, the service and the app's screens. */
final class Phone {
    static final String NOTES = "com.example.notes";

    private Phone() {}

    /** Notes installed and chosen fr -> en, overlay granted; signed in (as the app does on start) unless email is null. */
    static BackendServer setUp(String email) throws Exception {
        BackendServer backend = BackendServer.start();
        Device.installApp(NOTES, "Notes");
        PackageConfigurationManager.getInstance().onAppModifiedForTranslation(NOTES, new PackageConfiguration("fr", "en", true, TranslationTheme.LIGHT));
        Device.setOverlayGranted(true);
        Device.setServiceEnabled(true);
        if (email != null) {
            Device.signIn(email);
            Context app = RuntimeEnvironment.getApplication();
            // Building MainActivity runs the app's start-up, which signs in and fetches the bank;
            // the two waits below follow that work.
            Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("skip_wizard", true)).setup();
            waitFor(() -> SharedPreferencesManager.getInstance().getUserSubject() != null);
            final String sub = SharedPreferencesManager.getInstance().getUserSubject();
            // The null check comes first, so the comparison runs only once the backend holds a
            // bank for this user.
            waitFor(() -> backend.bank(sub) != null && SharedPreferencesManager.getInstance().getCharacterBank() == backend.bank(sub));
        }
        return backend;
    }

    /** The service as the system runs it: created, then connected. */
    static TranslatorAccessibilityService startService() {
        TranslatorAccessibilityService service = Robolectric.buildService(TranslatorAccessibilityService.class).create().get();
        // Robolectric's create() runs only onCreate, so the connection callback is called by hand;
        // idling the looper then runs what it posted.
        service.onServiceConnected();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** An accessibility event of the app whose window shows the texts, one visible node each. */
    static void show(TranslatorAccessibilityService service, int type, String packageName, String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        for (int i = 0; i < texts.length; i++) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setPackageName(packageName);
            node.setText(texts[i]);
            node.setVisibleToUser(true);
            // Each node is 300 by 50 and sits 60 pixels below the previous one: text 0 spans
            // (10,10)-(310,60) and text 1 spans (10,70)-(310,120).
            node.setBoundsInScreen(new Rect(10, 10 + 60 * i, 310, 60 + 60 * i));
            shadowOf(root).addChild(node);
        }
        // The root is set before the event is delivered, so the service finds these nodes if it
        // reads the active window while handling the event.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    static TextWidget widget(String text) {
        // The key's rect is 300 by 50, the size show gives every node, together with the Notes
        // package and the text.
        return TextWidgetManager.getInstance().get(new WidgetKey(new Rect(0, 0, 300, 50), NOTES, text));
    }

    /** The colour the overlay shows on the left edge of the i-th text's widget (needs native graphics). */
    static int edgeColor(TranslatorAccessibilityService service, int i) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // get() throws NoSuchElementException when no OverlayView has been added, so the service
        // must already be showing its overlay.
        View overlay = windowManager.getViews().stream().filter(view -> view instanceof OverlayView).findFirst().get();
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        // (10, 35 + 60i) lies on the left edge of node i, halfway down; for i = 0 it is (10, 35),
        // within (10,10)-(310,60).
        return bitmap.getPixel(10, 35 + 60 * i);
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric returns null when no notification with that id is showing, which the credit
        // test asserts after cancelling one.
        return shadowOf(manager).getNotification(id);
    }

    static String text(Notification notification, String extra) {
        // A missing extra comes back as the string "null", not as null.
        return String.valueOf(notification.extras.getCharSequence(extra));
    }

    /**
     * Lets the app's threads and the main looper run until the condition holds (at most 20 s),
     * with the phone's clock moving along.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 2000 rounds of 10 ms give the 20 s limit. Each round moves the main looper's clock 10 ms
        // and sleeps 10 ms of real time so that background threads can progress.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // silently.
        assertTrue("condition not met in time", condition.call());
        ShadowLooper.idleMainLooper();
    }
}
