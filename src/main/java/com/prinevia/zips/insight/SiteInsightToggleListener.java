/*
 * Turns the continuous-protection switch into a stored user override plus an immediate VPN start
 * or stop. The stored "on" or "off" string is what SiteInsightFragment reads to set the switch the
 * next time the screen is built.
 */
package com.prinevia.zips.insight;

import android.widget.CompoundButton;

import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.ZipsApp;

class SiteInsightToggleListener implements CompoundButton.OnCheckedChangeListener {
  final SiteInsightFragment fragment;

  SiteInsightToggleListener(SiteInsightFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked) {
    if (checked) {
      StatsStore.setStringStat("STAT_PHISHING_LOCAL_USER_VPN_OVERRIDE", "on");

      ZVpnService.enableLocalVpnAndAskPermission(
          fragment.getContext(),
          null,
          ZipsApp.getInstance()
              .getJustificationIntent());

    } else {
      StatsStore.setStringStat("STAT_PHISHING_LOCAL_USER_VPN_OVERRIDE", "off");

      ZVpnService.stopVpnIfRunning(fragment.getContext());
    }
  }
}
