/*
 * Holds an app's package name, label and icon, and defines the order used by the sorted sets of
 * apps. The order is by label ignoring case, with labelless entries after labelled ones and
 * package name breaking ties. The nested Comparator also accepts nulls and puts them last. The
 * PackageManager constructor fills every field from the installed package, or leaves all of them
 * null when the package is not found.
 */
package org.telroro.apptranslator.settings.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

public class SimpleAppInfo implements Comparable<SimpleAppInfo> {
    private String packageName;
    private String label;

    private Drawable icon;

    // Full constructor
    public SimpleAppInfo(String packageName, String label, Drawable icon) {
        this(packageName, label);
        this.icon = icon;
    }

    public SimpleAppInfo(String packageName, String label) {
        this(packageName);
        this.label = label;
    }

    // Light constructor (just a package name)
    public SimpleAppInfo(String packageName) {
        this.packageName = packageName;
        this.label = null;
        this.icon = null;
    }

    public SimpleAppInfo(PackageManager packageManager, String packageName) {
        this.packageName = null;
        this.label = null;
        this.icon = null;

        ApplicationInfo applicationInfo;

        try {
            // Throws NameNotFoundException when no installed package has this name.
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // All fields stay null, so callers check getPackageName() for null to detect an
            // uninstalled package.
            return;
        }

        this.packageName = packageName;
        this.label = applicationInfo.loadLabel(packageManager).toString();
        this.icon = applicationInfo.loadIcon(packageManager);
    }

    // Get the icon
    public Drawable getIcon() {
        return this.icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    // Get the package name
    public String getPackageName() {
        return packageName;
    }

    // Get the label
    public String getLabel() {
        return this.label;
    }

    // Compare by label, then by package name
    @Override
    public int compareTo(@Nullable SimpleAppInfo simpleAppInfo) {
        // A non-null entry sorts before a null one, matching Comparator below, which puts nulls
        // last.
        if (simpleAppInfo == null) {
            return -1;
        }

        int comp = 0;

        String aLabel = this.getLabel();
        String oLabel = simpleAppInfo.getLabel();

        // Entries without a label go after labelled ones, so a null label compared with "Maps"
        // gives 1.
        if (aLabel == null && oLabel != null) {
            return 1;
        }
        if (aLabel != null && oLabel == null) {
            return -1;
        }

        if (aLabel != null) {
            comp = aLabel.compareToIgnoreCase(oLabel);
        }

        if (comp != 0) {
            return comp;
        }

        // Labels tie when they are equal ignoring case or both null, and then package names
        // decide, case-sensitively. For example, "Maps" in com.a sorts before "maps" in com.b.
        // Only the same label and the same package give 0, which a TreeSet treats as one element.
        return this.getPackageName().compareTo(simpleAppInfo.getPackageName());
    }

    // Comparator
    public static class Comparator implements java.util.Comparator<SimpleAppInfo> {
        @Override
        public int compare(SimpleAppInfo o1, SimpleAppInfo o2) {
            // just in case :)
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return o1.compareTo(o2);
            }
        }
    }
}
