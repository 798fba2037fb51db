/*
 * Runs, on a worker thread or executor, the receiver's user-presence, Wi-Fi/connectivity and proxy
 * handlers for one broadcast, in that order, then refreshes the phishing database, logging start
 * and exit around the work.
 */
package com.prinevia;

import android.content.Context;
import android.content.Intent;

import com.prinevia.logging.Logger;
import com.prinevia.zips.Zcloud;

/**
 * Runs the receiver's broadcast checks and updates the phishing database.
 */
class BroadcastCheckTask implements Runnable {
    final Context context;
    final Intent intent;
    final ConnectivityReceiver manager;

    BroadcastCheckTask(ConnectivityReceiver manager, Context context, Intent intent) {
        this.manager = manager;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        ConnectivityReceiver.log("check start.");
        // An exception from any handler or the database update is logged and skips the remaining
        // steps, but the exit log line still runs.
        try {
            manager.checkUserPresent(context, intent);
            manager.handleWifiAndConnectivity(context, intent);
            manager.handleProxyChange(context, intent);

            Zcloud.updatePhishingDB();
        } catch (Exception e) {
            Logger.logErrorException("UnlockAndWifiReceiver: Error receiving broadcast intent", e);
        }
        ConnectivityReceiver.log("check exit.");
    }
}
