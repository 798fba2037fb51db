/*
 * Diagnostics screen listing version, license, download-date, classifier and device details.
 * onCreate looks up the field views and sets the fixed values and row labels, so it has to run
 * before anything reads those fields. onResume registers with the app bus and calls refreshValues,
 * which rereads the stats store, subscription state and detection SDK, then starts a thread for
 * sinkhole info. While registered, statistics events trigger another refresh and detection-state
 * events update the engine-state line, until onPause unregisters. buildConfigurationText turns the
 * shown values, plus debug logs when that section is visible, into one text block.
 */
package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Hashes;
import com.prinevia.logging.StatsStore;
import com.prinevia.license.Constants;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsPackageInstaller;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.DetectionStateChangedEvent;
import com.prinevia.zips.events2.ZipsStatisticsEvent;
import com.prinevia.zips.license.LicenseStatus;
import com.prinevia.zips.ui.util.ActivityOrientation;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.UiTextHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvancedDetailsActivity extends AppCompatActivity {

    TextView zsigHashView;

    private TextView serverView;

    private TextView loginView;
    private TextView siteInsightView;

    private TextView engineStateView;

    TextView packageInstallerView;
    private TextView customerNameView;
    private TextView z9View;
    private TextView trmView;
    private TextView privacyView;
    private TextView privacyNameView;
    private TextView whitelistView;
    private TextView apWhitelistView;
    private TextView thresholdView;

    /**
     * Attached to the close button in onCreate.
     */
    private final View.OnClickListener closeListener = new BackClickListener(this);

    /**
     * Show the shortened hash of a file. This method can be called from a non UI thread
     * 
     * @param layoutId  Id of the layout containing the text fields to update
     * @param label     Label shown before the hash
     * @param absolutePath Full path of the file
     */
    final void showFileHash(int layoutId, final String label, String absolutePath)
    {
        // Returns without doing anything when the layout has no row with this id, so hash rows can
        // be left out of a layout.
        View container = findViewById(layoutId);
        if (container == null)
            return;
        final TextView valueView = (TextView) container.findViewById(R.id.advanced_value);

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(absolutePath);
            // Reads the whole file through the stream to produce the hex SHA-256 digest.
            String sig = Hashes.sha256Hex(stream);
            // Keeps the first and last five characters; for a 64-character hex digest the result
            // is 5 + 3 + 5 = 13 characters.
            final String finalSig = sig.substring(0, 5) + "..." + sig.substring(sig.length() - 5);
            // The text is set through post so the update runs on the UI thread even when this
            // method is called from a worker thread.
            valueView.post(new Runnable() {

                @Override
                public void run() {
                    valueView.setText(String.format(Locale.US, "%s %s", label, finalSig));
                }
            });
        } catch (Exception e) {
            // there was some issue, we need to provide more info.
            valueView.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from opening, hashing or trimming ends here, and the row shows
                    // the label followed by the localized error text.
                    valueView.setText(String.format(Locale.US, "%s %s", label,
                            getResources().getString(R.string.error)));
                }
            });
        } finally {
            // The stream is closed on both paths; a failure while closing is ignored because the
            // shown result is already set.
            if (stream != null) {
                try {
                    stream.close();
                }catch (IOException e) {

                }
            }
        }


    }



    /**
     * The three views are looked up here on the UI thread and handed to a PhishingInfoRunnable on
     * a new thread; every call to refreshValues starts another such thread.
     */
    private void loadSinkholeInfo() {
        final TextView classifierSignatureView = (TextView) findViewById(R.id.malware_classifier_signature);
        final TextView sinkholeAddressesView = (TextView) findViewById(R.id.sinkhole_addresses);
        final TextView lastUpdateView = (TextView) findViewById(R.id.sinkhole_update_time);
        new Thread(new PhishingInfoRunnable(this, classifierSignatureView, sinkholeAddressesView, lastUpdateView)).start();
    }

    /**
     * Builds a plain-text dump of the screen: a header with the current time, then the text of the
     * values container, then optionally the debug logs.
     */
    final String buildConfigurationText() {

        StringBuilder capturedValues = new StringBuilder();

        final Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        capturedValues.append("Configuration:");
        // Date.toString gives the current time in the default time zone.
        capturedValues.append(now.toString());
        capturedValues.append("\n\n");

        // The layout must contain this container; the loop below reads its children without a null
        // check.
        LinearLayout valuesContainer = (LinearLayout) findViewById(R.id.valuesContainer);
        // Only direct children are read. A TextView adds its text followed by a space, and any
        // other child adds just a newline, so the children label, value, divider produce "label
        // value \n".
        for (int index = 0; index < valuesContainer.getChildCount(); index++) {
            String term = " ";

            if (valuesContainer.getChildAt(index) instanceof TextView) {
                capturedValues.append(((TextView) valuesContainer.getChildAt(index)).getText());
            } else {
                term = "\n";
            }
            capturedValues.append(term);
        }

        // Include the debug logs when they are shown
        View debugLogs = findViewById(R.id.debug_logs);
        // The logs are read again from the SDK at this point, so they reflect the time the text is
        // built, not the last refresh.
        if (debugLogs != null && debugLogs.getVisibility() == View.VISIBLE) {
            capturedValues.append("\n\n");
            capturedValues.append("Debug Logs:\n");
            capturedValues.append(getDebugLogs());
        }
        return capturedValues.toString();
    }

    /**
     * Set the values for all the labels with the most recent updates
     */
    private void refreshValues() {

        // Update all the labels
        z9View.setText(StatsStore.formatStatDate(this, "STAT_Z9_DOWNLOAD_DATE"));
        trmView.setText(StatsStore.formatStatDate(this, "STAT_TRM_DOWNLOAD_DATE"));
        whitelistView.setText(StatsStore.formatStatDate(this, "STAT_WHITELIST_DOWNLOAD_DATE"));
        // Unlike the rows around it, the access-point date comes from the detection SDK's detailed
        // info, not from the stats store.
        apWhitelistView.setText(ZDetection.getDetectionDetailedInfo(getApplicationContext()).accessPointDownloadDate());
        privacyView.setText(StatsStore.formatStatDate(this, "STAT_PRIVACY_DOWNLOAD_DATE"));
        privacyNameView.setText(StatsStore.getStringStat("STAT_PRIVACY_NAME"));
        customerNameView.setText(StatsStore.getStringStat("STAT_CUSTOMER_NAME"));

        // Replaces the empty text that onCreate sets for this row.
        serverView.setText(StatsStore.getStringStat("STAT_CURRENT_ACCEPTOR"));

        // With the flag true and a stored threshold of 0.75 this shows the enabled text followed
        // by " - 0.75"; when both stats are missing it shows the disabled text followed by " -
        // 0.0".
        String cogitoString = StatsStore.getBooleanStat("STAT_COGITO_ENABLED", false) ? getString(R.string.enabled) : getString(R.string.disabled);
        cogitoString+= " - "+ StatsStore.getFloatStat("STAT_COGITO_THRESHOLD", 0f);
        thresholdView.setText(cogitoString);

        siteInsightView.setText(FeatureFlags.supportsSiteInsight(getApplicationContext()) ? getString(R.string.enabled) : getString(R.string.disabled));


        // Show the login name
        LicenseStatus licenseInfo = ZipsApp.getInstance().getSubscriptionManager().getStatus();
        // Subscribed and trial users see the subscription manager's login name; any other status
        // falls back to the "login" value in the "zcloud" preferences, or an empty string when
        // none is saved.
        if (licenseInfo == LicenseStatus.SUBSCRIBED || licenseInfo == LicenseStatus.TRIAL) {
            loginView.setText(ZipsApp.getInstance().getSubscriptionManager().getLoginName());
        } else {
            SharedPreferences prefs = getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            String login = prefs.getString("login", "");

            loginView.setText(login);
        }

        final TextView deviceIdView = (TextView) findViewById(R.id.version_device_id);
        deviceIdView.setText(ZDetection2.getDeviceId(getApplicationContext()));

        final TextView mdmIdView = (TextView) findViewById(R.id.version_mdm_id);
        mdmIdView.setText(ZDetection2.getMdmId(getApplicationContext()));

        /*
                STATS
         */

        final TextView classifierDownloadView = (TextView) findViewById(R.id.malware_classifier_download);
        classifierDownloadView.setText(StatsStore.formatStatDate(getApplicationContext(), "STAT_COGITO_DOWNLOAD_DATE"));


        // The phishing rows are optional in the layout; each is found by its container id, and its
        // value goes in that row's advanced_value child.
        final View phishDownloadView = findViewById(R.id.phish_download_date);
        if (phishDownloadView != null) {
            TextView valueContainer = (TextView) phishDownloadView.findViewById(R.id.advanced_value);
            valueContainer.setText(StatsStore.formatStatDate(getApplicationContext(), "STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE"));
        }


        final View phishStatisticsContainer = findViewById(R.id.phish_statistics);
        if (phishStatisticsContainer != null) {
            TextView valueContainer = (TextView) phishStatisticsContainer.findViewById(R.id.advanced_value);
            StringBuilder statistics = new StringBuilder();
            statistics.append("URLs: ");
            statistics.append(StatsStore.getLongStat("STAT_PHISHING_STATS_URLS"));
            statistics.append("\n");
            // Appends steps 1 through 8 inclusive, one line each, from STAT_PHISHING_STATS_STEP_1
            // to _8; for example "URLs: 120", then "Step 1: 40" and so on down to "Step 8: 0".
            for (int i = 1; i <= 8; i++) {
                statistics.append("Step ");
                statistics.append(i);
                statistics.append(": ");
                statistics.append(StatsStore.getLongStat("STAT_PHISHING_STATS_STEP_" + i));
                statistics.append("\n");
            }
            valueContainer.setText(statistics.toString());
        }


        final View phishThresholdView = findViewById(R.id.phish_threshold);
        if (phishThresholdView != null) {
            TextView valueContainer = (TextView) phishThresholdView.findViewById(R.id.advanced_value);
            String threshold = StatsStore.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false)
                    ? getString(R.string.enabled)
                    : getString(R.string.disabled);
            // Same format as the malware threshold row: the enabled or disabled text, " - ", then
            // the float, which is 0.0 when the stat is missing.
            threshold += " - "+ StatsStore.getFloatStat("STAT_PHISHING_THRESHOLD", 0f);
            valueContainer.setText(threshold);
        }


        final TextView certsDownloadView = (TextView) findViewById(R.id.certificate_whitelist_download);
        certsDownloadView.setText(StatsStore.formatStatDate(getApplicationContext(), "STAT_CERT_UPDATE_DATE"));

        // Sinkhole details are filled last, on another thread, so they can appear after the other
        // values.
        loadSinkholeInfo();

    }

    /**
     * Formats each SDK log entry as "[date time] - body" on its own line; an empty log list gives
     * an empty string.
     */
    public String getDebugLogs()
    {
        List<ZLogEntry> logRecords = ZDetection.getLogs(getApplicationContext());
        StringBuilder data = new StringBuilder();
        for (ZLogEntry record : logRecords) {
            data.append("[").append(record.getDate()).append(" ");
            data.append(record.getTime()).append("] - ");
            data.append(record.getBody()).append("\n");
        }
        return data.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every field view is looked up below, before onResume runs refreshValues and before the
        // event handlers write to these fields.
        setContentView(R.layout.advanced_details);

        findViewById(R.id.advanced_close).setOnClickListener(closeListener);

        TextView releaseView = (TextView) findViewById(R.id.version_release);

        customerNameView = (TextView) findViewById(R.id.version_customer_name);
        z9View = (TextView) findViewById(R.id.version_z9);
        trmView = (TextView) findViewById(R.id.version_trm);

        privacyView = (TextView) findViewById(R.id.version_privacy);
        privacyNameView = (TextView) findViewById(R.id.version_privacy_name);

        whitelistView = (TextView) findViewById(R.id.version_whitelist);
        apWhitelistView = (TextView) findViewById(R.id.version_ap_whitelist);

        loginView = (TextView) findViewById(R.id.version_login);
        serverView = (TextView) findViewById(R.id.version_server);
        zsigHashView = (TextView) findViewById(R.id.version_zsig_hash);
        engineStateView = (TextView) findViewById(R.id.version_engine_state);
        thresholdView = (TextView) findViewById(R.id.malware_threshold);

        siteInsightView = (TextView) findViewById(R.id.site_insight_enabled);

        packageInstallerView = (TextView) findViewById(R.id.version_package_installer);

        TextView sdkVersion = (TextView) findViewById(R.id.ziap_version_label);
        // Combines the fixed "zIAP " prefix with the localized version word.
        sdkVersion.setText("zIAP " + getString(R.string.version));

        TextView sdkValue = (TextView) findViewById(R.id.ziap_version_name);
        sdkValue.setText(ZDetection.getSdkVersion());

        // Release
        releaseView.setText(Constants.defaultFlag.toString());

        // App version
        TextView version = (TextView) findViewById(R.id.zips_version_name);
        version.setText("4.10.1");

        // App build id
        TextView buildID = (TextView) findViewById(R.id.zips_version_buildid);
        buildID.setText("8043");

        // Starts empty; refreshValues fills this row from the stats store on each resume.
        serverView.setText("");

        View debug_logs = findViewById(R.id.debug_logs);
        // The debug-log section is optional in the layout, so it gets a click listener only when
        // present.
        if (debug_logs != null) {
            debug_logs.setOnClickListener(new DebugLogClickListener(this));
        }

        // This row must exist in the layout because its visibility is set without a null check.
        View pack_info = findViewById(R.id.version_package_container);
        // The package-installer row is shown only in debug builds, where it also responds to
        // clicks and reports whether the installer activity component is enabled; in other builds
        // it is removed from the layout.
        if (FeatureFlags.isDebugBuild())
        {
            pack_info.setVisibility(View.VISIBLE);
            pack_info.setOnClickListener(new PackageInfoClickListener(this));
            packageInstallerView.setText(UiTextHelper.getEnabledString(packageInstallerView.getContext(), ActivityOrientation.isActivityEnabled(ZipsPackageInstaller.class)));
        }
        else {
            pack_info.setVisibility(View.GONE);
        }

        // The share image has two actions: a long press goes to the debug-log handler and a tap to
        // the share handler.
        findViewById(R.id.share_image).setOnLongClickListener(new DebugLogLongClickListener(this));
        findViewById(R.id.share_image).setOnClickListener(new ShareClickListener(this));

        if (ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(this);
        }

        // The optional phishing rows get their labels once here; refreshValues fills the values of
        // the download-date, threshold and statistics rows.
        final View phishHashView = findViewById(R.id.phish_hash);
        if (phishHashView != null) {
            TextView labelContainer = (TextView) phishHashView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_signature);
        }

        final View phishDownloadView = findViewById(R.id.phish_download_date);
        if (phishDownloadView != null) {
            TextView labelContainer = (TextView) phishDownloadView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_download_date);
        }

        final View phishThresholdView = findViewById(R.id.phish_threshold);
        if (phishThresholdView != null) {
            TextView labelContainer = (TextView) phishThresholdView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_threshold);
        }

        final View phishBlackListView = findViewById(R.id.phish_blacklist);
        if (phishBlackListView != null) {
            TextView labelContainer = (TextView) phishBlackListView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_blacklist);
        }

        final View phishWhiteListView = findViewById(R.id.phish_whitelist);
        if (phishWhiteListView != null) {
            TextView labelContainer = (TextView) phishWhiteListView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_whitelist);
        }

        final View phishSafeBrowsingView = findViewById(R.id.phish_safebrowsing);
        if (phishSafeBrowsingView != null) {
            TextView labelContainer = (TextView) phishSafeBrowsingView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_safebrowsing);
        }

        final View phishStatsView = findViewById(R.id.phish_statistics);
        if (phishStatsView != null) {
            TextView labelContainer = (TextView) phishStatsView.findViewById(R.id.advanced_label);
            labelContainer.setText(R.string.phish_statistics);
        }

    }

    /**
     * Per the annotation, the handler runs on the main thread, which it needs to write to the
     * view, and a sticky event means the latest state is delivered as soon as the activity
     * registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(DetectionStateChangedEvent event) {
        engineStateView.setText(event.getNewState().engineState.name());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event) {
        // Any statistics event causes a full refresh; the event's contents are not read.
        refreshValues();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so bus events posted while the activity is
        // paused are not handled here.
        ZipsBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ZipsBus.register(this);
        // Refreshing here keeps the values current even when no statistics event was ever posted;
        // if a sticky one exists, registration has already caused one refresh.
        refreshValues();
    }

}
