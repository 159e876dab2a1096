package org.telroro.apptranslator.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.telroro.apptranslator.settings.SettingsSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telroro.apptranslator.App;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.widgets.TextWidget;
import org.telroro.apptranslator.service.widgets.TextWidgetManager;
import org.telroro.apptranslator.service.widgets.WidgetKey;
import org.telroro.apptranslator.settings.common.TranslationTheme;

import backend.BackendServer;

/** With the 2m purchase and Azure enabled, the overlay's widgets translate through Azure. */
@RunWith(RobolectricTestRunner.class)
public class AzureTranslationTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String APP = "com.example.notes";

    @Test
    public void overlayBatchGoesToAzure() throws Exception {
        BackendServer backend = BackendServer.start();
        backend.acceptAzureKey(KEY);
        GoogleTokenManager.getInstance().onActivityResult(null, 9001, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "owner@example.com"));
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // "Owned": CreditActivity's inventory query sets this flag for a verified 2m purchase. No
        // purchase can be verified here (no store key), so the test sets that state itself.
        prefs.setIAPCharacters2mPurchased(true);
        prefs.setUseAzureTranslationAPI(true);
        prefs.setAzureAuthenticationKey(KEY); // as AzureActivity stores a tested key
        PackageConfigurationManager.getInstance().onAppModifiedForTranslation(APP,
                new PackageConfiguration("fr", "zh", true, TranslationTheme.LIGHT));
        int bank = prefs.getCharacterBank();

        // two texts on screen: one TranslateArray batch, fr -> zh, with an Azure token
        TextWidget hello = show(0, "Bonjour");
        TextWidget bye = show(50, "Au revoir");
        waitFor(() -> hello.isTranslated() && bye.isTranslated());
        assertEquals(" [zh] Bonjour ", hello.getText().toString());
        assertEquals(" [zh] Au revoir ", bye.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Bonjour", "Au revoir")), new HashSet<>(backend.lastTexts()));
        String token = backend.lastToken();
        assertNotEquals(GoogleTokenManager.getInstance().getIdToken(App.context), token);

        // the token expired: 400, a new token, the batch again
        backend.expireAzureTokens();
        TextWidget thanks = show(100, "Merci");
        waitFor(thanks::isTranslated);
        assertEquals(" [zh] Merci ", thanks.getText().toString());
        assertNotEquals(token, backend.lastToken());
        assertEquals(bank, prefs.getCharacterBank());
    }

    /** A visible text node of the app, as the overlay hands it to the widgets. */
    private static TextWidget show(int top, String text) {
        WidgetKey key = new WidgetKey(new Rect(0, top, 300, top + 40), APP, text);
        TextWidgetManager.getInstance().put(key);
        return TextWidgetManager.getInstance().get(key);
    }
}
