/*
 * Retrofit interface that posts to the token endpoint with the key in a header and returns the
 * body unparsed, so the caller reads the token as text.
 */
package org.telroro.apptranslator.translation.remote.azure;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AzureAuthenticationService {
    @POST("/sts/v1.0/issueToken")
    Call<ResponseBody> authenticate(@Header("Ocp-Apim-Subscription-Key") String subscriptionKey, @Body String nothing);
}
