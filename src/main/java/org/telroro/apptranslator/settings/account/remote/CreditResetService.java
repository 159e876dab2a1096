/*
 * Retrofit POST asking the server to reset the user's credit, sent with a Google ID token header.
 */
package org.telroro.apptranslator.settings.account.remote;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CreditResetService {
  @POST("/user/me/reset_credit")
  Call<UserResponse> resetCredit(@Header("Google-Id-Token") String idToken);
}
