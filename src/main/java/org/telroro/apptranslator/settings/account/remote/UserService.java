/*
 * Retrofit GET of the current user's record, sent with a Google ID token header.
 */
package org.telroro.apptranslator.settings.account.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface UserService {
  @GET("/user/me")
  Call<UserResponse> getMe(@Header("Google-Id-Token") String idToken);
}
