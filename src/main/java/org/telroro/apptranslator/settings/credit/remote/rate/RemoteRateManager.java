/*
 * Claims the reward for rating the app from the remote service and applies it locally. A lazily
 * built singleton sets up one Retrofit client whose base URL and connect timeout come from app
 * resources. requestRateReward runs on the network executor. It fetches a Google ID token and
 * posts it synchronously; on a success body it stores the returned character bank, marks the app
 * as rated, and posts a credit animation event on the UI bus. Error bodies, HTTP failures and
 * exceptions are only logged, and a null token skips the request.
 */
package org.telroro.apptranslator.settings.credit.remote.rate;

import android.content.res.Resources;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.AnimateCreditEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RemoteRateManager {

    /**
     * The JVM builds the instance on the first getInstance call, exactly once, because class
     * initialization locking guards concurrent first calls.
     */
    private static class InstanceHolder {
        private static final RemoteRateManager instance = new RemoteRateManager();
    }

    public static RemoteRateManager getInstance() {
        return RemoteRateManager.InstanceHolder.instance;
    }

    private RateService service;

    private RemoteRateManager() {
        // App.context must already be set before the first getInstance call, since the timeout and
        // the base URL are both read through it.
        final Resources resources = App.context.getResources();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(resources.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();

        // Retrofit tries converters in the order they are added, so String and primitive bodies go
        // to the scalars converter and every other type falls through to Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        service = retrofit.create(RateService.class);

        UIBus.getInstance().register(this);
    }

    public void requestRateReward() {
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(this, "requestRateReward");
                // A null token ends the task with no request and no log beyond the entry line.
                String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
                if (idToken != null) {
                    try {
                        Logger.log(this, "requesting rate reward");
                        // execute() blocks the calling thread until the reply arrives, which is
                        // why this work is submitted to the executor instead of running on the
                        // caller's thread.
                        Response<RewardResponse> response = service.getReward(idToken).execute();
                        if (response.isSuccessful()) {
                            Logger.log(this, "requestRateReward success");
                            RewardResponse rewardResponse = response.body();
                            // The server's characterBank replaces the local balance rather than
                            // adding to it, while the event carries the fixed rate-reward amount
                            // from resources, not the new balance.
                            if (rewardResponse.success != null) {
                                SharedPreferencesManager.getInstance()
                                        .setCharacterBank(rewardResponse.success.characterBank);
                                Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                                SharedPreferencesManager.getInstance().setUserRatedApp(true);
                                UIBus.getInstance().post(RemoteRateManager.class.getSimpleName(),
                                        new AnimateCreditEvent(App.context.getResources()
                                                .getInteger(R.integer.credit_rate_reward), false));
                            } else if (rewardResponse.error != null) {
                                Logger.log(this, "ERROR: " + rewardResponse.error.errorCode + " (" +
                                        rewardResponse.error.errorMessage + ")");
                            } else {
                                Logger.log(this, "ERROR: empty response");
                            }
                        } else {
                            Logger.log(this, "requestRateReward error: " + response.message());
                        }
                    } catch (Exception e) {
                        // Network failures and body conversion failures both land here and are
                        // only logged, with no retry and no state change.
                        Logger.log(this, "requestRateReward error: " + e);
                    }
                }
            }
        });
    }
}
