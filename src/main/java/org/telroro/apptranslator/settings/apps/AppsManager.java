package org.telroro.apptranslator.settings.apps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.events.PackageConfigurationChangeEvent;
import org.telroro.apptranslator.common.events.PackageConfigurationRemoveEvent;
import org.telroro.apptranslator.common.executors.LocalExecutorService;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.common.view.DetailTextView;
import org.telroro.apptranslator.settings.app.AppActivity;
import org.telroro.apptranslator.settings.apps.dialog.AppArrayAdapter;
import org.telroro.apptranslator.settings.apps.dialog.AppSelectDialogFragment;
import org.telroro.apptranslator.settings.common.TranslationTheme;

/**
 * Keeps the cards of translated apps in appsCardView and the candidate list shown by the add
 * dialog. The context is cast to Activity and FragmentActivity, so it must be one.
 */
public class AppsManager {

    //  UI
    public ViewGroup appsCardView;
    private View appsAddButton;

    // Context
    private Context context;
    /**
     * Cards start at this child index of appsCardView, so the card at set position p is child
     * FIRST_APP_VIEW_INDEX + p. For example, the third app (position 2) is child 4. Adding and
     * removing cards rely on this mapping.
     */
    private static int FIRST_APP_VIEW_INDEX = 2;

    // Data
    public AppArrayAdapter candidateAppsArrayAdaptor;
    /**
     * Ordered by SimpleAppInfo.Comparator, which accepts null and sorts it last.
     */
    private Set<SimpleAppInfo> candidateAppInfoSet;
    private Set<SimpleAppInfo> translatedAppInfoSet = null;

    // Thread
    private Future<?> infoRetriever = null;
    /**
     * Set only on the UI thread, after the adapter has been refilled with real apps. Until then
     * the candidate set holds only the null placeholder, so selections and removals leave it
     * untouched.
     */
    private boolean areCandidateAppsLoaded = false;

    // Listeners
    public DialogInterface.OnClickListener onCandidateAppsListClickListener = null;

    // UI State
    private AppSelectDialogFragment candidateAppsDialog = null;


    // Constructor
    public AppsManager(Context context) {
        this.context = context;

        candidateAppInfoSet = new TreeSet<>(new SimpleAppInfo.Comparator());
        // A single null entry gives the adapter one row before the apps are loaded. Clicks on it
        // are ignored until areCandidateAppsLoaded is true, and filterAllApps clears it.
        candidateAppInfoSet.add(null);
        candidateAppsArrayAdaptor = new AppArrayAdapter(this.context, R.layout.apps_list_snippet, new ArrayList<>(candidateAppInfoSet));

        // Init views and listeners
        this.initViews();
        this.initCandidateAppListListener();
    }

    // Life cycle: OnStart
    public void onStart() {
        // Load apps list asynchronously
        this.infoRetriever = LocalExecutorService.getInstance().submit(new InfoRetrieverTask(this.context, this));
    }

    // Life cycle: onStop
    public void onStop() {
        if (this.infoRetriever != null) {
            // Passing true asks for the running task to be interrupted; the task checks for
            // interruption between steps and stops early.
            this.infoRetriever.cancel(true);
        }
    }

    // Init views without data
    private void initViews() {
        // Retrieve views
        this.appsCardView = (ViewGroup) ((Activity) this.context).findViewById(R.id.apps_view);
        this.appsAddButton = ((Activity) this.context).findViewById(R.id.apps_add_view);

        // Init apps
        this.initTranslatedApps();

        // Update add button
        this.updateAddButton();
    }

