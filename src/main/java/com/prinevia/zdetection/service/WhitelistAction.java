/*
 * Service action carrying one domain, which it passes to the service's whitelist notification when
 * run.
 */
package com.prinevia.zdetection.service;

final class WhitelistAction implements ZVpnService.VpnServiceAction {
    final String domain;
    WhitelistAction(String domain) {
        this.domain = domain;
    }
    @Override public void run(ZVpnService service) {
        service.notifyWhitelisted(domain);
    }
};
