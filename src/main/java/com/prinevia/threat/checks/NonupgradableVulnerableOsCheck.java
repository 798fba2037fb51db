/*
 * Reports a vulnerable non-upgradeable Android version once each time it becomes vulnerable. The
 * vulnerability flag is read from the "nonupgradable_vulnerable_os" preferences, and this class
 * never writes it. handleEvent compares that flag with the processed flag from the previous event
 * and reports when the device is vulnerable and that value is new. It then copies the
 * vulnerability flag into the processed flag.
 */
package com.prinevia.threat.checks;

import android.content.Context;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class NonupgradableVulnerableOsCheck extends ThreatCheck {
    /**
     * Stores the last vulnerability value seen, not whether a report was sent.
     */
    private void saveProcessedState(Context context, boolean vulnerable) {
        context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).edit().putBoolean("nonupgradable_vulnerable_os_processed", vulnerable).apply();
    }

    private void log(String str) {
        Logger.logInfo("NonupgradableVulnerableOSCheck: " + str);
    }

    private boolean wasProcessed(Context context) {
        return context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).getBoolean("nonupgradable_vulnerable_os_processed", false);
    }

    private boolean isVulnerable(Context context) {
        return context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).getBoolean("nonupgradable_vulnerable_os", false);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        boolean processed = wasProcessed(context);
        boolean vulnerable = isVulnerable(context);
        // Example: vulnerable true and processed false means a report is sent and true is saved.
        // Later, vulnerable false is a change but sends nothing and saves false. Becoming
        // vulnerable again then reports again.
        boolean valueChanged = processed != vulnerable;
        if (valueChanged) {
            log("\tValue changed of the vulnerablity. Checking...");
            if (vulnerable) {
                log("\tThis device OS is nonupgradable_vulnerable -- value changed=" + valueChanged);
                if (valueChanged) {
                    log("\t\tReporting Threat to server.");
                    ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION).build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
                }
            }
        }
        // Saved on every event, whether or not the value changed.
        saveProcessedState(context, vulnerable);
    }
}
