/*
 * Click handler on ThreatDetailFragment that turns Wi-Fi off through WifiManager, when that
 * service is available, and then pops the current fragment.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.prinevia.zips.framework.FrameworkUtils;

/**
 * Disables wifi.
 */
class DisableWifiClickListener2 implements View.OnClickListener {

    final ThreatDetailFragment fragment;

    DisableWifiClickListener2(final ThreatDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        WifiManager wifi = (WifiManager) fragment.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifi.setWifiEnabled(false);
        }

        // Pops even when no WifiManager was found.
        FrameworkUtils.getNavigator().popFragment(true);
    }
}
