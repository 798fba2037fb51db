/*
 * Shows threat alerts in a popup activity, one threat at a time. The static showThreatPopup packs
 * a threat's display data into intent extras. It drops threats whose app or file is gone, or whose
 * network the user has ignored, and then either starts this activity or posts a notification. On
 * creation, and whenever a queued intent is popped, processIntent reads the severity extra. If a
 * ThreatEvent is sticky on the bus, fillContent sets up the views from the current intent. Intents
 * that arrive while the popup is open are queued without duplicates, kept across recreation
 * through the saved state, and shown newest first as back is pressed.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.network.NetworkUtils;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.NetworkUIHelper;
import com.prinevia.zips.ui.util.StatusUIHelper;
import com.prinevia.zips.ui.util.ThreatPopupHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ThreatPopupActivity extends AppCompatActivity {
	private StatusUIHelper statusPanel;
	private TextView threatTitleView;
	private TextView detailTitleView;
	private ExpandableTextView detailView;
    private ImageView typeIcon;

	/**
	 * Set on the first onResume so each instance vibrates once; it is not saved, so a recreated
	 * activity vibrates again.
	 */
	private boolean vibrated = false;

    /**
     * Used as a stack: onNewIntent pushes to the front and popQueuedIntent pops from the front.
     * With A showing, if B and then C arrive, back shows C, then B, then finishes.
     */
    private final LinkedList<Intent> intentQueue = new LinkedList<>();

    /**
     * Only a DISCONNECT_WIFI response adds a message; any other response list gives an empty
     * string.
     */
    private static String buildResponseText(Context context, List<ThreatResponse> responses) {
        if (responses.contains(ThreatResponse.DISCONNECT_WIFI)) {
            return context.getString(R.string.zips_has_disconnected_your_wifi_connection_);
        }

        return "";
    }

    /**
     * Reads the set of Wi-Fi addresses that addToIgnoreList stores, and returns an empty list if
     * nothing was ever stored.
     */
    private static List<String> getIgnoredList(Context context) {
        SharedPreferences sharedPrefs= context.getSharedPreferences("current_ignored", MODE_PRIVATE);
        Set<String> threats = sharedPrefs.getStringSet("list", null);
        if (threats == null) return new ArrayList<>();
        else return new ArrayList<>(threats);
    }

    // Shows the popup for a threat, or a notification when the popup is not started or the device is locked.
    public static void showThreatPopup(Context context, Threat odThreat) {
        // Callers must pass the database model implementation of Threat, because this cast sits
        // before the try below.
        com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat)odThreat;
        logDebug("displayThreatPopup():");
        try {
            logDebug("\tMalware Name : " + threat.getMalwareName());
            logDebug("\t\tPath : " + threat.getMalwarePath());
            logDebug("\t\tSource : " + threat.getMalwareSource());
            logDebug("\t\tBSSID : " + threat.getBSSID());
            logDebug("\t\tPackage : " + threat.getPackageName());
            logDebug("\t\tgetHumanThreatType : " + threat.getHumanThreatType());

            final Intent intent = new Intent(context, ThreatPopupActivity.class);

            final String title = threat.getHumanThreatName();
            intent.putExtra("bg_title", title);
            final String threatType = threat.getHumanThreatType();
            intent.putExtra("bg_threat_type", threatType);
            logDebug("\t\tTitle: " + title);
            logDebug("\t\tType: " + threatType);

            // Stored by enum name; configureMessageView turns it back with
            // ThreatCategory.valueOf.
            intent.putExtra("bg_threat_category", threat.getThreatCategory().name());
            logDebug("\t\tCategory: " + threat.getThreatCategory().name());

            CharSequence alertText = threat.getAlertText();
            String text;
            // For example, with no DISCONNECT_WIFI response the detail is two newlines followed by
            // the alert text; with no alert text it is just the response text.
            if (alertText != null) {
                text = ThreatPopupActivity.buildResponseText(context, threat.getResponseList()) + "\n\n" + alertText;
            }
            else text = ThreatPopupActivity.buildResponseText(context, threat.getResponseList());

            intent.putExtra("bg_detail", text);
            logDebug("\t\tText: " + alertText);

            // Stored by enum name. processIntent converts it with ThreatSeverity.valueOf, so this
            // extra must be present.
            intent.putExtra("bg_severity", threat.getThreatSeverity().name());

            // An installed app threat gets an uninstall button, and is skipped if the threat is no
            // longer installed. A threat with a malware file gets a delete button, and is skipped
            // if the file is gone. A network threat with neither gets the disconnect flag.
            if (ThreatPopupHelper.isPackageInstalled(threat)) {
                if (ThreatPopupHelper.isThreatInstalled(threat)) {
                    intent.putExtra("bg_show_uninstall", threat.getPackageName());
                }
                else {
                    logDebug("\tApp no longer installed. Not showing this popup.");
                    return;
                }
            }
            else if (!ThreatPopupHelper.hasMalwareFile(threat)) {
                if (threat.getThreatCategory() == ThreatCategory.NETWORK) {
                    // Offers disconnect only while Wi-Fi is connected and the threat's responses
                    // did not already disconnect it.
                    if (NetworkUtils.isWifiConnected(ZipsApp.getInstance().getApplicationContext())) {
                        intent.putExtra("bg_show_disconnect_wifi", true);
                        if (threat.getResponseList().contains(ThreatResponse.DISCONNECT_WIFI)) {
                            intent.putExtra("bg_show_disconnect_wifi", false);
                        }
                    }
                    else {
                        intent.putExtra("bg_show_disconnect_wifi", false);
                    }
                }
            }
            else if (ThreatPopupHelper.isThreatInstalled(threat)) {
                intent.putExtra("bg_show_delete", threat.getMalwarePath());
            }
            else {
                logDebug("\tApp no longer exists on device: " + threat.getMalwarePath());
                return;
            }

            String url = threat.getMoreInfoURL();
            String button = threat.getButtonText();
            // Empty strings are left out, so the popup's helpers see a missing extra rather than a
            // blank one.
            if (url != null && !url.equals("")) intent.putExtra("bg_url", url);
            if (button != null && !button.equals("")) intent.putExtra("bg_button_title", button);

            // NEW_TASK is needed because the context passed in may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            logDebug("\tlaunching Popup -- bypassing lookup.");

            // Runs after the extras are built. For these two network threat types, it suppresses
            // both the popup and the notification when the current Wi-Fi address is in the ignored
            // list.
            if ((threat.getThreatType() == ThreatType.DANGERZONE_CONNECTED || threat.getThreatType() == ThreatType.UNSECURED_WIFI_NETWORK) && ThreatPopupActivity.getIgnoredList(context).contains(NetworkUIHelper.getWifiAddress())) {
                logDebug("\tBypassing this popup. User has ignored: " + NetworkUIHelper.getWifiAddress());
                return;
            }

            logDebug("\tLocked: " + ZipsApp.getInstance().isKeyguardLocked());
            logDebug("\tNotification Enabled: " + ZipsApp.getInstance().areNotificationsEnabled());
            logDebug("\tApp Showing: " + ZipsApp.getInstance().isAppShowing());
            logDebug("\tSeverity: " + threat.getThreatSeverity());

            // The popup opens if the app is showing, or if the threat is critical and the feature
            // flag allows it. If the device is also locked, a notification is posted too; in all
            // other cases only the notification is posted.
            if ((ZipsApp.getInstance().isAppShowing() || (threat.getThreatSeverity() == ThreatSeverity.CRITICAL && FeatureFlags.showsCriticalThreatPopup(context)))) {
                context.startActivity(intent);
                if (ZipsApp.getInstance().isKeyguardLocked()) {
                    ZipsApp.getInstance().showThreatNotification(odThreat);
                }
            }
            else {
                ZipsApp.getInstance().showThreatNotification(odThreat);
            }
        }
        catch (Exception e) {
            logDebug("\tError receiving user threat response" + e);
        }
    }

    /**
     * Adds a Wi-Fi address to the set that getIgnoredList reads, so showThreatPopup skips later
     * connected or unsecured-network threats for that address.
     */
    static void addToIgnoreList(Context context, String wifiAddress) {
        logDebug("addToIgnoreList(): " + wifiAddress);

        SharedPreferences sharedPrefs = context.getSharedPreferences("current_ignored", MODE_PRIVATE);
        Set<String> wifiAddresses = sharedPrefs.getStringSet("list", null);

        if(wifiAddresses == null) {
            wifiAddresses = new HashSet<>();
        }
        else {
            // The set returned by getStringSet must not be changed in place, so it is copied
            // before adding.
            wifiAddresses = new HashSet<>(wifiAddresses);
        }

        logDebug("\tExisting queue: " + wifiAddresses.size());

        if (!wifiAddresses.contains(wifiAddress)) {
            logDebug("\t\tAdding: " + wifiAddress);
            wifiAddresses.add(wifiAddress);
        }
        // apply writes the new set in the background, without waiting for the disk.
        sharedPrefs.edit().putStringSet("list", wifiAddresses).apply();
    }

    /**
     * Prefixes the class name and passes any format arguments on to the logger.
     */
    static void logDebug(String message, Object... args) {
		Logger.logInfo("ThreatPopupActivity: " + message, args);
	}

    /**
     * Matches with ThreatPopupHelper.intentsEqual instead of Intent.equals, scanning the whole
     * queue under its lock.
     */
    private boolean isIntentQueued(Intent intent) {
        synchronized (this.intentQueue) {
            boolean result = false;
            for (Intent queuedIntent : this.intentQueue) {
                if (ThreatPopupHelper.intentsEqual(intent, queuedIntent)) {
                    result = true;
                    break;
                }
            }

            logDebug("    isIntentQueued[" + intent.hashCode() + "]: " + result);
            return result;
        }
    }

	private void processIntent(Intent intent) {
		logDebug("processIntent()--> " + intent);

		// Read before the sticky-event check; it is converted with valueOf only when content is
		// filled.
		String severity = intent.getStringExtra("bg_severity");

		ZipsApp.getInstance().removePendingIntent(intent);

        // The content is only filled while a threat event is held on the bus.
        ThreatEvent event = ZipsBus.getSticky(ThreatEvent.class);
        if (event != null) {
            fillContent(ThreatSeverity.valueOf(severity));
        }

		logDebug("<--processIntent()");
	}

    /**
     * The link row shows only when the intent carries an admin URL; the custom button title
     * replaces the link text only if it is also present.
     */
    private void configurePopupLink() {
        String link = ThreatPopupHelper.getAdminUrl(getIntent());
        String button = ThreatPopupHelper.getAdminButtonTitle(getIntent());

        if(link != null) {
            if (button != null) {
                this.linkTextView.setText(button);
            }

            findViewById(R.id.threat_popup_link).setVisibility(View.VISIBLE);
            findViewById(R.id.threat_popup_link).setOnClickListener(new OpenLinkClickListener(this, link));
        }
        else {
            findViewById(R.id.threat_popup_link).setVisibility(View.GONE);
        }
    }

    /**
     * When a delete target is present, the ignore button's label changes from OK to Ignore,
     * because the popup now offers an action.
     */
    private void configureDeleteButton() {
        String filename = ThreatPopupHelper.getShowDelete(getIntent());
        if(filename != null) {
            findViewById(R.id.threat_popup_delete_file).setVisibility(View.VISIBLE);
            ignoreTextView.setText(R.string.ignore);

            findViewById(R.id.threat_popup_delete_file).setOnClickListener(new DeleteFileClickListener(this, filename));
        }
        else {
            findViewById(R.id.threat_popup_delete_file).setVisibility(View.GONE);
        }
    }

    private void configureDisconnectButton() {
        logDebug("configureDisconnectButton()");
        // The flag is true only when showThreatPopup found Wi-Fi connected and not already
        // disconnected.
        if (ThreatPopupHelper.getShowDisconnectWifi(getIntent())) {
            findViewById(R.id.threat_popup_disconnect_wifi).setVisibility(View.VISIBLE);
            ignoreTextView.setText(R.string.ignore);
            logDebug("\tShowing disconnect wifi button");
            findViewById(R.id.threat_popup_disconnect_wifi).setOnClickListener(new DisableWifiClickListener(this));
        }
        else {
            logDebug("\thiding disconnect wifi button");
            findViewById(R.id.threat_popup_disconnect_wifi).setVisibility(View.GONE);
        }
    }

    private TextView linkTextView;
    private TextView ignoreTextView;
    /**
     * Sets the default OK label; the uninstall, delete and disconnect setups run after this in
     * fillContent and relabel it Ignore.
     */
    private void configureIgnoreButton() {
        ignoreTextView.setText(R.string.ok);
        findViewById(R.id.threat_popup_ignore).setOnClickListener(new PositiveButtonListener(this));
    }

	private void configureMessageView() {
		this.threatTitleView.setText(ThreatPopupHelper.getThreatType(getIntent()));

		String title = ThreatPopupHelper.getTitle(getIntent());
		String text = ThreatPopupHelper.getDetail(getIntent());

		this.detailTitleView.setText(title);
		this.detailView.setText(text);

        logDebug("configureMessageView() ");
        try {
            // A missing or unknown category name throws here, and the catch only logs it, leaving
            // the icon as the layout had it.
            ThreatCategory category = ThreatCategory.valueOf(ThreatPopupHelper.getThreatCategory(getIntent()));
            logDebug("\tCategory: " + category.name());
            if (category == ThreatCategory.APPLICATION) {
                this.typeIcon.setImageResource(R.drawable.ic_sm_apps);
                this.typeIcon.setVisibility(View.VISIBLE);
            }
            else if (category == ThreatCategory.DEVICE) {
                this.typeIcon.setImageResource(R.drawable.ic_sm_device);
                this.typeIcon.setVisibility(View.VISIBLE);
            }
            else if (category == ThreatCategory.NETWORK) {
                this.typeIcon.setImageResource(R.drawable.ic_sm_networks);
                this.typeIcon.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift.
                this.typeIcon.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {
            Logger.logErrorException("Error setting severity", e);
        }
	}

	/**
	 * Decides by the detail title text, so it must run after configureMessageView has set that
	 * text.
	 */
	private void configureTrustButton() {
		View index = findViewById(R.id.threat_popup_trust_network);

		// The unsecured-network title gets the trust button only in debug builds.
		if (TextUtils.equals(this.detailTitleView.getText(), getString(R.string.dangerzone_connected))
            || (FeatureFlags.isDebugBuild() && TextUtils.equals(this.detailTitleView.getText(), getString(R.string.unsecured_wifi_network)))) {
            index.setVisibility(View.VISIBLE);
            index.setOnClickListener(new TrustNetworkListener(this));
        }
        else if (TextUtils.equals(this.detailTitleView.getText(), getString(R.string.dangerzone_nearby))) {
            // For a nearby danger zone, this hides the disconnect button that
            // configureDisconnectButton may have shown, so it must run after that method.
            index = findViewById(R.id.threat_popup_disconnect_wifi);
            index.setVisibility(View.GONE);
        }
        else {
            index.setVisibility(View.GONE);
        }
	}

    /**
     * The extra holds the package name that showThreatPopup stored, and it is passed to the
     * uninstall listener.
     */
    private void configureUninstallButton() {
        String filepath = ThreatPopupHelper.getShowUninstall(getIntent());
        if(filepath != null) {
            findViewById(R.id.threat_popup_uninstall_app).setVisibility(View.VISIBLE);
            ignoreTextView.setText(R.string.ignore);
            findViewById(R.id.threat_popup_uninstall_app).setOnClickListener(new UninstallClickListener(this, filepath));
        }
        else {
            findViewById(R.id.threat_popup_uninstall_app).setVisibility(View.GONE);
        }
    }

	/**
	 * Replaces the activity's intent with the newest queued one and redraws from it; with an empty
	 * queue the popup closes.
	 */
	final void popQueuedIntent() {
		if (this.intentQueue.size() > 0) {
            this.setIntent(this.intentQueue.pop());
			this.processIntent(this.getIntent());
		} else {
			this.finish();
		}
	}

    private void updateContentDescription() {
        View container = this.findViewById(R.id.threat_detail_container);
        // The container mirrors the detail text for accessibility, so this must run after
        // configureMessageView sets that text.
        if (container != null) {
            container.setContentDescription(this.detailView.getText());
        }
    }

	private void vibrateOnce() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		if (vibrator != null) {
			// Vibrates for 100 milliseconds.
			vibrator.vibrate(100);
		}
	}

	/**
	 * Order matters: the ignore label is reset before the action buttons relabel it, and the trust
	 * button and content description read text that configureMessageView sets.
	 */
	public void fillContent(ThreatSeverity threatSeverity) {
		logDebug("fillContent(): severity=" + threatSeverity);
		this.statusPanel.setSeverity(threatSeverity);
		this.configureIgnoreButton();
        this.configureUninstallButton();
        this.configureDeleteButton();
        this.configureDisconnectButton();
        this.configurePopupLink();

		this.configureMessageView();
        this.configureTrustButton();
        this.updateContentDescription();

        // The threat title is shown, and the detail title announced, only while accessibility is
        // on.
        if(ZipsApp.getInstance().isAccessibilityEnabled()) {
            this.threatTitleView.setVisibility(View.VISIBLE);
            ZipsApp.getInstance().sendAccessibilityAnnouncement(this.detailTitleView.getText().toString());
        }
        else {
            this.threatTitleView.setVisibility(View.GONE);
        }
	}

	@Override
	public void onBackPressed() {
		logDebug("onBackPressed()");
		// Back shows the next queued threat instead of leaving, until the queue is empty.
		this.popQueuedIntent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate();");

		this.setContentView(R.layout.threat_popup);

		this.detailTitleView = (TextView) this.findViewById(R.id.radar_detail_title_text);
		this.detailView = (ExpandableTextView) this.findViewById(R.id.radar_detail_text);

        // The detail text is expandable; tapping the detail container expands it, and the more
        // indicator marks text that is cut short.
        this.detailView.setLineLimits(5, 10);
        this.detailView.setMinimizedIndicator(this.findViewById(R.id.more_indicator));
        this.detailView.setOnExpandViewClick(this.findViewById(R.id.radar_detail_container));

		this.threatTitleView = (TextView) this.findViewById(R.id.threat_title);
        this.typeIcon = (ImageView) this.findViewById(R.id.threat_popup_type);

        this.ignoreTextView = (TextView) this.findViewById(R.id.threat_popup_ignore_text);
        this.linkTextView = (TextView) this.findViewById(R.id.threat_popup_link_text);

		// The views and statusPanel must exist before processIntent, because fillContent uses
		// them.
		this.statusPanel = new StatusUIHelper(this.findViewById(R.id.status_container));
		this.statusPanel.setIconVisible(true);

		// The launching intent is handled here; later ones arrive through onNewIntent and wait in
		// the queue.
		processIntent(getIntent());

        if (ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(this);
        }
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		logDebug("onNewIntent: " + newIntent);

		// Skips an intent equal to the one showing or to any queued one, so a threat delivered
		// twice appears once.
		if (!ThreatPopupHelper.intentsEqual(this.getIntent(), newIntent) && !this.isIntentQueued(newIntent)) {
			logDebug("  intent not queued yet.. Adding it.");
			// setIntent is not called, so the threat now showing stays until back or
			// popQueuedIntent moves on.
			this.intentQueue.push(newIntent);
		}
		else {
			logDebug("  intent is already queued. Bypassing this intent.");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		logDebug("onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);

        try {
            if (savedInstanceState != null) {
                final Parcelable[] savedQueue = savedInstanceState.getParcelableArray("intentQueue");
                if (savedQueue != null && savedQueue.length > 0) {
                    // A restored array may be typed Parcelable[], so the entries are cast one by one.
                    for (Parcelable queued : savedQueue) {
                        // add appends, so the restored queue keeps the order in which
                        // onSaveInstanceState wrote it, newest first.
                        this.intentQueue.add((Intent) queued);
                    }
                }
            }
        }
        catch (Exception e) {
            // A bad saved entry is logged, and the queue keeps whatever was restored before it.
            logDebug("Exception onRestore: " + e);
        }
	}

	@Override
	public void onResume() {
		logDebug("onResume()");
		super.onResume();

		if (!this.vibrated) {
			this.vibrated = true;
			this.vibrateOnce();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		logDebug("onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Saves the queue front to back, to be read again in onRestoreInstanceState.
            savedInstanceState.putParcelableArray("intentQueue", this.intentQueue.toArray(new Intent[0]));
        }
	}

	@Override
	public void onStart() {
		logDebug("onStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		logDebug("onStop()");
		super.onStop();
	}
}
