/*
 * Cross-fades the site-insight tutorial from page one to page two when show-me is tapped. Once
 * page one is no longer visible, further taps do nothing.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;

import com.prinevia.zips.ui.util.ViewAnimator;

class SiteInsightShowMeClickListener implements View.OnClickListener {
    final SiteInsightTutorialFragment fragment;

    SiteInsightShowMeClickListener(final SiteInsightTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        SiteInsightTutorialFragment.log("onClick");
        if (fragment.page1.getVisibility() == View.VISIBLE) {
            ViewAnimator.crossFade(fragment.page2, fragment.page1);
        }
    }
}
