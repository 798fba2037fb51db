/*
 * Debounces Wi-Fi broadcasts: each broadcast cancels the pending refresh runnable and reschedules
 * it on the owner's handler, so one WifiChangedEvent follows a burst.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WifiStateReceiver extends BroadcastReceiver {
    final WifiHandler owner;
    private final Runnable refreshRunnable = new WifiRefreshRunnable(this);

    WifiStateReceiver(WifiHandler incoming) {
        this.owner = incoming;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiHandler.log("onReceive: " + intent);
        // Cancelling first restarts the wait. Broadcasts at 0 s and 1.5 s give one event at 3.5 s,
        // not two.
        owner.handler.removeCallbacks(refreshRunnable);
        // trigger recompute of wifi events after 2 seconds
        owner.handler.postDelayed(refreshRunnable, owner.delayMillis);
    }
}
