/*
 * Lets the user enter a translation-service authentication key, checks its shape, and tests it by
 * translating a sample sentence from French to Chinese. The test runs on the network executor and
 * posts its result to UIBus, tagged with this class's simple name. onTestAuthenticationKeyEvent
 * receives that result only while the activity is registered on the bus between onStart and
 * onStop. A successful test stores the key and reveals the enable switch. Turning the switch on
 * stores the preference and starts the purchase flow if the 2m characters purchase isn't recorded,
 * and onResume clears the preference again while that purchase is missing.
 */
package org.telroro.apptranslator.settings.credit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.TestAuthenticationKeyEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.util.Purchase;
import org.telroro.apptranslator.translation.remote.RemoteTranslationManager;

public class AzureActivity extends PurchasableActivity {
  /**
   * Fixed language pair for the key test: both codes feed the legend labels and are passed to
   * testAzureAuthenticationKey.
   */
  static final String fromLanguage = "fr";
  static final String toLanguage = "zh";

  private View signupButton;
  private View testView;
  private View testProgressView;
  private Switch enabledSwitch;
  private TextView enabledSwitchDetail;
  private View enabledSwitchContainer;
  private TextView testInputLegendView;
  private TextView testOutputLegendView;
  private TextView testOutputView;
  private TextView testOutputErrorView;
  private TextView titleDetailView;
  private View testTitleView;

  private ImageView checkmarkView;
  private EditText keyView;

  /**
   * Key under test: loaded from preferences in initViews and replaced by every edit that passes
   * validate. The background task reads this field when it runs, not when it is submitted.
   */
  private String authenticationKey;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    Logger.log(this, "onCreate");

    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // The layout must be set before initViews, because every findViewById there depends on it.
    setContentView(R.layout.azure);

