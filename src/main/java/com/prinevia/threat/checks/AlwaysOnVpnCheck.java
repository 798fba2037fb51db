/*
 * Reports when an always-on VPN app is configured, and mitigates the report once none is set. On
 * each event, evaluate reads the secure setting that names the always-on VPN package. If the
 * setting is set, it sends a single threat-detected event to Zcloud, but only when no active
 * threat of this type exists. When the setting is cleared, it marks every active threat mitigated
 * instead.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class AlwaysOnVpnCheck extends ThreatCheck {

    private static void log(String msg) {
        Logger.logInfo("AlwaysOnVPN: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ALWAYS_ON_VPN_APP_SET;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The event argument is ignored; each call re-reads the setting from scratch.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkAlwaysOnVPN()");
        boolean isEnabled = isAlwaysOnVpnSet(context);
        log("\tisEnabled=" + isEnabled);

        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.ALWAYS_ON_VPN_APP_SET);
        if (isEnabled) {
            // The empty-list guard keeps repeated events from reporting the same condition twice.
            if (threats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ALWAYS_ON_VPN_APP_SET)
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

//****************************
//* H E L P E R   M E T H O D S
//****************************

    public static boolean isAlwaysOnVpnSet(Context context) {
        try {
            String packageName = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
            log("checkCurrentValue(): " + packageName);
            // A null or empty package name means no always-on VPN app, so the result is false; any
            // non-empty name counts as set.
            return !TextUtils.isEmpty(packageName);
        } catch (Exception e) {
            log("\tException: " + e);
            // Errors reading the setting yield false, so evaluate mitigates any active threats
            // rather than reporting one.
            return false;
        }
    }


}
