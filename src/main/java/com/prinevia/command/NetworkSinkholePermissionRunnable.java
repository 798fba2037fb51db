package com.prinevia.command;

import com.prinevia.zdetection.service.ZVpnService;

/**
 * Action handed to enableLocalVpnAndAskPermission; its run enables the sinkhole for the stored
 * threat UUID.
 */
class NetworkSinkholePermissionRunnable implements ZVpnService.VpnServiceAction {
    final ReportAttackImpl outer;
    final String threatUuid;

    NetworkSinkholePermissionRunnable(ReportAttackImpl outer, String threatUuid) {
        this.outer = outer;
        this.threatUuid = threatUuid;
    }

    @Override
    public void run(ZVpnService service) {
        service.enableNetworkSinkhole(this.threatUuid);
    }
}
