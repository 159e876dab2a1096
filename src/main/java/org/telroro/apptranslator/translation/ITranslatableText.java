package org.telroro.apptranslator.translation;

/**
 * A text shown on screen that can receive its translation.
 */
public interface ITranslatableText {
    CharSequence getText();

    void setTranslatedText(CharSequence translation);

    boolean isTranslated();
}
