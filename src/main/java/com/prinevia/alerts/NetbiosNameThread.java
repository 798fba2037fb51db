package com.prinevia.alerts;

import com.prinevia.logging.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Looks up the NetBIOS name of the connected network's gateway and caches it under the SSID.
 */
class NetbiosNameThread extends Thread {
    private final String bssid;
    private final String ssid;

    NetbiosNameThread(String bssid, String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }

    @Override
    public void run() {
        try {
            String gateway = getDefaultGateway();
            String name = gateway == null ? null : WifiHelper.queryNetbiosName(gateway);
            if (name != null) {
                WifiHelper.m_netbios_names.put(ssid, name);
            }
        } catch (Exception e) {
            Logger.logInfoException("Netbios lookup failed for " + bssid, e);
        }
    }

    /** The default route's gateway from the kernel's routing table (hex, little-endian). */
    private static String getDefaultGateway() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && "00000000".equals(fields[1]) && !"00000000".equals(fields[2])) {
                    return WifiHelper.intToIp((int) Long.parseLong(fields[2], 16));
                }
            }
        }
        return null;
    }
}
