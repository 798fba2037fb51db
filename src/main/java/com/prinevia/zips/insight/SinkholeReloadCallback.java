/*
 * Action handed to a running VPN service after the whitelist is cleared; it makes the service
 * reload its sinkhole settings.
 */
package com.prinevia.zips.insight;

import com.prinevia.zdetection.service.ZVpnService;

class SinkholeReloadCallback implements ZVpnService.VpnServiceAction {
  final WhitelistClearListener owner;

  SinkholeReloadCallback(WhitelistClearListener clearer) {
    this.owner = clearer;
  }

  @Override
  public void run(ZVpnService service) {
    service.reloadSinkholeSettings();
  }
}
