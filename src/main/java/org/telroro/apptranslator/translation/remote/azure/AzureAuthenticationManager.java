/*
 * Obtains bearer tokens for the translation service by posting a subscription key to a token
 * endpoint through a Retrofit client that the private constructor builds once. A lazily created
 * singleton owns that client and the cached token. retrieveAuthorizationHeader requests a token
 * only while none is cached, and renew replaces the cached token with a fresh one from the stored
 * key. getAuthorizationHeader tests any key carried by an event without touching the cache. Each
 * request runs synchronously and blocks the calling thread.
 */
package org.telroro.apptranslator.translation.remote.azure;

import android.content.res.Resources;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.events.TestAuthenticationKeyEvent;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.translation.remote.azure.response.AzureAuthenticationErrorDetail;
import org.telroro.apptranslator.translation.remote.azure.response.AzureAuthenticationErrorResponse;
import org.telroro.apptranslator.translation.remote.azure.response.AzureAuthenticationResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AzureAuthenticationManager {

    /**
     * Cached token, null until a request succeeds; only renew writes it, and a failed renew keeps
     * the previous value.
     */
    private String authenticationToken = null;

    private static class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call, so the constructor, and
         * its read of App.context, runs only then.
         */
        private static final AzureAuthenticationManager instance = new AzureAuthenticationManager();
    }

    public static AzureAuthenticationManager getInstance() {
        return InstanceHolder.instance;
    }

    private AzureAuthenticationService service;

    private AzureAuthenticationManager() {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        Resources r = App.context.getResources();

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(r.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.azure_authentication_url))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        service = retrofit.create(AzureAuthenticationService.class);
    }

    private AzureAuthenticationResponse request(String authenticationKey) throws IOException {

        AzureAuthenticationResponse result = new AzureAuthenticationResponse();
        Logger.log(this, "requesting new authenticationToken");

        // The token endpoint takes the key in a header and an empty string as the body.
        Call<ResponseBody> call = service.authenticate(authenticationKey, "");

        // Blocks until the reply arrives; network failures throw IOException to the caller.
        Response<ResponseBody> response = call.execute();

        ResponseBody body = response.body();

        if (response.isSuccessful() && body != null) {
            // A successful reply is plain text, so the whole body, decoded with the platform
            // default charset, becomes the token.
            result.accessToken = new String(body.bytes());
            Logger.log(this, "response: authentication token received");
        } else {

            String errorMessage = "Failed to retrieve authentication response: ";

            ResponseBody errorBody = response.errorBody();

            if (errorBody != null) {

                String errorString = errorBody.string();

                errorMessage += errorString;

                try {
                    // First tries the flat shape and reads message directly; malformed JSON is
                    // ignored and leaves error null.
                    AzureAuthenticationErrorDetail data = new Gson().fromJson(errorString, AzureAuthenticationErrorDetail.class);
                    if (data != null) {
                        result.error = data.message;
                    }
                } catch (JsonSyntaxException e) {
                    //do nothing
                }

                // A nested body such as {"error":{"message":"m"}} parses as a flat detail with
                // message null, so this second pass reads the message one level down.
                if (result.error == null || result.error.isEmpty()) {
                    try {
                        AzureAuthenticationErrorResponse data = new Gson().fromJson(errorString, AzureAuthenticationErrorResponse.class);
                        if (data != null && data.error != null) {
                            result.error = data.error.message;
                        }
                    } catch (JsonSyntaxException e) {
                        //do nothing
                    }
                }

            }

            Logger.log(this, errorMessage);
        }
        return result;
    }

    public void renew() {

        try {

            // If no token comes back, or an IOException is thrown, authenticationToken stays
            // unchanged.
            AzureAuthenticationResponse result = request(SharedPreferencesManager.getInstance().getAzureAuthenticationKey());

            if (result != null && result.accessToken != null) {
                authenticationToken = result.accessToken;
            }

        } catch (IOException e) {
            Logger.log(this, e.getMessage());
        }

    }

    public void getAuthorizationHeader(TestAuthenticationKeyEvent event) {

        try {

            AzureAuthenticationResponse result = request(event.authenticationKey);

            if (result != null && result.accessToken != null) {
                // A token takes precedence over an error; if the reply held neither, for instance
                // a non-JSON error body, or an IOException occurred, the event is left as it was.
                event.authorizationHeader = "Bearer " + result.accessToken;
            } else if (result != null && result.error != null) {
                event.error = result.error;
            }


        } catch (IOException e) {
            Logger.log(this, e.getMessage());
        }
    }

    public String retrieveAuthorizationHeader() {

        if (authenticationToken == null) {
            // A cached token is reused here without renewal; only a missing one triggers a
            // request.
            renew();
        }

        Logger.log(this, "retrieveAuthorizationHeader:" + (authenticationToken != null ? "token available" : "no token"));
        return "Bearer " + authenticationToken;
    }
}
