package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.prinevia.location.GeoPoint;

import java.util.List;

public interface DangerZoneListener {
    /** The connected Wi-Fi is a known dangerous access point. */
    void onDangerousConnection(WifiInfo wifiInfo);

    /** Dangerous access points are in range of location. */
    void onDangerousProximity(GeoPoint location, List<ScanResult> dangers);
}
