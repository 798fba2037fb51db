/*
 * Shows a device-safety screen with fixed device facts (name, Android release, build ID, kernel
 * version) and a list of security rows, each row showing a value and an expandable recommendation.
 * onCreateView inflates the layout and calls setupViews, which fills the device facts, stores each
 * row's texts and value kind as view tags, and caches the header views. onResume fills the scan
 * and signature dates and registers with ZipsBus, and onPause unregisters. While registered, each
 * ThreatEvent refreshes the status panel and every row. Row state combines the ZDetection2
 * severity, StatsStore collection flags, active threats and the host classification carried by the
 * sticky ThreatEvent.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.alerts.FeatureFlags;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.DeviceName;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.StatusUIHelper;
import com.prinevia.zips.ui.util.UiTextHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment that shows a description for the device with
 * recommendations for making the device safer.
 */
public class DeviceDetailFragment extends BaseFragment {
    /**
     * Row containers are null when the layout lacks them. updateMenuItem compares them by identity
     * to pick each row's special handling and value source.
     */
    private View rootedContainer;
    private View stagefrightContainer;
    private View compromisedContainer;
    private View usbContainer;
    private View verifyAppsContainer;
    private View developerContainer;
    private View thirdPartyContainer;
    private View encryptedContainer;
    private View screenLockContainer;
    private View vulnerableOsContainer;
    private View blueborneContainer;
    /**
     * Created in setupViews and used unguarded in onThreatEvent, so views must be set up before
     * any event arrives.
     */
    private StatusUIHelper statusPanel;
    /**
     * Header views stay null when the layout lacks them, and onResume then skips the date display.
     */
    private TextView signatureUpdateView;
    private TextView lastScanView;
    private TextView appNameView;

    /**
     * bindDetailContainers must run before any threat event, because updateMenuItem reads back the
     * tags it sets and casts them without checks.
     */
    protected void setupViews(View view) {
        populateDeviceInfo(view);
        bindDetailContainers(view);
        findHeaderViews(view);
        statusPanel = new StatusUIHelper(view.findViewById(R.id.status_container));
        statusPanel.setIconVisible(true);
    }

    /**
     * Show the device information from the Build object.
     *
     * @param view the root view
     */
    private void populateDeviceInfo(final View view) {
        // Device name
        TextView textView = (TextView) view.findViewById(R.id.device_text_name);
        // Unlike the blocks below, this view is not null-checked, so the layout must contain
        // device_text_name.
        textView.setText(DeviceName.getDeviceName());

        // Android version
        View genericInfoContainer = view.findViewById(R.id.android_name_container);
        // Each info block is optional and is filled only when its container exists. The content
        // description joins label and value so a screen reader announces the row as one item, for
        // example "Device Name: X       Version: 13".
        if (genericInfoContainer != null) {
            textView = (TextView) view.findViewById(R.id.device_detail_name);
            textView.setText(DeviceName.getDeviceName());
            final TextView androidVersionView = (TextView) view.findViewById(R.id.device_detail_android_version);
            androidVersionView.setText(Build.VERSION.RELEASE);
            genericInfoContainer.setContentDescription("Device Name: " + textView.getText() + "       Version: " + androidVersionView.getText());
        }

        // Version
        genericInfoContainer = view.findViewById(R.id.version_container);
        if (genericInfoContainer != null) {
            textView = (TextView) view.findViewById(R.id.device_detail_firmware_version);
            textView.setText(Build.ID);
            final TextView versionLabel = (TextView) view.findViewById(R.id.version_label);
            genericInfoContainer.setContentDescription(versionLabel.getText() + "       " + textView.getText());
        }

        // Kernel Version
        genericInfoContainer = view.findViewById(R.id.kernel_version_container);
        if (genericInfoContainer != null) {
            textView = (TextView) view.findViewById(R.id.device_detail_kernel_version);
            // The Java os.version property holds the Linux kernel version on Android.
            textView.setText(System.getProperty("os.version"));
            final TextView kernelVersionLabelTextView = (TextView) view.findViewById(R.id.kernel_version_label);
            genericInfoContainer.setContentDescription(kernelVersionLabelTextView.getText() + "       " + textView.getText());
        }

        // Protection status
        genericInfoContainer = view.findViewById(R.id.protection_enabled_container);
        if (genericInfoContainer != null) {
            // No text is set here; the description is built from whatever the layout already holds
            // for label and value.
            final TextView deviceDetailProtectionLabel = (TextView) view.findViewById(R.id.device_detail_protection_label);
            final TextView deviceDetailProtectionText = (TextView) view.findViewById(R.id.device_detail_protection_text);

            genericInfoContainer.setContentDescription(deviceDetailProtectionLabel.getText() + "    " + deviceDetailProtectionText.getText());
        }

    }
    private void findHeaderViews(View view) {
        signatureUpdateView = (TextView) view.findViewById(R.id.apps_detail_signature_update);
        lastScanView = (TextView) view.findViewById(R.id.apps_detail_last_scan);
        appNameView = (TextView) view.findViewById(R.id.apps_text_name);
    }

