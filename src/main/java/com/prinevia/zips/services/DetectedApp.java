package com.prinevia.zips.services;

import java.io.File;

/**
 * An app the manual scan found malicious: its APK, its package and where it came from
 * ("INSTALLED" for an installed app, "DOWNLOADED" for an APK file).
 */
public class DetectedApp {
    private final File file;
    private final String packageName;
    private final String apkSource;

    public DetectedApp(String apkPath, String packageName, String apkSource) {
        this.file = new File(apkPath);
        this.packageName = packageName;
        this.apkSource = apkSource;
    }

    public File getFile() {
        return file;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkSource() {
        return apkSource;
    }

    @Override
    public String toString() {
        return packageName + " (" + apkSource + ": " + file + ")";
    }
}
