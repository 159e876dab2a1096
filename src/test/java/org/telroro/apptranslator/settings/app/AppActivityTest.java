/*
 * Tests the per-app settings screen, AppActivity, for one app that is installed and added on the
 * device. The screen is opened by clicking the app's card in MainActivity and building AppActivity
 * from the intent that click recorded. The test then changes the language and theme spinners and
 * checks both SharedPreferencesManager and the card's summary. It goes on to the enabled switch,
 * the launch view, and three cases where the screen finishes: the app dropped from translation
 * while the screen was stopped, an added app that is not installed, and an installed app with no
 * stored configuration.
 */
package org.telroro.apptranslator.settings.app;

import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.SettingsSupport;
import org.telroro.apptranslator.settings.common.TranslationTheme;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSupport.UpNavigation.class)
public class AppActivityTest {
    /**
     * The package name is used for the install, the add, the card's tag and as the key for every
     * preference read.
     */
    private static final String NOTES = "com.example.notes";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared preferences singleton, read after each change to see what the screen stored.
     */
    private final SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();

    @Test
    public void savesChangesShowsThemOnTheCardAndClosesWhenTheAppIsGone() throws Exception {
        BackendServer.start();
        Device.installApp(NOTES, "Notes");
        Device.addApp(NOTES);
        // The skip_wizard extra opens MainActivity directly on its cards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("skip_wizard", true)).setup().get();
        main.findViewById(R.id.apps_view).findViewWithTag(NOTES).performClick();
        // The card click only records a started intent on the application's shadow. AppActivity is
        // built from that intent, so it gets the same package extra.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppActivity screen = controller.get();
        // Idling lets the screen's posted work finish before the spinners are read.
        ShadowLooper.idleMainLooper();

        Spinner from = screen.findViewById(R.id.app_from_spinner);
        Spinner to = screen.findViewById(R.id.app_to_spinner);
        SpinnerAdapter languages = from.getAdapter();
        // Each label must compare strictly less than the next, so the list is sorted by its string
        // form and has no duplicate.
        for (int i = 1; i < languages.getCount(); i++)
            assertTrue("sorted by name", languages.getItem(i - 1).toString().compareTo(languages.getItem(i).toString()) < 0);
        // A newly added app starts with en on both sides in this setup.
        assertEquals("en", ((LanguageCodeName) from.getSelectedItem()).languageCode);
        assertEquals("en", ((LanguageCodeName) to.getSelectedItem()).languageCode);
        // Positions are looked up by code, because the list's order follows the names.
        from.setSelection(position(languages, "fr"));
        to.setSelection(position(languages, "de"));
        ((Spinner) screen.findViewById(R.id.app_theme_spinner)).setSelection(TranslationTheme.DARK.ordinal());
        // Idling lets the spinners' selection listeners run; only after that are fr, de and DARK
        // expected in preferences.
        ShadowLooper.idleMainLooper();
        assertEquals("fr de DARK", preferences.getFromLanguage(NOTES) + " " + preferences.getToLanguage(NOTES) + " " + preferences.getTheme(NOTES));
        // The card on the main screen shows the language names, not the codes.
        assertTrue(text(main.findViewById(R.id.apps_view).findViewWithTag(NOTES)).contains("From French to German"));

        // Clicking the switch turns the app off and shows the disabled detail. Clicking that
        // detail turns the app back on.
        screen.findViewById(R.id.app_enabled_switch).performClick();
        assertFalse(preferences.getEnabled(NOTES));
        assertTrue(text(screen.findViewById(R.id.app_enabled_detail)).contains(app.getString(R.string.app_disabled_detail)));
        screen.findViewById(R.id.app_enabled_detail).performClick();
        assertTrue(preferences.getEnabled(NOTES));

        screen.findViewById(R.id.app_launch_view).performClick();
        // The launch view starts an activity in the configured app's own package.
        assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // removed while the user was in the app: back here, the screen goes up to the main one
        controller.pause().stop();
        PackageConfigurationManager.getInstance().onAppRemovedFromTranslation(NOTES);
        controller.restart().resume();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // chosen once, uninstalled since: the screen closes at once and the choice is dropped
        Device.addApp("com.example.gone");
        // com.example.gone is added but never installed.
        AppActivity gone = Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class).putExtra("package_name", "com.example.gone")).setup().get();
        assertTrue(gone.isFinishing());
        // Opening the screen for it also drops its stored configuration.
        assertNull(PackageConfigurationManager.getInstance().getPackageConfiguration("com.example.gone"));

        // installed but not chosen (no configuration stored): the screen closes too
        Device.installApp("com.example.maps", "Maps");
        // com.example.maps is installed but never added, so it has no configuration.
        AppActivity unchosen = Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class).putExtra("package_name", "com.example.maps")).setup().get();
        assertTrue(unchosen.isFinishing());
    }

    /**
     * Returns the adapter position of the language with the given code, or -1 when none matches.
     */
    private static int position(SpinnerAdapter languages, String code) {
        for (int i = 0; i < languages.getCount(); i++) if (((LanguageCodeName) languages.getItem(i)).languageCode.equals(code)) return i;
        return -1;
    }
}
