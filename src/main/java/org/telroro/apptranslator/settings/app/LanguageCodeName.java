/*
 * Pairs a language code with its display name for spinner entries, ordering by name while equality
 * covers both fields.
 */
package org.telroro.apptranslator.settings.app;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class contains data for a language Code and the associated name it points to.
 */
public class LanguageCodeName implements Comparable<LanguageCodeName>, Serializable {

  public String languageName;
  public String languageCode;

  public LanguageCodeName(String languageCode, String languageName) {
    this.languageCode = languageCode;
    this.languageName = languageName;
  }

  /**
   * Orders by display name only, so two entries with equal names compare as 0 yet stay unequal
   * under equals when their codes differ.
   */
  @Override
  public int compareTo(LanguageCodeName another) {
    return languageName.compareTo(another.languageName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LanguageCodeName that = (LanguageCodeName) o;

    if (languageCode != null ? !languageCode.equals(that.languageCode) :
        that.languageCode != null) return false;
    return !(languageName != null ? !languageName.equals(that.languageName) :
        that.languageName != null);

  }

  @Override
  public int hashCode() {
    return Objects.hash(languageCode, languageName);
  }

  @Override
  public String toString() {
    // ArrayAdapter shows this value as each spinner row's text.
    return languageName;
  }
}
