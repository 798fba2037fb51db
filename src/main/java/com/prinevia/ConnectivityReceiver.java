/*
 * Reacts to wifi-state, connectivity, proxy-change and device-unlock broadcasts by running
 * security checks and reporting state or threats to Zcloud. onReceive drops intents with no
 * action, intents on emulators, and intents that arrive before ZDetection2 is initialized. Any
 * other intent is wrapped, with this receiver and the context, in a BroadcastCheckTask posted to
 * CloudManager with no delay. Each handler method tests the action itself and does nothing for
 * actions it does not handle. Rogue access point state is kept in two StatsStore string stats,
 * which are cleared when wifi is disabled.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.threat.checks.AccessibilityEnabledCheck;
import com.prinevia.threat.checks.DeviceAdminCheck;
import com.prinevia.threat.checks.EncryptionCheck;
import com.prinevia.threat.checks.PasscodeCheck;
import com.prinevia.threat.checks.WifiVulnerabilityCheck;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class ConnectivityReceiver extends BroadcastReceiver {

    void handleWifiAndConnectivity(Context context, Intent intent) {
        // Every action test below calls equals on getAction, so a null action has to return here
        // first.
        if (intent.getAction() == null) {
            log("checkWifiStatus: action is null.");
            return;
        }

        // A missing state extra defaults to WIFI_STATE_UNKNOWN and falls to the last branch, where
        // it is only logged. Enabling wifi starts a KarmaDetector run with false. Disabling clears
        // both rogue BSSID stats so neither stored value carries into the next wifi session.
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
                log("\tRunning Rogue AP check since wifi enabled.");
                new KarmaDetector(context).detect(false);
            } else if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
                log("\tWifi is now disabled. Resetting rogue AP BSSID.");
                StatsStore.setStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", "");
                StatsStore.setStringStat("STAT_ROGUE_NEARBY_WIFI_BSSID", "");
            } else {
                log("\tUnknown State: " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            }
        }

        // The actions are tested one after another rather than with else-if, though a given intent
        // can match only one of them.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The connectivity broadcast carries its NetworkInfo under the "networkInfo" extra.
            NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
            boolean conn = netInfo.isConnected();
            log("Type=" + netInfo.getType() + " isConnected=" + netInfo.isConnected() + netInfo);

            //
            // Notify Zcloud that the connection state has changed.
            //
            Zcloud.setConnectionState(WifiHelper.getNetworkType(context),WifiHelper.getSsid(context),WifiHelper.getBssid(context));

            // Zcloud has already been told the new type, SSID and BSSID for every network type;
            // only wifi events go on to the tracker or the vulnerability check.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Both branches rely on the connected flag read once above from the same
                // NetworkInfo; a disconnect is passed to the single WifiTracker.instance.
                if (!conn) {
                    //
                    // On network disconnect, notify the WifiTracker
                    //
                    WifiTracker.instance.onWifiDisconnected(context);
                } else {

                    // Exceptions from the vulnerability check are caught and logged so they cannot escape
                    // the receiver's task.
                    try {
                        //
                        // Check the connected wifi network for vulnerabilities.
                        //
                        WifiVulnerabilityCheck wifiVulnerabilityCheck = new WifiVulnerabilityCheck();
                        wifiVulnerabilityCheck.dispatch(context, null);
                    } catch (Exception e) {
                        Logger.logErrorException("UnlockAndWifiReceiver", e);
                    }

                }
            }
        }

        // An unlock also starts a KarmaDetector run here, separately from the passcode and related
        // checks in checkUserPresent, which handles the same action.
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Trigger the Karma Detector.
            KarmaDetector detector = new KarmaDetector(context);
            detector.detect(false);
        }
    }



    final void handleProxyChange(Context context, Intent intent) {
        if (intent.getAction() == null) {
            log("checkProxyChanged(): Intent action is null, ignoring");
            return;
        }

        // This is logged for every non-null action, before the action is confirmed to be a proxy
        // change.
        log("Proxy changed event");
        if (intent.getAction().equals(Proxy.PROXY_CHANGE_ACTION)) {
            WifiInfo info = null;
            // WifiManager is taken from the application context. If it or its connection info is
            // missing, both SSID and BSSID fall back to empty strings.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                info = wifiManager.getConnectionInfo();
            }
            // The real BSSID is used only when ZDetection2 reports a personal profile; otherwise
            // the whitelist lookup gets an empty BSSID together with the real SSID.
            String bssid = info == null ? "" : (ZDetection2.isPersonalProfile() ? info.getBSSID() : "");
            String ssid = info == null ? "" : info.getSSID();

            // A network whitelisted for PROXY_CHANGE skips all reporting and only logs.
            boolean isAddressWhitelisted = Zips.isNetworkWhitelisted(bssid, ssid, ThreatType.PROXY_CHANGE.getValue());
            if (!isAddressWhitelisted) {

                Bundle bundle = intent.getExtras();
                String host = "";
                if (bundle != null) {
                    // The extra key and type holding the proxy are not fixed here, so each
                    // non-null extra is probed by reflection for a getHost method. The first value
                    // that answers sets host and ends the loop. A value without such a method
                    // throws; the exception is logged and the search moves to the next key.
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            try {
                                host = value.getClass().getMethod("getHost").invoke(value).toString();
                                log("Proxy changed event", "host", host);
                                break;
                            } catch (Exception e) {
                                Logger.logErrorException("UnlockAndWifiReceiver", e);
                            }
                        }
                    }
                }

                // If the new address is not blank
                if(!WifiTracker.isBlankAddress(host)) {
                    // Notify Zcloud.
                    ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.PROXY_CHANGE)
                            .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                                    .setIpAfter(host))
                            .build();
                    // The PROXY_CHANGE threat, with the new host as IpAfter, is wrapped in a
                    // zIPSEvent and sent as EVENT_THREAT_DETECTED. This happens only when
                    // WifiTracker.isBlankAddress rejects host, which stays empty if no extra
                    // answered getHost.
                    ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
                }
            } else {
                log("Network is whitelisted for threat: " + ThreatType.PROXY_CHANGE.name());
            }
        }
    }

    /**
     * Called when device is unlocked by user
     */
    final void checkUserPresent(Context context, Intent intent) {
        // Unlike the other handlers, a null action here returns without logging.
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            log("\tcheckUserPresent()");

            //
            // Update the passcode, encryption, device admin and accessibility threats.
            //
            try {
                //
                // Notify the application layer that the user has unlocked the device
                //
                Zcloud.notifyScreenOn();

                // Zcloud is notified of the screen being on before any check runs. All four checks
                // share one try block, so an exception in one skips those after it and is only
                // logged.
                PasscodeCheck passCheck = new PasscodeCheck();
                passCheck.dispatch(context, null);

                new EncryptionCheck().dispatch(context, null);

                DeviceAdminCheck adminCheck = new DeviceAdminCheck();
                adminCheck.dispatch(context, null);

                AccessibilityEnabledCheck accessibilityCheck = new AccessibilityEnabledCheck();
                accessibilityCheck.dispatch(context,null);

            } catch (Exception e) {
                log("\tException: " + e);
            }

            //
            // If push token is not registered yet, and user took the device out of
            // secure mode, immediately do a server check.
            //
            if (!StatsStore.getBooleanStat("STAT_PUSH_TOKEN_REGISTERED_V2", false)) {
                log("\t\tReading commands URL on user active.");
                // This runs whether or not the checks above failed. On every unlock until
                // STAT_PUSH_TOKEN_REGISTERED_V2 becomes true, CloudManager.scheduleStart is called
                // with 0.
                CloudManager.getInstance().scheduleStart(0);
            }
        }
    }

    /**
     * Prefixes every message with the receiver's tag and passes params through unchanged to
     * Logger.logInfo.
     */
    static void log(String log, Object... params) {
        Logger.logInfo("UnlockAndWifiReceiver: " + log, params);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        log("onReceive: intent=" + intent + " hashCode=" + hashCode());
        if (intent.getAction() == null) {
            log("Intent action is null, ignoring");
            return;
        }

        // Emulators and an uninitialized ZDetection2 end processing before any task is queued.
        if (ZDetection.isEmulator(context)) {
            log("Device is emulator, ignoring");
            return;
        }

        if (!ZDetection2.isInitialized()) {
            log("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // The task holds this receiver, the context and the intent, and is handed to
        // CloudManager.postDelayed with a delay of 0.
        CloudManager.getInstance().postDelayed(new BroadcastCheckTask(this, context, intent), 0);
    }

}