    /**
     * Loads the views from the static XML file, identifying the views,
     * named and sets an event for when the container is clicked.
     *
     * @param view the view
     */
    private void bindDetailContainers(View view) {
        // Each row is found and tagged. Some rows then have their visibility forced by API level,
        // stats or feature flags.
        developerContainer = view.findViewById(R.id.developer_detail_container);
        bindDetailRow(developerContainer, R.string.developer_mode, R.string.device_default_developer_mode, R.string.recommendation_developer, RowType.ENABLED_DISABLED);

        usbContainer = view.findViewById(R.id.usb_detail_container);
        bindDetailRow(usbContainer, R.string.usb_debug_mode, R.string.device_default_usb_enabled, R.string.recommendation_usb_debug, RowType.ENABLED_DISABLED);

        verifyAppsContainer = view.findViewById(R.id.verify_apps_detail_container);
        bindDetailRow(verifyAppsContainer, R.string.verify_apps, R.string.device_default_verify_apps_enabled, R.string.recommendation_verify_apps, RowType.ENABLED_DISABLED);

        thirdPartyContainer = view.findViewById(R.id.thirdparty_detail_container);
        bindDetailRow(thirdPartyContainer, R.string.third_party_app_store, R.string.device_default_thirdparty, R.string.recommendation_thirdparty, RowType.ENABLED_DISABLED);
        if (thirdPartyContainer != null) {
            // Hidden on API 26 and above
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                thirdPartyContainer.setVisibility(View.VISIBLE);
            } else {
                thirdPartyContainer.setVisibility(View.GONE);
            }
        }

        compromisedContainer = view.findViewById(R.id.compromised_detail_container);
        bindDetailRow(compromisedContainer, R.string.compromised, R.string.device_default_compromised, R.string.recommendation_compromised, RowType.YES_NO);

        encryptedContainer = view.findViewById(R.id.encrypted_detail_container);
        bindDetailRow(encryptedContainer, R.string.device_encryption, R.string.device_default_encryption, R.string.recommendation_encryption, RowType.ENABLED_DISABLED);
        rootedContainer = view.findViewById(R.id.rooted_detail_container);
        bindDetailRow(rootedContainer, R.string.device_rooted, R.string.device_default_rooted, R.string.recommendation_jailbroken, RowType.YES_NO);

        stagefrightContainer = view.findViewById(R.id.stagefright_detail_container);
        bindDetailRow(stagefrightContainer, R.string.stagefright_vulnerable, R.string.device_default_stagefright, R.string.recommendation_stagefright, RowType.YES_NO);

        screenLockContainer = view.findViewById(R.id.screenlock_detail_container);
        bindDetailRow(screenLockContainer, R.string.screen_lock, R.string.device_default_screenlock, R.string.recommendation_screenlock, RowType.ENABLED_DISABLED);