    initViews();
  }

  private void initViews() {
    titleDetailView = (TextView) findViewById(R.id.azure_title_detail);
    signupButton = findViewById(R.id.azure_signup_button);
    keyView = (EditText) findViewById(R.id.azure_key);
    checkmarkView = (ImageView) findViewById(R.id.azure_checkmark);
    testView = findViewById(R.id.azure_test);
    testTitleView = findViewById(R.id.azure_test_title);
    testProgressView = findViewById(R.id.azure_test_progress);
    testOutputView = (TextView) findViewById(R.id.azure_test_output);
    testInputLegendView = (TextView) findViewById(R.id.azure_test_input_legend);
    testOutputLegendView = (TextView) findViewById(R.id.azure_test_output_legend);
    testOutputErrorView = (TextView) findViewById(R.id.azure_error_message);
    enabledSwitch = (Switch) findViewById(R.id.azure_enabled_switch);
    enabledSwitchDetail = (TextView) findViewById(R.id.azure_enabled_detail);
    enabledSwitchContainer = findViewById(R.id.azure_switch_container);

    // Called only after the switch and detail views have been looked up, since it sets their text
    // and listeners.
    initEnabledSwitch();

    titleDetailView
        .setText(App.context.getString(R.string.azure_promotional_message,
            App.context.getString(R.string.azure_title)));
    checkmarkView.setVisibility(View.GONE);

    // May be null when no key has been stored; validate returns false for null, so no test is
    // started then.
    authenticationKey = SharedPreferencesManager.getInstance().getAzureAuthenticationKey();
    // The stored key is written before the TextWatcher is added, so restoring it doesn't trigger
    // onTextChanged; the test at the end of this method covers it instead.
    if (authenticationKey != null) {
      keyView.setText(authenticationKey);
    }
    keyView.clearFocus();

    signupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displaySignupPage();
      }
    });

    // Test, switch and error views stay hidden until a key passes validate; each invalid edit
    // hides them again.
    testView.setVisibility(View.GONE);
    testTitleView.setVisibility(View.GONE);
    enabledSwitchContainer.setVisibility(View.GONE);
    testOutputErrorView.setVisibility(View.GONE);

    // Set Languages.
    testInputLegendView.setText(String.format(App.context.getString(R.string.azure_test_label),
        LanguagesManager.getInstance().getLanguageName(fromLanguage)));
    testOutputLegendView.setText(String.format(App.context.getString(R.string.azure_test_label),
        LanguagesManager.getInstance().getLanguageName(toLanguage)));

    // Register listener to check if the Authentication is correct.
    keyView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do Nothing.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so each edit that leaves a valid key starts a new network test.
        if (validate(s)) {
          // Remove red-ness.
          keyView.setTextColor(getResources().getColor(android.R.color.primary_text_light));

          authenticationKey = s.toString();
          testAuthenticationKey();
        } else {
          // Make text red to show the string does not look like an authentication key.
          keyView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
          checkmarkView.setVisibility(View.GONE);
          testView.setVisibility(View.GONE);
          testTitleView.setVisibility(View.GONE);
          enabledSwitchContainer.setVisibility(View.GONE);
          testOutputErrorView.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Do Nothing.
      }
    });

    // Tests the restored key once at startup; a null or malformed stored key leaves all test views
    // hidden.
    if (validate(authenticationKey)) {
      testAuthenticationKey();
    }
  }

  /**
   * Reads the enabled state from preferences and updates the switch and its text; called at init,
   * after a successful test and in onResume.
   */
  private void setEnabledSwitchText() {
    boolean enabled = SharedPreferencesManager.getInstance().useAzureTranslationAPI();
    enabledSwitch.setChecked(enabled);
    enabledSwitch.setText(String.format(
        enabled ? App.context.getString(R.string.azure_enabled_switch_title)
            : App.context.getString(R.string.azure_disabled_switch_title),
        App.context.getString(R.string.azure_title)));
    enabledSwitchDetail.setText(String.format(
        enabled ? App.context.getString(R.string.azure_enabled_detail)
            : App.context.getString(R.string.azure_disabled_detail),
        App.context.getString(R.string.azure_title)));
  }

  private void initEnabledSwitch() {
    setEnabledSwitchText();

    enabledSwitch.setOnCheckedChangeListener(enabledSwitchListener);
    enabledSwitchDetail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The detail text acts as a toggle: it passes the inverse of the stored preference to the
        // same listener, not the switch's current state.
        enabledSwitchListener.onCheckedChanged(enabledSwitch,
            !SharedPreferencesManager.getInstance().useAzureTranslationAPI());
      }
    });
  }

  private CompoundButton.OnCheckedChangeListener enabledSwitchListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Needed when the listener is invoked from the detail text, so that the switch itself
          // follows the new value.
          enabledSwitch.setChecked(isChecked);
          if (isChecked) {
            enabledSwitch.setText(String.format(
                App.context.getString(R.string.azure_enabled_switch_title),
                App.context.getString(R.string.azure_title)));
            enabledSwitchDetail.setText(String.format(
                App.context.getString(R.string.azure_enabled_detail),
                App.context.getString(R.string.azure_title)));
          } else {
            enabledSwitch.setText(String.format(
                App.context.getString(R.string.azure_disabled_switch_title),
                App.context.getString(R.string.azure_title)));
            enabledSwitchDetail.setText(String.format(
                App.context.getString(R.string.azure_disabled_detail),
                App.context.getString(R.string.azure_title)));
          }
          // The new state is stored right away; onResume sets it back to false if the purchase is
          // still not recorded when the screen resumes.
          SharedPreferencesManager.getInstance().setUseAzureTranslationAPI(isChecked);
          if (isChecked && !SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased()) {
            purchase2m();
          }
        }
      };

  private boolean validate(CharSequence authenticationKey) {
    // matches needs the whole string to fit: 32 characters, each a digit or a lowercase a to f,
    // e.g. "0123456789abcdef0123456789abcdef" passes, while uppercase letters or 31 characters
    // fail.
    return authenticationKey != null && authenticationKey.toString().matches("[0-9a-f]{32}");
  }

  private void displaySignupPage() {
    Uri uri = Uri.parse(App.context.getString(R.string.azure_signup_url));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
  }

  private void testAuthenticationKey() {
    // Check for network connectivity.
    NetworkConnectionManager.updateConnectionState(App.context);
    // When offline, a dialog is shown and nothing else happens; the test views keep their current
    // visibility.
    if (!NetworkConnectionManager.getInstance().isConnected()) {
      // No network: ask user for activation.
      displayNoNetworkDialog();
      return;
    }

    // Remove keyboard from screen.
    View currentFocusedView = getCurrentFocus();
    if (currentFocusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
      }
    }

    // Shows the test area with the spinner and the hint text until the result event arrives.
    testView.setVisibility(View.VISIBLE);
    testTitleView.setVisibility(View.VISIBLE);
    testProgressView.setVisibility(View.VISIBLE);
    testOutputView.setText(getResources().getText(R.string.azure_test_output_hint));
    testOutputView.setTextColor(getResources().getColor(android.R.color.secondary_text_light));

    // Send request message to Translation Server.
    Thread testKey = new Thread() {
      public void run() {
        setName("testKeyTask");

        final TestAuthenticationKeyEvent translateEvent =
            RemoteTranslationManager.getInstance().testAzureAuthenticationKey(authenticationKey,
                App.context.getString(R.string.azure_test_input),
                fromLanguage, toLanguage);

        // The event is posted with this activity's tag and is handled by
        // onTestAuthenticationKeyEvent.
        UIBus.getInstance().post(AzureActivity.class.getSimpleName(), translateEvent);
      }
    };
    NetworkExecutorService.getInstance().submit(testKey);
  }

  private void purchase2m() {
    purchase(getString(R.string.iap_characters_2m));
  }

  /**
   * The three purchase hooks are empty; the switch reads the purchase state from preferences in
   * onResume instead.
   */
  @Override
  protected void onPurchaseFinishedSuccess(Purchase purchase) {
  }

  @Override
  protected void onConsumeFinishedSuccess(Purchase purchase) {
  }

  @Override
  protected void onIabSetupFinishedSuccess() {
  }

  @Subscribe
  public void onTestAuthenticationKeyEvent(TestAuthenticationKeyEvent event) {
    // Runs for every test result, success or failure, so the spinner is always hidden first.
    testProgressView.setVisibility(View.GONE);
    Logger.log(this, "Subscribe to " + event);

    // A null translation means the test failed: attention icon, red text, and the error message
    // only if the event carries one.
    if (event.translation == null) {
      checkmarkView.setImageDrawable(
          ContextCompat.getDrawable(App.context, R.drawable.pjf_attention_fixed));
      checkmarkView.setVisibility(View.VISIBLE);
      keyView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
      testOutputView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
      if (event.error != null) {
        testOutputErrorView.setVisibility(View.VISIBLE);
        testOutputErrorView.setText(event.error);
      } else {
        testOutputErrorView.setVisibility(View.GONE);
      }
    } else {
      testOutputView.setText(event.translation);
      testOutputView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

      // Store this valid Authentication Key.
      SharedPreferencesManager.getInstance().setAzureAuthenticationKey(event.authenticationKey);

      checkmarkView.setImageDrawable(
          ContextCompat.getDrawable(App.context, R.drawable.pjf_checked_fixed));
      checkmarkView.setVisibility(View.VISIBLE);
      keyView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
      // The enable switch is revealed only after a successful test.
      enabledSwitchContainer.setVisibility(View.VISIBLE);
      setEnabledSwitchText();
    }
  }

  @Override
  protected void onStart() {
    Logger.log(this, "onStart");

    // Register to Bus.
    UIBus.getInstance().register(this);

    super.onStart();
  }

  @Override
  protected void onStop() {
    Logger.log(this, "onStop");

    // Unregister from Bus.
    UIBus.getInstance().unregister(this);

    super.onStop();
  }

  @Override
  public void onDestroy() {
    Logger.log(this, "onDestroy");

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    Logger.log(this, "onResume");

    super.onResume();

    // Keeps the stored flag only if the purchase is recorded, e.g. enabled true but not purchased
    // gives false. Because this runs on every resume, including the return from the purchase flow,
    // the switch falls back to off when the purchase didn't complete.
    boolean enabled =
        SharedPreferencesManager.getInstance().useAzureTranslationAPI() &&
            SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased();
    SharedPreferencesManager.getInstance().setUseAzureTranslationAPI(enabled);
    setEnabledSwitchText();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Logger.log(this, "onWindowFocusChanged: " + hasFocus);

    super.onWindowFocusChanged(hasFocus);
  }
}
