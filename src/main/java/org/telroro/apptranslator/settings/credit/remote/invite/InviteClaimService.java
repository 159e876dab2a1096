/*
 * Retrofit endpoint that posts an invite reward claim with the ID token in a header and parses a
 * RewardResponse.
 */
package org.telroro.apptranslator.settings.credit.remote.invite;

import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface InviteClaimService {

    @POST("/reward/invite/claim")
    Call<RewardResponse> getReward(@Header("Google-Id-Token") String idToken, @Body InviteClaimRequest body);

}
