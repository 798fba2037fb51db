/*
 * Service action that stops the VPN on whichever service instance it is run with.
 */
package com.prinevia.zdetection.service;

final class StopVpnAction implements ZVpnService.VpnServiceAction {
    @Override public void run(ZVpnService service) {
        service.stopVpn();
    }
};
