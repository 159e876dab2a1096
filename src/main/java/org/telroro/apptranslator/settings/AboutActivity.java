/*
 * Shows the app's about screen with library credits by configuring the library's LibsActivity
 * through an intent.
 */
package org.telroro.apptranslator.settings;

import android.os.Bundle;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.telroro.apptranslator.R;

public class AboutActivity extends LibsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The intent is replaced before super.onCreate so that the library activity builds its
        // screen from this configuration rather than from the intent that launched it.
        setIntent(new LibsBuilder()
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withActivityTitle(getResources().getString(R.string.about_title))
                .withAboutIconShown(true)
                .withAboutDescription(getResources().getString(R.string.about_description))
                .withAboutVersionShown(false)
                .withAboutAppName(getResources().getString(R.string.app_name))
                .withFields(R.string.class.getFields())
                .withAutoDetect(true)
                .withLicenseShown(true)
                .withExcludedLibraries("AndroidIconics", "SupportLibrary", "appcompat_v7", "fastadapter", "recyclerview_v7", "support_v4", "design")
                .withLibraries("icons8")
                .intent(this));

        super.onCreate(savedInstanceState);
    }
}
