/*
 * Reports a threat when SELinux is not enforcing, and mitigates it once it enforces again. check
 * reads /sys/fs/selinux/enforce through isSelinuxDisabled. If SELinux is off, it sends a detection
 * event only when no SELINUX_DISABLED threat is active. Otherwise it mitigates every active one. A
 * missing or unreadable file counts as enforcing.
 */
package com.prinevia.threat.checks;

import android.content.Context;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SelinuxDisabledCheck extends ThreatCheck {
    static void log(String str) {
        Logger.logInfo("SELinuxDisabled: " + str);
    }

    private void check(Context context) {
        log("SELinuxDisabled()");
        boolean disabled = isSelinuxDisabled();
        log("\tselinuxDisabled=" + disabled);
        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.SELINUX_DISABLED);
        // Only one detection is sent while a threat remains active.
        if (disabled) {
            if (threats.size() == 0) {
                log("\tThreat detected.");
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.SELINUX_DISABLED).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
            }
            return;
        }
        // Reached when SELinux reads as enforcing or its state could not be read. Each active
        // threat is then mitigated.
        for (Threat threat : threats) {
            log("\tMitigating...");
            threat.setMitigated(context);
        }
    }

    // SELinux is disabled (permissive) when the enforce file reads 0
    private boolean isSelinuxDisabled() {
        // Only a first line that parses to 0 gives true; "1" gives false. A missing file, a read
        // error or a non-integer line also gives false.
        try {
            File selinuxFile = new File("/sys/fs/selinux/enforce");
            if (selinuxFile.exists()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(selinuxFile)));
                    int val = Integer.parseInt(br.readLine());
                    log("SELinux value : " + val);
                    // The return happens inside the try, so the finally block still closes the
                    // reader before the method returns.
                    return val == 0;
                } catch (Exception ex) {
                    log("Error reading from /sys/fs/selinux/enforce : " + ex);
                } finally {
                    try {
                        assert br != null;
                        br.close();
                    } catch (Exception ex) {
                        log("Error reading from /sys/fs/selinux/enforce : " + ex);
                    }
                }
            }
            // Reached when the file is absent or the read above failed.
            return false;
        } catch (Exception ex) {
            log("SELinuxDisabled: " + ex);
            return false;
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.SELINUX_DISABLED;
    }

    @Override
    protected void handleEvent(Context context, ZipsInternal.zIPSEvent event) {
        check(context);
    }
}
