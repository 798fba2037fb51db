/*
 * Detects rogue Wi-Fi access points by running a decoy-network scan in the background and
 * reporting what it finds to the cloud as threat events. detect checks, in order, that the TRM
 * download date is set, that the cloud is running, that no task is pending or running, that Wi-Fi
 * is on and that the 5000 ms throttle allows a run. It then starts a DecoyNetworkTask with a
 * KarmaResultCallback. That callback calls back into notifyNearbyAccessPoints, isRogueNetwork and
 * notifyRogueAccessPoint. The lock, the running task and lastDetectionTime are static, so the
 * single-task rule and the throttle hold across every KarmaDetector instance.
 */
package com.prinevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class KarmaDetector {

    /**
     * Static monitor for the check-then-start sequence in detect, so two threads on different
     * instances cannot both see no active task and each start one.
     */
    private static final Object lock = new Object();
    /**
     * Last task started by any instance; stays set after it finishes and is only replaced by the
     * next successful start.
     */
    private static DecoyNetworkTask detectionTask = null;
    /**
     * Used by detect's 5000 ms throttle. A value of 0 means the next call that doesn't bypass the
     * throttle is not throttled.
     */
    static long lastDetectionTime;
    /**
     * One callback per detector, handed to each task this instance starts; it reports back through
     * this detector's methods.
     */
    private final DecoyNetworkTask.ResultCallback resultListener = new KarmaResultCallback(this);
    private final WifiManager wifiManager;
    final Context context;

    public KarmaDetector(Context context) {
        this.context = context;
        // Used only by removeDecoyNetwork to delete the decoy's saved configuration.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Sends one ROGUE_ACCESS_POINT event for the given network unless it is whitelisted; it does
     * no de-duplication itself, as KarmaResultCallback skips the call when the stored connected
     * BSSID already matches.
     */
    final void notifyRogueAccessPoint(String bssid, String ssid, int frequency) {
        log("notifyZCloudConnected()");

        String bssidToCheck = "";
        // Under a personal profile the whitelist check gets the real BSSID; otherwise it gets an
        // empty BSSID with the SSID.
        if(ZDetection2.isPersonalProfile()) bssidToCheck = bssid;

        // If the network is whitelisted for this threat - do not report it.
        if(Zips.isNetworkWhitelisted(bssidToCheck, ssid, ThreatType.ROGUE_ACCESS_POINT.getValue())) {
            log("Network is whitelisted for threat: " + ThreatType.ROGUE_ACCESS_POINT.name());
            return;
        }

        ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                        .setBSSID(bssid)
                        .setSSID(ssid)
                        .setFrequency(frequency)
                        .build())
                .build();

        ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(detected)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
    }

    /**
     * Returns true only when Wi-Fi is connected and one of three checks matches, in this order:
     * the SSID equals the decoy name ignoring case; the connected BSSID equals the BSSID the scan
     * saw for the decoy SSID; or the BSSID starts with one of the listed prefixes. For example, if
     * the decoy name is "abcd1234ef567890" and the connected SSID is "ABCD1234EF567890", it
     * returns true before the scan result is consulted.
     */
    boolean isRogueNetwork(final WifiScanResult result) {
        boolean evilWifi = false;

        if (WifiHelper.isWifiConnected(context)) {
            final String wifiSsid = WifiHelper.getSsid(context);
            final String wifiBssid = WifiHelper.getBssid(context);
            final String decoyNetwork = getDecoyNetworkName();

            log("\tCurrentSSID: " + wifiSsid);
            log("\tCurrentBSSID: " + wifiBssid);
            log("\tdecoyNetwork: " + decoyNetwork);

            if (!TextUtils.isEmpty(decoyNetwork)) {
                // Verify if SSID is the decoy network name
                if (!TextUtils.isEmpty(wifiSsid) && !TextUtils.isEmpty(decoyNetwork) && TextUtils.equals(wifiSsid.toLowerCase(), decoyNetwork.toLowerCase())) {
                    log("\tConnected to decoy SSID!");
                    return true;
                }

                // Verify if current BSSID is the same of decoy network's BSSID
                final String decoyBssid = result.getBssidForSsid(decoyNetwork);
                log("\tdecoyBSSID: " + decoyBssid);

                if (!TextUtils.isEmpty(wifiBssid) && !TextUtils.isEmpty(decoyBssid) && TextUtils.equals(wifiBssid.toLowerCase(), decoyBssid.toLowerCase())) {
                    log("\tDecoy BSSID is the same as our BSSID!");
                    return true;
                }
            }

            // Verify if BSSID starts with typical prefixes of a rogue network
            evilWifi = wifiBssid != null && (wifiBssid.startsWith("00:11:22") || wifiBssid.startsWith("02:13:37") || wifiBssid.startsWith("0:13:37") || wifiBssid.startsWith("00:13:37") || wifiBssid.startsWith("00:c0:ca"));

        }
        return evilWifi;
    }

    /**
     * Derives the decoy SSID from the device id by removing hyphens and keeping at most 16
     * characters; for example, "1a2b3c4d-5e6f-7a8b-9c0d" becomes "1a2b3c4d5e6f7a8b". Because the
     * local starts empty, the branch runs on each call, so the name is recomputed and written to
     * the preferences every time and the stored value is not read back here.
     */
    private String getDecoyNetworkName() {
        final SharedPreferences prefs = context.getSharedPreferences("KARMA_DETECT_PREFS", Context.MODE_PRIVATE);
        String decoyNetworkName = "";
        if (TextUtils.isEmpty(decoyNetworkName)) {
            decoyNetworkName = ZDetection2.getDeviceId(context)
                    .replace("-", "");
            if (decoyNetworkName.length() > 16) {
                decoyNetworkName = decoyNetworkName.substring(0, 16);
            }
            prefs.edit().putString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", decoyNetworkName).apply();
        }
        return decoyNetworkName;
    }

    /**
     * Sends one ROGUE_ACCESS_POINT_NEARBY event per scan entry that is neither whitelisted nor
     * already recorded. Recorded BSSIDs live in one comma-joined string stat, and a BSSID counts
     * as recorded if it appears anywhere in that string. For example, with the stat
     * "aa:bb:cc:00:00:01," and a scan holding ...:01 and ...:02, only ...:02 is sent and the stat
     * becomes "aa:bb:cc:00:00:01,aa:bb:cc:00:00:02,".
     */
    void notifyNearbyAccessPoints(WifiScanResult result) {
        boolean propertyChanged = false;

        final String previouslyReported = StatsStore.getStringStat("STAT_ROGUE_NEARBY_WIFI_BSSID");
        final StringBuilder newReported = new StringBuilder();

        for (ScanResult scanResult : result.getResults()) {
            // We have to verify if we have not reported the current access point
            // already to the server. In this way, we will avoid logging the same rogue AP multiple
            // times, and also we will avoid issuing a notification for the same AP multiple times.
            String bssidToCheck = "";
            if(ZDetection2.isPersonalProfile()) bssidToCheck = scanResult.BSSID;

            // If the network is whitelisted for this threat - do not report it.
            if (Zips.isNetworkWhitelisted(bssidToCheck, scanResult.SSID, ThreatType.ROGUE_ACCESS_POINT_NEARBY.getValue())) {
                log("Network is whitelisted for threat: " + ThreatType.ROGUE_ACCESS_POINT_NEARBY.name());
                // Whitelisted entries are not added to the stat, so they are checked again on
                // every later scan.
                continue;
            }

            // Verify if we have notified this Rogue AccessPoint
            if (!previouslyReported.contains(scanResult.BSSID)) {
                newReported.append(scanResult.BSSID).append(",");
                propertyChanged = true;

                log("\tNotify: " + scanResult.BSSID);

                ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                        .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                                .setBSSID(scanResult.BSSID)
                                .setSSID(scanResult.SSID)
                                .setFrequency(scanResult.frequency)
                                .build())
                        .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(detected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            } else {
                log("\tAlready notified: "+scanResult.BSSID);
            }
        }

        // The stat is written only when something new was sent; entries are appended and never
        // pruned here.
        if (propertyChanged) {
            StatsStore.setStringStat("STAT_ROGUE_NEARBY_WIFI_BSSID", previouslyReported + newReported.toString());
        }
    }

    /**
     * Every message goes out under the "KarmaDetect" tag.
     */
    static void log(String log) {
        Logger.logInfo("KarmaDetect", log);
    }

    private static long getLastDetectionTime() {
        return lastDetectionTime;
    }

    /**
     * Looks up the decoy's configured network id through a DecoyNetworkTask that is built with no
     * callback and never executed. Only ids above 0 are removed, and the configuration is saved
     * only after a successful removal.
     */
    public void removeDecoyNetwork() {
        log("removeDecoyNetwork()");
        int networkId = new DecoyNetworkTask(context, getDecoyNetworkName(), null)
                .findDecoyNetworkId();

        if (networkId > 0) {
            if(wifiManager.removeNetwork(networkId)) {
                log("\tRemoved Network: " + networkId);
                wifiManager.saveConfiguration();
            } else {
                log("\tRemoved Network Failed: " + networkId);
            }
        }
    }

    /**
     * Returns true only when a new task was started. bypassLastDetect skips only the 5000 ms
     * throttle; all the other guards still apply.
     */
    public boolean detect(boolean bypassLastDetect) {
        log("detect("+bypassLastDetect+")");
        synchronized (lock) {
            // Bypass check if the TRM is not downloaded yet
            long downloadTIme = StatsStore.getLongStat("STAT_TRM_DOWNLOAD_DATE");
            if (downloadTIme <= 0) {
                log("\tTRM is not downloaded yet.. Do not run check.");
                return false;
            }

            // Bypass check if Not logged-in yet..
            if (!ZDetection2.isCloudRunning()) {
                log("\tNot logged in yet. Do not run check.");
                return false;
            }

            // Check if we are already runnings
            if (detectionTask != null && (detectionTask.getStatus() == AsyncTask.Status.RUNNING || detectionTask.getStatus() == AsyncTask.Status.PENDING)) {
                log("\tdetection task is running already..");
                return false;
            }

            // Bypass if wifi is not enabled..
            if(!WifiHelper.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            // With lastDetectionTime at 0 the difference is the full current time, so the throttle
            // passes. If the last start was at t, a call at t+3000 returns false here, while a
            // call at t+6000 proceeds.
            if (!bypassLastDetect && (System.currentTimeMillis() - getLastDetectionTime()) <= 5000L) {
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }

            log("\tStarting detection task.");
            // Stamped at start; KarmaResultCallback stamps again when a result arrives, or resets
            // the value to 0 on most errors, so the throttle is measured from the latest of these.
            lastDetectionTime = System.currentTimeMillis();
            detectionTask = new DecoyNetworkTask(context, getDecoyNetworkName(), resultListener);
            // The thread pool executor lets this task run in parallel instead of queueing behind
            // other AsyncTasks on the default serial executor.
            detectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        }
    }

}
