/*
 * Reports when apps installed over ADB are not verified, and marks those reports mitigated once
 * verification is back on. On each handled event, evaluate re-reads the device setting through
 * isPackageVerificationEnabled and fetches active threats of the same type through ThreatUtil. It
 * then either sends one threat-detected event to Zcloud or mitigates every active threat. A
 * detection is sent only when no active threat of this type exists, so repeated events while the
 * setting stays off send nothing new.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class AdbPackageVerificationCheck extends ThreatCheck {

    private static void log(String msg) {
        Logger.logInfo("ADBPackageVerification: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The incoming event is not inspected; every event triggers a full re-evaluation of the
        // current setting.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkVerifyApps()");
        boolean isEnabled = isPackageVerificationEnabled(context);
        log("\tisEnabled=" + isEnabled);

        // The list is fetched before branching because both branches use it: it gates a new report
        // and supplies the threats to mitigate.
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED);
        if (!isEnabled) {
            if (threats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED)
                        .build();

                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetected)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
        } else {
            for (Threat t : threats) {
                log("\tMitigating...");
                t.setMitigated(context);
            }
        }
    }

    //*******************************
    //* H E L P E R   M E T H O D S
    //*******************************
    public static boolean isPackageVerificationEnabled(Context context) {
        // Starts at 1 so that below API 17, where no setting is read, the method reports
        // verification as enabled.
        int value = 1;

        log("checkCurrentValue(): sdk_int=" + Build.VERSION.SDK_INT);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                log("\tchecking package_verifier_include_adb..");
                // A default of -1 marks this setting as absent and sends control to the fallback
                // below. For example, a stored 0 returns false, while an absent key reads the
                // second setting, which defaults to 1.
                value = Settings.Global.getInt(context.getContentResolver(), "package_verifier_include_adb", -1);
                log("\tvalue: " + value);

                // fall back to verifier_verify_adb_installs when package_verifier_include_adb is not set
                if (value == -1) {
                    log("\tchecking verifier_verify_adb_installs..");
                    value = Settings.Global.getInt(context.getContentResolver(), "verifier_verify_adb_installs", 1);
                    log("\tvalue: " + value);
                }
            }
            return value == 1;
        } catch (Exception e) {
            log("\tException: " + e);
            // Any failure while reading settings counts as disabled, which can raise a threat.
            return false;
        }
    }

}
