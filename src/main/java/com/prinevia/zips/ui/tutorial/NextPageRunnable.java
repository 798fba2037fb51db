/*
 * Moves the tutorial pager forward one page; ZipsTutorialActivity posts it with a 500 ms delay
 * after a tutorial reports its result.
 */
package com.prinevia.zips.ui.tutorial;

class NextPageRunnable implements Runnable {
    final ZipsTutorialActivity activity;

    NextPageRunnable(final ZipsTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
    }
}