    // Add an app
    private void updateAddButton() {
        this.appsAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Activity is finishing
                if (((Activity) context).isFinishing()) {
                    // No dialog fragment is shown on an activity that is finishing.
                    return;
                }

                // No dialog yet
                if (candidateAppsDialog == null) {
                    // Create the dialog
                    candidateAppsDialog = new AppSelectDialogFragment();
                }

                // Dialog is not visible
                if (!candidateAppsDialog.isAdded()) {
                    // isAdded stops a second tap from showing the same fragment instance twice.
                    candidateAppsDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "AppSelectDialogFragment");
                }
            }
        });
    }

    // Create a view for a simpleAppInfo
    private View createAppCardView(final SimpleAppInfo simpleAppInfo) {
        // Retrieve config
        PackageConfiguration packageConfiguration = PackageConfigurationManager.getInstance().getPackageConfiguration(simpleAppInfo.getPackageName());
        // error retrieving package config: ignore
        if (packageConfiguration == null) {
            // Callers treat a null card as "skip this app".
            return null;
        }

        DetailTextView detailTextView = new DetailTextView(this.context);

        detailTextView.setIsLoading(false);
        detailTextView.setTitleText(simpleAppInfo.getLabel());
        detailTextView.setDetailText(String.format(this.context.getString(R.string.apps_detail),
                LanguagesManager.getInstance().getLanguageName(packageConfiguration.fromLanguage),
                LanguagesManager.getInstance().getLanguageName(packageConfiguration.toLanguage)));

        detailTextView.setIconDrawable(simpleAppInfo.getIcon());
        // The package name tag is how the event handlers find this card with findViewWithTag.
        detailTextView.setTag(simpleAppInfo.getPackageName());

        detailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelectActivity(simpleAppInfo.getPackageName());
            }
        });

        detailTextView.setOnTouchListener(new SwipeDismissTouchListener(
                detailTextView,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // Remove app
                        int viewIndex = AppsManager.this.appsCardView.indexOfChild(view);
                        AppsManager.this.removeAppFromTranslatedList(viewIndex);
                    }
                }));

        return detailTextView;
    }


    // Open an Activity to pick languages
    private void showLanguageSelectActivity(String packageName) {
        // Launch activity to choose the language for the package
        Intent languageSelectIntent = new Intent(this.context, AppActivity.class);
        languageSelectIntent.putExtra("package_name", packageName);
        this.context.startActivity(languageSelectIntent);
    }

    // Populate the view with application cards
    private void initTranslatedApps() {
        Logger.log(this, "initTranslatedApps");

        // Retrieve current apps
        this.translatedAppInfoSet = new TreeSet<>(new SimpleAppInfo.Comparator());

        // Copied so the loop does not iterate the preference set directly.
        List<String> packageForTranslation = new ArrayList<>(SharedPreferencesManager.getInstance().getPackagesForTranslation());

        PackageManager packageManager = context.getPackageManager();

        // Transform it in AppInfo
        for (String packageName : packageForTranslation) {
            SimpleAppInfo simpleAppInfo = new SimpleAppInfo(packageManager, packageName);
            // the package is installed
            if (simpleAppInfo.getPackageName() != null) {
                this.translatedAppInfoSet.add(simpleAppInfo);
            }
        }

        // Cards are appended in set order, which keeps child index equal to FIRST_APP_VIEW_INDEX plus
        // set position.
        for (SimpleAppInfo simpleAppInfo : this.translatedAppInfoSet) {
            View view = this.createAppCardView(simpleAppInfo);
            if (view != null) {
                appsCardView.addView(view);
            }
        }
    }

    // Listener for the dialog
    private void initCandidateAppListListener() {
        this.onCandidateAppsListClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int appId) {
                // If the apps are not loaded, just dismiss the dialog
                if (areCandidateAppsLoaded) {
                    addAppToTranslatedSet(appId);
                }

                // the app choice dialog is dismiss
                dialog.dismiss();
            }
        };
    }

    // Util: get the simpleAppInfo from the dialog position (the last one if the position is past the end)
    private SimpleAppInfo get(Set<SimpleAppInfo> set, int appId) {
        // Returns the element at position appId. If appId is past the end it returns the last
        // element, and on an empty set it returns null. For example, with 3 elements, appId 5
        // gives the third one.
        int currentId = 0;
        SimpleAppInfo simpleAppInfo = null;
        for (SimpleAppInfo workSimpleAppInfo : set) {
            simpleAppInfo = workSimpleAppInfo;
            if (currentId == appId) {
                break;
            }
            currentId++;
        }

        return simpleAppInfo;
    }

    // Add the selected app from the dialog to the translated set
    private void addAppToTranslatedSet(int appId) {
        // Update data
        SimpleAppInfo simpleAppInfo = this.get(this.candidateAppInfoSet, appId);

        Logger.log(this, "selected app id " + appId + ": " + simpleAppInfo);

        // Removed from both the set and the adapter so the dialog stops listing the chosen app.
        this.candidateAppInfoSet.remove(simpleAppInfo);
        this.candidateAppsArrayAdaptor.remove(simpleAppInfo);
        this.translatedAppInfoSet.add(simpleAppInfo);

        // Retrieve the item the position of the app in the set
        int pos = 0;
        // Counted after the insert, so pos is the new app's index in the sorted translated set.
        for (SimpleAppInfo workAppInfo : this.translatedAppInfoSet) {
            if (workAppInfo.compareTo(simpleAppInfo) == 0) {
                break;
            } else {
                pos++;
            }
        }

        // Update the preferences
        PackageConfiguration defaultPackageConfiguration = new PackageConfiguration(
                LanguagesManager.getInstance().getDefaultCodeLanguageFrom(),
                LanguagesManager.getInstance().getDefaultCodeLanguageTo(),
                true,
                TranslationTheme.LIGHT
        );

        // The default configuration must be registered before the card is built, because
        // createAppCardView reads it back and returns null without it.
        PackageConfigurationManager.getInstance().onAppModifiedForTranslation(simpleAppInfo.getPackageName(), defaultPackageConfiguration);

        // Also add it to the view
        View simpleAppInfoView = createAppCardView(simpleAppInfo);

        // Add the card, or undo the changes if the view could not be created
        if (simpleAppInfoView != null) {
            // Inserting at FIRST_APP_VIEW_INDEX + pos keeps the card order the same as the set order.
            appsCardView.addView(simpleAppInfoView, AppsManager.FIRST_APP_VIEW_INDEX + pos);

            // Launch the secondary activity to choose a language
            this.showLanguageSelectActivity(simpleAppInfo.getPackageName());
        } else {
            // Undoes the preference change when no card could be built.
            PackageConfigurationManager.getInstance().onAppRemovedFromTranslation(simpleAppInfo.getPackageName());
        }
    }

    // Remove the selected app from the list of translated apps
    public void removeAppFromTranslatedList(int viewIndex) {
        // viewIndex is a child index of appsCardView, not a set position.
        Logger.log(this, "removeAppFromTranslatedList app with viewIndex " + viewIndex);

        // Remove card
        this.appsCardView.removeViewAt(viewIndex);

        // Remove from set and restore it to the dialog
        SimpleAppInfo removedAppInfo = this.get(this.translatedAppInfoSet, viewIndex - FIRST_APP_VIEW_INDEX);

        // Update set
        this.translatedAppInfoSet.remove(removedAppInfo);
        Logger.log(this, "removeAppFromTranslatedList app " + removedAppInfo.getLabel());

        // Update preferences
        PackageConfigurationManager.getInstance().onAppRemovedFromTranslation(removedAppInfo.getPackageName());

        // If the list of apps is not loaded, don't try to update the data model
        if (this.areCandidateAppsLoaded) {
            // The adapter is rebuilt from the sorted set, so the restored app shows up in label
            // order.
            this.candidateAppInfoSet.add(removedAppInfo);
            this.candidateAppsArrayAdaptor.clear();
            this.candidateAppsArrayAdaptor.addAll(this.candidateAppInfoSet);
        }
    }

    // Update set to be displayed in the dialog
    public void filterAllApps(List<SimpleAppInfo> allAppsList) {
        // Runs on the retriever thread. This drops the null placeholder; the adapter itself is
        // only changed on the UI thread below.
        this.candidateAppInfoSet.clear();
        this.candidateAppInfoSet.addAll(allAppsList);

        String packageName = context.getPackageName();
        Set<String> packagesForTranslation = SharedPreferencesManager.getInstance().getPackagesForTranslation();

        // Remove the apps in the translation list and the current app
        Iterator<SimpleAppInfo> it = this.candidateAppInfoSet.iterator();
        while (it.hasNext()) {
            String appPackageName = it.next().getPackageName();

            // Excludes apps already set for translation and this app itself.
            if (packagesForTranslation.contains(appPackageName) || packageName.equals(appPackageName)) {
                it.remove();
            }
        }

        // Notify the adapter on the UI thread
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                candidateAppsArrayAdaptor.clear();
                candidateAppsArrayAdaptor.addAll(candidateAppInfoSet);
                // Set after the adapter holds the real list, so a click never picks the
                // placeholder.
                areCandidateAppsLoaded = true;
            }
        });
    }

    // Simple redraw
    public void refreshList() {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called once per loaded icon from the retriever thread. The adapter holds the
                // same SimpleAppInfo objects, so a redraw shows the new icon.
                candidateAppsArrayAdaptor.notifyDataSetChanged();
            }
        });
    }

    //   Events
    @Subscribe
    public void onPackageConfigurationChangeEvent(PackageConfigurationChangeEvent event) {
        Logger.log(this, "Subscribe to " + event);

        // Get the related view
        DetailTextView view = (DetailTextView) appsCardView.findViewWithTag(event.packageName);
        // No card exists for packages that were never shown or whose config failed to load.
        if (view != null) {
            PackageConfiguration packageConfiguration = PackageConfigurationManager.getInstance().getPackageConfiguration(event.packageName);

            // Update the view
            if (packageConfiguration != null) {
                view.setDetailText(String.format(context.getString(R.string.apps_detail),
                        LanguagesManager.getInstance().getLanguageName(packageConfiguration.fromLanguage),
                        LanguagesManager.getInstance().getLanguageName(packageConfiguration.toLanguage)));
            }
        }
    }

    @Subscribe
    public void onPackageConfigurationRemoveEvent(PackageConfigurationRemoveEvent event) {
        Logger.log(this, "Subscribe to " + event);
        DetailTextView view = (DetailTextView) appsCardView.findViewWithTag(event.packageName);
        // Get the related view
        if (view != null) {
            // Goes through the same removal path as a swipe dismiss.
            removeAppFromTranslatedList(appsCardView.indexOfChild(view));
        }
    }

}
