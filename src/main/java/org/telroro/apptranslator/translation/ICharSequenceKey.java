package org.telroro.apptranslator.translation;

/**
 * Identifies a text to translate; the key is the text itself.
 */
public interface ICharSequenceKey {
    CharSequence getKey();
}
