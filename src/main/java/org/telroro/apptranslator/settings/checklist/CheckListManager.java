/*
 * Drives a three-item setup checklist: a stored user email, this package's accessibility service
 * being enabled, and permission to draw overlays. The constructor finds the views, links each to
 * this manager, and hides items that are already satisfied. Later, onRefreshRequested and the
 * @Subscribe event handlers re-evaluate items, checking or unchecking each one. The three
 * doDisplay flags are the shared state: a flag is cleared once its condition holds, and
 * CheckListView calls back into updateParentView to show or hide the whole container from those
 * flags.
 */
package org.telroro.apptranslator.settings.checklist;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.squareup.otto.Subscribe;

import java.util.List;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.events.ServiceStartEvent;
import org.telroro.apptranslator.common.events.ServiceStopEvent;
import org.telroro.apptranslator.common.events.UserEmailEvent;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.common.dialog.MissingAccessibilitySettingDialogFragment;
import org.telroro.apptranslator.settings.common.dialog.MissingOverlaySettingDialogFragment;

/**
 * Manager of the {@link CheckListView} items of the checklist.
 */
public class CheckListManager {
    /**
     * Must be the hosting Activity: it is cast to Activity for view lookup and isFinishing, and to
     * FragmentActivity to show the fallback dialogs.
     */
    private Context context;

    private View checklistView;
    private CheckListView loginView;
    private CheckListView serviceView;
    private CheckListView overdrawView;

    /**
     * True while the matching item still needs attention and is shown, false once its condition
     * holds; hideChecklist combines all three.
     */
    private boolean doDisplayLogin = true;
    private boolean doDisplayService = true;
    private boolean doDisplayOverdraw = true;

    /**
     * Created on first need and reused for later shows.
     */
    private MissingOverlaySettingDialogFragment missingOverlaySettingDialog = null;
    private MissingAccessibilitySettingDialogFragment missingAccessibilitySettingDialog = null;

    public CheckListManager(Context context) {
        this.context = context;
        // Runs inside the constructor, so the activity's content view must already be set, or the
        // lookups return null and setManager fails.
        initViews();
    }

    private void initViews() {

        // find views
        checklistView = ((Activity) context).findViewById(R.id.checklist_view);
        // checklist_view may be any View, but these three ids must be CheckListView instances for
        // the casts to succeed.
        loginView = (CheckListView) ((Activity) context).findViewById(R.id.login_view);
        serviceView = (CheckListView) ((Activity) context).findViewById(R.id.service_view);
        overdrawView = (CheckListView) ((Activity) context).findViewById(R.id.overdraw_view);

        //  set manager
        loginView.setManager(this);
        // The link must exist before check or uncheck runs, since both call
        // manager.updateParentView.
        serviceView.setManager(this);
        overdrawView.setManager(this);

        // Each init either hides an already satisfied item at once, with no animation, or attaches
        // the click handler that leads the user to fix it.
        initLogin();
        initService();
        initOverdraw();
    }

