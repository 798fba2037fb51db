/*
 * Reports when app verification is turned off, and mitigates active reports when it is on again.
 * evaluate reads the setting through isVerifyAppsEnabled and fetches active
 * GOOGLE_PLAY_PROTECT_DISABLED threats. It sends one detection to Zcloud only if none is active;
 * otherwise, once verification is on, it marks each active threat mitigated.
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

public class GoogleVerifyAppsCheck extends ThreatCheck {
    private void log(String msg) {
        Logger.logInfo("GoogleVerifyApps: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.GOOGLE_PLAY_PROTECT_DISABLED;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // The event itself is ignored; each call re-evaluates the current setting.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkVerifyApps()");
        boolean isEnabled = isVerifyAppsEnabled(context);
        log("\tisEnabled=" + isEnabled);
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.GOOGLE_PLAY_PROTECT_DISABLED);
        if (!isEnabled) {
            // only add threat asset if there is not an existing un-mitigated GOOGLE_PLAY_PROTECT_DISABLED threat
            if (threats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED)
                        .build();

                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetected)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
        } else {
            // Runs only when verification is on; each still-active threat of this type is closed.
            for (Threat t : threats) {
                log("\tMitigating...");
                t.setMitigated(context);
            }
        }
    }

    //****************************
    //* H E L P E R   M E T H O D S
    //****************************

    /* Google Play Protect
     *  - global: package_verifier_user_consent
     *  - secure (before API 17): verifier_enable
     */
    public boolean isVerifyAppsEnabled(Context context) {
        try {
            int globalValue;
            // From API 17 the global package_verifier_user_consent setting is read; earlier levels
            // read the secure verifier_enable setting. Both default to 1, so an absent setting
            // counts as enabled and raises no threat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                globalValue = Settings.Global.getInt(context.getContentResolver(), "package_verifier_user_consent", 1);
            } else {
                globalValue = Settings.Secure.getInt(context.getContentResolver(), "verifier_enable", 1);
            }
            log("checkCurrentValue(): " + globalValue);
            // Only exactly 1 means enabled; 0 or any other stored value, such as -1, returns false
            // and can raise a threat.
            return globalValue == 1;
        } catch (Exception e) {
            log("\tException: " + e);
            // A failed read is treated as disabled.
            return false;
        }
    }
}
