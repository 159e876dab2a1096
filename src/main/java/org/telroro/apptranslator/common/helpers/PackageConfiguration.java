/*
 * Holds one app's translation settings: source and target language, whether translation is on, and
 * the theme. PackageConfigurationManager keeps one of these per package name.
 */
package org.telroro.apptranslator.common.helpers;

import org.telroro.apptranslator.settings.common.TranslationTheme;

public class PackageConfiguration {

    public String fromLanguage;
    public String toLanguage;
    public boolean isEnabled;
    public TranslationTheme theme;

    /**
     * Leaves the languages and theme null and isEnabled false.
     */
    public PackageConfiguration() {
    }

    public PackageConfiguration(String fromLanguage, String toLanguage, boolean isEnabled, TranslationTheme theme) {

        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
        this.isEnabled = isEnabled;
        this.theme = theme;
    }

    @Override
    public String toString() {
        return "PackageConfiguration{" +
                "fromLanguage='" + fromLanguage + '\'' +
                ", toLanguage='" + toLanguage + '\'' +
                ", isEnabled=" + isEnabled + '\'' +
                ", theme=" + theme + '\'' +
                '}';
    }
}
