/*
 * Runs a setup wizard in a ViewPager that shows an intro page plus only the setting pages still
 * needed: overlay permission, accessibility service and sign-in. setPageNumbers fixes the page
 * indexes once in onCreate, and the pager adapter copies them. Navigation, menu titles and focus
 * forwarding all key off those same indexes. Page fragments register as focus listeners and
 * receive window-focus changes, forced refreshes when their page is selected, and a refresh when a
 * user email event arrives. Moving past the last needed page starts MainActivity with a
 * skip_wizard extra and finishes the wizard.
 */
package org.telroro.apptranslator.settings.wizard;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityManager;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.UserEmailEvent;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.common.dialog.MissingAccessibilitySettingDialogFragment;
import org.telroro.apptranslator.settings.common.dialog.MissingOverlaySettingDialogFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardAccountFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardIntroFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardOverlayFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardServiceFragment;

public class WizardActivity extends AppCompatActivity implements IOnFocusRegistrable, WizardFragment.OnNextPageRequestListener, WizardOverlayFragment.OnOverlayButtonPressedListener, WizardServiceFragment.OnServiceButtonPressedListener {
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Number of pages actually shown, computed by setPageNumbers and copied by the pager adapter;
     * it is also the "past the end" value returned by getNextActivePage.
     */
    int nbPages;
    /**
     * Intro plus the three setting pages; sizes the listener list so any page index can be set
     * directly.
     */
    final int maxNbPages = 4;
    /**
     * Page indexes: intro is always 0, and a setting page that is not needed holds -1, so it never
     * equals a pager position.
     */
    int pageIntroNb;
    int pageOverlayNb;
    int pageServiceNb;
    int pageAccountNb;

    /**
     * Indexed by pager position; a slot stays null until that page's fragment registers.
     */
    private List<IOnFocusListenable> mFocusListeners;
    /**
     * Kept from onCreateOptionsMenu so setMenuTitle can retitle the next item later; null before
     * the menu exists.
     */
    private Menu menu;
    private MissingOverlaySettingDialogFragment missingOverlaySettingDialog = null;
    private MissingAccessibilitySettingDialogFragment missingAccessibilitySettingDialog = null;

    /** has overlay setting requested */
    private boolean overlayRequested = true;
    /** has accessibility service setting requested */
    private boolean serviceRequested = true;
    /** has google credential setting requested */
    private boolean signInRequested = true;

    /**
     * Reuses one dialog instance and shows nothing once the activity is finishing.
     */
    private void displayMissingOverlaySettingDialog() {
        if (isFinishing())
            return;
        if (missingOverlaySettingDialog == null) {
            missingOverlaySettingDialog = new MissingOverlaySettingDialogFragment();
        }
        missingOverlaySettingDialog.show(getSupportFragmentManager(), "MissingOverlaySettingDialogFragment");
    }

    private void displayMissingAccessibilitySettingDialog() {
        if (isFinishing())
            return;
        if (missingAccessibilitySettingDialog == null) {
            missingAccessibilitySettingDialog = new MissingAccessibilitySettingDialogFragment();
        }
        missingAccessibilitySettingDialog.show(getSupportFragmentManager(), "MissingAccessibilitySettingDialogFragment");
    }

