/*
 * Runs on a background thread to list every installed app that has a launch intent, sort the list
 * by label, and pass it to AppsManager.filterAllApps. After that it loads each app's real icon and
 * asks AppsManager to redraw after every icon. Each entry starts with the package manager's
 * default activity icon, because loading real icons is the slow step. Cancellation works through
 * the thread's interrupt flag. When the flag is seen, isCancelled is set and run returns without
 * finishing.
 */
package org.telroro.apptranslator.settings.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telroro.apptranslator.common.Logger;

public class InfoRetrieverTask extends Thread {
    private List<SimpleAppInfo> simpleAppList;

    /**
     * Placeholder icon that extractSimpleInfo gives to every entry. loadIcons later replaces it
     * with each app's own icon.
     */
    private Drawable defaultIcon;
    /**
     * Keyed by package name and filled in step with simpleAppList, so loadIcons can find the
     * ApplicationInfo behind each listed entry.
     */
    private Map<String, ApplicationInfo> appInfoMap;

    private AppsManager appsManager;
    private boolean isCancelled;

    private PackageManager packageManager;

    public InfoRetrieverTask(Context context, AppsManager appsManager) {
        this.simpleAppList = new ArrayList<>();
        this.appInfoMap = new HashMap<>();

        this.isCancelled = false;

        this.packageManager = context.getPackageManager();
        this.defaultIcon = packageManager.getDefaultActivityIcon();

        this.appsManager = appsManager;
    }

    // Simple comparator
    private static final Comparator<SimpleAppInfo> labelComparator = new Comparator<SimpleAppInfo>() {
        @Override
        public int compare(SimpleAppInfo simpleAppInfo, SimpleAppInfo simpleAppInfo2) {
            // Ignores case, so "maps" and "Maps" compare equal and keep their existing order,
            // since Collections.sort is stable.
            return simpleAppInfo.getLabel().compareToIgnoreCase(simpleAppInfo2.getLabel());
        }
    };

    // Create a simple list
    private SimpleAppInfo extractSimpleInfo(ApplicationInfo applicationInfo) {
        String packageName = applicationInfo.packageName;

        String label = applicationInfo.loadLabel(packageManager).toString();

        return new SimpleAppInfo(packageName, label, defaultIcon);
    }


    // Init the different structures
    private void loadInfo() {
        Logger.log(this, "loadInfo");

        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        Logger.log(this, "loaded " + installedApplications.size() + " apps");

        // Test if the thread was cancelled
        if (Thread.interrupted()) {
            // Thread.interrupted() clears the interrupt flag, so the cancellation is stored here
            // for run to skip icon loading.
            this.isCancelled = true;
            return;
        }

        // Filter the app without a launch intent (obviously) and sort them
        for (ApplicationInfo curAppInfo : installedApplications) {
            // getLaunchIntentForPackage returns null for a package with no launchable activity, so
            // such packages never reach the list or the map.
            if (packageManager.getLaunchIntentForPackage(curAppInfo.packageName) != null) {
                this.appInfoMap.put(curAppInfo.packageName, curAppInfo);
                this.simpleAppList.add(this.extractSimpleInfo(curAppInfo));
            }

            if (Thread.interrupted()) {
                this.isCancelled = true;
                return;
            }
        }

        Collections.sort(this.simpleAppList, InfoRetrieverTask.labelComparator);
        Logger.log(this, "sorted " + this.simpleAppList.size() + " apps");

        // Passes the same SimpleAppInfo objects on, so icons set later in loadIcons appear once
        // the adapter redraws.
        this.appsManager.filterAllApps(this.simpleAppList);
    }

    // Load icons (the most expensive part)
    private void loadIcons() {
        for (SimpleAppInfo appInfo : this.simpleAppList) {

            // Test if the thread was cancelled
            if (Thread.currentThread().isInterrupted()) {
                // Checked before each icon with isInterrupted, which leaves the flag set.
                this.isCancelled = true;
                return;
            }

            // The lookup cannot miss, because each list entry was added together with a map entry
            // for its package name.
            appInfo.setIcon(this.appInfoMap.get(appInfo.getPackageName()).loadIcon(this.packageManager));

            // Notify
            this.appsManager.refreshList();
        }
    }

    // Main to run
    @Override
    public void run() {
        this.loadInfo();
        if (!this.isCancelled) {
            this.loadIcons();
        }
    }
}
