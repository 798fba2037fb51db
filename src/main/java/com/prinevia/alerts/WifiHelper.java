/*
 * Reads facts about the device's current Wi-Fi and mobile connection from Android's WifiManager
 * and ConnectivityManager, and resolves NetBIOS names of hosts over UDP. Several getters catch
 * exceptions, log them and return a fallback such as "", "00:00" or "Unknown" instead of throwing.
 * getBssid passes getGatewayIp's result to getSafeBssid when the raw BSSID ends in four zero
 * octets, and getWifiEncryption uses that BSSID to pick a scan result. intToIp turns the packed
 * integers from DhcpInfo and WifiInfo into dotted strings. The static m_netbios_names map is the
 * only shared state and is read by getNetbiosName.
 */
package com.prinevia.alerts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiHelper {
    /**
     * Maps an SSID to a NetBIOS name. A ConcurrentHashMap allows reads and writes from different
     * threads at the same time; this class only reads it.
     */
    static Map<String, String> m_netbios_names = new ConcurrentHashMap<String, String>();

    /**
     * Sends the request to UDP port 137 of ipAddr. Returns the 16 characters at offsets 57 to 72
     * of the first reply that is at least 74 bytes long, trimmed, or null if no such reply
     * arrives. Throws if ipAddr cannot be resolved or the socket cannot be created.
     */
    static String queryNetbiosName(String ipAddr) throws SocketException, UnknownHostException {
        // NetBIOS node status request for the wildcard name "*"
        byte[] buf = new byte[]{
                (byte) 0x82, (byte) 0x28, 0, 0,
                0, 1, 0, 0,
                0, 0, 0, 0,
                0x20, 0x43, 0x4b, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41,
                0x41, 0, 0,
                0x21, 0, 1
        };

        // Every failed attempt uses one of the three tries: a timeout, another IOException, or a
        // reply shorter than 74 bytes. A host that stays silent therefore costs about three times
        // 200 ms.
        int errTolerance = 3;
        int timeout = 200;
        int port = 137;

        // The address is resolved before the socket exists, so an UnknownHostException leaves no
        // socket to close.
        InetAddress group = InetAddress.getByName(ipAddr);
        String name = null;
        DatagramPacket packet;
        DatagramSocket sock = new DatagramSocket();
        // Without this timeout, receive() would block forever on a host that never answers, and
        // the retry loop would never advance.
        sock.setSoTimeout(timeout);

        try {
            // A reply longer than 128 bytes is cut to the buffer size, which still covers the 74
            // bytes the parse needs.
            byte[] inBuf = new byte[128];
            DatagramPacket inPkt = new DatagramPacket(inBuf, inBuf.length, group, port);
            packet = new DatagramPacket(buf, buf.length, group, port);

            for (int errs = 0; errs < errTolerance; errs++) {
                try {
                    sock.send(packet);
                    sock.receive(inPkt);
                    byte[] data = inPkt.getData();
                    // The length check keeps substring(57, 73) inside the received data; a shorter
                    // packet is ignored and the loop tries again.
                    if (data != null && inPkt.getLength() >= 74) {
                        // Decodes the whole buffer and takes characters 57 to 72, a 16-character
                        // field; trim() removes surrounding whitespace. An
                        // UnsupportedEncodingException here is an IOException and is handled
                        // below.
                        name = new String(data, "ASCII").substring(57, 73).trim();
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // no answer yet, try again
                } catch (IOException e) {
                    // Logged, then the loop retries; only a timeout is retried without logging.
                    Logger.logInfoException("Exception resolving netbios for " + ipAddr, e);
                }
            }
        } finally {
            // Closing in finally releases the socket whether the loop found a name, ran out of
            // tries or threw.
            sock.close();
        }
        return name;
    }

    /**
     * Does not block. A cached name for ssid is returned at once; otherwise a NetbiosNameThread is
     * started with both values and "" is returned, so the caller sees a name only on a later call,
     * once the cache holds one. Each uncached call starts another thread. A null bssid or ssid
     * returns "" without any lookup.
     */
    public static String getNetbiosName(String bssid, String ssid) {
        if (bssid == null) return "";
        if (ssid == null) return "";

        // The cache is keyed by SSID alone, so the BSSID has no effect on a hit.
        if (m_netbios_names.containsKey(ssid)) {
            return m_netbios_names.get(ssid);
        }

        Thread t = new NetbiosNameThread(bssid, ssid);

        t.start();

        return "";
    }

    /**
     * Returns 0 when Wi-Fi is connected, 1 when only mobile data is, and 2 otherwise. Wi-Fi is
     * tested first, so with both connected the answer is 0.
     */
    public static int getNetworkType(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return 0;
        } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return 1;
        }
        return 2;
    }

    static void log(String msg) {
        Logger.logInfo("WifiHelper: " + msg);
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /**
     * When the BSSID ends in 00:00:00:00, replaces each of its last four
     * "00" octets with the matching octet of the given IP address, written
     * in hex. Otherwise the BSSID is returned unchanged.
     */
    public static String getSafeBssid(String bssid, String ip) {
        if (TextUtils.isEmpty(bssid)) {
            return bssid;
        }
        if (!bssid.endsWith("00:00:00:00")) {
            return bssid;
        }
        if (TextUtils.isEmpty(ip)) {
            return bssid;
        }
        boolean doIt = false;
        try {
            String[] bssidParts = TextUtils.split(bssid, "[:]");
            String[] ipParts = TextUtils.split(ip, "[.]");
            // Needs more than four BSSID parts and at least four IP parts; otherwise doIt stays
            // false and the input is returned unchanged.
            if (bssidParts.length > 4 && ipParts.length >= 4) {
                for (int i = 1; i <= 4; i++) {
                    // Only a part that is exactly "00" is replaced; a part such as "000", which
                    // still passes the endsWith check above, is left alone.
                    if (bssidParts[bssidParts.length - i].equals("00")) {
                        bssidParts[bssidParts.length - i] = String.format("%02x", Integer.parseInt(ipParts[ipParts.length - i]));
                        doIt = true;
                    }
                }
            }
            if (doIt) {
                return TextUtils.join(":", bssidParts);
            } else {
                return bssid;
            }
        } catch (Exception e) {
            Logger.logInfo("getSafeBSSID: exception occurred=" + e.getMessage());
        }
        return bssid;
    }

    /**
     * Returns the raw BSSID, or, when it ends in four zero octets, that BSSID rewritten from the
     * gateway IP. Returns "00:00" if any step throws, and getRawBssid returns the same value when
     * the Wi-Fi service is missing.
     */
    public static String getBssid(Context ctx) {
        String bssid;
        try {
            bssid = getRawBssid(ctx);
            // A null BSSID passes isEmpty before endsWith is called, so it is returned unchanged.
            if (!TextUtils.isEmpty(bssid) && bssid.endsWith("00:00:00:00")) {
                String gatewayIp = getGatewayIp(ctx);
                bssid = getSafeBssid(bssid, gatewayIp);
            }
            return bssid;
        } catch (Exception e) {
            Logger.logErrorException("Error getting BSSID", e);
        }
        return "00:00";
    }

    /**
     * Unlike getBssid, this applies no zero-octet rewrite.
     */
    private static String getRawBssid(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                return wifi.getConnectionInfo().getBSSID();
            }
        } catch (Exception e) {
            Logger.logErrorException("Error fetching bssid", e);
        }
        return "00:00";
    }

    public static String getGatewayIp(Context ctx) {
        String gatewayIp = "";
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                DhcpInfo dhcp = wifi.getDhcpInfo();
                gatewayIp = intToIp(dhcp.gateway);
            }
        } catch (Exception e) {
            Logger.logErrorException("Error fetching gateway", e);
        }
        return gatewayIp;
    }

    /**
     * Finds the BSSID from getBssid in the latest scan results and returns the first matching
     * entry's capabilities string. "Unknown" covers no association, no Wi-Fi service, no matching
     * entry and any exception.
     */
    public static String getWifiEncryption(Context ctx) {
        try {
            if (isWifiAssociated(ctx)) {
                String bssid = getBssid(ctx);
                WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return "Unknown";
                }
                List<ScanResult> scanList = wifi.getScanResults();
                if (scanList != null) {
                    for (ScanResult scanResult : scanList) {
                        if (bssid.equals(scanResult.BSSID)) {
                            return scanResult.capabilities;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorException("Error fetching encryption", e);
        }
        return "Unknown";
    }

    /**
     * Strips the quote characters from the reported SSID. An empty value, or one containing
     * "unknown" in any letter case, goes to getSsidFallback. A missing service or an exception
     * returns "".
     */
    public static String getSsid(Context ctx) {
        try {
            log("getCurrentSSID()");
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                if (TextUtils.isEmpty(ssid) || ssid.toLowerCase().contains("unknown")) {
                    return getSsidFallback(ctx);
                } else if (!TextUtils.isEmpty(ssid)) {
                    ssid = ssid.replace("\"", "");
                }
                log("\tssid: " + ssid);
                return ssid;
            }
        } catch (Exception e) {
            Logger.logErrorException("Error fetching ssid", e);
        }
        return "";
    }

    /**
     * On API 23 and above, the mask comes from the first IPv4 link address of the active network;
     * below that, it is read from DhcpInfo.netmask. Returns "" when neither source gives a value
     * or an exception occurs.
     */
    public static String getSubnetMask(Context context) {
        String subnet = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (con != null) {
                    Network activeNetwork = con.getActiveNetwork();
                    LinkProperties linkProperties = con.getLinkProperties(activeNetwork);
                    if (linkProperties != null) {
                        for (LinkAddress address : linkProperties.getLinkAddresses()) {
                            // A 4-byte address is IPv4; any other length is skipped.
                            if (address.getAddress().getAddress().length == 4) {
                                // Prefix 0 is skipped because Java reduces an int shift count
                                // modulo 32, so 1 << 32 equals 1 and the mask would come out as
                                // 255.255.255.255.
                                if (address.getPrefixLength() == 0) {
                                    continue;
                                }
                                // Subtraction binds tighter than the shift. For prefix 24, shift =
                                // (1 << 8) - 1 = 255, and ~255 widened to long ends in FFFFFF00,
                                // which the masks below split into 255.255.255.0. Prefix 32 gives
                                // shift 0 and 255.255.255.255.
                                int shift = (1 << 32 - address.getPrefixLength()) - 1;
                                long maskL = ~(shift);
                                subnet = String.format("%d.%d.%d.%d",
                                        (maskL & 0xff000000L) >> 24, (maskL & 0x00ff0000L) >> 16, (maskL & 0xff00L) >> 8, (maskL & 0xffL));
                                break;
                            }
                        }
                    }
                }
            } else {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    DhcpInfo dhcp = wifi.getDhcpInfo();
                    subnet = intToIp(dhcp.netmask);
                }
            }
        } catch (Exception e) {
            Logger.logErrorException("Error fetching subnet", e);
        }
        return subnet;
    }

    /**
     * Returns "" in every case, so getSsid's fallback path always produces an empty SSID.
     */
    private static String getSsidFallback(Context ctx) {
        log("getSSIDFromWifiConfiguration()");
        return "";
    }

    public static String getIpAddress(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            return intToIp(wifi.getConnectionInfo().getIpAddress());
        }
        return "";
    }

    /**
     * True only when the active network is connected Wi-Fi. A connected Wi-Fi that is not the
     * active network gives false here, while getNetworkType would return 0.
     */
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reports whether Wi-Fi is switched on, not whether a network is joined; isWifiAssociated
     * answers that.
     */
    public static boolean isWifiEnabled(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * True when Wi-Fi is enabled and the connection info has a network id other than -1, which
     * WifiInfo uses when no configured network is joined. A missing manager or connection info
     * gives false.
     */
    public static boolean isWifiAssociated(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isAssociated = false;
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    if (info.getNetworkId() != -1) {
                        isAssociated = true;
                    }
                }
            }
        }
        return isAssociated;
    }
}
