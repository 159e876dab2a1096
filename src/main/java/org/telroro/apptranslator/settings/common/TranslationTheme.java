package org.telroro.apptranslator.settings.common;

/**
 * Settings for theme of Translation feature.
 */
public enum TranslationTheme {
  /**
   * Declaration order fixes the ordinals: LIGHT is 0, DARK is 1.
   */
  LIGHT,
  DARK
}
