package com.prinevia.zips.ui.tutorial;

import android.content.Intent;
import android.view.View;

import com.prinevia.zips.R;

/**
 * Shares the tutorial link, so the user can send it to this app's URL check. Its "return to
 * tutorial" button then completes the Site Insight tutorial.
 */
class SiteInsightShareClickListener implements View.OnClickListener {
    final SiteInsightTutorialFragment fragment;

    SiteInsightShareClickListener(final SiteInsightTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        SiteInsightTutorialFragment.log("share tutorial link");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.tutorial_link));
        fragment.startActivity(Intent.createChooser(share, fragment.getString(R.string.share_menu_item)));
    }
}
