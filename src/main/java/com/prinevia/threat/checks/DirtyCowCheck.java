/*
 * Watches for a marker file at a fixed path and reports a system tampering threat when it appears.
 * checkDirtyCow compares current presence with the flag stored in the "dirtycow" preferences file
 * and acts only on a change. A change to present sends the threat event, and either change stores
 * the new value. When the file goes away no mitigation is sent; the stored flag is reset, so a
 * later reappearance reports again.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;

public class DirtyCowCheck extends ThreatCheck {
    static void log(String str) {
        Logger.logInfo("DirtyCow: " + str);
    }

    /**
     * Only the existence of the file decides the result.
     */
    public static boolean isDirtyCowPresent(Context context) {
        if (new File("/data/local/tmp/dcow").exists()) {
            log("--> /data/local/tmp/dcow exists");
            return true;
        }
        return false;
    }

    private void checkDirtyCow(Context context) {
        log("--> checkDirtyCow()");
        boolean valueChanged = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("dirtycow", Context.MODE_PRIVATE);
        boolean wasDirtyCowEnabled = sharedPreferences.getBoolean("dirtycow", false);
        boolean isDirtyCowEnabled = isDirtyCowPresent(context);
        // Example: stored false and file present is a change, so the threat is reported and true
        // is stored. On the next run, stored true and still present is no change, so nothing is
        // sent.
        if (wasDirtyCowEnabled != isDirtyCowEnabled) {
            valueChanged = true;
        }
        log("    valueChanged=" + valueChanged);
        log("    isDirtyCowEnabled=" + isDirtyCowEnabled);
        if (valueChanged) {
            if (isDirtyCowEnabled) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.SYSTEM_TAMPERING).setSystemTamperingReasons("Dirtycow detected").setJsonJailbreakReasons("Dirtycow detected").build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
            }
            sharedPreferences.edit().putBoolean("dirtycow", isDirtyCowEnabled).apply();
        }
        log("<-- checkDirtyCow()");
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.SYSTEM_TAMPERING;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        checkDirtyCow(context);
    }
}
