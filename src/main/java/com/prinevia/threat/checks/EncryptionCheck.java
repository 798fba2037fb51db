/*
 * Reports when device storage is not encrypted, and mitigates active reports once it is. The state
 * comes from the ro.crypto.state system property, read by reflection on
 * android.os.SystemProperties, so no Context is needed. evaluate then follows the usual
 * detect-or-mitigate steps. It sends one detection to Zcloud only when no ENCRYPTION_NOT_ENABLED
 * threat is active and storage is unencrypted; otherwise, when encrypted, it mitigates each active
 * threat.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.lang.reflect.Method;
import java.util.List;

public class EncryptionCheck extends ThreatCheck {
    static void log(String msg) {
        Logger.logInfo("EncryptionState: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ENCRYPTION_NOT_ENABLED;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        // Only the Context is needed here; the event is not read.
        evaluate(ctx);
    }

    private void evaluate(Context context) {
        log("checkEncryption:");
        boolean isEncryptionEnabled = isEncryptionEnabled();
        log("\tisEncryptionEnabled=" + isEncryptionEnabled);
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.ENCRYPTION_NOT_ENABLED);
        if (!isEncryptionEnabled) {
            // only add threat asset if there is not an existing un-mitigated ENCRYPTION_NOT_ENABLED threat
            if (threats.size() == 0) {
                log("\tEncryption changed to unencrypted.");

                log("\tSending ENCRYPTION_NOT_ENABLED to zCloud");

                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED)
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

    public boolean isEncryptionEnabled() {
        boolean isEnabled = true;
        // Starts empty so that if reflection fails, the state stays empty and the check reports
        // storage as not encrypted.
        String state = "";
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", new Class<?>[]{String.class, String.class});
            // The first argument is ignored because get is static. The second pair element is the
            // default returned when the property is unset, here an empty string.
            state = (String) method.invoke(spClass, new Object[]{"ro.crypto.state", ""});
        } catch (Exception e) {
            Logger.logErrorException("EncryptionState", e);
        }

        // Both an empty state (property unset or the read failed) and the literal "unencrypted"
        // count as disabled. Any other non-empty value, such as "encrypted", leaves isEnabled
        // true.
        if (TextUtils.isEmpty(state) || TextUtils.equals(state, "unencrypted"))
            isEnabled = false;

        return isEnabled;
    }
}
