/*
 * Retrofit POST marking the invitation whose id fills the path as viewed, sent with a Google ID
 * token header.
 */
package org.telroro.apptranslator.settings.account.remote;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InvitationViewedService {
  @POST("/user/me/viewed_invitation/{invitation_id}")
  Call<UserResponse> setInvitationViewed(
      @Header("Google-Id-Token") String idToken,
      @Path("invitation_id") String invitationId);
}
