/*
 * Shows a settings screen for one installed package, whose name arrives as the "package_name"
 * intent extra, where the user can turn translation on or off, pick a theme and the source and
 * target languages, launch the app or drop it from translation. Each control writes its field into
 * the PackageConfiguration held by PackageConfigurationManager, saves it through
 * onAppModifiedForTranslation and, for theme and language changes, posts a change event on UIBus.
 * The activity is registered on UIBus only between onStart and onStop. When the package info or
 * its configuration cannot be found, removePackageFromTranslation posts a remove event, deletes
 * the configuration and navigates up. getLanguageArrayAdapter builds the sorted language list used
 * by both language spinners.
 */
package org.telroro.apptranslator.settings.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.PackageConfigurationChangeEvent;
import org.telroro.apptranslator.common.events.PackageConfigurationRemoveEvent;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.view.DetailTextView;
import org.telroro.apptranslator.settings.apps.SimpleAppInfo;
import org.telroro.apptranslator.settings.common.TranslationTheme;

/**
 * App settings activity.
 */
public class AppActivity extends AppCompatActivity {

  private String packageName;
  private PackageManager packageManager;
  private ImageView appIconView;
  private TextView appTitleView;
  private Spinner fromSpinner;
  private View fromSpinnerTitle;
  private Spinner toSpinner;
  private View toSpinnerTitle;
  private Spinner themeSpinner;
  private View themeDetail;
  private Switch enabledSwitch;
  private TextView enabledSwitchDetail;
  private PackageConfiguration packageConfiguration;
  /**
   * Last language applied to the from spinner; its code is compared with each selection so that
   * only a real change is saved.
   */
  private LanguageCodeName fromLanguage;
  private LanguageCodeName toLanguage;
  private DetailTextView launchView;
  private DetailTextView removeView;

