package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Marks every currently active threat of the event's type as mitigated.
 */
public class SendMitigateThreatCommand implements ZipsEventHandler {
    private static void logMitigate(String str) {
        Logger.logInfo("SendMitigateThreatCommand: " + str);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) {
        logMitigate("handle:" + module);
        // The type arrives as a number that is cast to int for the lookup.
        ThreatType threatType = ThreatType.getThreatType((int) aIPSEvent.getActionSendMitigateThreat().getThreatType());
        // If no threats of that type are active, nothing changes.
        for (Threat threatToMitigate : ThreatUtil.getActiveThreats(threatType)) {
            logMitigate("\tMitigating: " + threatToMitigate.getThreatType() + "=" + threatToMitigate.getThreatUUID());
            threatToMitigate.setMitigated(context);
        }
    }
}
