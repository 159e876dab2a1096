package org.telroro.apptranslator.settings.account;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.Robolectric;
import org.telroro.apptranslator.common.helpers.SecurityHelper;
import org.telroro.apptranslator.settings.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import backend.BackendServer;

/** Shared steps of the account and credit tests. */
public final class AccountTestSupport {

    private AccountTestSupport() {}

    /** MainActivity started from the launcher past the wizard, in focus. */
    public static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra("skip_wizard", true))
                .setup().windowFocusChanged(true).get();
    }

    /** Another user's phone calling the backend: POSTs the JSON body to path with that user's ID token. */
    public static String post(String email, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Google-Id-Token", new GoogleSignInAccount(email, null).getIdToken());
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another user's phone claiming an invitation, signed as the app signs it. */
    public static String claimInvitation(String email, String id) throws Exception {
        String sub = new GoogleSignInAccount(email, null).getId();
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(SecurityHelper.encrypt(id, sub));
        return post(email, "/reward/invite/claim", "{\"inviteData\":\"" + id + "\",\"dataSignature\":\"" + signature + "\"}");
    }

    /** The texts of a view and its children, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
