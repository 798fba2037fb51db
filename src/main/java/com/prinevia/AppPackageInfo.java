package com.prinevia;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.prinevia.alerts.SignatureWhitelist;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Hashes;
import com.prinevia.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.List;

/**
 * One app to scan: an installed package or an APK file (a download), with its file's hashes.
 */
public class AppPackageInfo {
    private final String packageName;
    private final String path;
    private final ApplicationInfo info;

    /** An installed package; null (not installed) gives an app that doesn't exist. */
    public AppPackageInfo(ApplicationInfo info) {
        this.info = info;
        this.packageName = info == null ? null : info.packageName;
        this.path = info == null ? null : info.sourceDir;
    }

    /** An APK file. */
    public AppPackageInfo(String path) {
        this.info = null;
        this.path = path;
        this.packageName = FileUtil.getPackageNameFromPath(path);
    }

    private static Context app() {
        return ActivityThread.currentApplication();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    /** The APK file's name. */
    public String getName() {
        return path == null ? null : new File(path).getName();
    }

    /** The app's label; the package name when it has none. */
    public String getAppName() {
        CharSequence label = info == null ? null : info.loadLabel(app().getPackageManager());
        return TextUtils.isEmpty(label) ? packageName : label.toString();
    }

    public boolean exists() {
        return FileUtil.fileExists(path);
    }

    /** An APK file rather than an installed package. */
    public boolean isDownloaded() {
        return info == null;
    }

    /** Installed apps are looked up by the filter service; downloads are scanned locally. */
    public boolean isFilterScanEnabled() {
        return info != null;
    }

    public boolean isWhitelisted() {
        return packageName != null && SignatureWhitelist.isPackageWhitelisted(packageName);
    }

    /** SHA-256 of the APK, as hex; "" when it can't be read. */
    public String getFileHash() {
        return hash("SHA-256");
    }

    public String getMd5Hash() {
        return hash("MD5");
    }

    /** SHA-256 of the first signing key, as hex; "" when unknown. */
    public String getSignature() {
        List<PublicKey> keys = packageName == null ? null : FileUtil.getPublicKeys(app(), packageName);
        return keys == null || keys.isEmpty() ? "" : Hashes.toHex(FileUtil.encodeKey(keys.get(0)));
    }

    private String hash(String algorithm) {
        if (!exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return Hashes.toHex(digest.digest());
        } catch (Exception e) {
            Logger.logErrorException("AppPackageInfo: hashing " + path, e);
            return "";
        }
    }
}
