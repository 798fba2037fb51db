package com.prinevia.command;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.service.ZVpnService;

/**
 * Android implementations of the device responses chosen by ReportAttackCommand.
 */
public class ReportAttackImpl extends ReportAttackCommand {

    private static void logImpl(String str, Object... args) {
        Logger.logInfo("ReportAttackImpl: " + str, args);
    }

    @Override
    void disconnectWifi(Context context) {

        logImpl("Running command: Disconnecting wifi");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiManager.setWifiEnabled(false);

        StatsStore.incLongStat("STAT_WIFI_FORCE_DISCONNECT", 1L);

        //remember the network that was force disconnected
        String bssid = WifiHelper.getBssid(context);
        if (bssid != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("disconnected_wifi", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(bssid, true).commit();
        }
    }

    @Override
    void applyNetworkSinkhole(final Context context, final String threatUuid) {

        logImpl("applyNetworkSinkhole for threat " + threatUuid);

        if (ZVpnService.IsRunning) {
            com.prinevia.zdetection.service.ZVpnService.runOnVpnService(context, new NetworkSinkholeRunnable(this, threatUuid));
        } else {
            // Set before the VPN start request, which marks this start as driven by the sinkhole.
            ZVpnService.WasStartedBySinkhole = true;

            ZVpnService.enableLocalVpnAndAskPermission(context, new NetworkSinkholePermissionRunnable(this, threatUuid), null);
        }
    }

    @Override
    void killProcess(Context context, String packageNameToKill, int processToKill) {
        logImpl("killProcess: " + packageNameToKill);

        // A null or empty package name skips the background kill; the pid kill below runs
        // independently.
        if ((packageNameToKill != null) && (!packageNameToKill.equals(""))) {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            logImpl("\tTrying to kill application : ", packageNameToKill);
            activityManager.killBackgroundProcesses(packageNameToKill);
        }

        // Only positive pids are killed; handleEvent passes -1 when the report has no host attack.
        if (processToKill > 0) {
            int pid = processToKill;
            logImpl("\tTrying to kill PID : ", processToKill);
            Process.killProcess(pid);
        }
    }

    @Override
    void disconnectBluetooth() {
        logImpl("Running command: Disconnecting BT");
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null on devices without Bluetooth, and then nothing is done.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        }
    }

}
