package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.threat.checks.DirtyCowCheck;
import com.prinevia.threat.checks.SafetyNetChecker;
import com.prinevia.threat.checks.SelinuxDisabledCheck;
import com.prinevia.threat.checks.ThreatCheck;
import com.prinevia.logging.Logger;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.ArrayList;

/**
 * Runs a fixed list of tamper checks in insertion order: DirtyCow, SELinux disabled, then the
 * SafetyNet integrity attestation.
 */
public class CheckSystemTamperingCommand implements ZipsEventHandler {

    private final ArrayList<ThreatCheck> checks = new ArrayList<>();

    private void addCheck(ThreatCheck threatCheck) {
        this.checks.add(threatCheck);
    }

    public CheckSystemTamperingCommand() {
        addCheck(new DirtyCowCheck());
        addCheck(new SelinuxDisabledCheck());
        addCheck(new SafetyNetChecker());
    }

    private static void logTampering(String str) {
        Logger.logInfo("CheckSystemTampering: " + str);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_CHECK_SYSTEM_TAMPERING;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) {

        logTampering("handle(): thread=" + Thread.currentThread().getName());

        for (ThreatCheck currentCheck : checks) {
            logTampering(currentCheck.getThreatType() + "check()");
            try {
                currentCheck.dispatch(context, aIPSEvent);
            } catch (Throwable t) {
                Logger.logError("CheckVulnerabilities: " +
                        "Error while checking for system tampering " + currentCheck.getThreatType() + ": " + t.toString());
            }
        }
    }
}
