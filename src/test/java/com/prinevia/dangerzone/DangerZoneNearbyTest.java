package com.prinevia.dangerzone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.prinevia.ProtoZcloud;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.StatsStore;
import com.prinevia.standin.Console;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * Danger Zone nearby: the console turns Danger Zone on and its policy collects DANGERZONE_NEARBY
 * (both arrive on the engine's thread); when the location moves near a dangerous access point the
 * device sees, the app reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class DangerZoneNearbyTest {

    @After
    public void tearDown() {
        ZDetection2.logout(RuntimeEnvironment.getApplication());
    }

    private static boolean nearbyReported() {
        for (ProtoZcloud.NotificationEnvelope event : Console.events()) {
            if (event.getZipsEvent().getThreatDetected().getType() == ZipsZcloud.threat_type.DANGERZONE_NEARBY) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void movingNearADangerousAccessPointIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Console.set("app.dangerzone", "true");
        Console.set("http.standins", "true");
        Console.set("http.port", "0");
        Console.set("dangerzone.points", "Free Cafe|AA:BB:CC:00:11:22|48.8584|2.2945|true");
        // the device's Wi-Fi scan sees the access point
        ScanResult seen = new ScanResult();
        seen.SSID = "Free Cafe";
        seen.BSSID = "aa:bb:cc:00:11:22";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));

        ZDetection2.loginWithActivationLink(context, "standin-activation-1", "https://acceptor.test/srx");
        for (int i = 0; i < 200 && !StatsStore.getBooleanStat("STAT_DANGERZONE_ENABLED", false); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Console.awaitIdle();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();

        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(48.8585);
        near.setLongitude(2.2946);
        near.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
        for (int i = 0; i < 200 && !nearbyReported(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(nearbyReported());
    }
}
