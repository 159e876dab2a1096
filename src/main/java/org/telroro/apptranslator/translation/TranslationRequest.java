package org.telroro.apptranslator.translation;

/**
 * One text to translate from one language to another. The translation goes to the text's holder.
 * idToken is set when the request is taken into a remote batch.
 */
public class TranslationRequest {
    private ICharSequenceKey key;
    private ITranslatableText translatableText;
    public String fromLanguage;
    public String toLanguage;
    public String idToken;

    public TranslationRequest(ICharSequenceKey key, String fromLanguage, String toLanguage, ITranslatableText translatableText) {
        this.key = key;
        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
        this.translatableText = translatableText;
    }

    /**
     * @return The original text, which stays the same once the translation is set
     */
    public CharSequence getText() {
        return key.getKey();
    }

    public void setTranslatedText(CharSequence translation) {
        translatableText.setTranslatedText(translation);
    }

    @Override
    public String toString() {
        return "TranslationRequest{" + fromLanguage + "->" + toLanguage + ", text='" + getText() + "'}";
    }
}
