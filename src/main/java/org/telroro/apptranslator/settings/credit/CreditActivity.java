/*
 * Shows the user's remaining character credit and offers ways to earn more: watching an ad, rating
 * the app, inviting others, or buying in-app products. initViews reads stored preferences to
 * choose between the credit list and the Azure-only view, wires each row to its action, and starts
 * the ad countdown. Results arrive as bus events, which the @Subscribe methods turn into view
 * updates, progress dialogs and a count-up animation; registration lasts from onCreate to
 * onDestroy. A credit animation request is kept in a field and replayed when the window regains
 * focus, so it runs only while this screen has focus. Billing setup stores product prices in
 * preferences, consumes pending consumable purchases and records whether the 2m product is owned.
 */
package org.telroro.apptranslator.settings.credit;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.AdAvailableEvent;
import org.telroro.apptranslator.common.events.AdUnavailableEvent;
import org.telroro.apptranslator.common.events.AnimateCreditEvent;
import org.telroro.apptranslator.common.events.BetaExpiredEvent;
import org.telroro.apptranslator.common.events.IAPAsyncEndEvent;
import org.telroro.apptranslator.common.events.IAPAsyncStartEvent;
import org.telroro.apptranslator.common.events.IAPPriceEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.common.view.DetailTextView;
import org.telroro.apptranslator.settings.account.remote.RemoteUserManager;
import org.telroro.apptranslator.settings.credit.dialog.BetaExpiredDialogFragment;
import org.telroro.apptranslator.settings.credit.dialog.BetaFreeCreditDialogFragment;
import org.telroro.apptranslator.settings.credit.dialog.InviteDialogFragment;
import org.telroro.apptranslator.settings.credit.remote.iap.RemoteIAPManager;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;
import org.telroro.apptranslator.settings.credit.remote.rate.RemoteRateManager;
import org.telroro.apptranslator.settings.credit.util.AdsManager;
import org.telroro.apptranslator.settings.credit.util.IabHelper;
import org.telroro.apptranslator.settings.credit.util.IabResult;
import org.telroro.apptranslator.settings.credit.util.Inventory;
import org.telroro.apptranslator.settings.credit.util.Purchase;
import org.telroro.apptranslator.settings.credit.util.SkuDetails;

/**
 * CreditActivity
 *
 * 1) display the remaining character credit.
 * 2) get more characters through ads, rating, invites or purchases.
 *
 */
public class CreditActivity extends PurchasableActivity {
  /**
   * Request code passed to startActivityForResult in appInvite and matched in onActivityResult to
   * single out invite results.
   */
  static final int RC_INVITE_REQUEST = 10002;

  private DetailTextView credit10kView;
  private DetailTextView credit15kView;
  private DetailTextView credit20kView;
  private DetailTextView credit250kView;
  private DetailTextView credit2kView;
  private DetailTextView credit2mView;
  private DetailTextView credit3kView;
  private DetailTextView credit50kView;
  private View creditAmountAzureView;
  private TextView creditAmountView;
  private View creditContainerView;
  /**
   * Pixel text size captured once in initViews before any animation; each count-up scales from
   * this baseline, so repeated runs do not compound the size.
   */
  private float creditAmountTextSize = 0.0f;
  /**
   * One animator is reused for every credit animation; it is cancelled and its listeners cleared
   * before each new run.
   */
  private ValueAnimator creditAmountAnimator = new ValueAnimator();
  /**
   * The three dialog fields are created lazily on first use and reused on later taps.
   */
  private InviteDialogFragment inviteDialog = null;
  private BetaFreeCreditDialogFragment betaFreeCreditDialog = null;
  private BetaExpiredDialogFragment betaExpiredDialog = null;
  private boolean isBetaFreeDialogShown = false;
  /**
   * Pending animation request; set by onAnimateCreditEvent and cleared only after
   * animateCreditAmountView passes its window-focus check, so a request that arrives without focus
   * waits for focus.
   */
  private AnimateCreditEvent animateCreditEvent = null;
  /**
   * Only one ad countdown exists at a time: resetAdCountDownTimer cancels the old one before
   * replacing it, and onDestroy cancels the last.
   */
  private CountDownTimer adCountDownTimer = null;

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    Logger.log(this, "onCreate");

