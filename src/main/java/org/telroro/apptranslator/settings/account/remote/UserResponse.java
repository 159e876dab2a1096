/*
 * User record read from server replies by Gson; a field absent from the reply keeps its default
 * here.
 */
package org.telroro.apptranslator.settings.account.remote;

import java.util.Set;

public class UserResponse {
  public String email = null;
  public String role = null;
  public int characterBank = 0;
  public boolean invitationClaimed = false;
  public boolean appRated = false;
  public Set<String> rewardedInvitations = null;
}
