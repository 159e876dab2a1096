/*
 * Retrofit interface for one batch translation call: the bearer header goes in a header, the
 * languages, content type and category go in the query, and the request object is sent as the body
 * with its Content-Type fixed to text/xml.
 */
package org.telroro.apptranslator.translation.remote.azure;

import org.telroro.apptranslator.translation.remote.azure.request.AzureTranslationRequest;
import org.telroro.apptranslator.translation.remote.azure.response.AzureTranslationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AzureTranslationService {
    @Headers("Content-Type: text/xml")
    @POST("/v2/Http.svc/TranslateArray")
    Call<AzureTranslationResponse> translate(@Header ("Authorization") String authorization, @Query("from") String fromLanguage, @Query("to") String toLanguage, @Query("contentType") String contentType, @Query("category") String category, @Body AzureTranslationRequest request);
}
