/*
 * Reports apps that are active device administrators and mitigates device-admin threats whose app
 * is no longer an admin. On each event, check runs unless Constants.defaultFlag is set. Under a
 * class-wide lock it reads the admin list from DevicePolicyManager. It compares that list with the
 * active DEVICE_ADMIN_ENABLED_APP threats and with the admin package set the previous run saved in
 * default shared preferences. Whitelisted packages and this app's own package are never reported.
 * At the end, the current admin package set is saved for the next run.
 */
package com.prinevia.threat.checks;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.prinevia.AppPackageInfo;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.license.Constants;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceAdminCheck extends ThreatCheck {
    /**
     * Static, so one check body at a time runs across all instances, covering the
     * read-compare-save of the saved admin set.
     */
    private static final Object checkLock = new Object();

    /**
     * commit writes synchronously, so the set is stored before check releases its lock and the
     * next run reads it.
     */
    private void saveAdmins(Context context, Set<String> admins) {
        log("saveAdmins: " + Arrays.toString(admins.toArray()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("admin_apps", admins).commit();
    }

    private void log(String str) {
        Logger.logInfo("DeviceAdminCheck: " + str);
    }

    private void reportThreat(String appPackageName, String appFileHash) {
        log("reportThreat(): " + appPackageName);
        ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP).setAppPackageName(appPackageName).setAppFilehash(appFileHash).build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
    }

    /**
     * Falls back to an empty set before the first save. On the first run, every non-exempt admin
     * therefore takes the new-threat branch.
     */
    private Set<String> getSavedAdmins(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("admin_apps", new HashSet());
    }

    private void check(Context context) {
        log("check():");
        if (Constants.defaultFlag) {
            log("\tdisabled on Release build.");
            return;
        }
        synchronized (checkLock) {
            // The string "device_policy" is the value of Context.DEVICE_POLICY_SERVICE. A null
            // manager returns before saveAdmins, leaving the saved set unchanged.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
            if (devicePolicyManager == null) {
                log("\tNo DevicePolicyManager for this device.");
                return;
            }
            List<ComponentName> currentAdmins = devicePolicyManager.getActiveAdmins();
            List<Threat> existingThreats = ThreatUtil.getActiveThreats(ThreatType.DEVICE_ADMIN_ENABLED_APP);
            Set<String> currentAdminSet = new HashSet();
            // No admins: all unmitigated threats are mitigated, and the empty currentAdminSet is
            // saved below.
            if (currentAdmins == null || currentAdmins.size() == 0) {
                for (Threat threat : existingThreats) {
                    if (!threat.isMitigated()) {
                        threat.setMitigated(context);
                    }
                }
            } else {
                Set<String> savedAdmins = getSavedAdmins(context);
                for (ComponentName comp : currentAdmins) {
                    String packageName = comp.getPackageName();
                    log("Device Admin: " + packageName);
                    AppPackageInfo info = new AppPackageInfo(FileUtil.resolvePackage(packageName));
                    boolean threatAlreadyExists;
                    // This branch covers an admin seen in the last run that is not exempt. It
                    // reports again only when no unmitigated threat for this package exists. For
                    // example, if it was saved and its threat was mitigated, it is reported anew.
                    if (savedAdmins.contains(packageName) && !info.isWhitelisted() && !TextUtils.equals(context.getPackageName(), packageName)) {
                        threatAlreadyExists = false;
                        log("\tAlready processed: " + packageName);
                        for (Threat threat : existingThreats) {
                            if (!threat.isMitigated()) {
                                // The flag is overwritten for each unmitigated threat, and the
                                // loop stops at the first one whose package matches.
                                threatAlreadyExists = threat.getPackageName().equals(packageName);
                                if (threatAlreadyExists) {
                                    break;
                                }
                            }
                        }
                        if (!threatAlreadyExists) {
                            reportThreat(packageName, info.getFileHash());
                        }
                    } else if (info.isWhitelisted() || TextUtils.equals(context.getPackageName(), packageName)) {
                        log("\tWhitelisted: " + packageName);
                    } else {
                        log("\tNew threat: " + packageName);
                        reportThreat(packageName, info.getFileHash());
                    }
                    // Every current admin, exempt or not, enters the set, so its threats are not
                    // mitigated below and it counts as saved next run.
                    currentAdminSet.add(packageName);
                }
                // Threats whose package is no longer an active admin are mitigated.
                for (Threat threat : existingThreats) {
                    log("Existing threat: " + threat.getPackageName());
                    if (currentAdminSet.contains(threat.getPackageName())) {
                        log("\t" + threat.getPackageName() + " is still a valid threat.");
                    } else {
                        log("\tCurrent Admins does not contain " + threat.getPackageName() + " mitigating!");
                        threat.setMitigated(context);
                    }
                }
            }
            // Runs on both branches, so with no admins the saved set is replaced by an empty one.
            saveAdmins(context, currentAdminSet);
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.DEVICE_ADMIN_ENABLED_APP;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        check(context);
    }
}
