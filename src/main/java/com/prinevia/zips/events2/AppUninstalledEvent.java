/*
 * Carries the package name of an uninstalled app to bus subscribers; instances come only from
 * of(), and toString shows the name in the bus log.
 */
package com.prinevia.zips.events2;

public class AppUninstalledEvent {
    private String packageName;

    private AppUninstalledEvent(String packageName) {
        this.packageName = packageName;
    }

    public static AppUninstalledEvent of(String packageName) {
        return new AppUninstalledEvent(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "AppUninstalledEvent: " + packageName;
    }
}
