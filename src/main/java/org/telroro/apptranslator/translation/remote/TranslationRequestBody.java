/*
 * Payload naming the calling package and the texts sent for translation.
 */
package org.telroro.apptranslator.translation.remote;

import java.util.ArrayList;
import java.util.List;

public class TranslationRequestBody {

    public String packageName = null;

    /**
     * Starts as an empty list, so texts can be added without a null check.
     */
    public List<String> texts = new ArrayList<>();
}
