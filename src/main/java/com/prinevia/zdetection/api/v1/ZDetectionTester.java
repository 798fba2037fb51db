/*
 * Simulates threats for testing by building threat-detected events and posting them with
 * Zcloud.notifyZipsEvent under EVENT_THREAT_DETECTED. Plain threats are built from the threat
 * type's value alone. The network variants also carry attacker and gateway IP and MAC addresses
 * taken from a ZSimulatedAttack. removeAllSimulatedThreats undoes the simulation by deleting from
 * the database every stored threat flagged as simulated. The only state the instance shares
 * between calls is the TAG constant used for logging.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.InstanceHolder;
import com.prinevia.ZDetectionSQLOpenHelper;
import com.prinevia.alerts.ThreatEventBuilder;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * The class is used to simulate ZIAP threats and attacks for testing.
 * An instance is created by calling the
 * {@link com.prinevia.zdetection.api.v1.ZDetection#createZDetectionTester()}
 * factory method on the {@link com.prinevia.zdetection.api.v1.ZDetection} class.
 */
public class ZDetectionTester {
    /**
     * Prefix that info puts before each log message, so this class's entries can be picked out of
     * the engine log.
     */
    private static final String TAG = "ZDetectionTester";

    /**
     * Simulates a single type of threat.
     *
     * @param threatType The type of threat to simulate. See {@link com.prinevia.zdetection.api.v1.ThreatType}.
     */
    public void testThreatWithThreatType(com.prinevia.zdetection.api.v1.ThreatType threatType) {
        // Goes through testThreat, so the event carries only the type's value, with no attacker or
        // gateway details.
        testThreat(threatType);
    }

    /**
     * Returns true whether zero or many threats were deleted; the count goes only to the log. Only
     * threats whose isSimulated() is true are deleted, so real detections in the list stay.
     */
    public boolean removeAllSimulatedThreats(Context appContext) {
        //Remove from threat list
        int threatsRemoved = 0;

        // The helper stays open until after the loop because each delete asks it for a writable
        // database.
        ZDetectionSQLOpenHelper zipsOpenHelper = new ZDetectionSQLOpenHelper (appContext);

        for (Threat t : ThreatUtil.getAllThreats()) {
            if (t.isSimulated()) {
                // Each deletion goes through the shared InstanceHolder, bound to this helper's
                // writable database.
                InstanceHolder.getInstance().withDatabase(zipsOpenHelper.getWritableDatabase()).delete(t); //delete the simulated threat from the database
                threatsRemoved++;
            }
        }
        zipsOpenHelper.close();

        // For example, after three simulated threats are deleted this logs
        // "\tremoveAllSimulatedThreats=3".
        info("\tremoveAllSimulatedThreats=" + threatsRemoved);

        return true;
    }


    //Network Attacks
    public void testSSLStripThreat(ZSimulatedAttack simulatedAttack){
        // Every network test follows these steps. A null simulatedAttack leaves all four address
        // fields null instead of throwing. The event is then built from the type's getValue() and
        // posted as EVENT_THREAT_DETECTED.
        ThreatType threatType = ThreatType.SSL_STRIP;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    public void testARPScanThreat(ZSimulatedAttack simulatedAttack) {
        // Same steps as the SSL strip test; only the threat type differs.
        ThreatType threatType = ThreatType.ARP_SCAN;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    //Network Threats
    public void testRogueAccessPointThreat(ZSimulatedAttack simulatedAttack) {
        ThreatType threatType = ThreatType.ROGUE_ACCESS_POINT;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    public void testProxyChangeThreat(ZSimulatedAttack simulatedAttack) {
        ThreatType threatType = ThreatType.PROXY_CHANGE;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    public void testARPMITMThreat(ZSimulatedAttack simulatedAttack) {
        ThreatType threatType = ThreatType.ARP_MITM;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    public void testICMPRedirectThreat(ZSimulatedAttack simulatedAttack){
        ThreatType threatType = ThreatType.ICMP_REDIR_MITM;
        ThreatEventBuilder builder = ThreatEventBuilder.create();
        builder.setAttackerIp(simulatedAttack != null ? simulatedAttack.getIp() : null);
        builder.setAttackerMac(simulatedAttack != null ? simulatedAttack.getMac() : null);
        builder.setGatewayMac(simulatedAttack != null ? simulatedAttack.getGatewayMAC() : null);
        builder.setGatewayIp(simulatedAttack != null ? simulatedAttack.getGatewayIP() : null);
        ZipsZcloud.zIPSEvent event = builder.buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    private void testThreat(com.prinevia.zdetection.api.v1.ThreatType threatType) {
        // Unlike the network tests, this builder takes only the type's value, so no attacker or
        // gateway addresses are attached.
        ZipsZcloud.zIPSEvent event = ThreatEventBuilder.buildThreatEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    private static void info(String fmt, Object... params) {
        // The tag is put before fmt, and params are passed on to Logger.logInfo unchanged.
        Logger.logInfo(TAG + ": " + fmt, params);
    }
}
