package com.prinevia.logging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages and their APK paths and signing keys, and checks on file paths. The calls
 * that take no Context use the running application's.
 */
public final class FileUtil {

    private FileUtil() {}

    private static Context app() {
        return ActivityThread.currentApplication();
    }

    public static boolean fileExists(String path) {
        return isValidPath(path) && new File(path).exists();
    }

    /** A non-empty absolute path. */
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("/");
    }

    /** The APK of an installed package. */
    public static boolean isInstalledApkPath(String path) {
        if (!isValidPath(path)) {
            return false;
        }
        for (ApplicationInfo info : app().getPackageManager().getInstalledApplications(0)) {
            if (path.equals(info.sourceDir) || path.equals(info.publicSourceDir)) {
                return true;
            }
        }
        return false;
    }

    /** A file in shared storage, where downloads land. */
    public static boolean isDownloadedFilePath(String path) {
        return isValidPath(path) && path.startsWith(Environment.getExternalStorageDirectory().getPath() + "/");
    }

    /** The installed package, or null when it is not installed. */
    public static ApplicationInfo resolvePackage(String packageName) {
        try {
            return app().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApkPath(String packageName) {
        return getApkPath(app(), packageName);
    }

    /** The APK path of an installed package, or null when it is not installed. */
    public static String getApkPath(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package an APK file declares, or null when it can't be read. */
    public static String getPackageNameFromPath(String path) {
        PackageInfo info = app().getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    /** Installed package names; system apps only when asked for. */
    public static List<String> listPackages(Context context, boolean includeSystem) {
        List<String> names = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (includeSystem || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    /** The public keys of the certificates a package is signed with; empty when unknown. */
    public static List<PublicKey> getPublicKeys(Context context, String packageName) {
        List<PublicKey> keys = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                keys.add(factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray())).getPublicKey());
            }
        } catch (Exception e) {
            Logger.logErrorException("getPublicKeys(" + packageName + ")", e);
        }
        return keys;
    }

    /** The SHA-256 of a key's encoding: the form the signature whitelist holds. */
    public static byte[] encodeKey(PublicKey key) {
        return Hashes.sha256(key.getEncoded());
    }
}
