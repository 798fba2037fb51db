/*
 * Service action that makes the given VPN service reload its phishing databases.
 */
package com.prinevia.zdetection.service;

final class PhishingDbReloadAction implements ZVpnService.VpnServiceAction {
    @Override public void run(ZVpnService service) {
        service.reloadPhishingDBs();
    }
}
