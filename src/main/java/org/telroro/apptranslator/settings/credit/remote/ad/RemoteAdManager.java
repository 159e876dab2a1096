/*
 * Sends the user's pending ad rewards to the remote service and stores the character balance it
 * returns. A lazily built singleton holds one Retrofit AdService. requestAdRewards queues a task
 * on the network executor that reads the pending set from shared preferences, signs the
 * concatenated entries through getSignature, and posts them with the Google ID token. Only a
 * response carrying a success part updates the balance and clears the pending set, so entries from
 * failed claims stay stored for a later call.
 */
package org.telroro.apptranslator.settings.credit.remote.ad;

import android.content.res.Resources;
import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SecurityHelper;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RemoteAdManager {

    /**
     * Fixed charset for turning the Base64 output bytes into a String.
     */
    private final static Charset UTF_8 = Charset.forName("UTF-8");

    private AdService service;

    /**
     * Returns the single shared instance; the holder class is initialised, and the constructor
     * run, on the first call, so App.context must already be set by then.
     */
    public static RemoteAdManager getInstance() {
        return RemoteAdManager.InstanceHolder.instance;
    }

    private RemoteAdManager() {
        Resources r = App.context.getResources();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing, so it has no effect until the level is
        // raised.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Only the connect timeout is set, in seconds from the requestTimeoutS resource; read and
        // write timeouts keep OkHttp's defaults.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(r.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        // Converters are tried in order: the scalars factory only takes strings and primitives, so
        // AdRequest and RewardResponse fall through to Gson. The endpoint path starts with a
        // slash, so any path in the base URL is replaced rather than extended.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        service = retrofit.create(AdService.class);
    }

    /**
     * Passes the text and the stored user subject to SecurityHelper.encrypt and Base64-encodes the
     * bytes. Returns null on any exception, and Gson then leaves dataSignature out of the JSON
     * body because it skips null fields by default.
     */
    private String getSignature(String what) {
        String userSubject = SharedPreferencesManager.getInstance().getUserSubject();
        try {
            byte[] res = SecurityHelper.encrypt(what, userSubject);
            // URL_SAFE uses - and _ in place of + and /, NO_WRAP drops line breaks and NO_PADDING
            // drops trailing '='; for example 4 bytes give 6 characters instead of 8.
            return new String(Base64.encode(res, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), UTF_8);
        } catch (Exception e) {
            Logger.log(this, "error generating ad signature:" + e);
            return null;
        }
    }

    /**
     * Returns at once; the claim runs on the network executor. Without a user subject or an ID
     * token nothing is sent.
     */
    public void requestAdRewards() {
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(this, "requestAdRewards");
                String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
                if (SharedPreferencesManager.getInstance().getUserSubject()!=null && idToken!=null) {
                    try {
                        AdRequest body = new AdRequest();
                        // The pending set is read when the task runs, not when it is queued, so
                        // entries added in between are included.
                        Set<String> adRewards = SharedPreferencesManager.getInstance().getPendingAdRewards();
                        // An empty set ends the task without sending a request.
                        if (adRewards.isEmpty()) {
                            return;
                        }
                        // The list and the signed string are both built by iterating the same
                        // unchanged set, so entries keep the same order in each; for entries "a"
                        // then "b" the list is ["a","b"] and the signed text is "ab", with no
                        // separator.
                        body.adData.addAll(adRewards);
                        StringBuilder toSign = new StringBuilder();
                        for (String reward : adRewards) {
                            toSign.append(reward);
                        }
                        body.dataSignature = getSignature(toSign.toString());

                        Logger.log(this, "requesting:" + (new Gson()).toJson(body));

                        Call<RewardResponse> call = service.getReward(idToken, body);
                        // execute() blocks this executor thread until the response arrives or the
                        // call fails; I/O and parse failures surface as exceptions caught below.
                        Response<RewardResponse> response = call.execute();
                        if (response.isSuccessful()) {
                            Logger.log(this, "requestAdRewards success");
                            RewardResponse rewardResponse = response.body();
                            // Success is checked first, so a body carrying both parts updates the
                            // balance.
                            if (rewardResponse.success != null) {
                                SharedPreferencesManager.getInstance().setCharacterBank(rewardResponse.success.characterBank);
                                Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                                // Pending rewards are cleared only after a successful claim; error
                                // bodies, HTTP failures and exceptions leave them for the next
                                // call.
                                SharedPreferencesManager.getInstance().removePendingAdRewards();
                            } else if (rewardResponse.error != null) {
                                Logger.log(this, "ERROR: " + rewardResponse.error.errorCode + " (" + rewardResponse.error.errorMessage + ")");
                            } else {
                                Logger.log(this, "ERROR: empty response");
                            }
                        } else {
                            // Non-2xx status: message() is the HTTP reason phrase, and pending
                            // rewards are kept.
                            Logger.log(this, "requestAdRewards error: " + response.message());
                        }
                    } catch (Exception e) {
                        // Any exception is logged and swallowed; the caller is never told the
                        // outcome.
                        Logger.log(this, "requestAdRewards error: " + e);
                    }
                }
            }
        });
    }

    /**
     * Holder idiom: the JVM initialises this class once, on first access, and class initialisation
     * is thread-safe, so concurrent getInstance calls share one instance.
     */
    private static class InstanceHolder {
        private static final RemoteAdManager instance = new RemoteAdManager();
    }
}
