/*
 * Shows a stat value with not_found on a second line, as "<stat value>\n<not_found string>",
 * without looking at any hash.
 */
package com.prinevia.zips.ui.menu;

import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;

class PrefixedInfoRunnable implements Runnable {
    final AdvancedDetailsActivity activity;
    final TextView view;
    final String label;

    PrefixedInfoRunnable(AdvancedDetailsActivity activity,
                         TextView view,
                         String label) {

        this.activity = activity;
        this.view = view;
        this.label = label;

    }

    @Override
    public void run() {
        // The stat is looked up by label when run executes, not when the runnable is built.
        view.setText(StatsStore.getStringStat(label) +
                     "\n" +
                     activity.getString(R.string.not_found));
    }
}
