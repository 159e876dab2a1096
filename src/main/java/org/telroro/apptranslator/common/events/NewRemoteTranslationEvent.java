/*
 * Event wrapping a list of translation requests, whose toString reports the list size, for example
 * NewRemoteTranslationEvent{3 requests}. Because toString calls size(), a null list makes it throw
 * NullPointerException.
 */
package org.telroro.apptranslator.common.events;

import java.util.List;

import org.telroro.apptranslator.translation.TranslationRequest;

public class NewRemoteTranslationEvent extends NamedEvent {

    public List<TranslationRequest> translationRequests;

    public NewRemoteTranslationEvent(List<TranslationRequest> translationRequests) {
        this.translationRequests = translationRequests;
    }

    @Override
    public String toString() {
        return super.toString() + "{" + translationRequests.size() + " requests}";
    }
}
