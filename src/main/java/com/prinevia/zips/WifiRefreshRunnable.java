/*
 * When run, posts the shared WifiChangedEvent instance on the app bus; WifiStateReceiver schedules
 * it after a delay.
 */
package com.prinevia.zips;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.WifiChangedEvent;

class WifiRefreshRunnable implements Runnable {
    final WifiStateReceiver owner;

    WifiRefreshRunnable(WifiStateReceiver incoming) {
        this.owner = incoming;
    }

    @Override
    public void run() {
        ZipsBus.post(WifiChangedEvent.getInstance());
    }
}
