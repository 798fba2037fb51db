/*
 * Handles the BlueBorne vulnerability command by comparing the reported flag with the last flag
 * saved in the private "vulnerable_bb" preferences file. Only a change of state causes an action.
 * A change to vulnerable sends a threat-detected event to the cloud, and a change to not
 * vulnerable marks each active BlueBorne threat as mitigated. The new flag is saved every time, so
 * sending the same value again does nothing more.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class VulnerableBlueBorneCommand implements ZipsCommandHandler {
    @Override
    public ZipsZcloud.zips_command_names getCommandName() {
        return ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE;
    }

    @Override
    public void handleCommand(final Context context, ZipsZcloud.zIPSCommand command, String metaData) {
        log("handle():");
        ZipsZcloud.BlueborneVulnerable blueborneVulnerable = command.getBlueborneVulnerable();
        boolean isVulnerable = blueborneVulnerable.getVulnerable();
        log("\tisVulnerable=" + isVulnerable);


        // The saved flag defaults to false. A first command that reports not vulnerable is
        // therefore no change and does nothing, while a first command that reports vulnerable
        // raises the event.
        boolean wereFlippingTheState = (loadVulnerableState(context) != isVulnerable);

        if (wereFlippingTheState) {
            // The event carries only the threat type, with no other fields set on the builder.
            if (isVulnerable) {
                ZipsZcloud.zEventThreatDetected.Builder bbThreatFound = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE);
                ZipsZcloud.zIPSEvent bbThreatDetectedEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(bbThreatFound.build()).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, bbThreatDetectedEvent);
            } else {
                log("\tChecking for BB threat in logs..");
                // Every active threat of this type is mitigated, so several stored BlueBorne
                // threats are all cleared by one command.
                final List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.BLUEBORNE_VULNERABLE);
                for (Threat threat : activeThreats) {
                    log("\tDeleting the BlueBorne Threat from logs..");
                    threat.setMitigated(context);
                }
            }
        }

        // The save runs after the actions, so if an action throws, the old state is kept and the
        // same command is acted on again the next time it arrives.
        saveVulnerableState(context, isVulnerable);
    }

    private boolean loadVulnerableState(Context context) {
        // The preferences file name and the key are the same string. Load and save must use both
        // identically, or the stored state would never be read back.
        SharedPreferences prefs = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        return prefs.getBoolean("vulnerable_bb", false);
    }

    private void saveVulnerableState(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("vulnerable_bb", status).apply();
    }

    private static void log(String format, Object... args) {
        Logger.logInfo("VulnerableBlueBorneCommand: " + format, args);
    }
}
