package org.telroro.apptranslator.translation.remote.pjf;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON body for TranslationService. packageName stays null unless set.
 */
public class TranslationRequestBody {

    public String packageName = null;

    public List<String> texts = new ArrayList<>();//names differ from toTexts (see TranslationResponse)
}
