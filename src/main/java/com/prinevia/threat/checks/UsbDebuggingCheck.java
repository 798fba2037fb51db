/*
 * Reports when USB debugging is on, and mitigates active reports once it is off. evaluate reads
 * the ADB-enabled flag through isUsbDebuggingEnabled. If debugging is on, it sends one
 * USB_DEBUGGING_ON detection to Zcloud only if none is active, and otherwise just logs that one
 * already exists. If debugging is off, it marks every active threat of this type mitigated.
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

public class UsbDebuggingCheck extends ThreatCheck {

    private void log(String msg) {
        Logger.logInfo("UsbDebugging: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.USB_DEBUGGING_ON;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The event argument is ignored; every event re-reads the flag.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkUsbDebugging()");
        boolean isUsbDebuggingEnabled = isUsbDebuggingEnabled(context);
        log("\tisUsbDebuggingEnabled=" + isUsbDebuggingEnabled);

        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.USB_DEBUGGING_ON);
        if (isUsbDebuggingEnabled) {
            // only add threat asset if there is not an existing un-mitigated USB_DEBUGGING threat
            if (threats.size() == 0) {
                log("\tThreat detected...");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON)
                        .build();

                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);

            } else {
                log("\tAlready have a non-mitigated threat for USB_DEBUGGING.");
            }
        } else {
            // An empty list makes this loop a no-op, so repeated events with debugging off are
            // harmless.
            for (Threat t : threats) {
                log("\tMitigating...");
                t.setMitigated(context);
            }
        }
    }

    //*******************************
    //* H E L P E R   M E T H O D S
    //*******************************
    public boolean isUsbDebuggingEnabled(Context context) {
        try {
            // Below API 17 the flag is read from the secure table, and from API 17 from the global
            // table. Both reads use the same key and a default of 0, so an absent value means off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            } else {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.ADB_ENABLED: " + e);
        }
        // Reached only after an exception: a failed read counts as off, which mitigates active
        // threats.
        return false;
    }

}
