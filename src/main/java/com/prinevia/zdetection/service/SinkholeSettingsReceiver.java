/*
 * Broadcast receiver that reloads the VPN service's sinkhole settings on every broadcast it gets,
 * without looking at the intent.
 */
package com.prinevia.zdetection.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SinkholeSettingsReceiver extends BroadcastReceiver {
    final ZVpnService service;
    SinkholeSettingsReceiver(ZVpnService service) {
        this.service = service;
    }
    @Override public void onReceive(Context context, Intent intent) {
        service.reloadSinkholeSettings();
    }
}
