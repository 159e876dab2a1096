/*
 * Reply to a translation request, whose fields Gson fills from the response.
 */
package org.telroro.apptranslator.translation.remote;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TranslationResponse {

    /**
     * Read from the key "texts", not from the field name.
     */
    @SerializedName("texts")
    public List<String> toTexts;

    public int characterBank;

    public List<Integer> costs;

    public List<String> rewardedInvitations;
}
