/*
 * Reports when developer options are turned on, and mitigates active reports when they are off.
 * evaluate reads the development-settings flag through isDeveloperModeEnabled and fetches active
 * DEVELOPER_OPTIONS_ON threats. It then either sends one detection to Zcloud, when none is active,
 * or marks each active threat mitigated.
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

public class DeveloperModeCheck extends ThreatCheck {
    static void log(String msg) {
        Logger.logInfo("DeveloperMode: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.DEVELOPER_OPTIONS_ON;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The event payload is not used; every event re-checks the flag.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkDeveloperMode:");
        boolean isDeveloperModeEnabled = isDeveloperModeEnabled(context);
        log("\tisDeveloperModeEnabled=" + isDeveloperModeEnabled);
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.DEVELOPER_OPTIONS_ON);
        if (isDeveloperModeEnabled) {
            // only add threat asset if there is not an existing un-mitigated DEVELOPER_OPTIONS_ON threat
            if (threats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected threatDetencted = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON)
                        .build();

                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetencted)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
        } else {
            // When the flag is off, every active threat of this type is mitigated; an empty list
            // makes this loop a no-op.
            for (Threat t : threats) {
                log("\tMitigating...");
                t.setMitigated(context);
            }
        }
    }

    //**********************
    //* H E L P E R S
    //**********************
    public boolean isDeveloperModeEnabled(Context context) {
        try {
            // Below API 17 the flag is read from the secure table, and from API 17 from the global
            // table. Both reads use the same key constant and default to 0, so an absent value
            // means disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            } else {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.DEVELOPMENT_SETTINGS_ENABLED: " + e);
        }
        // Reached only after an exception, so a failed read counts as disabled, which mitigates
        // rather than reports.
        return false;
    }
}
