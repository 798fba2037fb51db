/*
 * Shows the zdb.bin hash in the activity's zsigHashView. An empty or null hash falls back to the
 * not_found string.
 */
package com.prinevia.zips.ui.menu;

import android.text.TextUtils;

import com.prinevia.zips.R;

class ResultTextRunnable implements Runnable {
    final PhishingInfoRunnable holder;
    final String text;

    ResultTextRunnable(PhishingInfoRunnable holder,
                       String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public void run() {

        if (TextUtils.isEmpty(text))
            holder.activity.zsigHashView.setText(R.string.not_found);
        else
            holder.activity.zsigHashView.setText(text);

    }
}
