/*
 * Retrofit interface with one POST call. The source and target languages go in the URL path, the
 * request body in the body, and a Google ID token in a header. The returned Call sends nothing
 * until it is executed or enqueued.
 */
package org.telroro.apptranslator.translation.remote;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TranslationService {

    @POST("/translation/{from_language}/{to_language}")
    Call<TranslationResponse> translate(@Header("Google-Id-Token") String googleID,
                                        @Path("from_language") String fromLanguage,
                                        @Path("to_language") String toLanguage,
                                        @Body TranslationRequestBody body);
}
