/*
 * Tracks Wi-Fi connects and disconnects through one process-wide instance, keeping a
 * WifiConnection record per BSSID in the detection content provider. onNewWifi looks up the stored
 * record for the BSSID. For a network seen before, it runs gateway, DNS, open-network, rogue
 * access point and danger-zone checks only if the device was never disconnected from that network
 * or was away for at least 5000 ms. For a network never seen before, it runs only the
 * open-network, danger-zone and rogue access point checks. It then saves the record and remembers
 * its BSSID for onWifiDisconnected, which stamps the disconnect time on that record. Both paths
 * schedule a threat-mitigation pass 5000 ms later on one scheduler thread, and each new schedule
 * cancels the pending one. Records are encrypted when stored and decrypted while checked.
 */
package com.prinevia;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiTracker {

    /**
     * The only instance, since the constructor is private.
     */
    public static final WifiTracker instance = new WifiTracker();

    /**
     * Holds the BSSID as stored, the same form onNewWifi uses as its store query key.
     * onWifiDisconnected queries with it and then clears it.
     */
    private String lastWifiBssid = null;
    /**
     * Encrypted BSSID of the last network reported as unsecured; it suppresses repeat reports
     * until a secure network resets it to null.
     */
    private String lastReportedUnsecureBssid = null;

    private WifiTracker() {
    }

    /**
     * A single thread, so two mitigation passes never run at the same time.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle for the most recently scheduled mitigation, used to cancel it when a newer one is
     * scheduled.
     */
    private Future pendingMitigation = null;

    /**
     * Finds the first configured network whose status is CURRENT and reports it once per encrypted
     * BSSID if isSecure says it is open. Any exception ends the check silently, with no report and
     * no log.
     */
    private void checkWifiSecurity(Context context, WifiConnection wifiConnection) {
        final String encryptedBssid = wifiConnection.getEncryptedBssid();
        log("checkWifiSecurity: " + wifiConnection.bssid);
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
                    if (configuration.status == WifiConfiguration.Status.CURRENT) {
                        // Check if this wifi is NOT SECURE
                        if (!isSecure(configuration)) {
                            log("\tWifi is NOT secure! Report threat.");
                            log("\tSSID: " + configuration.SSID);
                            log("\tBSSID: " + configuration.BSSID);
                            log("\tConfig: " + configuration.toString());
                            log("\tlastReportedUnsecureWifi=" + lastReportedUnsecureBssid + " ; wifiConnection.bssid=" + encryptedBssid);

                            // Check if we already reported this unsecure wifi
                            if (lastReportedUnsecureBssid != null && lastReportedUnsecureBssid.equals(encryptedBssid)) {
                                log("\tUnsecure Wifi already reported for network " + encryptedBssid);
                                return;
                            }
                            // Report the event
                            alertOpenConnection(wifiConnection);

                            // Save this bssid to avoid sending more events during this connect
                            lastReportedUnsecureBssid = encryptedBssid;
                        } else {
                            log("\tWifi is secure.");
                            // Wifi is secure, reset the value of this variable
                            lastReportedUnsecureBssid = null;
                        }
                        // Only the first CURRENT configuration is examined.
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Open Connection Event
    private void alertOpenConnection(WifiConnection wifiConnection) {
        // The UNSECURED_WIFI_NETWORK event carries no access point details; a send failure is
        // logged, not thrown.
        log("alertOpenConnection(): " + wifiConnection.bssid);
        try {
            ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                    .build();

            ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(event)
                    .build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        } catch (Exception ex) {
            Logger.logErrorException("Error sending event", ex);
        }
    }

    /**
     * Delayed pass that marks every unmitigated network threat whose BSSID differs from the one
     * connected when the pass runs. connection and peerConnection may each be null.
     */
    private class MitigationRunnable implements Runnable {

        final WifiConnection connection;
        final WifiConnection peerConnection;

        private MitigationRunnable(WifiConnection connection, WifiConnection peerConnection) {
            this.connection = connection;
            this.peerConnection = peerConnection;
        }

        @Override
        public void run() {
            // Read when the pass runs, 5000 ms after it was scheduled, not when it was scheduled.
            String currentBSSID = WifiHelper.getBssid(ZDetection2.getAppContext());

            // request all the Network Threats
            List<Threat> allThreats = ThreatUtil.getAllNetworkThreats();

            if (connection != null) {
                // Decrypts the records in place for setNetworkMitigated and encrypts them again
                // after the loop, leaving them encrypted.
                connection.decrypt();
            }
            if (peerConnection != null) {
                peerConnection.decrypt();
            }

            for (Threat threat : allThreats) {
                if (!threat.isMitigated() && !threat.getBSSID().equals(currentBSSID)) {
                    // Threats of networks other than the current one are marked as mitigated
                    threat.setNetworkMitigated(ZDetection2.getAppContext(), connection, peerConnection);
                }
            }

            if (connection != null) { connection.encrypt(); }
            if (peerConnection != null) { peerConnection.encrypt(); }
        }
    }

    /**
     * cancel(false) stops a pass that has not started yet but does not interrupt one already
     * running. For example, a disconnect at t and a connect at t+2000 leave a single pass at
     * t+7000 that carries the connect's record.
     */
    private void scheduleMitigation(WifiConnection connection, WifiConnection peerConnection) {
        synchronized (this) {
            synchronized (this) {
                if (pendingMitigation != null) {
                    pendingMitigation.cancel(false);
                }
                pendingMitigation = scheduler.schedule(new MitigationRunnable(connection, peerConnection),
                        5000L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Sends a DNS_CHANGE event with the record's stored DNS as the previous value and newDNS1 as
     * the new one; a send failure is logged.
     */
    private void alertDnsChange(WifiConnection wconnection, String newDNS1) {
        try {
            Logger.logInfo("Changed DNS to : " + wconnection.dns1);

            if(!Zips.isNetworkWhitelisted("", "", 17)) {
                ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.DNS_CHANGE)
                        .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                                .setIpBefore(wconnection.dns1)
                                .setIpAfter(newDNS1))
                        .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(detected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } catch (Exception ex) {
            Logger.logErrorException("Error sending event", ex);
        }
    }

    /**
     * Adds the "WifiTracker: " prefix and passes params straight to Logger.
     */
    private static void log(String message, Object... params) {
        Logger.logInfo("WifiTracker: " + message, params);
    }

    /**
     * Any key-management bit from 1 to 7, or a non-null first WEP key, makes the network count as
     * secured; bit 0 and bits above 7 are not consulted.
     */
    public static boolean isSecure(final WifiConfiguration config) {
        // key management bits 1..7 mean the network is secured
        if (config.allowedKeyManagement.get(1)) { return true; }
        if (config.allowedKeyManagement.get(2)) { return true; }
        if (config.allowedKeyManagement.get(3)) { return true; }
        if (config.allowedKeyManagement.get(4)) { return true; }
        if (config.allowedKeyManagement.get(5)) { return true; }
        if (config.allowedKeyManagement.get(6)) { return true; }
        if (config.allowedKeyManagement.get(7)) { return true; }
        // return true if the wep key array isn't null and has a non-null first key
        return config.wepKeys != null && config.wepKeys.length > 0 && config.wepKeys[0] != null;
    }

    static boolean isBlankAddress(final String address) { return address == null	|| address.trim().length() == 0 || address.trim().equals("0.0.0.0"); }

    /**
     * The change alerts use this so that an address missing on either side never counts as a
     * change.
     */
    private static boolean bothAddressesPresent(final String address1, final String address2) { return !isBlankAddress(address1) && !isBlankAddress(address2); }

    /**
     * Sends a GATEWAY_CHANGE event with the record's stored gateway as the previous value and
     * newGW_ as the new one; a send failure is logged.
     */
    private void alertGatewayChange(final WifiConnection wconnection_, final String newGW_) {
        try {
            final ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.GATEWAY_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(wconnection_.gw)
                            .setIpAfter(newGW_))
                    .build();
            final ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(event)
                    .build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        } catch (final Exception ex) {
            Logger.logErrorException("Error sending event", ex);
        }
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    private boolean equalsNullSafe(final String s1, final String s2) {
        return s1 != null && s2 != null ? s1.equals(s2) : s1 == s2;
    }

    /**
     * Stamps the disconnect time on the last connected network's record, saves it, and schedules
     * mitigation with that record as the peer connection. If no BSSID is remembered or no record
     * is found, it schedules mitigation with no connections and returns. If Wi-Fi is still
     * enabled, it reruns rogue access point detection without the throttle.
     */
    void onWifiDisconnected(final Context context) {
        log("Current Wifi disconnected: lastWifiBSSID=" + lastWifiBssid);

        if (lastWifiBssid == null) {
            scheduleMitigation(null, null);
            return;
        }

        final WifiConnection last = InstanceHolder.getInstance().withContext(context)
                .query(ZDetectionProvider.getWifiUri(context).buildUpon().appendPath("bssid").appendPath(lastWifiBssid).build(), WifiConnection.class)
                .get();
        if (last == null) {
            scheduleMitigation(null, null);
            return;
        }

        // onNewWifi measures the reconnect gap against this timestamp.
        last.disconnectTime = System.currentTimeMillis();
        StatsStore.setLongStat("STAT_WIFI_DISCONNECTED", last.disconnectTime);
        ZDetection2.logMessage(ZLogLevel.DEBUG, "WiFi Disconnect: " + last.ssid);

        final ContentValues values = InstanceHolder.getInstance().withEntity(WifiConnection.class).toContentValues(last);
        // The record was loaded from the store, so its _id is used as the update key.
        InstanceHolder.getInstance().withContext(context).update(ZDetectionProvider.getWifiUri(context), values, "_id = ?", last._id.toString());

        scheduleMitigation(null, last);
        if (WifiHelper.isWifiEnabled(context)) {
            new KarmaDetector(context).detect(true);
        }
        // Cleared so a second disconnect with no connect in between takes the early return above.
        lastWifiBssid = null;
    }

    public void onNewWifi(final Context context, final String bssid, final String ssid, final String gw, final String dns1, final String dns2) {
        log("onNewWifi()", "BSSID", bssid, "SSID", ssid, "GW", gw, "DNS1", dns1, "DNS2", dns2);

        // Encrypted right away so its bssid takes the stored form used as the query key below.
        WifiConnection currentWifi = new WifiConnection(bssid, ssid, gw, dns1, dns2);
        log("onNewWifi: " + currentWifi.bssid);
        currentWifi.encrypt();
        log("\tcurrentWifi= " + currentWifi.toString());

        final WifiConnection lastConnection = InstanceHolder.getInstance().withContext(context)
                .query(ZDetectionProvider.getWifiUri(context).buildUpon().appendPath("bssid").appendPath(currentWifi.bssid).build(), WifiConnection.class)
                .get();

        log("lastConnection=" + lastConnection);

        // Keeps the freshly built object for the first-sighting mitigation, because currentWifi is
        // reassigned in the known-network branch.
        WifiConnection finalCurrentWifi = currentWifi;

        if (lastConnection != null) {
            // Decrypted so that the stored addresses compare as plain values against the new ones.
            lastConnection.decrypt();
            log("disconnectTime=" + lastConnection.disconnectTime);

            final long disconnectTimeDistance = System.currentTimeMillis() - lastConnection.disconnectTime;
            log("Time between disconnect: " + disconnectTimeDistance);
            // A disconnect at 10000 followed by a reconnect at 13000 gives a gap of 3000, so the
            // checks are skipped and the disconnect time is kept. A reconnect at 16000 gives 6000,
            // so the checks run and the time is cleared.
            if (lastConnection.disconnectTime == 0L || disconnectTimeDistance >= 5000L) {
                lastConnection.disconnectTime = 0L;
                currentWifi = lastConnection;

                currentWifi.connectTime = System.currentTimeMillis();
                currentWifi.decrypt();
                StatsStore.setLongStat("STAT_WIFI_CONNECTED", currentWifi.connectTime);
                ZDetection2.logMessage(ZLogLevel.DEBUG, "WiFi Connected: " + currentWifi.bssid);
                Logger.logInfo("Wifi connection known");

                String bssidToCheck = "";
                if(ZDetection2.isPersonalProfile()) bssidToCheck = currentWifi.bssid;

                // If the network is whitelisted for this threat - do not report it.
                if (!Zips.isNetworkWhitelisted(bssidToCheck, currentWifi.ssid, ThreatType.GATEWAY_CHANGE.getValue())) {
                    if (bothAddressesPresent(currentWifi.gw, gw) && !equalsNullSafe(currentWifi.gw, gw)) {
                        log("GW changed");
                        // Generate event when GW changed
                        alertGatewayChange(currentWifi, gw);
                    }
                }else{
                    log("\tNetwork is whitelisted for threat type: " + ThreatType.GATEWAY_CHANGE.name());
                }

                // If the network is whitelisted for this threat - do not report it.
                if (!Zips.isNetworkWhitelisted(bssidToCheck, currentWifi.ssid, ThreatType.DNS_CHANGE.getValue())) {
                    if (bothAddressesPresent(currentWifi.dns1, dns1) && !equalsNullSafe(currentWifi.dns1, dns1)) {
                        log("DNS1 changed");
                        // Generate event when DNS1 changed
                        alertDnsChange(currentWifi, dns1);
                    }

                    // DNS2 is compared separately, and each changed server sends its own event.
                    if (bothAddressesPresent(currentWifi.dns2, dns2) && !equalsNullSafe(currentWifi.dns2, dns2)) {
                        log("DNS2 changed");
                        // Generate event when DNS2 changed
                        alertDnsChange(currentWifi, dns2);
                    }
                } else{
                    log("\tNetwork is whitelisted for threat type: " + ThreatType.DNS_CHANGE.name());
                }

                // If the network is whitelisted for this threat - do not report it.
                if (!Zips.isNetworkWhitelisted(bssidToCheck, currentWifi.ssid, ThreatType.UNSECURED_WIFI_NETWORK.getValue())) {
                    // Check whether the network is secured
                    checkWifiSecurity(context, currentWifi);
                } else{
                    log("\tNetwork is whitelisted for threat type: " + ThreatType.UNSECURED_WIFI_NETWORK.name());
                }

                // Run rogue access point detection
                new KarmaDetector(context).detect(true);

                // Failures in the danger-zone check are logged here, so the record is still saved
                // below.
                try {
                    final DangerZoneManager dzController = ((DangerZoneManager)ZDetection.getDangerZoneController(context));
                    if (dzController != null) {
                        if(dzController.getRequestConnectMode()) {
                            dzController.checkConnectedNetwork();
                        }
                    }
                } catch (Exception ex) {
                    log("Exception occurred: " + ex.getMessage());
                }

                scheduleMitigation(currentWifi, null);
            }
            // Both known-network cases save the stored record, which keeps its _id, so a reconnect
            // updates the existing row instead of adding a new one.
            currentWifi = lastConnection;
        } else {
            // network never seen before
            currentWifi.wasAttacked = false;
            // Decrypted so that checkWifiSecurity and the logging work on plain values.
            currentWifi.decrypt();
            checkWifiSecurity(context, currentWifi);

            StatsStore.setLongStat("STAT_WIFI_CONNECTED", currentWifi.connectTime);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "WiFi Connected: " + currentWifi.ssid);

            // This call is not wrapped in a try here, so an exception leaves onNewWifi before the
            // record is stored or lastWifiBssid is set.
            final DangerZoneManager dzController = ((DangerZoneManager)ZDetection.getDangerZoneController(context));
            if (dzController != null) {
               if(dzController.getRequestConnectMode()) {
                   dzController.checkConnectedNetwork();
               }
            }

            new KarmaDetector(context).detect(true);

            scheduleMitigation(finalCurrentWifi, null);
        }

        // Persist the connection
        currentWifi.encrypt();
        // A null _id means the record has never been stored, so it is inserted; otherwise it is
        // updated by _id.
        if (currentWifi._id == null) {
            InstanceHolder.getInstance().withContext(context).put(ZDetectionProvider.getWifiUri(context), currentWifi);
        } else {
            final ContentValues values = InstanceHolder.getInstance().withEntity(WifiConnection.class).toContentValues(currentWifi);
            InstanceHolder.getInstance().withContext(context).update(ZDetectionProvider.getWifiUri(context), values, "_id = ?", currentWifi._id.toString());
        }

        // Remembered in encrypted form, which is the form onWifiDisconnected uses as its query
        // key.
        lastWifiBssid = currentWifi.bssid;
    }
}