  // Listener to packageConfiguration enabled.
  private CompoundButton.OnCheckedChangeListener enabledSwitchListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
          // Fetches the configuration again rather than trusting the field, so a configuration
          // removed elsewhere sends the screen through removePackageFromTranslation instead of
          // saving.
          packageConfiguration =
              PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);
          if (packageConfiguration != null) {
            packageConfiguration.isEnabled = isEnabled;
            // Needed when the call comes from the detail text click, which invokes this listener
            // directly without touching the switch.
            enabledSwitch.setChecked(isEnabled);
            enabledSwitch.setText(packageConfiguration.isEnabled ? R.string.app_enabled_switch_title
                : R.string.app_disabled_switch_title);
            enabledSwitchDetail
                .setText(packageConfiguration.isEnabled ? R.string.app_enabled_detail
                    : R.string.app_disabled_detail);
            PackageConfigurationManager
                .getInstance()
                .onAppModifiedForTranslation(packageName, packageConfiguration);
          } else {
            removePackageFromTranslation();
          }
        }
      };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Get package name.
    packageName = getIntent().getStringExtra("package_name");
    packageManager = getPackageManager();

    setContentView(R.layout.app);
    initViews();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Posts go through the same bus, so events are received only while the activity is started.
    UIBus.getInstance().register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    UIBus.getInstance().unregister(this);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Logger.log(this, "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    // Rebuilds both language spinners from the stored configuration after the framework restores
    // view state, so the shown languages match what is saved.
    initSpinner(fromSpinner, true);
    initSpinner(toSpinner, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads the configuration on each return to the screen so the switch reflects changes made
    // elsewhere; with the listener attached, setChecked to a different state also runs it and
    // saves again.
    packageConfiguration =
        PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);
    if (packageConfiguration != null) {
      enabledSwitch.setChecked(packageConfiguration.isEnabled);
      enabledSwitch.setText(packageConfiguration.isEnabled ? R.string.app_enabled_switch_title
          : R.string.app_disabled_switch_title);
      enabledSwitchDetail.setText(packageConfiguration.isEnabled ? R.string.app_enabled_detail
          : R.string.app_disabled_detail);
    } else {
      removePackageFromTranslation();
    }
  }

  private void initViews() {
    appIconView = (ImageView) findViewById(R.id.app_icon_view);
    appTitleView = (TextView) findViewById(R.id.app_title_view);
    fromSpinnerTitle = findViewById(R.id.app_from_spinner_title);
    toSpinnerTitle = findViewById(R.id.app_to_spinner_title);
    fromSpinner = (Spinner) findViewById(R.id.app_from_spinner);
    toSpinner = (Spinner) findViewById(R.id.app_to_spinner);
    themeSpinner = (Spinner) findViewById(R.id.app_theme_spinner);
    themeDetail = findViewById(R.id.app_theme_detail);
    enabledSwitch = (Switch) findViewById(R.id.app_enabled_switch);
    enabledSwitchDetail = (TextView) findViewById(R.id.app_enabled_detail);
    launchView = (DetailTextView) findViewById(R.id.app_launch_view);
    removeView = (DetailTextView) findViewById(R.id.app_remove_view);

    SimpleAppInfo simpleAppInfo = new SimpleAppInfo(packageManager, packageName);
    // A null package name from SimpleAppInfo means the package could not be resolved, so there is
    // no icon or label to show.
    if (simpleAppInfo.getPackageName() == null) {
      // Can't get mandatory info.
      removePackageFromTranslation();
      return;
    }

    String appTitle = simpleAppInfo.getLabel();
    appIconView.setImageDrawable(simpleAppInfo.getIcon());
    appTitleView.setText(appTitle);

    packageConfiguration =
        PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);
    // Without a configuration the package is no longer translated, and the screen closes.
    if (packageConfiguration == null) {
      removePackageFromTranslation();
      return;
    }

    // Runs only once a configuration exists, since every init method below reads
    // packageConfiguration.
    initEnabledSwitch();
    initThemeSpinner();
    initSpinner(fromSpinner, true);
    initSpinner(toSpinner, false);
    initRemoveView(appTitle);
    initLaunchView(appTitle);
  }

  private void initEnabledSwitch() {
    enabledSwitch.setChecked(packageConfiguration.isEnabled);
    enabledSwitch.setText(packageConfiguration.isEnabled ? R.string.app_enabled_switch_title
        : R.string.app_disabled_switch_title);
    enabledSwitchDetail.setText(packageConfiguration.isEnabled ? R.string.app_enabled_detail
        : R.string.app_disabled_detail);
    // The listener is attached after the initial setChecked so loading the stored state does not
    // trigger a save.
    enabledSwitch.setOnCheckedChangeListener(enabledSwitchListener);

    enabledSwitchDetail.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Toggles relative to the stored flag, so tapping the detail text flips the setting
            // exactly as the switch would.
            enabledSwitchListener.onCheckedChanged(enabledSwitch,
                !packageConfiguration.isEnabled);
          }
        });
  }

  private void initThemeSpinner() {
    // Theme selection.
    themeSpinner.setSelection(packageConfiguration.theme.ordinal());

    themeDetail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        themeSpinner.performClick();
      }
    });

    themeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                 long id) {
        TranslationTheme selectedTheme = TranslationTheme.values()[position];

        // Save to config only if not the same as current.
        if (selectedTheme != packageConfiguration.theme) {
          packageConfiguration.theme = selectedTheme;
          PackageConfigurationManager
              .getInstance()
              .onAppModifiedForTranslation(packageName, packageConfiguration);
          PackageConfigurationChangeEvent event = new PackageConfigurationChangeEvent();
          event.packageName = packageName;
          UIBus.getInstance().post(AppActivity.class.getSimpleName(), event);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }

  private void initSpinner(final Spinner spinner, final boolean isFrom) {
    // Each spinner gets its own adapter instance, so selections in the two spinners stay
    // independent.
    ArrayAdapter<LanguageCodeName> arrayAdapter = AppActivity.getLanguageArrayAdapter(this);
    spinner.setAdapter(arrayAdapter);

    LanguageCodeName currentLanguage;
    if (isFrom) {
      // Pairs the stored code with its name from LanguagesManager, because adapter lookup uses
      // equals, which compares both code and name.
      fromLanguage = new LanguageCodeName(
          packageConfiguration.fromLanguage,
          LanguagesManager.getInstance().getLanguageName(packageConfiguration.fromLanguage));
      currentLanguage = fromLanguage;
      fromSpinnerTitle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          fromSpinner.performClick();
        }
      });
    } else {
      toLanguage = new LanguageCodeName(
          packageConfiguration.toLanguage,
          LanguagesManager.getInstance().getLanguageName(packageConfiguration.toLanguage));
      currentLanguage = toLanguage;
      toSpinnerTitle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          toSpinner.performClick();
        }
      });
    }
    // getPosition finds the entry equal to the current language, so the stored code and its name
    // must both match an entry from the language arrays.
    spinner.setSelection(arrayAdapter.getPosition(currentLanguage));

    spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        LanguageCodeName selectedLanguage =
            (LanguageCodeName) adapterView.getItemAtPosition(position);
        boolean changed = false;
        // Save to config only if changed.
        if (isFrom) {
          // Compares codes only, so the initial selection callback, which returns the same code,
          // causes no save or event.
          if (!selectedLanguage.languageCode.equals(fromLanguage.languageCode)) {
            changed = true;
            fromLanguage = selectedLanguage;
            packageConfiguration.fromLanguage = selectedLanguage.languageCode;
          }
        } else {
          if (!selectedLanguage.languageCode.equals(toLanguage.languageCode)) {
            changed = true;
            toLanguage = selectedLanguage;
            packageConfiguration.toLanguage = selectedLanguage.languageCode;
          }
        }
        if (changed) {
          PackageConfigurationManager
              .getInstance()
              .onAppModifiedForTranslation(packageName, packageConfiguration);
          PackageConfigurationChangeEvent event = new PackageConfigurationChangeEvent();
          event.packageName = packageName;
          UIBus.getInstance().post(AppActivity.class.getSimpleName(), event);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing.
      }
    });
  }

  private void removePackageFromTranslation() {
    // The event is posted before the configuration is deleted, and carries only the package name.
    PackageConfigurationRemoveEvent event = new PackageConfigurationRemoveEvent();
    event.packageName = packageName;
    UIBus.getInstance().post(AppActivity.class.getSimpleName(), event);

    // Remove config.
    PackageConfigurationManager.getInstance().onAppRemovedFromTranslation(packageName);
    // Go up.
    NavUtils.navigateUpFromSameTask(this);
  }

  private void initRemoveView(String appTitle) {
    removeView.setDetailText(String.format(getString(R.string.app_remove_detail), appTitle));
    removeView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Remove the app from translation.
            removePackageFromTranslation();
          }
        });
  }

  private void runApplication() {
    // Packages without a launcher activity give a null intent; the screen then navigates up
    // instead of launching.
    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
    if (launchIntent != null) {
      startActivity(launchIntent);
    } else {
      NavUtils.navigateUpFromSameTask(this);
    }
  }

  private void initLaunchView(String appTitle) {
    launchView.setDetailText(String.format(getString(R.string.app_run_detail), appTitle));
    launchView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Run the app.
            runApplication();
          }
        });
  }

  public static ArrayAdapter<LanguageCodeName> getLanguageArrayAdapter(Context context) {
    // codes and names are parallel arrays matched by index, so names must have at least as many
    // entries as codes.
    String[] codes = context.getResources().getStringArray(R.array.language_codes);
    String[] names = context.getResources().getStringArray(R.array.language_names);
    List<LanguageCodeName> languages = new ArrayList<>();
    for (int i = 0; i < codes.length; i++) {
      languages.add(new LanguageCodeName(codes[i], names[i]));
    }
    // Sorts by display name through LanguageCodeName.compareTo; the spinner text comes from its
    // toString.
    Collections.sort(languages);
    // Create arrayadapter to have item string.
    ArrayAdapter<LanguageCodeName> arrayAdapter = new ArrayAdapter<>(context,
        android.R.layout.simple_spinner_item, languages);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    return arrayAdapter;
  }
}
