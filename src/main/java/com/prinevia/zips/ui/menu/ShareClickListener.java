package com.prinevia.zips.ui.menu;

import android.content.Intent;
import android.view.View;

import com.prinevia.zips.R;

/**
 * Shares the advanced details (the configuration text) as plain text through a chooser.
 */
class ShareClickListener implements View.OnClickListener {

    final AdvancedDetailsActivity activity;

    ShareClickListener(AdvancedDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.buildConfigurationText());
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_menu_item)));
    }
}
