/*
 * Retrofit endpoint that posts invite creation data with the ID token in a header and parses a
 * RewardResponse.
 */
package org.telroro.apptranslator.settings.credit.remote.invite;

import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface InviteCreateService {

    @POST("/reward/invite/create")
    Call<RewardResponse> createReward(@Header("Google-Id-Token") String idToken, @Body InviteCreateRequest body);

}
