/*
 * Reports when installing apps from unknown sources is allowed, and mitigates active reports
 * otherwise. evaluate reads the secure INSTALL_NON_MARKET_APPS flag through
 * isUnknownSourcesAllowed. It sends one UNKNOWN_SOURCES_ON detection to Zcloud only if none is
 * active; when installs are not allowed, it marks each active threat mitigated.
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

public class UnknownSourcesCheck extends ThreatCheck {

    private void log(String msg) {
        Logger.logInfo("UnknownSources: " + msg);
    }


    @Override
    public ThreatType getThreatType() {
        return ThreatType.UNKNOWN_SOURCES_ON;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The event is not inspected; the flag is re-read on every call.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkUnknownSources");
        boolean canInstallFromOtherSources = isUnknownSourcesAllowed(context);
        log("\tcanInstallFromOtherSources=" + canInstallFromOtherSources);

        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.UNKNOWN_SOURCES_ON);
        if (canInstallFromOtherSources) {
            // only add threat asset if there is not an existing un-mitigated UNKNOWN_SOURCES_ON threat
            if (threats.size() == 0) {
                log("\tThreat detected...");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON)
                        .build();

                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
        } else {
            // Runs when installs are not allowed, including every call on API 26 and later.
            for (Threat t : threats) {
                log("\tMitigating...");
                t.setMitigated(context);
            }
        }
    }

    //*******************************
    //* H E L P E R   M E T H O D S
    //*******************************
    public boolean isUnknownSourcesAllowed(Context context) {
        // From API 26 the method returns false without reading anything, so on those devices
        // evaluate only ever mitigates existing threats of this type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }
        try {
            // This getInt overload has no default and throws SettingNotFoundException when the
            // value is absent. Only that exception is caught here, so other runtime errors reach
            // the caller.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            log("Settings.Secure.INSTALL_NON_MARKET_APPS: " + e);
            // A missing setting counts as not allowed.
            return false;
        }

    }
}