    /**
     * Called by CheckListView after uncheck and at the end of its slide-out; the container stays
     * visible while any flag is still true.
     */
    public void updateParentView() {
        doLog("updateParentView");
        if (hideChecklist()) {
            if (checklistView != null) {
                checklistView.setVisibility(View.GONE);
            }
        } else {
            if (checklistView != null) {
                checklistView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void doLog(String prefix) {
        Logger.log(this, prefix + " doDisplayLogin:" + doDisplayLogin + " doDisplayService:" + doDisplayService + " doDisplayOverdraw:" + doDisplayOverdraw );
    }

    /**
     * doHideLogin() is true when an email is stored, so loginMissing is true when none is
     * stored. Reaching the signed-in state checks the item, which then slides out. Losing
     * the email unchecks the item and rebinds its click listener, because check() clears that
     * listener.
     */
    private void onResumeLogin() {
        boolean loginMissing = !doHideLogin();
        if (doDisplayLogin && !loginMissing) {
            doDisplayLogin = false;
            loginView.setCheckedDetailText(String.format(App.context.getString(R.string.checklist_login_checked_detail), SharedPreferencesManager.getInstance().getUserEmail()));
            loginView.check();
        } else if (loginMissing) {
            doDisplayLogin = true;
            loginView.uncheck();
            setLoginClickListener();
        }
    }

    /**
     * Same pattern as login: a newly enabled service is checked once, because clearing the flag
     * stops a repeat. A missing service is always unchecked and given its listener again, because
     * check() removed it.
     */
    private void onResumeService() {
        boolean serviceMissing = !doHideService();
        if (doDisplayService && !serviceMissing) {
            doDisplayService = false;
            serviceView.check();
        } else if (serviceMissing) {
            doDisplayService = true;
            serviceView.uncheck();
            setServiceClickListener();
        }
    }

    /**
     * Before M, doHideOverdraw is always true, so initOverdraw has already cleared the flag and
     * this does nothing.
     */
    private void onResumeOverdraw() {
        boolean overdrawMissing = !doHideOverdraw();
        if (doDisplayOverdraw && !overdrawMissing) {
            doDisplayOverdraw = false;
            overdrawView.check();
        } else if (overdrawMissing) {
            doDisplayOverdraw = true;
            overdrawView.uncheck();
            setOverdrawClickListener();
        }
    }

    /**
     * Re-evaluates all three items in a fixed order; each call may check or uncheck its own item
     * independently of the others.
     */
    public void onRefreshRequested(){
        doLog("onRefreshRequested start");
        onResumeLogin();
        onResumeService();
        onResumeOverdraw();
        doLog("onRefreshRequested end");
    }

    // main check list view should be hidden
    private boolean hideChecklist() {
        // Example: login satisfied (false), service missing (true) and overdraw satisfied (false)
        // give false, so the container stays visible.
        return !doDisplayLogin && !doDisplayService && !doDisplayOverdraw;
    }

    /**
     * Called only from initLogin; the row is hidden at once instead of sliding out through
     * check().
     */
    private void hideLogin() {
        doDisplayLogin = false;
        loginView.setVisibility(View.GONE);
        if (hideChecklist()) {
            checklistView.setVisibility(View.GONE);
        }
    }

    private boolean doHideLogin() {
        String email = SharedPreferencesManager.getInstance().getUserEmail();
        // Only a null email counts as missing; any stored value counts as signed in.
        return email != null;
    }

    private void initLogin() {
        if (doHideLogin()) {
            hideLogin();
        } else {
            setLoginClickListener();
        }
    }

    private void setLoginClickListener() {
        // Taps are handled by the GoogleTokenManager singleton; a later UserEmailEvent re-runs
        // onResumeLogin to reflect the result.
        loginView.setOnClickListener(GoogleTokenManager.getInstance());
    }

    private void hideService() {
        doDisplayService = false;
        serviceView.setVisibility(View.GONE);
        if (hideChecklist()) {
            checklistView.setVisibility(View.GONE);
        }
    }

    private boolean doHideService() {
        // Accessibility service ids have the form package/serviceName, so the expected id is built
        // the same way and compared with each enabled service's id; for example, package p and
        // service name .S give p/.S.
        final String enabledService = context.getPackageName() + "/" + context.getString(R.string.service_name);
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // FEEDBACK_ALL_MASK returns enabled services of every feedback type, so the match does not
        // depend on the feedback type the service declares.
        List<AccessibilityServiceInfo> enabledServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        Logger.log(this, "found [" + enabledServiceList.size() + "] running service(s)");
        for (AccessibilityServiceInfo info : enabledServiceList) {
            Logger.log(this, "found running service: " + info.getId());
            if (enabledService.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }

    private void initService() {
        if (doHideService()) {
            hideService();
        } else {
            setServiceClickListener();
        }
    }

    private void displayMissingAccessibilitySettingDialog() {
        // A dialog fragment should not be shown on a finishing activity, so the fallback is
        // skipped then.
        if (((Activity)context).isFinishing()) {
            return;
        }
        if (missingAccessibilitySettingDialog == null) {
            missingAccessibilitySettingDialog = new MissingAccessibilitySettingDialogFragment();
        }
        missingAccessibilitySettingDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "MissingAccessibilitySettingDialogFragment");
    }

    private void setServiceClickListener() {
        serviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // NEW_TASK with CLEAR_TASK opens the settings screen in a fresh task, and
                // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached when the device has no activity for this settings action; an
                    // explanatory dialog is shown instead.
                    displayMissingAccessibilitySettingDialog();
                }
            }
        });
    }

    private void hideOverdraw() {
        doDisplayOverdraw = false;
        overdrawView.setVisibility(View.GONE);
        if (hideChecklist()) {
            checklistView.setVisibility(View.GONE);
        }
    }

    private boolean doHideOverdraw() {
        // Overlay permission is a runtime setting only from M on; on earlier versions the item is
        // treated as already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.log(this, "Settings.canDrawOverlays:" + Settings.canDrawOverlays(context.getApplicationContext()));
            return Settings.canDrawOverlays(context.getApplicationContext());
        }
        return true;
    }

    private void initOverdraw() {
        if (doHideOverdraw()) {
            hideOverdraw();
        } else {
            setOverdrawClickListener();
        }
    }

    private void displayMissingOverlaySettingDialog() {
        if (((Activity)context).isFinishing()) {
            return;
        }
        if (missingOverlaySettingDialog == null) {
            missingOverlaySettingDialog = new MissingOverlaySettingDialogFragment();
        }
        missingOverlaySettingDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "MissingOverlaySettingDialogFragment");
    }

    private void setOverdrawClickListener() {
        overdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below M the tap does nothing, but initOverdraw has already hidden the row there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The package: URI opens the overlay permission page for this app itself,
                        // not the list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            displayMissingOverlaySettingDialog();
                        }
                     }
            }
        });
    }

    /**
     * Otto delivers these only while this object is registered on a bus. The email event re-checks
     * login only, and both service start and stop re-check the service item.
     */
    @Subscribe
    public void onUserEmailEvent(UserEmailEvent event) {
        Logger.log(this, "Subscribe to " + event);
        onResumeLogin();
    }

    @Subscribe
    public void onServiceStartEvent(ServiceStartEvent event) {
        Logger.log(this, "Subscribe to " + event);
        onResumeService();
    }

    @Subscribe
    public void onServiceStopEvent(ServiceStopEvent event) {
        Logger.log(this, "Subscribe to " + event);
        onResumeService();
    }

}
