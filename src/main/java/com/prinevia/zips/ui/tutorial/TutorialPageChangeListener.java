package com.prinevia.zips.ui.tutorial;

import android.support.v4.view.ViewPager;

import com.prinevia.logging.Logger;

/**
 * Logs the tutorial page that comes into view.
 */
class TutorialPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final ZipsTutorialActivity activity;

    TutorialPageChangeListener(final ZipsTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(final int position) {
        Logger.logInfo("ZipsTutorialActivity: onPageSelected", "position", position);
    }
}