    /**
     * Numbers the needed setting pages consecutively after the intro, in the fixed order overlay,
     * service, account. Example: overlay already granted, service and sign-in needed gives intro
     * 0, overlay -1, service 1, account 2 and nbPages 3.
     */
    private void setPageNumbers() {
        int lastPageNb = 0;

        pageIntroNb = lastPageNb;

        if (needToAllowOverlay()) {
            pageOverlayNb = lastPageNb+1;
            lastPageNb++;
        } else
            pageOverlayNb = -1;

        if (needToActivateService()) {
            pageServiceNb = lastPageNb+1;
            lastPageNb++;
        } else
            pageServiceNb = -1;

        if (needToSignIn()) {
            pageAccountNb = lastPageNb+1;
            lastPageNb++;
        } else
            pageAccountNb = -1;

        nbPages = lastPageNb+1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before the adapter is built, because the adapter copies the page numbers in its
        // constructor.
        setPageNumbers();

        mFocusListeners = new ArrayList<IOnFocusListenable>();
        // Pre-filled with nulls so registerFocusListenable can set any index up to 3 without an
        // IndexOutOfBoundsException.
        for (int i=0; i<maxNbPages; i++) {
            mFocusListeners.add(null);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_main);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.wizard_pager);
        pagerAdapter = new WizardScreenSlidePagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Gives the newly shown page a chance to re-check its setting even though window
                // focus did not change.
                if (mFocusListeners.get(position) != null) {
                    mFocusListeners.get(position).onForceWindowFocusChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so the previous item's enabled state and the next item's title
                // match the new page.
                invalidateOptionsMenu();
            }
        });

        GoogleTokenManager.getInstance().onActivityCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is what lets onUserEmailEvent receive events; onStop undoes it.
        UIBus.getInstance().register(this);
        GoogleTokenManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UIBus.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clear the request flag of the current page once its setting is done
        if (pager.getCurrentItem() == pageOverlayNb && overlayRequested && !needToAllowOverlay()) {
            overlayRequested = false;
        } else if (pager.getCurrentItem() == pageServiceNb && serviceRequested && !needToActivateService()) {
            serviceRequested = false;
        } else if (pager.getCurrentItem() == pageAccountNb && signInRequested && !needToSignIn()) {
            signInRequested = false;
        }
        // Returning from a system settings screen may have changed what is still needed, so
        // Skip/Quit may now become Next/Finish.
        setMenuTitle();
    }

    @Override
    public void registerFocusListenable(IOnFocusListenable listenable) {
        // Places each fragment at its own page's index by type; a type whose page is absent (-1)
        // is ignored.
        if (listenable instanceof WizardIntroFragment) {
            if (pageIntroNb >= 0) {
                mFocusListeners.set(pageIntroNb, listenable);
            }
        } else if (listenable instanceof WizardOverlayFragment) {
            if (pageOverlayNb >= 0) {
                mFocusListeners.set(pageOverlayNb, listenable);
            }
        } else if (listenable instanceof WizardServiceFragment) {
            if (pageServiceNb >= 0) {
                mFocusListeners.set(pageServiceNb, listenable);
            }
        } else if (listenable instanceof WizardAccountFragment) {
            if (pageAccountNb >= 0) {
                mFocusListeners.set(pageAccountNb, listenable);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log(this, "onWindowFocusChanged:" + hasFocus+ " listener:" + mFocusListeners.get(pager.getCurrentItem()));
        // Only the visible page's listener is notified.
        if (mFocusListeners.get(pager.getCurrentItem()) != null) {
            mFocusListeners.get(pager.getCurrentItem()).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Next by default, or Finish when no later page is needed. On a setting page whose setting is
     * still missing, it shows Skip, or Quit if that page is the last one. Example: with intro 0,
     * service 1 and account 2, the user on page 1 has not enabled the service but is signed in, so
     * getNextActivePage returns 3 == nbPages and the title is Quit.
     */
    private void setMenuTitle() {
        if (menu == null)
            return;

        boolean isLastPage;

        int title = R.string.wizard_menu_next;

        if (getNextActivePage() == nbPages) {
            title = R.string.wizard_menu_finish;
            isLastPage = true;
        } else {
            isLastPage = false;
        }

        int page = pager.getCurrentItem();
        // Maps the current page to its kind; absent pages are -1 and never match, so the intro
        // falls to default.
        switch (page == pageOverlayNb ? 1 : page == pageServiceNb ? 2 : page == pageAccountNb ? 3 : 0) {
            case 1:
                if (needToAllowOverlay()) {
                    title = isLastPage ? R.string.wizard_menu_quit : R.string.wizard_menu_skip;
                }
                break;
            case 2:
                if (needToActivateService()) {
                    title = isLastPage ? R.string.wizard_menu_quit : R.string.wizard_menu_skip;
                }
                break;
            case 3:
                if (needToSignIn()) {
                    title = isLastPage ? R.string.wizard_menu_quit : R.string.wizard_menu_skip;
                }
                break;
            default:
                break;
        }

        menu.findItem(R.id.wizard_menu_next).setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.wizard_menu, menu);

        // Previous is disabled on the first page, which is what keeps setPreviousPage from going
        // below 0 through the menu.
        menu.findItem(R.id.wizard_menu_previous).setEnabled(pager.getCurrentItem() > 0);

        this.menu = menu;

        setMenuTitle();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleTokenManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Subscribe
    public void onUserEmailEvent(UserEmailEvent event) {
        Logger.log(this, "Subscribe to " + event);
        // A sign-in finishing while the window already has focus produces no focus change, so the
        // account page is told directly.
        if (pager.getCurrentItem() == pageAccountNb && mFocusListeners.get(pageAccountNb) != null) {
            if (hasWindowFocus()) {
                // If window already has focus, force listener to take action
                mFocusListeners.get(pageAccountNb).onWindowFocusChanged(true);
            }
        }
    }

    /**
     * Steps over setting pages that are no longer needed, so a setting granted meanwhile is
     * skipped. Example: with pages 0–3 on intro, overlay now granted and service still missing,
     * currentPage goes 0→1 and 2 is returned. The checks only chain because the pages always
     * appear in this order.
     */
    private int getNextActivePage() {
        int currentPage = pager.getCurrentItem();

        Logger.log(this, "current page = " + currentPage);

        // add required (and not skipped) page
        if (currentPage == pageOverlayNb - 1) {
            if (needToAllowOverlay()) {
                return pageOverlayNb;
            } else {
                currentPage++;
            }
        }
        if (currentPage == pageServiceNb - 1) {
            if (needToActivateService()) {
                return pageServiceNb;
            } else {
                currentPage++;
            }
        }
        if (currentPage == pageAccountNb - 1) {
            if (needToSignIn()) {
                return pageAccountNb;
            } else {
                currentPage++;
            }
        }

        // May equal nbPages, meaning no page is left.
        return currentPage+1;
    }

    private void setNextPage() {
        int nextActivePage = getNextActivePage();
        Logger.log(this, "nextActivePage = " + nextActivePage);

        // Leaving the wizard: MainActivity is told via the extra not to show it again, and the
        // wizard is finished.
        if (nextActivePage == nbPages) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.putExtra("skip_wizard", true);
            startActivity(intent);
            finish();
        } else
            pager.setCurrentItem(nextActivePage);
    }

    private void setPreviousPage() {
        // No lower bound check; it relies on the previous item being disabled on page 0.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.wizard_menu_next:
                setNextPage();
                return true;
            case R.id.wizard_menu_previous:
                setPreviousPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True if any setting page would be shown.
     */
    public static boolean needToDisplayWizard() {
        return needToSignIn() || needToAllowOverlay() || needToActivateService();
    }

    public static boolean needToAllowOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.log(WizardActivity.class.getSimpleName(), "Settings.canDrawOverlays:" + Settings.canDrawOverlays(App.context.getApplicationContext()));
            // Overlay permission is checked at runtime only from API 23 on.
            return !Settings.canDrawOverlays(App.context.getApplicationContext());
        } else {
            return false; // not concerned for other versions
        }
    }

    public static boolean needToActivateService() {
        // Expected accessibility service id, package name and service name joined by "/", compared
        // against the ids of enabled services.
        String runningService = App.context.getPackageName() + "/" + App.context.getString(R.string.service_name);
        AccessibilityManager accessibilityManager = (AccessibilityManager) App.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        Logger.log(WizardActivity.class.getSimpleName(), "found [" + runningServices.size() + "] running service(s)");

        for (AccessibilityServiceInfo asInfo : runningServices) {
            Logger.log(WizardActivity.class.getSimpleName(), "found running service: " + asInfo.getId());
            if (runningService.equals(asInfo.getId())) {
                return false;
            }
        }
        return true;
    }

    public static boolean needToSignIn() {
        // Signed in means an email is stored in preferences.
        return SharedPreferencesManager.getInstance().getUserEmail() == null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the wizard only from the intro; elsewhere it moves one page back, even onto
        // a setting page already satisfied.
        if (pager.getCurrentItem() == pageIntroNb) {
            // destroy wizard
            super.onBackPressed();
        } else {
            // go back to previous page
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onOverlayButtonPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens this app's own overlay permission screen; below API 23 the button does
            // nothing.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Devices without this settings screen get an explanatory dialog instead.
                displayMissingOverlaySettingDialog();
            }
        }
    }

    @Override
    public void onServiceButtonPressed() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Same fallback for devices lacking the accessibility settings screen.
            displayMissingAccessibilitySettingDialog();
        }
    }

    @Override
    public void onNextPageRequest() {
        // Pages request advancing themselves, but the intro's requests are ignored.
        if (pager.getCurrentItem() > pageIntroNb) {
            setNextPage();
        }
        // do nothing for intro page
    }
}
