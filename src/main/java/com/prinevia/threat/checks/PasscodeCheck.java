/*
 * Reports when the device has no secure lock screen, and mitigates active reports once one is set.
 * evaluate asks isPasscodeSet, which queries KeyguardManager. If no lock is set, it sends one
 * PASSCODE_NOT_ENABLED detection to Zcloud, provided none is already active. If a lock is set, it
 * marks every active threat of this type mitigated.
 */
package com.prinevia.threat.checks;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class PasscodeCheck extends ThreatCheck {
    static void log(String msg) {
        Logger.logInfo("PasscodeEnabled: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.PASSCODE_NOT_ENABLED;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // No field of the event is read; every event triggers a fresh check.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkPasscode:");

        boolean isPasscodeSet = isPasscodeSet(context);
        log("\tisEnabled=" + isPasscodeSet);


        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.PASSCODE_NOT_ENABLED);
        if (!isPasscodeSet) {
            // only add threat asset if there is not an existing un-mitigated PASSCODE_NOT_ENABLED threat
            if (threats.size() == 0) {
                log("\tThere is no pin/pass set on this device.");
                log("\tSending threat PASSCODE_NOT_ENABLED to zCloud");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED)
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

    public boolean isPasscodeSet(Context context) {
        // A null service falls through to false, which reports a missing passcode.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            // From API 23, either isDeviceSecure or isKeyguardSecure returning true counts as set;
            // API 16 to 22 use isKeyguardSecure alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return (km.isDeviceSecure() || km.isKeyguardSecure());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return km.isKeyguardSecure();
            } else {
                // Below API 16 neither call is used, so the method falls through to false and the
                // device is reported as having no passcode.
                log("\tThis version of Android is too old to check for the presence of a pin/passcode.");
            }
        }
        return false;
    }
}
