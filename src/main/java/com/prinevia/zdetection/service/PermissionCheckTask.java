/*
 * Timer task that checks for VPN consent on each tick. Once VpnService.prepare reports that none
 * is needed, it starts the VPN service, runs the pending action and shuts the polling down.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.util.TimerTask;

class PermissionCheckTask extends TimerTask {
    final PermissionResultHandler handler;
    PermissionCheckTask(PermissionResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ZVpnService.info("Permission check");
        // While consent is still missing, the tick does nothing and the timer tries again next
        // period.
        if (VpnService.prepare(handler.context) == null) {
            ZVpnService.info("Got permission to start vpn!");
            Context context = handler.context;
            context.startService(new Intent(context, ZVpnService.class));
            if (handler.action != null) {
                ZVpnService.runOnVpnService(handler.context, handler.action);
            }
            // Cancelling both this task and the shared timer, then clearing the static field,
            // stops any further ticks.
            this.cancel();
            if (ZVpnService.permissionCheckTimer != null) {
                ZVpnService.permissionCheckTimer.cancel();
            }
            ZVpnService.permissionCheckTimer = null;
        }
    }
}
