/*
 * Claims a reward for an in-app purchase from the remote service and stores the returned character
 * balance. A lazily built singleton holds one Retrofit IAPService, set up like the ad manager's.
 * requestIAPReward runs on the caller's thread and hands back the parsed response so the caller
 * can react to it. Unlike the ad and invite claims, it needs no stored user subject and computes
 * no signature: the signature comes in from the caller.
 */
package org.telroro.apptranslator.settings.credit.remote.iap;

import android.content.res.Resources;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RemoteIAPManager {

    private IAPService service;

    public static RemoteIAPManager getInstance() {
        return RemoteIAPManager.InstanceHolder.instance;
    }

    /**
     * Same client setup as the ad manager: a connect timeout from the requestTimeoutS resource, a
     * silent logging interceptor, and scalars then Gson converters.
     */
    private RemoteIAPManager() {
        Resources r = App.context.getResources();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(r.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        service = retrofit.create(IAPService.class);
    }

    /**
     * Blocks on execute(), so it must be called off the Android main thread. Returns null when
     * there is no ID token, the HTTP status is not successful or any exception occurs. Otherwise
     * it returns the parsed body, even when that body carries an error or neither part.
     */
    public RewardResponse requestIAPReward(String purchaseData, String dataSignature) {
        Logger.log(this, "requestIAPReward");
        String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
        // No token means no request and a null result, which the caller cannot tell apart from a
        // network failure.
        if (idToken==null) {
            return null;
        }

        try {
            IAPRequest body = new IAPRequest();
            body.purchaseData = purchaseData;
            // The signature is forwarded as given, not computed here.
            body.dataSignature = dataSignature;

            Logger.log(this, "requesting:" + (new Gson()).toJson(body));

            Call<RewardResponse> call = service.getReward(idToken, body);
            Response<RewardResponse> response = call.execute();
            if (response.isSuccessful()) {
                Logger.log(this, "requestIAPReward success");
                RewardResponse rewardResponse = response.body();
                // Only a success part updates the stored balance; the response is returned either
                // way for the caller to inspect.
                if (rewardResponse.success != null) {
                    SharedPreferencesManager.getInstance().setCharacterBank(rewardResponse.success.characterBank);
                    Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                } else if (rewardResponse.error != null) {
                    Logger.log(this, "ERROR: " + rewardResponse.error.errorCode + " (" + rewardResponse.error.errorMessage + ")");

                } else {
                    Logger.log(this, "ERROR: empty response");
                }
                return rewardResponse;
            } else {
                Logger.log(this, "requestIAPReward error: " + response.message());
                return null;
            }
        } catch (Exception e) {
            Logger.log(this, "requestIAPReward error: " + e);
            return null;
        }
    }

    /**
     * Lazy, thread-safe singleton holder; the constructor runs on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final RemoteIAPManager instance = new RemoteIAPManager();
    }
}
