package com.prinevia.dangerzone;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.StatsStore;
import com.prinevia.standin.Console;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Danger Zone connected: joining a network the points service lists (listed and given by Android
 * in lower case; the app asks for it in upper case) is reported as DANGERZONE_CONNECTED.
 */
@RunWith(RobolectricTestRunner.class)
public class DangerZoneConnectedTest {

    @After
    public void tearDown() {
        ZDetection2.logout(RuntimeEnvironment.getApplication());
    }

    private static boolean connectedReported() {
        return Console.events().stream().anyMatch(e -> e.getZipsEvent().getThreatDetected().getType() == ZipsZcloud.threat_type.DANGERZONE_CONNECTED);
    }

    @Test
    public void joiningAListedNetworkIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Console.set("app.dangerzone", "true");
        Console.set("http.standins", "true");
        Console.set("http.port", "0");
        Console.set("dangerzone.points", "Free Cafe|aa:bb:cc:00:11:22|48.8584|2.2945|true|ARP_MITM/3/2024-05-01T10:00:00");
        ZDetection2.loginWithActivationLink(context, "standin-activation-1", "https://acceptor.test/srx");
        await(() -> StatsStore.getBooleanStat("STAT_DANGERZONE_ENABLED", false));
        Console.awaitIdle();

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Free Cafe");
        shadowOf(info).setBSSID("aa:bb:cc:00:11:22");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        await(DangerZoneConnectedTest::connectedReported);
        assertTrue(connectedReported());
    }
}
