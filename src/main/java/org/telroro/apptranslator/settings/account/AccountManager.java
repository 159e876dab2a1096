/*
 * Drives the account section of a settings screen. It looks up four rows in the hosting Activity,
 * fills them from values kept in SharedPreferencesManager, and wires taps to sign-in and to the
 * credit and Azure screens. The constructor fills the rows at once. onStart prompts Google sign-in
 * once per instance when no email is stored, then asks RemoteUserManager to fetch the character
 * bank. When bus events report a new email or bank, or a refresh is requested, the matching rows
 * are rebuilt from preferences, so they show what is stored locally.
 */
package org.telroro.apptranslator.settings.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.squareup.otto.Subscribe;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.events.CharacterBankEvent;
import org.telroro.apptranslator.common.events.UserEmailEvent;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.common.view.DetailTextView;
import org.telroro.apptranslator.settings.account.remote.RemoteUserManager;
import org.telroro.apptranslator.settings.credit.AzureActivity;
import org.telroro.apptranslator.settings.credit.CreditActivity;

public class AccountManager {
  private static final int ACCOUNT_VIEW_ID = R.id.account_view;
  private static final int EMAIL_VIEW_ID = R.id.email_view;
  private static final int SHOPPING_VIEW_ID = R.id.shopping_view;
  private static final int AZURE_VIEW_ID = R.id.azure_view;

  private Context context;
  private View accountView;

  private boolean promptedSignIn = false;

  private DetailTextView emailView;
  private DetailTextView shoppingView;
  private DetailTextView azureView;

  /**
   * The context must be an Activity holding the four views, and onStart also needs it to be a
   * FragmentActivity; the casts fail otherwise.
   */
  public AccountManager(Context context) {
    this.context = context;
    initViews();
  }

  private void initViews() {
    accountView = ((Activity) context).findViewById(ACCOUNT_VIEW_ID);
    emailView = (DetailTextView) ((Activity) context).findViewById(EMAIL_VIEW_ID);
    shoppingView = (DetailTextView) ((Activity) context).findViewById(SHOPPING_VIEW_ID);
    azureView = (DetailTextView) ((Activity) context).findViewById(AZURE_VIEW_ID);

    updateEmail();
    updateCredit();
  }

  public void updateEmail() {
    String userEmail  = SharedPreferencesManager.getInstance().getUserEmail();
    Logger.log(this, "userEmail:" + userEmail);
    // A null email hides the whole account block, not only the email row; a later call with an
    // email shows it again.
    if (userEmail == null) {
      accountView.setVisibility(View.GONE);
    } else {
      accountView.setVisibility(View.VISIBLE);
      emailView.setDetailText(String.format(
          context.getString(R.string.account_email_detail),
          userEmail));

      emailView.setOnClickListener(GoogleTokenManager.getInstance());
    }
  }

  private void updateCredit() {
    final int characterBank = SharedPreferencesManager.getInstance().getCharacterBank();
    // The bank count is both the plural selector and the format argument, so a bank of 5 picks the
    // form for 5 and prints 5 in it.
    shoppingView.setTitleText(
        context.getResources().getQuantityString(
            R.plurals.account_shopping_title,
            characterBank,
            characterBank));

    shoppingView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            RemoteUserManager.getInstance().updateCharacterBank();
            Intent creditActivityIntent = new Intent(context, CreditActivity.class);
            context.startActivity(creditActivityIntent);
          }
        });

    azureView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent azureActivityIntent = new Intent(context, AzureActivity.class);
            context.startActivity(azureActivityIntent);
          }
        });

    // Both rows are reset to visible first because this method runs again on events and refreshes,
    // and a row hidden earlier would otherwise stay hidden. Without the 2m purchase, Azure is
    // hidden. With the purchase and the Azure API in use, shopping is hidden. With the purchase
    // but without the Azure API, both rows show.
    azureView.setVisibility(View.VISIBLE);
    shoppingView.setVisibility(View.VISIBLE);

    if (!SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased()) {
      azureView.setVisibility(View.GONE);
    } else if (SharedPreferencesManager.getInstance().useAzureTranslationAPI()) {
      shoppingView.setVisibility(View.GONE);
    }

    if (SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased()) {
      if (SharedPreferencesManager.getInstance().useAzureTranslationAPI()) {
        azureView.setDetailText(App.context.getString(R.string.account_azure_detail_enabled));
      } else {
        azureView.setDetailText(App.context.getString(R.string.account_azure_detail_disabled));
      }
    }
  }

  public void onStart() {
    // The flag limits the automatic sign-in prompt to the first onStart of this instance, while
    // the bank is refreshed on every start.
    if (!promptedSignIn) {
      promptedSignIn = true;
      if (SharedPreferencesManager.getInstance().getUserEmail() == null) {
        GoogleTokenManager.getInstance().signIn((FragmentActivity) context);
      }
    }
    RemoteUserManager.getInstance().updateCharacterBank();
  }

  public void onRefreshRequested() {
    Logger.log(this, "onRefreshRequested");
    updateEmail();
    updateCredit();
  }

  @Subscribe
  public void onUserEmailEvent(UserEmailEvent event) {
    Logger.log(this, "Subscribe to " + event);
    updateEmail();
  }

  @Subscribe
  public void onCharacterBankEvent(CharacterBankEvent event) {
    Logger.log(this, "Subscribe to " + event);
    updateCredit();
  }
}