    super.onCreate(savedInstanceState);

    // From here until onDestroy unregisters, the @Subscribe methods below receive bus events.
    UIBus.getInstance().register(this);

    // set up the action bar
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    setContentView(R.layout.credit);

    // Must follow setContentView, since every findViewById in initViews searches this layout.
    initViews();
  }

  private void initViews() {
    // setup layout
    creditContainerView = findViewById(R.id.credit_container_view);
    creditAmountAzureView = findViewById(R.id.credit_amount_azure_title);
    creditAmountView = findViewById(R.id.credit_amount_detail);
    credit2kView = (DetailTextView) findViewById(R.id.credit_2k_view);
    credit3kView = (DetailTextView) findViewById(R.id.credit_3k_view);
    credit10kView = (DetailTextView) findViewById(R.id.credit_10k_view);
    credit15kView = (DetailTextView) findViewById(R.id.credit_15k_view);
    credit20kView = (DetailTextView) findViewById(R.id.credit_20k_view);
    credit50kView = (DetailTextView) findViewById(R.id.credit_50k_view);
    credit250kView = (DetailTextView) findViewById(R.id.credit_250k_view);
    credit2mView = (DetailTextView) findViewById(R.id.credit_2m_view);

    // update credit amount view
    updateCreditAmountView(SharedPreferencesManager.getInstance().getCharacterBank());
    // Read after the credit text is set and before any animation resizes it, so it holds the
    // layout's own size.
    creditAmountTextSize = creditAmountView.getTextSize();

    // is 2m iap purchased?
    if (SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased()) {
      credit2mView.setVisibility(View.GONE);
    }

    // should use Azure Translation API?
    if (SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased() &&
            (SharedPreferencesManager.getInstance().useAzureTranslationAPI())) {
      // hide all credit titles and descriptions
      creditContainerView.setVisibility(View.GONE);
      // Azure mode applies only when the 2m product is owned and the Azure API preference is on;
      // the credit rows are then hidden and only the Azure title shows.
      creditAmountAzureView.setVisibility(View.VISIBLE);
    } else {
      // Otherwise the credit list is shown and each row gets its click action.
      creditContainerView.setVisibility(View.VISIBLE);
      creditAmountAzureView.setVisibility(View.GONE);

      // make free textboxes clickable
      credit3kView.setClickable(true);

      // make premium textboxes non clickable
      credit10kView.setClickable(false);
      credit20kView.setClickable(false);
      credit50kView.setClickable(false);
      credit250kView.setClickable(false);
      credit2mView.setClickable(false);

      // update text views
      updateIAPPrices();

      // free 2k view acts as a button
      credit2kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  displayAd();
                }
              });

      // free 3k view acts as a button
      if (SharedPreferencesManager.getInstance().getUserRatedApp()) {
        // The rating row is offered only until the preference records that the user rated the app.
        credit3kView.setVisibility(View.GONE);
      } else {
        credit3kView.setVisibility(View.VISIBLE);
        credit3kView.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(final View v) {
                    displayPlayStorePage();
                  }
                });
      }

      // premium views act as buttons
      credit10kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  purchase10k();
                }
              });

      credit15kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  // The 15k row opens the invite dialog instead of starting a purchase.
                  displayInviteDialog();
                }
              });

      credit20kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  purchase20k();
                }
              });

      credit50kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  purchase50k();
                }
              });

      credit250kView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  purchase250k();
                }
              });

      // 2m view is hidden
      credit2mView.setVisibility(View.GONE);
      credit2mView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  startAzureActivity();
                }
              });
    }

    // reset timer
    resetAdCountDownTimer();
  }

  /**
   * Works out how long the user must wait for the next ad and runs a countdown on the 2k row.
   * Stored ad timestamps younger than the array's last entry (in seconds) are counted. The count,
   * capped at the last index, selects the wait, and the time since the oldest counted ad is
   * subtracted. For example, with entries 60, 300, 900 and ads 100 s and 400 s ago: bucket 2, wait
   * 900 s, elapsed 400 s, remaining 500 s. With no recent ads the wait is the first entry.
   */
  private void resetAdCountDownTimer() {
    Logger.log(this, "ADTIMER resetAdCountDownTimer");

    int[] adRefreshTimers = getResources().getIntArray(R.array.adRefreshTimer);
    long now = System.currentTimeMillis();
    Deque<Long> timestampsDeque = SharedPreferencesManager.getInstance().getAdTimestamps();
    long maxDelta = 1000 * adRefreshTimers[adRefreshTimers.length - 1];
    int bucket = 0;
    long maxElapsedSinceLastAd = 0;
    for (long timestamp : timestampsDeque) {
      long delta = now - timestamp;
      // Timestamps at or after the current time, and those at or beyond the longest interval, are
      // not counted.
      if (delta > 0 && delta < maxDelta) {
        bucket++;
        maxElapsedSinceLastAd = Math.max(delta, maxElapsedSinceLastAd);
      }
    }
    // The cap keeps the index inside the array when more ads were seen than there are entries.
    bucket = Math.min(bucket, adRefreshTimers.length - 1);
    long bucketLength = 1000 * adRefreshTimers[bucket];
    // The clamp at zero covers an elapsed time longer than the chosen bucket. For example, one ad
    // 500 s ago with a 300 s bucket gives 0 rather than a negative duration.
    long remaining = Math.max(0, bucketLength - maxElapsedSinceLastAd);

    Logger.log(this, "ADTIMER bucket:" + bucket);
    Logger.log(this, "ADTIMER bucketLength:" + bucketLength);
    Logger.log(this, "ADTIMER maxElapsed:" + maxElapsedSinceLastAd);
    Logger.log(this, "ADTIMER remaining:" + remaining);

    if (adCountDownTimer != null) {
      adCountDownTimer.cancel();
    }

    // Ticks every second. Integer division floors the shown value, so 4999 ms shows as 4.
    adCountDownTimer = new CountDownTimer(remaining, 1000) {
      public void onTick(long millisUntilFinished) {
        credit2kView.setTimer(millisUntilFinished / 1000);
      }

      public void onFinish() {
        credit2kView.setTimer(0);
      }
    };
    adCountDownTimer.start();
    // Shows the wait at once instead of after the timer's first callback.
    credit2kView.setTimer(remaining / 1000);
    credit2kView.setIsLoading();
  }

  /**
   * Go to activity with Azure Translation API credentials
   */
  private void startAzureActivity() {
    Intent intent = new Intent(this, AzureActivity.class);
    startActivity(intent);
  }

  /**
   * Open Google Play page for app.
   */
  private void displayPlayStorePage() {
    // The stored connection state is refreshed before it is read. Without a connection only the
    // no-network dialog shows. displayInviteDialog, resetCredit and displayAd follow the same
    // pattern.
    NetworkConnectionManager.updateConnectionState(App.context);
    if (!NetworkConnectionManager.getInstance().isConnected()) {
      displayNoNetworkDialog();
      return;
    }

    // The market link opens the store app. If no activity handles it, ActivityNotFoundException
    // falls back to the web link.
    try {
      Uri uri = Uri.parse(App.context.getString(R.string.app_store_market_link));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Uri uri = Uri.parse(App.context.getString(R.string.app_store_http_link));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    }

    // The reward is requested right after the store page is launched. This method does not check
    // whether a rating was actually made.
    RemoteRateManager.getInstance().requestRateReward();
  }

  /**
   * Display Dialog to invite others to use app.
   */
  private void displayInviteDialog() {
    // A fragment is not shown on an activity that is finishing.
    if (isFinishing()) {
      return;
    }

    NetworkConnectionManager.updateConnectionState(App.context);
    if (!NetworkConnectionManager.getInstance().isConnected()) {
      displayNoNetworkDialog();
      return;
    }

    // The same dialog instance is shown again under the same tag on later taps.
    if (inviteDialog == null) {
      inviteDialog = new InviteDialogFragment();
    }
    inviteDialog.show(getSupportFragmentManager(), "InviteDialogFragment");
  }

  private void displayBetaFreeCreditDialog() {
    if (isFinishing()) {
      return;
    }

    if (betaFreeCreditDialog == null) {
      betaFreeCreditDialog = new BetaFreeCreditDialogFragment();
    }
    betaFreeCreditDialog.show(
            getSupportFragmentManager(), "BetaFreeCreditDialogFragment");
  }

  private void displayBetaExpiredDialog() {
    if (isFinishing()) {
      return;
    }

    if (betaExpiredDialog == null) {
      betaExpiredDialog = new BetaExpiredDialogFragment();
    }
    betaExpiredDialog.show(
            getSupportFragmentManager(), "BetaExpiredDialogFragment");
  }

  /**
   * Writes the credit count and colors it by two integer resource thresholds: below low uses the
   * low color, below medium uses the medium color, and anything else uses the high color. In Azure
   * mode it only swaps the visible views and leaves the count text untouched. It runs on every
   * animator frame as well as from initViews and onResume, so the 2m and rating rows' visibility
   * is reapplied each time.
   */
  private void updateCreditAmountView(final int currentValue) {
    // is 2m iap purchased?
    if (SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased()) {
      credit2mView.setVisibility(View.GONE);
    }

    // should use Azure Translation API?
    if (SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased() &&
            (SharedPreferencesManager.getInstance().useAzureTranslationAPI())) {
      // hide all credit titles and descriptions
      creditContainerView.setVisibility(View.GONE);
      creditAmountAzureView.setVisibility(View.VISIBLE);
    } else {
      // display credit amount
      String message = String.format(getString(R.string.credit_amount_detail),
              currentValue);
      creditAmountView.setText(message);

      // change text color based on value
      if (currentValue < getResources().getInteger(R.integer.credit_amount_low)) {
        creditAmountView.setTextColor(ContextCompat.getColor(App.context, R.color.color_low_characters));
      } else if (currentValue < getResources().getInteger(R.integer.credit_amount_medium)) {
        creditAmountView.setTextColor(ContextCompat.getColor(App.context, R.color.color_medium_characters));
      } else {
        creditAmountView.setTextColor(ContextCompat.getColor(App.context, R.color.color_high_characters));
      }

      // 3k free view
      if (SharedPreferencesManager.getInstance().getUserRatedApp()) {
        credit3kView.setVisibility(View.GONE);
      } else {
        credit3kView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Synchronized on the activity like animateCreditAmountView. It redraws with the credit
   * currently stored in preferences.
   */
  private synchronized void updateCreditAmountView() {
    updateCreditAmountView(SharedPreferencesManager.getInstance().getCharacterBank());
  }

  /**
   * Runs a pending credit animation: it counts from the stored credit minus the added amount up to
   * the stored credit, swells the text, and shows a success dialog. The ad-timer reset comes
   * before the focus check, so it runs even when the animation must wait. When focus returns,
   * onWindowFocusChanged calls this again and the timer is reset a second time if requested.
   */
  private synchronized void animateCreditAmountView() {
    // credit to animate?
    if (animateCreditEvent == null) return;

    // reset ad timer?
    if (animateCreditEvent.resetAdTimer) {
      resetAdCountDownTimer();
    }

    // activity has focus?
    if (!hasWindowFocus()) return;

    // validate animation conditions
    int creditDelta = animateCreditEvent.creditDelta;
    int end = SharedPreferencesManager.getInstance().getCharacterBank();
    // Start is clamped at zero: a stored 15000 with a delta of 20000 counts from 0 to 15000. A
    // zero delta, such as the 0 that postAnimateCredit posts for an unmatched product, makes start
    // equal end; the event is then cleared and the method returns with no animation and no dialog.
    int start = Math.max(0, end - creditDelta);

    // wipe out current animation event
    animateCreditEvent = null;

    // should we animate the value?
    if (end == start) return;

    Logger.log(this, "animateCreditAmountView from " + start + " to " + end);
    // size of animation, used to set duration
    int animationSize = Math.abs(end - start);

    // Stops any running count and drops its listener, so two listeners never write the same view.
    creditAmountAnimator.cancel();
    creditAmountAnimator.removeAllUpdateListeners();
    creditAmountAnimator.setObjectValues(start, end);
    creditAmountAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        // Each frame redraws with the evaluator's whole number. The size factor is a parabola in
        // the animated fraction: fractions 0 and 1 give the base size, and 0.25 gives 1 + 0.33 ×
        // 0.75 ≈ 1.25 times.
        updateCreditAmountView((int) animator.getAnimatedValue());
        // text grows up to a third larger at mid-animation
        creditAmountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, creditAmountTextSize * (float) (1 + 0.33 * (1 - ((animator.getAnimatedFraction() - 0.5) * (animator.getAnimatedFraction() - 0.5) / 0.25))));
      }
    });
    creditAmountAnimator.setEvaluator(new TypeEvaluator<Integer>() {
      @Override
      public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // Rounds to whole characters: from 1200 to 11200 at fraction 0.5 gives 6200.
        return Math.round(startValue + (endValue - startValue) * fraction);
      }
    });
    creditAmountAnimator.setInterpolator(new DecelerateInterpolator());
    // Duration grows with the amount, and the bounds are exclusive: adding 9999 takes 3000 ms,
    // while adding 10000 takes 4000 ms.
    if (animationSize < 10000) {
      creditAmountAnimator.setDuration(3000);
    } else if (animationSize < 15000) {
      creditAmountAnimator.setDuration(4000);
    } else if (animationSize < 20000) {
      creditAmountAnimator.setDuration(5000);
    } else if (animationSize < 50000) {
      creditAmountAnimator.setDuration(7000);
    } else if (animationSize < 250000) {
      creditAmountAnimator.setDuration(10000);
    } else {
      creditAmountAnimator.setDuration(15000);
    }
    creditAmountAnimator.start();

    // display purchase successful alert dialog
    MaterialStyledDialog.Builder msd = new MaterialStyledDialog.Builder(this)
            .setTitle(App.context.getString(R.string.credit_purchase_successful_title))
            .setDescription(String.format(App.context.getString(R.string.credit_purchase_successful_message), creditDelta))
            .setPositiveText(App.context.getString(R.string.credit_purchase_successful_positive_button))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                hideProgressDialog();
              }
            })
            .withDialogAnimation(true)
            .setHeaderDrawable(R.drawable.pjf_material_bg_purchase_successful)
            .setIcon(R.drawable.pjf_shopping_cart_full)
            .setScrollable(true);
    // The progress dialog is hidden right after the dialog shows, and again from its positive
    // button, so a purchase spinner ends as the count starts.
    msd.show();

    hideProgressDialog();
  }

  @Subscribe
  public void onBetaExpiredEvent(final BetaExpiredEvent event) {
    Logger.log(this, "Subscribe to " + event);
    displayBetaExpiredDialog();
  }

  @Subscribe
  public void onAdAvailableEvent(final AdAvailableEvent event) {
    Logger.log(this, "Subscribe to " + event);
    // Ad availability switches the 2k row's loading state off; onAdUnavailableEvent switches it
    // back on.
    credit2kView.setIsLoading(false);
  }

  @Subscribe
  public void onAdUnavailableEvent(final AdUnavailableEvent event) {
    Logger.log(this, "Subscribe to " + event);
    credit2kView.setIsLoading(true);
  }

  @Subscribe
  public void onAnimateCreditEvent(final AnimateCreditEvent animateCreditEvent) {
    Logger.log(this, "Subscribe to " + animateCreditEvent);
    // Stored before the call, so if the window lacks focus the request survives until
    // onWindowFocusChanged.
    this.animateCreditEvent = animateCreditEvent;
    animateCreditAmountView();
  }

  @Subscribe
  public void onIAPAsyncStartEvent(final IAPAsyncStartEvent event) {
    Logger.log(this, "Subscribe to " + event);
    // While a purchase is in flight the four paid rows stop accepting taps; onIAPAsyncEndEvent
    // makes them clickable again.
    displayProgressDialog();

    // disable buttons
    credit10kView.setClickable(false);
    credit20kView.setClickable(false);
    credit50kView.setClickable(false);
    credit250kView.setClickable(false);
  }

  @Subscribe
  public void onIAPAsyncEndEvent(final IAPAsyncEndEvent event) {
    Logger.log(this, "Subscribe to " + event);
    hideProgressDialog();

    // enable buttons
    credit10kView.setClickable(true);
    credit20kView.setClickable(true);
    credit50kView.setClickable(true);
    credit250kView.setClickable(true);
  }

  @Subscribe
  public void onIAPPriceEvent(final IAPPriceEvent event) {
    Logger.log(this, "Subscribe to " + event);
    // The prices come from preferences written by the inventory query in
    // onIabSetupFinishedSuccess.
    updateIAPPrices();
  }

  /**
   * Requests a remote credit reset when a network connection is available.
   */
  private void resetCredit() {
    NetworkConnectionManager.updateConnectionState(App.context);
    if (!NetworkConnectionManager.getInstance().isConnected()) {
      displayNoNetworkDialog();
      return;
    }

    RemoteUserManager.getInstance().resetCredit();
  }

  /**
   * Displays an ad
   */
  private void displayAd() {
    NetworkConnectionManager.updateConnectionState(App.context);
    if (!NetworkConnectionManager.getInstance().isConnected()) {
      displayNoNetworkDialog();
      return;
    }

    AdsManager.getInstance().displayAd(this);
  }

  /**
   * Starts an invite activity.
   */
  public void appInvite() {
    // The empty defaults remain if encoding throws. If only the photo URL fails, the already
    // encoded name is kept.
    String userName = "";
    String userPhotoUrl = "";
    try {
      userName = URLEncoder.encode(SharedPreferencesManager.getInstance().getUserName(), "UTF8");
      userPhotoUrl = URLEncoder.encode(SharedPreferencesManager.getInstance().getUserPhotoUrl(), "UTF8");
    } catch (UnsupportedEncodingException e) {
      // empty here
    }
    // Both values are URL-encoded first, so reserved characters in them are escaped inside the
    // deep link.
    String deepLink = String.format(getString(R.string.credit_invitation_deep_link),
            userName, userPhotoUrl);

    Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.credit_invitation_send_title))
            .setMessage(getString(R.string.credit_invitation_send_message))
            .setCallToActionText(getString(R.string.credit_invitation_send_cta))
            .setDeepLink(Uri.parse(deepLink))
            .build();
    // The outcome returns through onActivityResult under RC_INVITE_REQUEST.
    startActivityForResult(intent, RC_INVITE_REQUEST);
  }

  private void purchase10k() {
    purchase(getString(R.string.iap_characters_10k));
  }

  private void purchase20k() {
    purchase(getString(R.string.iap_characters_20k));
  }

  private void purchase50k() {
    purchase(getString(R.string.iap_characters_50k));
  }

  private void purchase250k() {
    purchase(getString(R.string.iap_characters_250k));
  }

  @Override
  protected void onIabSetupFinishedSuccess() {
    Logger.log(this, "getIAPDetails");

    List<String> skus = new ArrayList<String>();
    skus.add(getString(R.string.iap_characters_10k));
    skus.add(getString(R.string.iap_characters_20k));
    skus.add(getString(R.string.iap_characters_50k));
    skus.add(getString(R.string.iap_characters_250k));
    skus.add(getString(R.string.iap_characters_2m));

    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // onDestroy sets iabHelper to null, so a result that arrives after the activity is gone is
        // ignored.
        Logger.log(CreditActivity.class.getSimpleName(), "Query inventory finished.");

        // Have we been disposed of in the meantime? If so, quit.
        if (iabHelper == null) return;

        if (result.isFailure()) {
          Logger.log(CreditActivity.class.getSimpleName(), "Failed to query inventory: " + result);
          return;
        } else {
          Logger.log(CreditActivity.class.getSimpleName(), "Query inventory was successful.");

          // get iap details
          SkuDetails skuDetails;

          // get 10k iap details
          skuDetails = inventory.getSkuDetails(getString(R.string.iap_characters_10k));
          // A product missing from the inventory leaves its stored price unchanged.
          if (skuDetails != null) {
            Logger.log(CreditActivity.class.getSimpleName(), "IAP 10k:" + skuDetails.toString());
            SharedPreferencesManager.getInstance().setIAPCharacters10kPrice(skuDetails.getPrice());
          }

          // get 20k iap details
          skuDetails = inventory.getSkuDetails(getString(R.string.iap_characters_20k));
          if (skuDetails != null) {
            Logger.log(CreditActivity.class.getSimpleName(), "IAP 20k:" + skuDetails.toString());
            SharedPreferencesManager.getInstance().setIAPCharacters20kPrice(skuDetails.getPrice());
          }

          // get 50k iap details
          skuDetails = inventory.getSkuDetails(getString(R.string.iap_characters_50k));
          if (skuDetails != null) {
            Logger.log(CreditActivity.class.getSimpleName(), "IAP 50k:" + skuDetails.toString());
            SharedPreferencesManager.getInstance().setIAPCharacters50kPrice(skuDetails.getPrice());
          }

          // get 250k iap details
          skuDetails = inventory.getSkuDetails(getString(R.string.iap_characters_250k));
          if (skuDetails != null) {
            Logger.log(CreditActivity.class.getSimpleName(), "IAP 250k:" + skuDetails.toString());
            SharedPreferencesManager.getInstance().setIAPCharacters250kPrice(skuDetails.getPrice());
          }

          // get 2m iap details
          skuDetails = inventory.getSkuDetails(getString(R.string.iap_characters_2m));
          if (skuDetails != null) {
            Logger.log(CreditActivity.class.getSimpleName(), "IAP 2m:" + skuDetails.toString());
            SharedPreferencesManager.getInstance().setIAPCharacters2mPrice(skuDetails.getPrice());
          }
          // Because this activity is registered on the bus, its onIAPPriceEvent refreshes the row
          // texts.
          UIBus.getInstance().post(getClass().getSimpleName(), new IAPPriceEvent());

          // consume previous purchases
          try {
            Purchase purchase = null;

            // do we have 10k characters
            purchase = inventory.getPurchase(getString(R.string.iap_characters_10k));
            if (purchase != null && verifyDeveloperPayload(purchase)) {
              Logger.log(this, "consuming pending 10k");
              // Consuming a verified leftover purchase lets that consumable be bought again.
              iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }

            // do we have 20k characters
            purchase = inventory.getPurchase(getString(R.string.iap_characters_20k));
            if (purchase != null && verifyDeveloperPayload(purchase)) {
              Logger.log(this, "consuming pending 20k");
              iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }

            // do we have 50k characters
            purchase = inventory.getPurchase(getString(R.string.iap_characters_50k));
            if (purchase != null && verifyDeveloperPayload(purchase)) {
              Logger.log(this, "consuming pending 50k");
              iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }

            // do we have 250k characters
            purchase = inventory.getPurchase(getString(R.string.iap_characters_250k));
            if (purchase != null && verifyDeveloperPayload(purchase)) {
              Logger.log(this, "consuming pending 250k");
              iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }

            // do we have 2m characters
            purchase = inventory.getPurchase(getString(R.string.iap_characters_2m));
            if (purchase != null && verifyDeveloperPayload(purchase)) {
              Logger.log(this, "validate 2m purchase");
              // The 2m product is never consumed. Its ownership flag is recomputed on every query
              // and set false when no verified purchase is found.
              SharedPreferencesManager.getInstance().setIAPCharacters2mPurchased(true);
            } else {
              Logger.log(this, "reject 2m purchase");
              SharedPreferencesManager.getInstance().setIAPCharacters2mPurchased(false);
            }
          } catch (IabHelper.IabAsyncInProgressException e) {
            // The exception stops the remaining consumes and skips the 2m flag update for this
            // query.
            Logger.log(this, e.toString());
            return;
          }
        }
      }
    };

    try {
      // The true argument asks for product details as well as owned purchases; the query result
      // arrives in the listener above.
      iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
    } catch (IabHelper.IabAsyncInProgressException e) {
      Logger.log(this, e.toString());
    }
  }

  private void postAnimateCredit(final String sku) {
    // Maps the product to the characters it adds, for example the 50k product to 50000. The 2m
    // product, or any unmatched name, gives 0. The false flag leaves the ad timer alone.
    int creditAmount = sku.equals(getString(R.string.iap_characters_10k)) ? 10000 :
            sku.equals(getString(R.string.iap_characters_20k)) ? 20000 :
                    sku.equals(getString(R.string.iap_characters_50k)) ? 50000 :
                            sku.equals(getString(R.string.iap_characters_250k)) ? 250000 :
                                    0;
    UIBus.getInstance().post(CreditActivity.class.getSimpleName(), new AnimateCreditEvent(creditAmount, false));
  }

  @Override
  protected void onPurchaseFinishedSuccess(final Purchase purchase) {
    // onConsumeFinishedSuccess posts an animation for the same product once consumption completes.
    postAnimateCredit(purchase.getSku());

    // The consume is posted to the main looper, so it runs on a later pass rather than inside this
    // purchase callback. Any exception it throws is only logged.
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          iabHelper.consumeAsync(purchase, consumeFinishedListener);
        } catch (Exception e) {
          Logger.log(CreditActivity.class.getSimpleName(), "Consumption failed:" + e);
        }
      }
    };

    mainHandler.post(myRunnable);
  }

  @Override
  protected void onConsumeFinishedSuccess(final Purchase purchase) {
    postAnimateCredit(purchase.getSku());
    // The reward request runs on the network executor, off the main thread, with the purchase's
    // JSON and signature.
    NetworkExecutorService.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        RemoteIAPManager.getInstance().requestIAPReward(purchase.getOriginalJson(), purchase.getSignature());
      }
    });
  }

  private void updateIAPPrices() {
    Logger.log(this, "updateIAPPrices");

    String iapDetails;

    // 10k iap details
    iapDetails = SharedPreferencesManager.getInstance().getIAPCharacters10kPrice();
    Logger.log(this, "iap10kPrice:" + iapDetails);

    // A null price leaves the row's detail text as it was. The same holds for each product below.
    if (iapDetails != null) {
      credit10kView.setDetailText(String.format(getString(R.string.credit_iap_10k_detail), iapDetails));
    }

    // 20k iap details
    iapDetails = SharedPreferencesManager.getInstance().getIAPCharacters20kPrice();
    Logger.log(this, "iap20kPrice:" + iapDetails);

    if (iapDetails != null) {
      credit20kView.setDetailText(String.format(getString(R.string.credit_iap_20k_detail), iapDetails));
    }

    // 50k iap details
    iapDetails = SharedPreferencesManager.getInstance().getIAPCharacters50kPrice();
    Logger.log(this, "iap50kPrice:" + iapDetails);

    if (iapDetails != null) {
      credit50kView.setDetailText(String.format(getString(R.string.credit_iap_50k_detail), iapDetails));
    }

    // 250k iap details
    iapDetails = SharedPreferencesManager.getInstance().getIAPCharacters250kPrice();
    Logger.log(this, "iap250kPrice:" + iapDetails);

    if (iapDetails != null) {
      credit250kView.setDetailText(String.format(getString(R.string.credit_iap_250k_detail), iapDetails));
    }

    // 2m iap details
    iapDetails = SharedPreferencesManager.getInstance().getIAPCharacters2mPrice();
    Logger.log(this, "iap2mPrice:" + iapDetails);

    if (iapDetails != null) {
      credit2mView.setDetailText(String.format(getString(R.string.credit_iap_2m_detail), iapDetails));
    }
  }

  @Override
  protected void onStart() {
    Logger.log(this, "onStart");
    super.onStart();

    // The ads manager is started each time the activity becomes visible.
    AdsManager.getInstance().start(this);
  }

  @Override
  protected void onStop() {
    Logger.log(this, "onStop");
    // Dismissed before stopping, so no progress dialog outlives the visible screen.
    hideProgressDialog();

    super.onStop();
  }

  @Override
  public void onDestroy() {
    Logger.log(this, "onDestroy");

    // Unregistering first means no bus event reaches this screen's views during or after
    // destruction.
    UIBus.getInstance().unregister(this);

    // The ad countdown would otherwise keep ticking on this screen's views.
    if (adCountDownTimer != null) {
      adCountDownTimer.cancel();
    }

    super.onDestroy();

    // The helper is disposed once its pending work finishes, then nulled so the inventory listener
    // ignores late results.
    if (iabHelper != null) {
      iabHelper.disposeWhenFinished();
    }
    iabHelper = null;
  }

  @Override
  protected void onResume() {
    Logger.log(this, "onResume");
    super.onResume();

    // Reloads the credit from preferences each time the screen returns to the foreground.
    updateCreditAmountView();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Logger.log(this, "onWindowFocusChanged: " + hasFocus);
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus) {
      // Gaining focus replays a credit animation that arrived while another window had focus.
      animateCreditAmountView();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.log(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // Only successful invite results are handled here; every other result goes to the superclass.
    if (requestCode == RC_INVITE_REQUEST && resultCode == RESULT_OK) {
      // Get the invitation IDs of all sent messages
      String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
      // The IDs of the sent invitations are passed to the remote invite manager.
      RemoteInviteManager.getInstance().requestInviteCreation(ids);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
