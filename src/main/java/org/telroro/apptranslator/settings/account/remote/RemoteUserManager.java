/*
 * Talks to the remote user API. One process-wide instance builds Retrofit clients for fetching the
 * user, resetting credit and marking invitations viewed, and each public method queues a blocking
 * request on NetworkExecutorService. Each request first gets a Google ID token and is skipped when
 * none is available. Successful replies write the character bank into SharedPreferencesManager,
 * and the user fetch also writes other flags there. Results reach the UI only through those stored
 * values and through events posted on UIBus, such as credit animations, beta expiry and redeemed
 * invitations.
 */
package org.telroro.apptranslator.settings.account.remote;

import android.content.res.Resources;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.AnimateCreditEvent;
import org.telroro.apptranslator.common.events.BetaExpiredEvent;
import org.telroro.apptranslator.common.events.RedeemedInvitationEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.notification.CustomNotificationManager;
import org.telroro.apptranslator.settings.credit.remote.ad.RemoteAdManager;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RemoteUserManager {
  private UserService userService;

  private InvitationViewedService invitationViewedService;
  private CreditResetService creditResetService;

  /**
   * Holder idiom: the JVM creates the instance when getInstance first touches this class, once and
   * without extra locking.
   */
  private static class InstanceHolder {
    private static final RemoteUserManager instance = new RemoteUserManager();
  }

  public static RemoteUserManager getInstance() {
    return InstanceHolder.instance;
  }

  private RemoteUserManager() {
    Resources resources = App.context.getResources();

    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // Level NONE keeps the interceptor in the chain but logs nothing.
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);

    // One client, with a connect timeout in seconds read from resources, is shared by all three
    // Retrofit instances below.
    OkHttpClient client =
        new OkHttpClient.Builder()
            .connectTimeout(resources.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build();

    // Scalars is added before Gson. Retrofit tries converters in order, and scalars only takes
    // strings and primitives, so UserResponse bodies fall through to Gson.
    userService =
        new Retrofit.Builder()
            .baseUrl(App.context.getString(R.string.service_remote_api_url))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(UserService.class);

    creditResetService =
        new Retrofit.Builder()
            .baseUrl(App.context.getString(R.string.service_remote_api_url))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(CreditResetService.class);

    invitationViewedService =
        new Retrofit.Builder()
            .baseUrl(App.context.getString(R.string.service_remote_api_url))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(InvitationViewedService.class);

    UIBus.getInstance().register(this);
  }

  public void setInvitationViewed(final String invitationId) {
    NetworkExecutorService.getInstance()
        .submit(new Runnable() {
          public void run() {
            Logger.log(this, "setInvitationViewed " + invitationId);
            // The token is fetched inside the task, just before the call, rather than when the
            // method is invoked.
            String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
            // Without a token the request is dropped silently. Failed HTTP replies are ignored
            // too, and only a success updates the stored bank.
            if (idToken != null) {
              try {
                Response<UserResponse> response =
                    invitationViewedService
                        .setInvitationViewed(idToken, invitationId)
                        .execute();

                if (response.isSuccessful()) {
                  Logger.log(this, "setInvitationViewed success");
                  UserResponse userResponse = response.body();
                  SharedPreferencesManager.getInstance().setCharacterBank(userResponse.characterBank);
                }
              } catch (IOException e) {
                Logger.log(this, "setInvitationViewed error: " + e);
              }
            }
          }
        });
  }

  public void resetCredit() {
    final int oldCredit = SharedPreferencesManager.getInstance().getCharacterBank();
    // No request is made when the stored credit already reaches the initial bank from resources.
    // oldCredit is captured here so the reward can be measured after the reply.
    if (oldCredit >= App.context.getResources().getInteger(R.integer.initialCharacterBank)) {
      return;
    }

    NetworkExecutorService.getInstance()
        .submit(new Runnable() {
          public void run() {
            Logger.log(this, "resetCredit");
            String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
            if (idToken != null) {
              try {
                Response<UserResponse> response =
                    creditResetService.resetCredit(idToken).execute();

                if (response.isSuccessful()) {
                  Logger.log(this, "resetCredit success");
                  UserResponse userResponse = response.body();
                  int newCredit = userResponse.characterBank;
                  SharedPreferencesManager.getInstance().setCharacterBank(newCredit);
                  // animate reward
                  int rewardedCredit = newCredit - oldCredit;
                  // For example, old 200 and new 10000 animate a reward of 9800; an unchanged or
                  // lower bank animates nothing.
                  if (rewardedCredit > 0) {
                    UIBus.getInstance().post(
                        RemoteUserManager.class.getSimpleName(),
                        new AnimateCreditEvent(rewardedCredit, false));
                  }

                } else if (response.code() == 402) {
                  // error code 402 means beta is expired
                  Logger.log(this, "beta expired");
                  // Only 402 posts an event; any other failure code leaves the bank and the UI
                  // untouched.
                  UIBus.getInstance().post(
                      RemoteUserManager.class.getSimpleName(),
                      new BetaExpiredEvent());
                }

              } catch (IOException e) {
                Logger.log(this, "setInvitationViewed error: " + e);
              }
            }
          }
        });
  }

  public void updateCharacterBank() {
    // The invite and ad reward requests are started before the user fetch is queued, and each runs
    // only when something is pending in preferences.
    String invitationId = SharedPreferencesManager.getInstance().getInvitationId();
    if (invitationId != null) {
      RemoteInviteManager.getInstance().requestInviteReward(invitationId);
    }

    if (!SharedPreferencesManager.getInstance().getPendingAdRewards().isEmpty()) {
      RemoteAdManager.getInstance().requestAdRewards();
    }

    NetworkExecutorService.getInstance()
        .submit(new Runnable() {
          public void run() {
            Logger.log(this, "updateCharacterBank");
            String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
            if (idToken != null) {
              try {
                Response<UserResponse> response = userService.getMe(idToken).execute();

                if (response.isSuccessful()) {
                  Logger.log(this, "updateCharacterBank success");
                  UserResponse userResponse = response.body();
                  // A success overwrites the bank and the invitation-claimed and rated flags with
                  // the server's values, replacing whatever was stored locally.
                  SharedPreferencesManager.getInstance().setCharacterBank(userResponse.characterBank);
                  Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                  SharedPreferencesManager.getInstance().setInvitationClaimed(userResponse.invitationClaimed);
                  SharedPreferencesManager.getInstance().setUserRatedApp(userResponse.appRated);

                  if (userResponse.rewardedInvitations != null && !userResponse.rewardedInvitations.isEmpty()) {
                    // The notification manager is instantiated before the event is posted; a null
                    // or empty set posts nothing.
                    CustomNotificationManager.instantiate();
                    RedeemedInvitationEvent redeemedInvitationEvent = new RedeemedInvitationEvent();
                    redeemedInvitationEvent.redeemedInvitations.addAll(userResponse.rewardedInvitations);
                    UIBus.getInstance().post(
                        RemoteUserManager.class.getSimpleName(),
                        redeemedInvitationEvent);
                  }
                }

              } catch (IOException e) {
                Logger.log(this, "updateCharacterBank error: " + e);
              }
            }
          }
        });
  }
}
