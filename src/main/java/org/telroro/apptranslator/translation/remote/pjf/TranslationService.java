/*
 * Retrofit interface that posts the texts to a path built from the source and target languages,
 * sends a Google ID token header and receives the translations with cost figures.
 */
package org.telroro.apptranslator.translation.remote.pjf;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TranslationService {

    @POST("/translation/{from_language}/{to_language}")
    Call<TranslationResponse> translate(@Header("Google-Id-Token") String googleIdToken,
                                        @Path("from_language") String fromLanguage,
                                        @Path("to_language") String toLanguage,
                                        @Body TranslationRequestBody requestBody);
}
