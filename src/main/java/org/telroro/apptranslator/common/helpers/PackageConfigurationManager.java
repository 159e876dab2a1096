/*
 * Keeps each package's translation settings in a map guarded by one lock and mirrors every change
 * to SharedPreferencesManager. The single instance loads the map from the stored package list when
 * it is created. Later changes go through onAppModifiedForTranslation and
 * onAppRemovedFromTranslation, which update the map and the storage together under the lock.
 */
package org.telroro.apptranslator.common.helpers;

import java.util.HashMap;
import java.util.Map;

import org.telroro.apptranslator.settings.common.TranslationTheme;

public class PackageConfigurationManager {

    public static PackageConfigurationManager getInstance () {

        return PackageConfigurationManager.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final PackageConfigurationManager instance = new PackageConfigurationManager();
    }

    private final Object packageConfigurationsLock = new Object();
    /**
     * A package is present only if it was loaded with both languages or added through
     * onAppModifiedForTranslation; getPackageConfiguration returns null for any other package.
     */
    private Map<String, PackageConfiguration> packageConfigurations = new HashMap<>();

    private PackageConfigurationManager() {

        initPackageConfigurations();
    }

    public PackageConfiguration getPackageConfiguration (String packageName) {

        synchronized (packageConfigurationsLock) {
            return packageConfigurations.get(packageName);
        }
    }

    public void onAppRemovedFromTranslation (String packageName) {

        synchronized (packageConfigurationsLock) {
            packageConfigurations.remove(packageName);
            SharedPreferencesManager.getInstance().removePackageForTranslation(packageName);
        }
    }

    public void onAppModifiedForTranslation (String packageName, PackageConfiguration config) {

        synchronized (packageConfigurationsLock) {

            // Whether a package is new is judged from the map, not from storage, so a package
            // stored without languages, and therefore skipped at load, is written with the add
            // call.
            boolean isAdd = !packageConfigurations.containsKey(packageName);
            packageConfigurations.put(packageName, config);

            if (isAdd)
                SharedPreferencesManager.getInstance().addPackageForTranslation(packageName, config);
            else
                SharedPreferencesManager.getInstance().updatePackageForTranslation(packageName, config);
        }
    }

    private void updatePackageConfiguration(String packageName) {

        String srcLang = SharedPreferencesManager.getInstance().getFromLanguage(packageName);
        String toLang = SharedPreferencesManager.getInstance().getToLanguage(packageName);
        boolean enabled = SharedPreferencesManager.getInstance().getEnabled(packageName);
        TranslationTheme theme = SharedPreferencesManager.getInstance().getTheme(packageName);

        // Packages stored without a source or target language are left out of the map.
        if (srcLang != null && toLang != null) {
            synchronized (packageConfigurationsLock) {
                packageConfigurations.put(packageName, new PackageConfiguration(srcLang, toLang, enabled, theme));
            }
        }
    }

    private void initPackageConfigurations () {

        // Only the clear and each later map write are locked; the stored values are read outside
        // the lock.
        synchronized (packageConfigurationsLock) {
            packageConfigurations.clear();
        }

        for (String packageName : SharedPreferencesManager.getInstance().getPackagesForTranslation()) {
            updatePackageConfiguration(packageName);
        }
    }
}
