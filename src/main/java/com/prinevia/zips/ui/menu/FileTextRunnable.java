/*
 * Shows a file hash in the owner's blacklistView. An empty or null hash falls back to the
 * not_found string.
 */
package com.prinevia.zips.ui.menu;

import android.text.TextUtils;

import com.prinevia.zips.R;

class FileTextRunnable implements Runnable {
    final PhishingInfoRunnable holder;
    final String text;

    FileTextRunnable(PhishingInfoRunnable holder,
                     String text) {

        this.holder = holder;
        this.text = text;
    }

    @Override
    public void run() {

        if (TextUtils.isEmpty(text))
            holder.blacklistView.setText(R.string.not_found);
        else
            holder.blacklistView.setText(text);

    }
}
