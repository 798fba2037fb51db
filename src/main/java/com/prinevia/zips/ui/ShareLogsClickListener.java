/*
 * On click, builds a plain-text dump of every ZDetection log entry and offers it through an
 * ACTION_SEND chooser.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.view.View;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZLogEntry;

import java.util.List;

/**
* Sends the cached logs out via an implicit intent when clicked
*/
class ShareLogsClickListener implements View.OnClickListener {
    final DebugLogFragment fragment;

    ShareLogsClickListener(DebugLogFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Logs are read fresh rather than taken from the fragment's adapter, so no date header
        // rows appear. The fragment must be attached to an activity.
        List<ZLogEntry> logs = ZDetection.getLogs(fragment.getActivity()
                .getApplicationContext());
        final StringBuilder builder = new StringBuilder();
        // Each entry becomes one line in the form "[date time] - body". Unlike the on-screen list,
        // the level letter is left out, and an empty log list sends empty text.
        for (ZLogEntry log : logs) {
            builder.append("[");
            builder.append(log.getDate());
            builder.append(" ");
            builder.append(log.getTime());
            builder.append("] - ");
            builder.append(log.getBody());
            builder.append("\n");
        }
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
        // A chooser is used so the user picks the receiving app each time.
        fragment.startActivity(Intent.createChooser(shareIntent, "Send the logs..."));
    }
}
