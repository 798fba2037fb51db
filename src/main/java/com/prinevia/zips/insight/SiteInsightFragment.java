/*
 * Builds the site insight settings screen, which has a continuous-protection switch, a
 * clear-whitelist button and a list of allowed links. onCreateView decides once whether each
 * section shows, using StatsStore flags and the zvpn_whitelist shared preferences. The switch
 * passes its events to SiteInsightToggleListener and the button passes its clicks to
 * WhitelistClearListener, and both listeners hold this fragment. The clear listener writes into
 * allowedLinksText, so that field must be assigned before the button can be pressed.
 */
package com.prinevia.zips.insight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;
import com.prinevia.zips.framework.BaseFragment;

import java.util.HashSet;
import java.util.Set;

public class SiteInsightFragment extends BaseFragment {

  View continuousProtectionView;
  SwitchCompat continuousProtectionSwitch;

  View clearWhitelistView;
  View clearWhitelistButton;

  /**
   * Filled with the whitelist in onCreateView and emptied by WhitelistClearListener, which reads
   * this package-visible field directly.
   */
  TextView allowedLinksText;

  /**
   * Created once per fragment instance, so the same listener is attached each time onCreateView
   * rebuilds the view.
   */
  private CompoundButton.OnCheckedChangeListener checkedChangeListener =
      new SiteInsightToggleListener(this);

  private View.OnClickListener whitelistClearListener = new WhitelistClearListener(this);

  private static void logDebug(String msg, Object... items) {
    Logger.logInfo("SiteInsightSettings: " + msg, items);
  }

  @Override
  public CharSequence getTitle(Context context) {
    return context.getString(R.string.site_insight_title);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View root = inflater.inflate(R.layout.site_insight_settings_fragment, container, false);

    logDebug("onCreateView() ");

    continuousProtectionView = root.findViewById(R.id.site_insight_continuous_protection);
    continuousProtectionSwitch =
        root.findViewById(R.id.site_insight_continuous_protection_switch);

    clearWhitelistView = root.findViewById(R.id.site_insight_clear_whitelist);
    clearWhitelistButton = root.findViewById(R.id.site_insight_clear_whitelist_button);

    // Hide continuous protection if not enabled in the configuration.
    if (!StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false)) {

      continuousProtectionView.setVisibility(View.GONE);
    } else {

      // The user's own choice, stored as "on" or "off" by SiteInsightToggleListener, wins over the
      // configured VPN flag, and any other value falls through to the flag. For example, override
      // "off" with STAT_PHISHING_LOCAL_VPN true leaves the switch unchecked.
      String userOverride = StatsStore.getStringStat("STAT_PHISHING_LOCAL_USER_VPN_OVERRIDE");

      boolean isLocalVpnEnabled = StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);

      if (userOverride.equals("off")) {
        continuousProtectionSwitch.setChecked(false);
      } else if (userOverride.equals("on")) {
        continuousProtectionSwitch.setChecked(true);
      } else {
        continuousProtectionSwitch.setChecked(isLocalVpnEnabled);
      }

      // Attached after setChecked so that setting the initial state does not fire the listener and
      // start or stop the VPN.
      continuousProtectionSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    // Hide whitelist if phishing URL detection is blocked to the user.
    // URL detection protection is blocked if STAT_PHISHING_ACTION_BLOCK is
    // true.
    if (StatsStore.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false)) {
      clearWhitelistView.setVisibility(View.GONE);
    } else {
      clearWhitelistButton.setOnClickListener(whitelistClearListener);
    }

    allowedLinksText = root.findViewById(R.id.site_insight_allowed_links_text);

    Context context = root.getContext();

    // Same preferences file and key that WhitelistClearListener empties, so the list shown here
    // reflects the last clear.
    SharedPreferences pref = context.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);

    Set<String> whitelisted = pref.getStringSet("whitelist", new HashSet<>());

    View allowedLinksContain = root.findViewById(R.id.site_insight_allowed_links_container);
    // An empty whitelist hides the whole container instead of showing a blank list.
    if (whitelisted == null || whitelisted.isEmpty()) {
      allowedLinksContain.setVisibility(View.GONE);
    } else {
      allowedLinksContain.setVisibility(View.VISIBLE);

      StringBuilder builder = new StringBuilder();

      // Each link is followed by a newline, so links "a" and "b" render as "a\nb\n". The order is
      // whatever order the returned set iterates in.
      for (String link : whitelisted) {
        builder.append(link).append("\n");
      }

      allowedLinksText.setText(builder.toString());
    }

    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    logDebug("onStart() ");
  }
}
