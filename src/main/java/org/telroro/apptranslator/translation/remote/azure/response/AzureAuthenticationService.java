/*
 * Retrofit interface that posts the subscription key header with an empty body to the token
 * endpoint and returns the reply body unparsed.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AzureAuthenticationService {
    @POST("/sts/v1.0/issueToken")
    Call<ResponseBody> authenticate(@Header("Ocp-Apim-Subscription-Key") String subscriptionKey, @Body String nothing);
}
