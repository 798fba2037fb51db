package com.prinevia.command;

import com.prinevia.zdetection.service.ZVpnService;

/**
 * Action run on an already running VPN service; it enables the sinkhole for one threat UUID.
 */
class NetworkSinkholeRunnable implements ZVpnService.VpnServiceAction {
    final ReportAttackImpl outer;
    final String threatUuid;

    NetworkSinkholeRunnable(ReportAttackImpl outer, String threatUuid) {
        this.outer = outer;
        this.threatUuid = threatUuid;
    }

    @Override
    public void run(ZVpnService service) {
        service.enableNetworkSinkhole(this.threatUuid);
    }
}
