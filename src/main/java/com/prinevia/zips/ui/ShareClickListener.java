/*
 * Click handler for ShareFragment's button. It builds a plain-text ACTION_SEND intent from the
 * on-screen message plus the formatted share_url string and opens the system chooser. It then
 * covers the view with a glass pane and sets sharePending, so ShareFragment pops itself when shown
 * again.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.R;

class ShareClickListener implements View.OnClickListener {

    final ShareFragment fragment;

    ShareClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        final String message = ((TextView) fragment.getView().findViewById(R.id.share_message)).getText().toString();

        share.putExtra(Intent.EXTRA_TEXT, (message + "    " + fragment.getString(R.string.share_url, "user_id")));

        fragment.startActivity(Intent.createChooser(share, fragment.getString(R.string.share_menu_item)));

        //show the glass pane over the view
        fragment.getView().findViewById(R.id.glassPane).setVisibility(View.VISIBLE);

        fragment.sharePending = true;
    }
}
