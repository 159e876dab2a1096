/*
 * The phone's state, for the start and the tests: Robolectric stands for the phone (its shadows
 * hold the installed apps, the overlay permission and the enabled accessibility services). This
 * class only sets that state; the app reads it through the Android APIs as on a phone.
 */
package device;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.Collections;

import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.settings.common.TranslationTheme;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    private Device() {}

    /** Installs a launchable app with the given label. */
    public static void installApp(String packageName, String label) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.name = label;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        activityInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Grants (or withdraws) the "draw over other apps" permission. */
    public static void setOverlayGranted(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
    }

    /** Lists the app's accessibility service as enabled in the accessibility settings (or not). */
    public static void setServiceEnabled(boolean enabled) {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(context.getPackageName(),
                context.getPackageName() + ".service.TranslatorAccessibilityService"));
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(
                enabled ? Collections.singletonList(info) : Collections.<AccessibilityServiceInfo>emptyList());
    }

    /** The app's saved choice of an app to translate, as its add dialog stores it. */
    public static void addApp(String packageName) {
        PackageConfigurationManager.getInstance().onAppModifiedForTranslation(packageName, new PackageConfiguration(
                LanguagesManager.getInstance().getDefaultCodeLanguageFrom(),
                LanguagesManager.getInstance().getDefaultCodeLanguageTo(),
                true, TranslationTheme.LIGHT));
    }

    /** A Google account on the phone that the user already picked for the app once. */
    public static GoogleSignInAccount signIn(String email) {
        return Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)).getSignInAccount();
    }
}
