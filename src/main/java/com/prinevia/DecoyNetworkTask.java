package com.prinevia;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Karma (rogue access point) detection: keeps an open network configured under a decoy SSID that
 * no real access point carries, so the device probes for it, then scans. Any access point that
 * answers for the decoy SSID answers every probe: a rogue one.
 */
public class DecoyNetworkTask extends AsyncTask<Void, Void, WifiScanResult> {

    public interface ResultCallback {
        void onResult(WifiScanResult result);
    }

    /** How long the scan is given to collect the answers to the probes. */
    static long scanWaitMillis = 3000L;

    private final Context context;
    private final String decoySsid;
    private final ResultCallback callback;
    private final WifiManager wifiManager;

    public DecoyNetworkTask(Context context, String decoySsid, ResultCallback callback) {
        this.context = context;
        this.decoySsid = decoySsid;
        this.callback = callback;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The id of the configured decoy network, or -1. */
    public int findDecoyNetworkId() {
        List<WifiConfiguration> networks = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (("\"" + decoySsid + "\"").equals(network.SSID)) {
                    return network.networkId;
                }
            }
        }
        return -1;
    }

    @Override
    protected WifiScanResult doInBackground(Void... params) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return result(WifiScanResult.ScanError.WIFI_DISABLED, null);
        }
        int networkId = findDecoyNetworkId();
        if (networkId <= 0) {
            WifiConfiguration decoy = new WifiConfiguration();
            decoy.SSID = "\"" + decoySsid + "\"";
            decoy.hiddenSSID = true;  // probed for by name
            decoy.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(decoy);
        }
        if (networkId <= 0 || !wifiManager.enableNetwork(networkId, false)) {
            return result(WifiScanResult.ScanError.CANT_CREATE_DECOY_NETWORK, null);
        }
        if (!wifiManager.startScan()) {
            return result(WifiScanResult.ScanError.SCAN_FAILED, null);
        }
        try {
            Thread.sleep(scanWaitMillis);
        } catch (InterruptedException e) {
            return result(WifiScanResult.ScanError.SCAN_FAILED, null);
        }
        List<ScanResult> scan = wifiManager.getScanResults();
        if (scan == null || scan.isEmpty()) {
            return result(WifiScanResult.ScanError.EMPTY_SCAN_LIST, null);
        }
        List<ScanResult> answered = new ArrayList<>();
        for (ScanResult result : scan) {
            if (decoySsid.equalsIgnoreCase(result.SSID)) {
                Logger.logInfo("KarmaDetect", "\tanswered for the decoy: " + result.BSSID);
                answered.add(result);
            }
        }
        return result(null, answered);
    }

    /** With the network connected now: the callback checks it for a rogue one. */
    private WifiScanResult result(WifiScanResult.ScanError error, List<ScanResult> answered) {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return new WifiScanResult(error, answered == null ? new ArrayList<ScanResult>() : answered,
                WifiHelper.getBssid(context), WifiHelper.getSsid(context), info == null ? 0 : info.getFrequency());
    }

    @Override
    protected void onPostExecute(WifiScanResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
