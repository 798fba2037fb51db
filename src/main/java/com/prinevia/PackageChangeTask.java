/*
 * Runs one package-change intent for a PackageChangeReceiver. An added action goes to handleAdded,
 * and a removed or fully-removed action goes to handleRemoved; other actions are ignored. Every
 * run then decrements the receiver's pending count under the PackageChangeReceiver class lock. The
 * task that brings the count to zero shuts down the receiver's executor and sets it to null.
 */
package com.prinevia;

import android.content.Context;
import android.content.Intent;

class PackageChangeTask implements Runnable {
    final PackageChangeReceiver receiver;
    final Intent intent;
    final Context context;

    PackageChangeTask(final PackageChangeReceiver receiver, final Intent intent, final Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            receiver.handleAdded(context, intent);
        }
        else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")
                || intent.getAction().equals("android.intent.action.PACKAGE_FULLY_REMOVED")) {

            receiver.handleRemoved(context, intent);
        }
        // Shut down the executor once no tasks are pending
        synchronized (PackageChangeReceiver.class) {
            // This runs whatever the action was, so each task handed to the executor must have
            // been counted in pendingCount first.
            receiver.pendingCount--;
            if (receiver.pendingCount == 0) {
                receiver.executor.shutdown();
                receiver.executor = null;
            }
        }
    }
}
