/*
 * Shows a stat value and a result on two lines: "<stat value>\n<text>", or "<stat
 * value>\n<not_found string>" when text is empty or null.
 */
package com.prinevia.zips.ui.menu;

import android.text.TextUtils;
import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;

class ThreatInfoRunnable implements Runnable {
    final AdvancedDetailsActivity activity;
    final String text;
    final TextView view;
    final String label;

    ThreatInfoRunnable(AdvancedDetailsActivity activity,
                       String text,
                       TextView view,
                       String label) {

        this.activity = activity;
        this.text = text;
        this.view = view;
        this.label = label;
    }

    @Override
    public void run() {

        if (TextUtils.isEmpty(text)) {

            // The stat is read when run executes, so it reflects StatsStore at that moment.
            view.setText(StatsStore.getStringStat(label) + "\n" +
                         activity.getString(R.string.not_found));

        } else
            view.setText(StatsStore.getStringStat(label) + "\n" + text);

    }
}
