package com.prinevia.zips.ui.util;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.zips.R;
import com.prinevia.zips.framework.FrameworkUtils;

/**
 * The network facts the screens show, read through WifiHelper with the app's current context.
 */
public class NetworkUIHelper {

    private static Context context() {
        return FrameworkUtils.getContext();
    }

    /**
     * The BSSID of the connected access point; it keys the trusted and ignored networks.
     */
    public static String getWifiAddress() {
        return WifiHelper.getBssid(context());
    }

    /**
     * The SSID without quotes, or the "unknown" text when it can't be read.
     */
    public static String getSsid() {
        String ssid = WifiHelper.getSsid(context());
        return TextUtils.isEmpty(ssid) ? context().getString(R.string.unknown) : ssid;
    }

    public static String getIpAddress() {
        return WifiHelper.getIpAddress(context());
    }

    /**
     * What the connection is when no gateway is known: no Wi-Fi (mobile only), no connectivity,
     * or unknown.
     */
    public static String getNetworkStatusText() {
        switch (WifiHelper.getNetworkType(context())) {
            case 1:
                return context().getString(R.string.no_wifi_connection);
            case 2:
                return context().getString(R.string.no_connectivity);
            default:
                return context().getString(R.string.unknown);
        }
    }

    public static boolean isWifiConnected() {
        return WifiHelper.isWifiConnected(context());
    }

    /**
     * True when mobile data is the connection, i.e. mobile is connected and Wi-Fi is not.
     */
    public static boolean isMobileConnected() {
        return WifiHelper.getNetworkType(context()) == 1;
    }
}
