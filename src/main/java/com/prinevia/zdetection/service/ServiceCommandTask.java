package com.prinevia.zdetection.service;

import com.prinevia.cloud.ZDetection2;

/**
 * Runner task that forwards the given string to ZDetection2; the service instance is not used.
 */
class ServiceCommandTask implements Runnable {
    final ZVpnService service;
    final String command;
    ServiceCommandTask(ZVpnService service, String command) {
        this.service = service;
        // The string is passed on as given, with no parsing or null check, on whichever thread
        // runs this task.
        this.command = command;
    }

    @Override
    public void run() {
        ZDetection2.notifyPhishingAlert(command);
    }
}
