/*
 * Posts a SITE_INSIGHT entry marked SKIPPED on the bus when either page's skip button is tapped.
 * The fragment's own subscriber also sees this entry, and if page two is showing it then posts a
 * COMPLETED entry as well.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;

class SiteInsightSkipClickListener implements View.OnClickListener {
    final SiteInsightTutorialFragment fragment;

    SiteInsightSkipClickListener(final SiteInsightTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // let the activity know the tutorial was skipped
        ZipsBus.post(TutorialEntry.of(
                TutorialType.SITE_INSIGHT, TutorialState.SKIPPED));
    }
}
