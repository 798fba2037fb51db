/*
 * Sets the VPN rows of the details screen from StatsStore and VpnSettings. It writes the
 * whitelistView text and decides whether safeBrowsingView is shown.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;
import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.logging.VpnSettings;
import com.prinevia.zips.R;

class VpnStatusRunnable implements Runnable {
    final PhishingInfoRunnable holder;
    final VpnSettings status;

    VpnStatusRunnable(PhishingInfoRunnable holder,
                      VpnSettings status) {

        this.holder = holder;
        this.status = status;
    }

    @Override
    public void run() {

        String text = "";

        // Without this stat the row reads not_configured; with it but with no rule set, it reads
        // waiting_configuration. Both paths hide safeBrowsingView.
        if (StatsStore.getBooleanStat("STAT_VPN_IN_TRM_RESPONSE", false)) {

            if (status.hasBlacklistEntries() ||
                status.hasWhitelistEntries() ||
                status.isDefaultBlock()) {

                // The first match wins: blacklist entries give the denied text, then whitelist
                // entries give the allowed text, and a default block gives the denied text with
                // "*".
                if (status.hasBlacklistEntries())
                    text = String.format(holder.whitelistView.getResources().getString(R.string.vpn_denied_s),
                                         status.describeBlacklist());
                else if (status.hasWhitelistEntries())
                    text = String.format(holder.whitelistView.getResources().getString(R.string.vpn_allowed_s),
                                         status.describeWhitelist());
                else if (status.isDefaultBlock())
                    text = String.format(holder.whitelistView.getResources().getString(R.string.vpn_denied_s),
                                         "*");

                holder.whitelistView.setText(text);
                // The row is hidden if the formatted text came out empty.
                holder.whitelistView.setVisibility(holder.whitelistView.getText().length() > 0
                                                   ? View.VISIBLE
                                                   : View.GONE);

                // The update row is shown only for an update time above zero, but its text is set
                // either way.
                holder.safeBrowsingView.setVisibility(status.getUpdateTime() > 0
                                                      ? View.VISIBLE
                                                      : View.GONE);

                holder.safeBrowsingView.setText(String.format(holder.whitelistView.getResources().getString(R.string.updated_s),
                                                              StatsStore.formatDate(holder.activity.getApplicationContext(),
                                                                                    status.getUpdateTime())));

                // Returns early so the update row's visibility set above is not undone by the hide
                // at the end.
                return;

            } else
                holder.whitelistView.setText(R.string.waiting_configuration);

        } else
            holder.whitelistView.setText(R.string.not_configured);

        // Reached by both unconfigured paths, so the update row stays hidden there.
        holder.safeBrowsingView.setVisibility(View.GONE);
    }
}
