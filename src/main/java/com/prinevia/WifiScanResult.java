package com.prinevia;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a decoy-network scan: the access points that answered for the decoy SSID, the
 * network connected at scan time, or the error that stopped the scan.
 */
public class WifiScanResult {

    public enum ScanError {EMPTY_SCAN_LIST, CANT_CREATE_DECOY_NETWORK, WIFI_DISABLED, SCAN_FAILED}

    public final ScanError error;
    private final List<ScanResult> results = new ArrayList<>();
    private final String bssid;
    private final String ssid;
    private final int frequency;

    WifiScanResult(ScanError error, List<ScanResult> results, String bssid, String ssid, int frequency) {
        this.error = error;
        this.results.addAll(results);
        this.bssid = bssid;
        this.ssid = ssid;
        this.frequency = frequency;
    }

    public boolean isError() {
        return error != null;
    }

    public boolean hasResults() {
        return !results.isEmpty();
    }

    public List<ScanResult> getResults() {
        return results;
    }

    /** The BSSID that answered for this SSID, or null. */
    public String getBssidForSsid(String ssid) {
        for (ScanResult result : results) {
            if (ssid != null && ssid.equalsIgnoreCase(result.SSID)) {
                return result.BSSID;
            }
        }
        return null;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        return "WifiScanResult{error=" + error + ", answered=" + results.size() + ", bssid=" + bssid
                + ", ssid=" + ssid + ", frequency=" + frequency + "}";
    }
}
