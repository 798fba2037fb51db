/*
 * Click handler that opens a stored URL with an ACTION_VIEW intent started from the threat popup
 * activity. Any exception while parsing or starting the intent is logged and shown as a short
 * toast that ends with the URL. One such case is no installed app being able to handle the link.
 * Unlike the other popup listeners here, it does not call popQueuedIntent.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;

class OpenLinkClickListener implements View.OnClickListener {

    final ThreatPopupActivity activity;
    final String url;

    OpenLinkClickListener(ThreatPopupActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(openUrlIntent);
        } catch (Exception ex) {
            // The same localized prefix plus the raw URL is used for both the log entry and the
            // toast.
            Logger.logErrorException(activity.getString(R.string.error_opening_link_) + url, ex);
            Toast.makeText(v.getContext(), activity.getString(R.string.error_opening_link_) + url, Toast.LENGTH_SHORT).show();
        }
    }
}
