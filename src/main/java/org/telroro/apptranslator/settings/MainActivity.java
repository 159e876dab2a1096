/*
 * Serves as the settings screen: it creates the account, apps and checklist managers, registers
 * them and itself on the UI event bus, and forwards lifecycle and result callbacks to them and to
 * GoogleTokenManager. onStart either starts the managers or replaces the whole task with the setup
 * wizard. Each resume restarts the accessibility service and checks for a claimed invitation, and
 * an InvitationClaimedEvent from the bus shows a one-time welcome dialog. Bus registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package org.telroro.apptranslator.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.InvitationClaimedEvent;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.TranslatorAccessibilityService;
import org.telroro.apptranslator.settings.account.AccountManager;
import org.telroro.apptranslator.settings.apps.AppsManager;
import org.telroro.apptranslator.settings.checklist.CheckListManager;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

public class MainActivity extends AppCompatActivity {

    public AccountManager accountManager;
    public AppsManager appsManager;
    public CheckListManager checkListManager;
    /**
     * Set from the "skip_wizard" intent extra; a missing extra leaves it false.
     */
    private boolean skipWizard = false;
    /**
     * Language captured in onCreate so onRestoreInstanceState can tell whether the system language
     * changed since then.
     */
    private String defaultLocale = null;

    /**
     * App Core Entry point
     *
     * @param savedInstanceState State bundle if this activity is recreated
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // The managers are created before they are registered on the bus below and before onStart
        // calls into them.
        checkListManager = new CheckListManager(this);
        accountManager = new AccountManager(this);
        appsManager = new AppsManager(this);

        GoogleTokenManager.getInstance().onActivityCreate(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            skipWizard = extras.getBoolean("skip_wizard");
        }

        defaultLocale = Locale.getDefault().getLanguage();
        Logger.log(this, "default locale is " + defaultLocale);

        // Register UIBus to enable events callbacks
        UIBus.getInstance().register(this);

        // Register managers
        UIBus.getInstance().register(accountManager);
        UIBus.getInstance().register(checkListManager);
        UIBus.getInstance().register(appsManager);
    }

    /**
     * Callback function to inflate a Menu being displayed, it adds relevant options in the ActionBar
     *
     * @param menu The new menu
     * @return true if the Menu must be displayed, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    public void sendFeedbackEmail() {

        String to = getString(R.string.app_dev_email);
        String subject = getString(R.string.app_name);
        String content = getString(R.string.feedback_content);
        String title = getString(R.string.feedback_title);
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps, and the
        // recipient goes in EXTRA_EMAIL. If no app can handle it, resolveActivity returns null and
        // nothing happens.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {

            startActivity(new Intent(this, AboutActivity.class));
            return true;

        } else if (id == R.id.action_feedback) {

            sendFeedbackEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // When the wizard is needed, the managers are not started. CLEAR_TASK with NEW_TASK
        // removes this activity's task, so the wizard replaces it.
        if (skipWizard || !WizardActivity.needToDisplayWizard()) {
            GoogleTokenManager.getInstance().onActivityStart(this);

            appsManager.onStart();

            accountManager.onStart();

        } else {
            Intent wizardIntent = new Intent(this, WizardActivity.class);
            wizardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(wizardIntent);
        }
    }

    @Override
    protected void onStop() {

        // Only appsManager is stopped here; the other managers have no stop call.
        appsManager.onStop();

        super.onStop();
    }

    /**
     * Recreates the activity if the default locale changed.
     *
     * @param state Saved state bundle
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        Logger.log(this, "onRestoreInstanceState");
        super.onRestoreInstanceState(state);
        // defaultLocale is set in onCreate, which runs before this restore in the lifecycle, so it
        // is not null here.
        if (!defaultLocale.equals(Locale.getDefault().getLanguage())) {
            Logger.log(this, "default locale changed, recreating activity");
            this.recreate();
        }
    }

    /**
     * Callback called when this activity is about to be destroyed.
     * Used to release the otto bus.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // These unregister calls match the four register calls in onCreate.
        UIBus.getInstance().unregister(this);
        UIBus.getInstance().unregister(accountManager);
        UIBus.getInstance().unregister(checkListManager);
        UIBus.getInstance().unregister(appsManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForInvite();

        // The service is started on every resume; startService on a running service only delivers
        // the new intent.
        Intent intent = new Intent(this, TranslatorAccessibilityService.class);
        startService(intent);
    }

    /**
     * Callback when Window focus changes
     *
     * @param hasFocus True if we got the focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // On focus, refresh lists
        if (hasFocus) {
            // The lists refresh each time the window regains focus, for example after a dialog or
            // another app closes.
            checkListManager.onRefreshRequested();
            accountManager.onRefreshRequested();
        }
    }

    /**
     * Callback from activities launched by us and returning by sending a result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after super so GoogleTokenManager can handle results for the requests it
        // started.
        GoogleTokenManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public void checkForInvite() {
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
        // Needs both a claimed flag and a name. The stored info is not cleared here, so the photo
        // is requested on every resume until onInvitationClaimedEvent removes it.
        if (sharedPreferencesManager.getInvitationClaimed() && sharedPreferencesManager.getInvitationName() != null) {
            Logger.log(this, "Invite name: [" + sharedPreferencesManager.getInvitationName() + "]");
            RemoteInviteManager.getInstance().retrieveInvitePhoto();
        }
    }

    @Subscribe
    public void onInvitationClaimedEvent(InvitationClaimedEvent invitationClaimedEvent) {
        Logger.log(this, "Subscribe to " + invitationClaimedEvent);
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
        if (sharedPreferencesManager.getInvitationClaimed() && sharedPreferencesManager.getInvitationName() != null) {
            Logger.log(this, "Invite name: [" + sharedPreferencesManager.getInvitationName() + "]");
            // The dialog shows the invitation name and the photo carried by the event. Its only
            // button just dismisses it.
            new MaterialStyledDialog.Builder(this)
                    .setTitle(App.context.getString(R.string.credit_invitation_receive_title))
                    .setDescription(String.format(App.context.getString(R.string.credit_invitation_receive_message), sharedPreferencesManager.getInvitationName()))
                    .setPositiveText(App.context.getString(R.string.credit_invitation_receive_positive_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .withDialogAnimation(true)
                    .setHeaderDrawable(R.drawable.pjf_material_bg_invite_welcome_gift)
                    .setIcon(invitationClaimedEvent.invitationPhoto)
                    .setScrollable(true)
                    .show();
            // Clearing the info right after the dialog shows means it appears once and stops
            // checkForInvite from fetching the photo again.
            sharedPreferencesManager.removeInvitationInfo();
        }
    }
}
