/*
 * Permission listener that, after a permission request finishes, decides by VPN consent alone what
 * to do. It either starts the VPN service and runs the pending action right away, or falls back to
 * polling. The polling uses a Timer kept in the static ZVpnService.permissionCheckTimer, which
 * PermissionCheckTask cancels and clears once consent appears.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.prinevia.logging.PermissionListener;

import java.util.List;
import java.util.Timer;

final class PermissionResultHandler implements PermissionListener {
    final Context context;
    final ZVpnService.VpnServiceAction action;
    final Intent intent;
    PermissionResultHandler(Context context, ZVpnService.VpnServiceAction action, Intent intent) {
        this.context = context;
        this.action = action;
        this.intent = intent;
    }
    @Override
    public Intent getJustificationIntent() {
        return intent;
    }

    @Override
    public void onPermissionsChecked(List<String> permissionsGranted, List<String> permissionsDenied, List<String> permissionsDontAsk) {
        // The three lists are only counted for the log, so none of them may be null.
        ZVpnService.info("\tonPermissionResult: permissionsGranted=" + permissionsGranted.size() +
                " permissionsDenied=" + permissionsDenied.size() +
                " permissionsDontAsk=" + permissionsDontAsk.size());

        // A null from VpnService.prepare means consent is already granted.
        if (VpnService.prepare(context) == null) {
            ZVpnService.info("Have permission to start vpn");
            context.startService(new Intent(context, ZVpnService.class));
            if (action != null) {
                ZVpnService.runOnVpnService(context, action);
            }
        } else {
            ZVpnService.info("No permission to start vpn");
            ZVpnService.permissionCheckTimer = new Timer();
            // Polling starts after 1000 ms and repeats every 1000 ms until consent is granted.
            ZVpnService.permissionCheckTimer.scheduleAtFixedRate(new PermissionCheckTask(PermissionResultHandler.this), 1000, 1000);
        }
    }
}
