/*
 * Runnable that ZVpnService posts to its Handler to show a long toast about a sinkhole block. A
 * null host or "default" gets the block-all message, and any other host is named in the message.
 */
package com.prinevia.zdetection.service;

import android.widget.Toast;

import com.prinevia.zips.R;

class SinkholeToast implements Runnable {
  final ZVpnService service;
  final String blockedHost;

  SinkholeToast(ZVpnService service, String blockedHost) {
    this.service = service;
    this.blockedHost = blockedHost;
  }

  @Override
  public void run() {
    String msg;
    if (blockedHost != null && !blockedHost.equals("default")) {
      msg = service.getString(R.string.network_sinkhole_block_single, blockedHost);
    } else {
      msg = service.getString(R.string.network_sinkhole_block_all);
    }
    Toast.makeText(service, msg, Toast.LENGTH_LONG).show();
  }
}
