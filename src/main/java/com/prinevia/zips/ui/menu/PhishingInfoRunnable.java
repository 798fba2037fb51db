/*
 * Fills the AdvancedDetailsActivity detail rows. It reads and hashes several files, then hands
 * each result to a small Runnable posted with View.post, so the text is set on the UI thread while
 * run itself may do the file work elsewhere. Each hash step has its own try block, so a missing or
 * unreadable file only turns its own row into not_found. After the hashes it posts the VPN status,
 * then asks the activity to show three more stat-and-hash rows.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;
import android.widget.TextView;

import com.prinevia.logging.Hashes;
import com.prinevia.logging.VpnSettings;
import com.prinevia.zips.R;

import java.io.FileInputStream;

class PhishingInfoRunnable implements Runnable {
    final AdvancedDetailsActivity activity;
    final TextView blacklistView;
    final TextView whitelistView;
    final TextView safeBrowsingView;

    PhishingInfoRunnable(AdvancedDetailsActivity activity,
                         TextView blacklistView,
                         TextView whitelistView,
                         TextView safeBrowsingView) {

        this.activity = activity;
        this.blacklistView = blacklistView;
        this.whitelistView = whitelistView;
        this.safeBrowsingView = safeBrowsingView;

    }

    @Override
    public void run() {

        String text;

        // openFileInput reads from the app's private files directory; try-with-resources closes
        // the stream on both paths.
        try (FileInputStream inputStream = activity.openFileInput("zdb.bin")) {

            text = Hashes.sha256Hex(inputStream);

            activity.zsigHashView.post(new ResultTextRunnable(this,
                                                              text));
        } catch (Exception exception) {
            activity.zsigHashView.post(new NotFoundRunnable(this));
        }

        // text is reused; each posted runnable receives the current value, so later steps do not
        // overwrite what was already posted.
        try (FileInputStream inputStream = activity.openFileInput("zcore_cogito.zee9")) {

            text = Hashes.sha256Hex(inputStream);

            blacklistView.post(new FileTextRunnable(this, text));

        } catch (Exception exception) {
            blacklistView.post(new FileNotFoundRunnable(this));
        }

        View view = activity.findViewById(R.id.phish_hash);

        // The phish_hash row may be absent from the layout; then this hash is skipped entirely.
        if (view != null) {

            TextView valueView = view.findViewById(R.id.advanced_value);

            try (FileInputStream inputStream = activity.openFileInput("zcore_zphish.zee9")) {

                text = Hashes.sha256Hex(inputStream);

                view.post(new PhishHashRunnable(this,
                                                text,
                                                valueView));
            } catch (Exception exception) {
                view.post(new PhishHashNotFoundRunnable(this,
                                                        valueView));
            }

        }

        // The settings object is built here and read later by VpnStatusRunnable on the UI thread.
        VpnSettings status = new VpnSettings(activity.getApplicationContext());

        whitelistView.post(new VpnStatusRunnable(this, status));

        // The paths below are built from the same private files directory, for example
        // "<filesDir>/sinsight.dat".
        String dataDirectory = activity.getApplicationContext().getFilesDir().getPath();

        // Each call pairs a row id with a stat key and a file path; showFileHash on the activity
        // does the rest.
        activity.showFileHash(R.id.phish_blacklist,
                              "STAT_PHISHING_BLACKLIST_INFO",
                              dataDirectory + "/sinsight.dat");

        activity.showFileHash(R.id.phish_whitelist,
                              "STAT_PHISHING_WHITELIST_INFO",
                              dataDirectory + "/sinsight2.dat");

        activity.showFileHash(R.id.phish_safebrowsing,
                              "STAT_PHISHING_SAFEBROWSING_INFO",
                              dataDirectory + "/sinsight3.dat");

    }
}
