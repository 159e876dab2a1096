/*
 * Looks up language codes and names in string-array resources and picks default target and source
 * languages, falling back to a default code from the resources. The arrays are loaded once, when
 * the single instance is created.
 */
package org.telroro.apptranslator.common.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Locale;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.bus.UIBus;

public class LanguagesManager {

	public static LanguagesManager getInstance () {

		return InstanceHolder.instance;		
	}
	
	/**
	 * Searched with Arrays.binarySearch, so each array must be sorted in its resource, and
	 * language_names must line up with language_codes index for index.
	 */
	private String[] languageCodes, languageCodesAzure;
		
    private LanguagesManager() {

		languageCodes = App.context.getResources().getStringArray(R.array.language_codes);
		languageCodesAzure = App.context.getResources().getStringArray(R.array.language_codes_azure);

		UIBus.getInstance().register(this);
    }

	public String getDefaultCodeLanguageTo () {

		// try our default language, based on the system locale
		
		String languageCode = Locale.getDefault().getLanguage();
		
		// The system locale's language is used when it is in the supported list; otherwise the
		// default from the resources is returned.
		if (languageCode == null || Arrays.binarySearch(languageCodes, languageCode) < 0) languageCode = App.context.getString(R.string.apps_default_language_code);
		
		return languageCode;
	}

	public String getDefaultCodeLanguageFrom () {
		
		TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country ISO code is tried as a language code: for example "fr" matches a
		// language code with the same letters, while a code not in the list falls back to the
		// default.
		String countryCode = tm.getSimCountryIso();
		
		if (countryCode == null || Arrays.binarySearch(languageCodes, countryCode) < 0) countryCode = App.context.getString(R.string.apps_default_language_code);
		
		return countryCode;
	}

	public String getLanguageName (String code) {

		int index = Arrays.binarySearch(languageCodes, code);
		// An unknown code gives null instead of a name.
		if (index < 0) return null;
		
		return App.context.getResources().getStringArray(R.array.language_names)[index];
	}
	
	public String getAzureLanguageCode (String code) {
		
		int index = Arrays.binarySearch(languageCodesAzure, code);
		if (index < 0) return null;

		return App.context.getResources().getStringArray(R.array.language_codes_azure)[index];
	}
	
	private static class InstanceHolder {
		private static final LanguagesManager instance = new LanguagesManager();
	}
}
