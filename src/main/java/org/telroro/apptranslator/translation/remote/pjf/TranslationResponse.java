/*
 * Gson reply of the translation endpoint; the JSON texts key maps onto toTexts, alongside costs,
 * rewarded invitations and the character bank.
 */
package org.telroro.apptranslator.translation.remote.pjf;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TranslationResponse {

    @SerializedName(value = "texts")
    public List<String> toTexts;

    public List<Integer> costs;
    public List<String> rewardedInvitations;
    public int characterBank;
}
