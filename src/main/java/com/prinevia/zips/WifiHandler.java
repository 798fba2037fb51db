/*
 * Registers a Wi-Fi broadcast receiver once and holds the handler and two-second delay that
 * WifiStateReceiver uses to debounce those broadcasts before a Wi-Fi change event is posted.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.prinevia.logging.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Listens for Wi-Fi state changes and posts a delayed Wi-Fi change event.
 */
class WifiHandler {
    /**
     * Bound to the looper of the constructing thread, so the debounced post runs there.
     */
    final Handler handler = new Handler();
    private boolean registered = false;
    /**
     * 2 s = 2000 ms of quiet is required after the last broadcast before the event is posted.
     */
    final long delayMillis = TimeUnit.SECONDS.toMillis(2);
    private final BroadcastReceiver receiver = new WifiStateReceiver(this);
    private Context context;

    WifiHandler(Context context) {
        this.context = context;
    }

    static void log(String message, Object... args) {
        Logger.logInfo("WifiHandler: " + message, args);
    }

    void register() {
        // prevent multiple registrations
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            // Both network connection changes and Wi-Fi on/off changes feed the same receiver and
            // the same debounce.
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, intentFilter);
        }
        // Later calls skip registration, so the receiver is never registered twice.
        registered = true;
    }

    boolean isRegistered() {
        return registered;
    }
}
