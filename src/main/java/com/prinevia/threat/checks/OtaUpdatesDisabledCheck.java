/*
 * Reports a threat when automatic system updates are turned off in global settings, and mitigates
 * it when they are on again. check reads the setting, then looks at the active
 * OVER_THE_AIR_UPDATES_DISABLED threats. When updates are off, it sends a detection event only if
 * no threat is active. When they are on, it mitigates every active one.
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

public class OtaUpdatesDisabledCheck extends ThreatCheck {
    private static void log(String str) {
        Logger.logInfo("OTAUpdatesDisabled: " + str);
    }

    /**
     * Below API 17 the global setting is not read, so value stays -1 and the result is false. Any
     * exception also gives false.
     */
    public static boolean isOtaUpdatesDisabled(Context context) {
        int value = -1;
        boolean isDisabled = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                value = Settings.Global.getInt(context.getContentResolver(), "ota_disable_automatic_update", -1);
            }
            log("checkCurrentValue(): " + value);
            // 1 = automatic system updates turned off; 0 or unset = on.
            if (value == 1) {
                isDisabled = true;
            }
            return isDisabled;
        } catch (Exception e) {
            log("\tException: " + e);
            return false;
        }
    }

    private void check(Context context) {
        log("checkOTAUpdatesDisabled()");
        boolean isDisabled = isOtaUpdatesDisabled(context);
        log("\tisDisabled=" + isDisabled);
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.OVER_THE_AIR_UPDATES_DISABLED);
        if (isDisabled) {
            // At most one detection is sent while a threat is active, since a repeat run with a
            // threat present sends nothing.
            if (threats.size() == 0) {
                log("\tThreat detected.");
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.OVER_THE_AIR_UPDATES_DISABLED).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
            }
            return;
        }
        // Updates enabled: each active threat is marked mitigated, and an empty list does nothing.
        for (Threat threat : threats) {
            log("\tMitigating...");
            threat.setMitigated(context);
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.OVER_THE_AIR_UPDATES_DISABLED;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        check(context);
    }
}