        vulnerableOsContainer = view.findViewById(R.id.vulnerable_os_detail_container);
        bindDetailRow(vulnerableOsContainer, R.string.vulnerable_os_version, R.string.device_default_vulnerable_os, R.string.recommendation_vulnerable_os, RowType.YES_NO);
        if (vulnerableOsContainer != null) {
            // Each stat defaults to true when unset. The row shows only when the feature flag is
            // on, at least one of the two checks is collected, and at least one of the two threat
            // types is not HIDDEN. For example, with the flag on but both stats false, the row is
            // GONE.
            final boolean canShow = StatsStore.getBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", true) || StatsStore.getBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", true);
            final boolean canAlert = ZDetection2.getSeverity(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) != ThreatSeverity.HIDDEN || ZDetection2.getSeverity(ThreatType.ANDROID_NOT_UPDATED) != ThreatSeverity.HIDDEN;
            final boolean flagEnabled = FeatureFlags.isEnabled(FeatureFlags.Feature.VULNERABLE_OS);
            final boolean shouldShow = flagEnabled && canShow && canAlert;
            vulnerableOsContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }

        blueborneContainer = view.findViewById(R.id.vulnerable_blueborne_detail_container);
        bindDetailRow(blueborneContainer, R.string.vulnerable_blueborne_version, R.string.device_default_vulnerable_blueborne, R.string.recommendation_vulnerable_blueborne, RowType.YES_NO);
        if (blueborneContainer != null) {
            // Blueborne visibility depends only on the feature flag; updateMenuItem may still hide
            // it later.
            if (FeatureFlags.isEnabled(FeatureFlags.Feature.VULNERABLE_BLUEBORNE)) {
                blueborneContainer.setVisibility(View.VISIBLE);
            } else {
                blueborneContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the detail row contents to the XML views, and its recommendation behavior
     * to the default text when secure and recommendation text when it is compromised.
     *
     * @param containerView         the host view.
     * @param titleId               the title
     * @param defaultTextId         the default text to be shown when it is secure.
     * @param recommendationId      the recommendation text to be shown when the detail is compromised.
     */
    private void bindDetailRow(View containerView, int titleId, int defaultTextId, int recommendationId, RowType valueType) {
        // A null container is ignored. setTag with an int key needs a resource id, which is why
        // R.id keys are used. The tags hold Integer string ids and a RowType that updateMenuItem
        // casts back.
        if (containerView != null) {
            containerView.setTag(R.id.default_text, defaultTextId);
            containerView.setTag(R.id.recommendation_text, recommendationId);
            containerView.setTag(R.id.value_type, valueType);

            TextView title = (TextView) containerView.findViewById(R.id.device_detail_label);
            if (title != null) {
                title.setText(titleId);
            }

            ExpandableTextView recommendation = (ExpandableTextView) containerView.findViewById(R.id.device_detail_recommendation);
            if (recommendation != null) {
                recommendation.setLineLimits(0, 10);
                recommendation.setOnExpandViewClick(containerView);
            }
        }
    }

    /**
     * Change the contents of the menu item with the given threat status.
     *
     * @param containerView the container to be updated.
     * @param threatType        threat type to get its status.
     */
    private void updateMenuItem(View containerView, ThreatType threatType) {
        // Rows missing from the layout are skipped quietly.
        if (containerView == null) {
            return;
        }
        logDebug("setMenuItemContents(): " + threatType.name());

        // UNKNOWN bypasses the hide check, which keeps the compromised row always eligible.
        // Otherwise a row is hidden when its severity is HIDDEN or collection for that type is
        // off. Nothing in this method makes a row visible again.
        if (threatType != ThreatType.UNKNOWN && (ZDetection2.getSeverity(threatType) == ThreatSeverity.HIDDEN || !StatsStore.getInstance(getContext()).isCollectEnabled(threatType))) {
            containerView.setVisibility(View.GONE);
            logDebug("\t:" + threatType + " is disabled. Hiding." + threatType);
            return;
        }
        TextView label = (TextView) containerView.findViewById(R.id.device_detail_label);
        TextView value = (TextView) containerView.findViewById(R.id.device_detail_text);

        // Cast from the tag set in bindDetailRow, so the row must have been bound first.
        RowType valueType = (RowType) containerView.getTag(R.id.value_type);
        ExpandableTextView details = (ExpandableTextView) containerView.findViewById(R.id.device_detail_recommendation);
        ImageView arrow = (ImageView) containerView.findViewById(R.id.device_detail_arrow);

        ThreatSeverity severity = ZDetection2.getSeverity(threatType);
        // A threat counts as detected when at least one active threat of this type exists.
        final boolean isThreatDetected = (ThreatUtil.getActiveThreats(threatType).size() > 0);

        // The tag picks the recommendation string when a threat is detected and the default string
        // otherwise. Html.fromHtml renders any markup in it.
        CharSequence text = Html.fromHtml(getString(((Integer) (isThreatDetected ? containerView.getTag(R.id.recommendation_text) : containerView.getTag(R.id.default_text))).intValue()));

        // secure starts equal to isThreatDetected. A true value is passed to getYesNoString and
        // selects a warning circle below.
        boolean secure = isThreatDetected;

        // Reads the last sticky ThreatEvent from the bus. Before any event is posted it is null,
        // the special cases are skipped, and ENABLED_DISABLED rows show "calculating".
        final ThreatEvent threatEvent = ZipsBus.getSticky(ThreatEvent.class);
        HostThreatClassification threatClassificationReport = threatEvent != null ? threatEvent.getThreatStatus().getHostThreats() : null;
        if (threatClassificationReport != null) {
            // For the compromised row, the classification alone decides. When compromised, the
            // recommendation text is forced and the severity is set to CRITICAL, since UNKNOWN has
            // no severity of its own.
            if (containerView == compromisedContainer) {
                secure = threatClassificationReport.isCompromised();
                if (secure) {
                    // Different text when it is compromised.
                    text = Html.fromHtml(getString(((Integer) containerView.getTag(R.id.recommendation_text)).intValue()));
                    severity = ThreatSeverity.CRITICAL;
                }
            } else if (containerView == rootedContainer) {
                //SPECIAL CASES
                secure = threatClassificationReport.isRooted();
            } else if (containerView == vulnerableOsContainer) {
                // Non-upgradable is checked first, so it wins over plain vulnerability. The
                // [os_version] placeholder is replaced before HTML parsing, for example with "13".
                // threatType is reassigned locally only to look up the matching severity.
                if (threatClassificationReport.isOSNonupgradableAndVulnerable()) {
                    text = Html.fromHtml(getString(R.string.recommendation_vulnerable_os_not_upgradeable).replace("[os_version]", Build.VERSION.RELEASE));
                    threatType = ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION;
                    severity = ZDetection2.getSeverity(threatType);
                    secure = true;
                } else if (!threatClassificationReport.isOSVulnerable()) {
                    // Device it's good
                    text = Html.fromHtml(getString(R.string.device_default_vulnerable_os));
                    // The OS is not vulnerable, so the default text shows and no warning circle is
                    // drawn.
                    secure = false;
                } else {
                    text = Html.fromHtml(getString(R.string.recommendation_vulnerable_os).replace("[os_version]", Build.VERSION.RELEASE));
                    threatType = ThreatType.ANDROID_NOT_UPDATED;
                    severity = ZDetection2.getSeverity(threatType);
                    secure = true;
                }
            }
        }
        // In every case the chosen text is shown as the row's expandable recommendation.
        details.setText(text);

        String value_text;
        // YES_NO rows (compromised, rooted, stagefright, vulnerable OS, blueborne) show secure.
        // ENABLED_DISABLED rows read their own field from the classification, chosen by container
        // identity.
        if (valueType == RowType.YES_NO) {

            value_text = UiTextHelper.getYesNoString(getActivity(), secure);
            value.setText(value_text);

        } else {
            if (threatClassificationReport == null) {
                value.setText(R.string.calculating);
            } else if (containerView == usbContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.isAdbEnabled());
                value.setText(value_text);
            } else if (containerView == verifyAppsContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.isVerifyAppsEnabled());
                value.setText(value_text);
            } else if (containerView == thirdPartyContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.supportsThirdPartyApps());
                value.setText(value_text);
            } else if (containerView == developerContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.isDeveloperMode());
                value.setText(value_text);
            } else if (containerView == encryptedContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.isEncryptedEnabled());
                value.setText(value_text);
            } else if (containerView == screenLockContainer) {
                value_text = UiTextHelper.getEnabledString(getActivity(), threatClassificationReport.isPasscodeEnabled());
                value.setText(value_text);
            } else {
                // An unrecognised ENABLED_DISABLED row keeps its previous value text.
                logDebug("Don't recognize this type: " + containerView);
            }
        }

        details.bindStateIndicator(arrow, R.drawable.ic_chevron_down, R.drawable.ic_chevron_up);

        // The circle stays safe unless secure is true and the severity is CRITICAL or IMPORTANT.
        // Any other severity keeps the safe circle even when a threat is present.
        int backgroundId = R.drawable.safe_circle;
        if (secure) {
            if (severity == ThreatSeverity.CRITICAL) {
                backgroundId = R.drawable.critical_circle;
            } else if (severity == ThreatSeverity.IMPORTANT) {
                backgroundId = R.drawable.elevated_circle;
            }
        }
        arrow.setBackgroundResource(backgroundId);


        // Label and value are joined with no separator. Expanded detail text is appended only if
        // the row is expanded now, so later toggling does not change the description until the
        // next update.
        String contentDescription = label.getText().toString() + value.getText().toString();
        if (details.isExpanded()) {
            contentDescription += text;

        }
        containerView.setContentDescription(contentDescription);
    }

    /**
     * Runs on the main thread through onEvent. Every row is refreshed on each event. The
     * compromised row passes UNKNOWN to avoid the hide check. The vulnerable OS row is checked for
     * hiding under ANDROID_NOT_UPDATED, even though updateMenuItem may switch its type afterwards.
     */
    protected void onThreatEvent(ThreatEvent event) {
        logDebug("processThreatEvent: " + event);
        statusPanel.updateStatus(StatusUIHelper.ThreatScope.DEVICE, event.getThreatStatus());
        statusPanel.updateStatusText(StatusUIHelper.ThreatScope.DEVICE, event.getThreatStatus());

        updateMenuItem(rootedContainer, ThreatType.DEVICE_ROOTED);
        updateMenuItem(compromisedContainer, ThreatType.UNKNOWN);
        updateMenuItem(stagefrightContainer, ThreatType.STAGEFRIGHT_VULNERABLE);
        updateMenuItem(usbContainer, ThreatType.USB_DEBUGGING_ON);
        updateMenuItem(verifyAppsContainer, ThreatType.GOOGLE_PLAY_PROTECT_DISABLED);
        updateMenuItem(developerContainer, ThreatType.DEVELOPER_OPTIONS_ON);
        updateMenuItem(thirdPartyContainer, ThreatType.UNKNOWN_SOURCES_ON);
        updateMenuItem(encryptedContainer, ThreatType.ENCRYPTION_NOT_ENABLED);
        updateMenuItem(screenLockContainer, ThreatType.PASSCODE_NOT_ENABLED);
        updateMenuItem(vulnerableOsContainer, ThreatType.ANDROID_NOT_UPDATED);
        updateMenuItem(blueborneContainer, ThreatType.BLUEBORNE_VULNERABLE);
    }

    @Override
    public CharSequence getTitle(final Context context) {
        return context.getString(R.string.device_safety);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.detail_device, container, false);

        setupViews(view);

        return view;
    }

    /**
     * Being sticky, the last posted ThreatEvent is delivered right after register in onResume.
     * Rows therefore fill at once without waiting for a new event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        logDebug("onEvent:" + event.toString());
        onThreatEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause() ");
        // Pairs with register in onResume, so no row updates run while the fragment is paused.
        ZipsBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume() ");

        // Only signatureUpdateView is checked, and the other two header views are then used
        // directly. All three must come from the same layout.
        if (signatureUpdateView != null) {

            signatureUpdateView.setText(StatsStore.formatStatDate(getActivity(), "STAT_ZBLB_DOWNLOAD_DATE"));
            lastScanView.setText(StatsStore.formatStatDate(getActivity(), "STAT_MALWARE_DATE"));

            // A zero stat means no scan has happened yet. The placeholder text then replaces the
            // formatted date and the app name.
            if (StatsStore.getLongStat("STAT_MALWARE_DATE") == 0L) {
                lastScanView.setText(R.string.not_yet_scanned);
                appNameView.setText(R.string.not_yet_scanned);
            }

            // A signature download date of zero leaves the field blank instead of showing a
            // formatted zero date.
            if (StatsStore.getLongStat("STAT_ZBLB_DOWNLOAD_DATE") == 0L) {
                signatureUpdateView.setText("");
            }
        }

        // Registering last makes sure the header texts are set before the sticky event triggers
        // row updates.
        ZipsBus.register(this);
    }

    /**
     * All messages get a fixed class prefix, so the fragment's lines can be found in the shared
     * log.
     */
    private static void logDebug(String message) {
        Logger.logInfo("DetailDeviceFragment: " + message);
    }

    /**
     * Selects how updateMenuItem formats a row's value: from secure for YES_NO, from the
     * classification for ENABLED_DISABLED.
     */
    private enum RowType {
        YES_NO,
        ENABLED_DISABLED
    }

}
