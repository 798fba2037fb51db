package com.prinevia;

import static com.prinevia.zips.AppStart.awaitActive;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi changes as Android broadcasts them to the app's receiver (registered once per process, so
 * a class of its own), each giving its threat while the engine notifies the app of the one before.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiChangesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    /** The device joins the network bssid, its gateway and DNS server at gw, or leaves Wi-Fi (null). */
    private void join(String bssid, int gw) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (bssid != null) {
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setSSID("cafe");
        }
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = dhcp.dns1 = gw;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, bssid != null);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachChangeGivesItsThreat() throws InterruptedException {
        AppStart.toDashboard();  // the README's login link
        Console.awaitIdle();
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"cafe\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(open);  // status CURRENT (0)
        join("02:00:00:00:00:01", 0x0101a8c0);  // 192.168.1.1
        awaitActive(ThreatType.UNSECURED_WIFI_NETWORK, 1);
        join(null, 0);
        Thread.sleep(5000);  // the networks left are mitigated 5 s on
        awaitActive(ThreatType.UNSECURED_WIFI_NETWORK, 0);
        join("02:00:00:00:00:01", 0xfe01a8c0);  // 192.168.1.254
        awaitActive(ThreatType.GATEWAY_CHANGE, 1);
        awaitActive(ThreatType.DNS_CHANGE, 1);
        ctx.sendBroadcast(new Intent(Proxy.PROXY_CHANGE_ACTION).putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy("10.0.0.8", 8080)));
        awaitActive(ThreatType.PROXY_CHANGE, 1);
        join("00:11:22:33:44:55", 0x0101a8c0);  // a BSSID prefix of rogue access points
        awaitActive(ThreatType.ROGUE_ACCESS_POINT, 1);
        Console.awaitIdle();
    }
}
