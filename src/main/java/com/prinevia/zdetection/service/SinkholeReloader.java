/*
 * Runnable that, when run, asks ZVpnService to reload its sinkhole settings.
 */
package com.prinevia.zdetection.service;

class SinkholeReloader implements Runnable {
  final ZVpnService service;

  SinkholeReloader(ZVpnService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.reloadSinkholeSettings();
  }
}
