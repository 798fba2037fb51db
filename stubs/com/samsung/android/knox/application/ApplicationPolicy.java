// Stand-in for the Samsung Knox SDK's ApplicationPolicy (com.samsung.android.knox.application):
// records blocked, disabled and uninstalled apps and default handlers.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    public static final Intent OPEN_URL_TASK = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));

    private final Context context;
    public final Set<String> blackList = new HashSet<>();
    public final Set<String> disabled = new HashSet<>();
    public final Set<String> uninstalled = new HashSet<>();
    public final Map<String, ComponentName> defaults = new HashMap<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public void addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
    }

    public void removeAppPackageNameFromBlackList(String packageName) {
        blackList.remove(packageName);
    }

    public void setDefaultApplication(Intent task, ComponentName component) {
        defaults.put(task.toUri(0), component);
    }

    /** Succeeds for a package that is installed and not removed already. */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return uninstalled.add(packageName);
    }

    public void setDisableApplication(String packageName) {
        disabled.add(packageName);
    }

    public void setEnableApplication(String packageName) {
        disabled.remove(packageName);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabled.contains(packageName);
    }
}
