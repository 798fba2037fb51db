/*
 * Empties the stored link whitelist when the clear button is pressed. It then has a running VPN
 * service reload its sinkhole settings and blanks the fragment's allowed-links text.
 */
package com.prinevia.zips.insight;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.prinevia.zdetection.service.ZVpnService;

import java.util.HashSet;

class WhitelistClearListener implements View.OnClickListener {
  final SiteInsightFragment fragment;

  WhitelistClearListener(SiteInsightFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    Context context = v.getContext();
    SharedPreferences pref =
        context.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);

    // apply updates the in-memory preferences at once and writes to disk in the background.
    pref.edit()
        .putStringSet("whitelist", new HashSet<String>())
        .apply();

    if (ZVpnService.IsRunning) {
      ZVpnService.runOnVpnService(
          context,
          new SinkholeReloadCallback(this));
    }

    fragment.allowedLinksText.setText("");
  }
}
