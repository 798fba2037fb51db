package com.prinevia.alerts;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.prinevia.logging.FileUtil;
import com.prinevia.zips.Zips;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The installed apps signed with a key on the native signature whitelist, by uid and by package
 * name, as of the last refresh (none before the first).
 */
public class SignatureWhitelist {

    public static final SignatureWhitelist instance = new SignatureWhitelist();

    private volatile Set<Integer> uids = Collections.emptySet();
    private volatile Set<String> packages = Collections.emptySet();

    /** Looks at every installed app's signing keys again. */
    public void refresh(Context context) {
        Set<Integer> newUids = new HashSet<>();
        Set<String> newPackages = new HashSet<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            for (PublicKey key : FileUtil.getPublicKeys(context, app.packageName)) {
                if (Zips.isSignatureOnWhitelist(FileUtil.encodeKey(key), true) == 1) {
                    newUids.add(app.uid);
                    newPackages.add(app.packageName);
                    break;
                }
            }
        }
        uids = newUids;
        packages = newPackages;
    }

    public static boolean isUidWhitelisted(int uid) {
        return instance.uids.contains(uid);
    }

    public static boolean isPackageWhitelisted(String packageName) {
        return instance.packages.contains(packageName);
    }
}
