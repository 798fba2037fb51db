/*
 * Action handed to a ZVpnService; when run with the service, it asks that service to reload its
 * sinkhole settings.
 */
package com.prinevia.zips.insight;

import com.prinevia.zdetection.service.ZVpnService;

class ReloadSinkholeCallback implements ZVpnService.VpnServiceAction {
    final SiteInsightManager browserInfo;

    ReloadSinkholeCallback(SiteInsightManager browserInfo) {
        this.browserInfo = browserInfo;
    }

    @Override
    public void run(ZVpnService service) {
        service.reloadSinkholeSettings();
    }
}
