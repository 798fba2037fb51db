/*
 * Carries the path of a deleted APK to bus subscribers; of() is the only way to build one, and
 * toString shows the path in the bus log.
 */
package com.prinevia.zips.events2;

public class ApkDeletedEvent {
    private String apkPath;

    private ApkDeletedEvent(String apkPath) {
        this.apkPath = apkPath;
    }

    public static ApkDeletedEvent of(String apkPath) {
        return new ApkDeletedEvent(apkPath);
    }

    public String getApkPath() {
        return apkPath;
    }

    @Override
    public String toString() {
        return "ApkDeletedEvent: " + apkPath;
    }
}
