/*
 * Declares the Retrofit endpoint that posts a Google ID token in a request header to claim the
 * rating reward.
 */
package org.telroro.apptranslator.settings.credit.remote.rate;

import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface RateService {

    @POST("/reward/rate/claim")
    Call<RewardResponse> getReward(@Header("Google-Id-Token") String idToken);
}
