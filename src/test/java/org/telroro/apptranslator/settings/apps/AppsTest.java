/*
 * Tests the app list on MainActivity and the choice of default languages. The first test installs
 * four launchable apps and one package with no launcher entry, then adds two of them. It checks
 * that the add dialog lists only the installed apps not yet added, in label order, and that
 * picking one inserts its card in order, stores a default configuration and opens its settings
 * screen. It also checks that a swipe, or the remove view in AppActivity, takes an app out again.
 * The second test sets a SIM country and a locale that name no language and checks that both
 * defaults fall back to en.
 */
package org.telroro.apptranslator.settings.apps;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.SettingsSupport;
import org.telroro.apptranslator.settings.app.AppActivity;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.playAnimations;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSupport.UpNavigation.class)
public class AppsTest {
    /**
     * The labels mix case: atlas and bolt are lowercase, Mail and Zebra capitalised. A
     * case-sensitive sort would put Mail and Zebra ahead of atlas.
     */
    private static final String ATLAS = "com.example.atlas", BOLT = "com.example.bolt", MAIL = "com.example.mail", ZEBRA = "com.example.zebra";

    @Test
    public void addsAppsInLabelOrderAndRemovesThemBySwipeOrFromTheirSettings() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // With SIM country fr and default locale German, a newly added app is expected to get fr
        // as its from language and de as its to language.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        Locale.setDefault(Locale.GERMAN);
        Device.installApp(ATLAS, "atlas");
        Device.installApp(BOLT, "bolt");
        Device.installApp(MAIL, "Mail");
        Device.installApp(ZEBRA, "Zebra");
        // This package has application info but no launcher activity, and it must not be offered
        // in the add dialog.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.service";
        noLauncher.applicationInfo = new ApplicationInfo();
        noLauncher.applicationInfo.packageName = noLauncher.packageName;
        shadowOf(app.getPackageManager()).installPackage(noLauncher);
        Device.addApp(ATLAS);
        Device.addApp(ZEBRA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("skip_wizard", true)).setup().windowFocusChanged(true).get();
        ViewGroup cards = main.findViewById(R.id.apps_view);

        // The adapter is kept and polled, because the dialog's list fills in asynchronously.
        final ListAdapter list = openAddDialog(main).getListView().getAdapter();
        // atlas and zebra are already added and the service package has no launcher, which leaves
        // bolt and Mail.
        waitFor(() -> labels(list).equals("bolt,Mail,"));
        // Item 1 is Mail.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // The children are the title, the add view, then the apps ordered ignoring case, so Mail
        // lands at index 3, between atlas and Zebra.
        assertEquals("title, add, atlas, Mail, Zebra", MAIL, cards.getChildAt(3).getTag());
        PackageConfiguration config = PackageConfigurationManager.getInstance().getPackageConfiguration(MAIL);
        assertEquals("fr de true LIGHT", config.fromLanguage + " " + config.toLanguage + " " + config.isEnabled + " " + config.theme);
        assertTrue(SharedPreferencesManager.getInstance().getPackagesForTranslation().contains(MAIL));
        // Adding an app also starts AppActivity, with the new package under the package_name
        // extra.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAIL, settings.getStringExtra("package_name"));

        swipe(cards.getChildAt(3));
        // Playing 1000 ms of animations completes the card's removal, so Zebra has moved up to
        // index 3.
        playAnimations(1000);
        assertEquals(ZEBRA, cards.getChildAt(3).getTag());
        assertFalse(SharedPreferencesManager.getInstance().getPackagesForTranslation().contains(MAIL));
        // Once removed, Mail is offered in the add dialog again.
        assertEquals("bolt,Mail,", labels(openAddDialog(main).getListView().getAdapter()));

        Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class).putExtra("package_name", ATLAS))
                .setup().get().findViewById(R.id.app_remove_view).performClick();
        // After atlas is removed from its settings screen, three children remain: the title, the
        // add view and Zebra.
        assertEquals(3, cards.getChildCount());
        assertEquals(ZEBRA, cards.getChildAt(2).getTag());
        assertNull(PackageConfigurationManager.getInstance().getPackageConfiguration(ATLAS));
    }

    @Test
    public void defaultLanguagesFallBackWhenTheSimCountryOrLocaleIsNoLanguage() {
        // In this setup, SIM country us and locale xx both lead to the en default.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        Locale.setDefault(new Locale("xx"));
        assertEquals("en", LanguagesManager.getInstance().getDefaultCodeLanguageFrom());
        assertEquals("en", LanguagesManager.getInstance().getDefaultCodeLanguageTo());
    }

    /**
     * Clicks the add view and idles the main looper so the dialog is shown, then returns the
     * latest dialog.
     */
    private static AlertDialog openAddDialog(MainActivity main) {
        main.findViewById(R.id.apps_add_view).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Joins the item labels, each followed by a comma, so two items give "bolt,Mail,". A null item
     * appends the text null.
     */
    private static String labels(ListAdapter list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            SimpleAppInfo info = (SimpleAppInfo) list.getItem(i);
            labels.append(info == null ? null : info.getLabel()).append(',');
        }
        return labels.toString();
    }

    /**
     * Drags across the card's vertical middle: down at x 10, ten moves each 30 px and 20 ms apart,
     * then up at x 310 at 220 ms. That is 300 px to the right.
     */
    private static void swipe(View card) {
        long t = SystemClock.uptimeMillis();
        float y = card.getHeight() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 30, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 310, y, 0));
    }
}
