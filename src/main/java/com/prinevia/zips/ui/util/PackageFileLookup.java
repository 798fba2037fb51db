package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up what the package manager knows of an installed package.
 */
public class PackageFileLookup {

    /**
     * The app's label, or the package name when the package isn't installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
