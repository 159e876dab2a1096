/*
 * Handles the invite side of the reward system: creating invites, claiming an invite reward, and
 * loading the invitation photo. A lazily built singleton holds two Retrofit services over one
 * shared OkHttpClient and registers itself on the UI bus. Each public method only queues a task on
 * the network executor and returns. The create and claim tasks need both a stored user subject and
 * a Google ID token, and on success they set the stored character balance from the response. A
 * successful claim also removes the stored invitation id and marks the invitation claimed, while
 * the photo task always posts an InvitationClaimedEvent.
 */
package org.telroro.apptranslator.settings.credit.remote.invite;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.InvitationClaimedEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SecurityHelper;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.response.RewardResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RemoteInviteManager {

    /**
     * Charset for turning Base64 output bytes into a String.
     */
    private final static Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One service proxy per endpoint, both assigned once in the constructor.
     */
    private InviteClaimService claimService;
    private InviteCreateService createService;

    public static RemoteInviteManager getInstance() {
        return RemoteInviteManager.InstanceHolder.instance;
    }

    /**
     * Runs once, on the first getInstance call; App.context must be set by then.
     */
    private RemoteInviteManager() {
        Resources r = App.context.getResources();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // One client serves both Retrofit instances, so they share its connection pool and connect
        // timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(r.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        // The scalars converter only handles strings and primitives, so request and response
        // objects go through Gson; endpoint paths that start with a slash replace any path in the
        // base URL.
        Retrofit claimRetrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        claimService = claimRetrofit.create(InviteClaimService.class);
        // Second Retrofit built with identical settings, used for the create endpoint.
        Retrofit createRetrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        createService = createRetrofit.create(InviteCreateService.class);

        // Registration happens during construction, so the instance is on the bus from the first
        // getInstance call onward.
        UIBus.getInstance().register(this);
    }

    /**
     * Same scheme as the ad signature: SecurityHelper.encrypt over the text with the user subject,
     * then URL-safe, unwrapped, unpadded Base64. Any exception yields null, and Gson then omits
     * dataSignature from the body.
     */
    private String getSignature(String what) {
        String userSubject = SharedPreferencesManager.getInstance().getUserSubject();
        try {
            byte[] res = SecurityHelper.encrypt(what, userSubject);
            return new String(Base64.encode(res, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), UTF_8);
        } catch (Exception e) {
            Logger.log(this, "error generating invite signature:" + e);
            return null;
        }
    }

    /**
     * The array is read when the task runs, so changes the caller makes after this call are still
     * seen. No signature is sent, and success only updates the balance.
     */
    public void requestInviteCreation(String[] inviteData) {
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(this, "requestInviteCreation");
                String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
                if (SharedPreferencesManager.getInstance().getUserSubject()!=null && idToken!=null) {
                    try {
                        InviteCreateRequest body = new InviteCreateRequest();
                        // Arrays.asList wraps the array and addAll copies its elements into the
                        // body; a null array throws here and is caught below.
                        body.inviteData.addAll(Arrays.asList(inviteData));

                        Logger.log(this, "requesting:" + (new Gson()).toJson(body));

                        Call<RewardResponse> call = createService.createReward(idToken, body);
                        // execute() blocks the executor thread; failures surface as exceptions
                        // caught below.
                        Response<RewardResponse> response = call.execute();
                        if (response.isSuccessful()) {
                            Logger.log(this, "requestInviteCreation success");
                            RewardResponse rewardResponse = response.body();
                            // The null checks cover a 204 or 205 reply, for which Retrofit gives a
                            // null body; that case falls to the empty-response branch.
                            if (rewardResponse!=null && rewardResponse.success != null) {
                                SharedPreferencesManager.getInstance().setCharacterBank(rewardResponse.success.characterBank);
                                Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                            } else if (rewardResponse!=null && rewardResponse.error != null) {
                                Logger.log(this, "ERROR: " + rewardResponse.error.errorCode + " (" + rewardResponse.error.errorMessage + ")");
                            } else {
                                Logger.log(this, "ERROR: empty response");
                            }
                        } else {
                            Logger.log(this, "requestInviteCreation error: " + response.message());
                        }
                    } catch (Exception e) {
                        Logger.log(this, "requestInviteCreation error: " + e);
                    }
                }
            }
        });
    }

    /**
     * Always posts an InvitationClaimedEvent, with the default photo when no URL is stored,
     * loading fails or the data cannot be decoded.
     */
    public void retrieveInvitePhoto() {
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(this, "retrieveInvitePhoto");
                InvitationClaimedEvent event = new InvitationClaimedEvent();
                if (SharedPreferencesManager.getInstance().getInvitationPhotoUrl()!=null) {
                    try {
                        URL url = new URL(SharedPreferencesManager.getInstance().getInvitationPhotoUrl());
                        // URL.getContent() opens its own connection outside the OkHttp client, so
                        // the requestTimeoutS setting does not apply here.
                        InputStream content = (InputStream) url.getContent();
                        // createFromStream returns null when the data cannot be decoded; the
                        // fallback below covers that.
                        event.invitationPhoto = Drawable.createFromStream(content, null);
                        content.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                // Null here means there was no URL, an I/O failure or undecodable data.
                if (event.invitationPhoto == null) {
                    event.invitationPhoto = ContextCompat.getDrawable(App.context, R.drawable.pjf_default_photo);
                }
                // Posted from the executor thread, with this class's simple name as the first
                // argument.
                UIBus.getInstance().post(RemoteInviteManager.class.getSimpleName(), event);
            }
        });
    }

    /**
     * Queues a claim for one invite; the signature covers inviteData alone, whereas the ad claim
     * signs a concatenation of entries.
     */
    public void requestInviteReward(String inviteData) {
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(this, "requestInviteReward");
                String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
                if (SharedPreferencesManager.getInstance().getUserSubject()!=null && idToken!=null) {
                    try {
                        InviteClaimRequest body = new InviteClaimRequest();
                        body.inviteData = inviteData;
                        body.dataSignature = getSignature(inviteData);

                        Logger.log(this, "requesting:" + (new Gson()).toJson(body));

                        Call<RewardResponse> call = claimService.getReward(idToken, body);
                        Response<RewardResponse> response = call.execute();
                        if (response.isSuccessful()) {
                            Logger.log(this, "requestInviteReward success");
                            RewardResponse rewardResponse = response.body();
                            // Success is checked first, then error, then the empty-response
                            // fallback, which also covers a null body.
                            if (rewardResponse!=null && rewardResponse.success != null) {
                                SharedPreferencesManager.getInstance().setCharacterBank(rewardResponse.success.characterBank);
                                Logger.log(this, "updateCharacterBank to " + SharedPreferencesManager.getInstance().getCharacterBank());
                                // Only a successful claim removes the invitation id and sets the
                                // claimed flag, after the balance update; failures leave both
                                // untouched so the claim can be sent again.
                                SharedPreferencesManager.getInstance().removeInvitationId();
                                SharedPreferencesManager.getInstance().setInvitationClaimed(true);
                            } else if (rewardResponse!=null && rewardResponse.error != null) {
                                Logger.log(this, "ERROR: " + rewardResponse.error.errorCode + " (" + rewardResponse.error.errorMessage + ")");
                            } else {
                                Logger.log(this, "ERROR: empty response");
                            }
                        } else {
                            Logger.log(this, "requestInviteReward error: " + response.message());
                        }
                    } catch (Exception e) {
                        // Exceptions are logged and swallowed; callers get no result from this
                        // method.
                        Logger.log(this, "requestInviteReward error: " + e);
                    }
                }
            }
        });
    }

    /**
     * Holder idiom gives lazy, thread-safe creation of the single instance.
     */
    private static class InstanceHolder {
        private static final RemoteInviteManager instance = new RemoteInviteManager();
    }
}
