/*
 * Reports apps that have accessibility services enabled as threats, and mitigates stored threats
 * for apps that no longer have any. On each event, handleEvent runs check, which does nothing when
 * Constants.defaultFlag is set. Otherwise, under a class-wide lock, it reads the secure settings
 * and collects the distinct non-whitelisted package names from the enabled-services list. It then
 * compares those names with the active ACCESSIBILITY_ENABLED_APP threats. Packages without a
 * threat are reported to the cloud with their file hash, and threats whose package has left the
 * list are marked mitigated.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.AppPackageInfo;
import com.prinevia.license.Constants;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityEnabledCheck extends ThreatCheck {
    /**
     * Static, so the compare-then-report body of check runs one call at a time across every
     * instance of this class.
     */
    private static final Object checkLock = new Object();

    private void log(String str) {
        Logger.logInfo("DeviceAccessibilityCheck: " + str);
    }

    private void reportThreat(String appPackageName, String appFileHash) {
        log("reportThreat(): " + appPackageName);
        ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP).setAppPackageName(appPackageName).setAppFilehash(appFileHash).build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
    }

    /**
     * True only when the secure setting accessibility_enabled reads exactly 1. A missing setting
     * makes getInt throw, and that or any other exception yields false.
     */
    private boolean isAccessibilityEnabled(Context context) {
        boolean result = false;
        try {
            if (Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), "accessibility_enabled") == 1) {
                result = true;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isWhitelistedPackage(String packagePath) {
        return new AppPackageInfo(FileUtil.resolvePackage(packagePath)).isWhitelisted();
    }

    private String getFileHash(String packagePath) {
        return new AppPackageInfo(FileUtil.resolvePackage(packagePath)).getFileHash();
    }

    /**
     * Requires accessibility to be on and the enabled-services setting to be non-empty.
     * TextUtils.isEmpty treats both null and "" as empty, and any exception reads as no services.
     */
    private boolean hasEnabledServices(Context context) {
        boolean hasServices = false;
        if (isAccessibilityEnabled(context)) {
            try {
                if (!TextUtils.isEmpty(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_accessibility_services"))) {
                    hasServices = true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return hasServices;
    }

    /**
     * Splits the colon-separated setting and keeps each package once, skipping whitelisted ones.
     * For example, "com.a/.S1:com.a/.S2:com.b/x.Y" gives [com.a, com.b] when neither is
     * whitelisted. An exception, such as an entry with no '/' where indexOf returns -1, ends the
     * loop and returns the packages gathered so far.
     */
    private List<String> getEnabledServicePackages(Context context) {
        List<String> packages = new ArrayList();
        String name = "";
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        try {
            if (hasEnabledServices(context)) {
                splitter.setString(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_accessibility_services"));
                while (splitter.hasNext()) {
                    String service = splitter.next();
                    // Entries are "package/service"; keep only the package part
                    name = service.substring(0, service.indexOf("/"));
                    if (!packages.contains(name) && !isWhitelistedPackage(name)) {
                        packages.add(name);
                    }
                }
            }
        } catch (Exception e) {
        }
        return packages;
    }

    private void check(Context context) {
        log("check():");
        // When the flag is true, the check returns at once and existing threats stay as they are.
        if (Constants.defaultFlag) {
            log("\tdisabled on Release build.");
            return;
        }
        synchronized (checkLock) {
            List<String> packageNames = getEnabledServicePackages(context);
            List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.ACCESSIBILITY_ENABLED_APP);
            // No enabled service packages: every active threat not yet mitigated is mitigated.
            if (packageNames == null || packageNames.size() == 0) {
                for (Threat threat : threats) {
                    if (!threat.isMitigated()) {
                        threat.setMitigated(context);
                    }
                }
            } else {
                // Packages that already have an active threat go here so they are not reported a
                // second time below.
                List<String> packagesStillValid = new ArrayList();
                for (Threat threat : threats) {
                    log("Existing threat: " + threat.getPackageName());
                    if (packageNames.contains(threat.getPackageName())) {
                        log("\t" + threat.getPackageName() + " is still a valid threat.");
                        packagesStillValid.add(threat.getPackageName());
                    } else {
                        log("\tCurrent Apps does not contain " + threat.getPackageName() + " mitigating!");
                        threat.setMitigated(context);
                    }
                }
                // Example: current packages [a, b] and threats for a and c. The threat for c was
                // mitigated above, a stays valid, and only b is reported.
                for (String packageName : packageNames) {
                    if (!packagesStillValid.contains(packageName)) {
                        reportThreat(packageName, getFileHash(packageName));
                    }
                }
            }
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ACCESSIBILITY_ENABLED_APP;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        check(context);
    }
}
