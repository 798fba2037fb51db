package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

public interface DangerZoneController {
    void start();

    void stop();

    void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener listener);

    void getPointsByBounds(DangerZoneLocation point1, DangerZoneLocation point2, DangerZoneRequestListener listener);

    ScanResult getScanResult(String bssid);

    boolean getIsPrimaryProfile();

    void setIsPrimaryProfile(boolean state);

    boolean getRequestConnectMode();

    void setRequestConnectMode(boolean state);

    boolean getRequestProximityMode();

    void setRequestProximityMode(boolean state);

    void setListener(DangerZoneListener listener);
}
