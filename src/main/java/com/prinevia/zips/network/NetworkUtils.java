/*
 * Reports whether Wi-Fi is connected right now. It answers false when the connectivity service or
 * the Wi-Fi network info is unavailable.
 */
package com.prinevia.zips.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }
        // devices without Wi-Fi return no network info
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Connected means the network can carry traffic, not merely that Wi-Fi is switched on.
        return wifiInfo != null && wifiInfo.isConnected();
    }
}
