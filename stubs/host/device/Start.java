/*
 * The start: runs the app in Robolectric (which stands for the phone). It starts the backend
 * replacement and the billing stand-in, sets the phone's state the command names, starts the
 * activity the command names (MainActivity by default) as the launcher would, follows the app when
 * it hands over to another of its screens, lets the main looper settle, prints the screen's
 * visible texts and saves a PNG of it under target/. It plays no user. Properties (-D...):
 *   activity   the activity, relative to org.telroro.apptranslator (default settings.MainActivity)
 *   extras     intent extras, name=value[,name=value...] (true/false become booleans)
 *   account    a Google account on the phone, already signed in to the app (email)
 *   apps       installed apps, package[:Label][,...]; added  packages the user chose before
 *   overlay    true: the overlay permission is granted; service  true: the service is enabled
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    private static final String APP_PACKAGE = "org.telroro.apptranslator";

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        BackendServer.start();
        BillingStandIn.install();
        setUpPhone();

        String name = System.getProperty("activity", "settings.MainActivity");
        Class<? extends Activity> activityClass = Class.forName(
                name.startsWith(APP_PACKAGE) ? name : APP_PACKAGE + "." + name).asSubclass(Activity.class);
        Intent intent = new Intent(application, activityClass);
        String extras = System.getProperty("extras", "");
        for (String extra : extras.split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }

        Activity activity = show(activityClass, intent);
        // the app may hand over to another of its screens (the wizard): the phone shows that one
        Intent next = shadowOf(application).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(APP_PACKAGE)) {
            System.out.println("== " + activityClass.getSimpleName() + " started " + next.getComponent().getShortClassName());
            activity = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }

        String screen = activity.getClass().getSimpleName();
        System.out.println("== " + screen + ": visible texts");
        printTexts(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog: visible texts");
                printTexts(dialog.getWindow().getDecorView());
                save(dialog.getWindow().getDecorView(), screen + "-dialog");
            }
        }
    }

    private void setUpPhone() {
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.isEmpty()) continue;
            String[] parts = app.split(":", 2);
            Device.installApp(parts[0], parts.length > 1 ? parts[1] : parts[0]);
        }
        for (String app : System.getProperty("added", "").split(",")) {
            if (!app.isEmpty()) Device.addApp(app);
        }
        Device.setOverlayGranted(Boolean.getBoolean("overlay"));
        Device.setServiceEnabled(Boolean.getBoolean("service"));
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            // the account the app stored when the user signed in on an earlier run
            GoogleSignInAccount signedIn = Device.signIn(account);
            SharedPreferencesManager.getInstance().setUserSubject(signedIn.getId());
            SharedPreferencesManager.getInstance().setUserEmail(signedIn.getEmail());
            SharedPreferencesManager.getInstance().setUserName(signedIn.getDisplayName());
        }
    }

    private Activity show(Class<? extends Activity> activityClass, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true).get();
        settle();
        return activity;
    }

    /** Lets the main looper run what the app's background threads hand back to it. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void save(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }
}
