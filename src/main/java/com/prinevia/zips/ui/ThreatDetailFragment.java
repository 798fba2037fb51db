/*
 * Shows one threat's details and the actions that apply to it. newInstance stores only the threat
 * UUID and title; onStart reloads the threat each time, fills the header, and then dispatches on
 * category to bindAppThreat, bindDeviceThreat or bindNetworkThreat, which pick the recommendation
 * text and the action buttons to show. While started, the fragment is registered on ZipsBus. It
 * pops itself when the threat is missing or mitigated, or when its APK is deleted or its package
 * is uninstalled.
 */
package com.prinevia.zips.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ApkDeletedEvent;
import com.prinevia.zips.events2.AppUninstalledEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.framework.TitleProvider;
import com.prinevia.zips.ui.util.PackageFileLookup;
import com.prinevia.zips.ui.util.StatusUIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreatDetailFragment extends BaseFragment implements TitleProvider {

    /**
     * Reloaded in onStart and null when the UUID has no match; the click listeners in this package
     * read it through package access.
     */
    Threat threat;

    /**
     * Looked up from the activity's views in onStart; updateHeader tolerates either one being
     * null.
     */
    private ImageView threatTypeImage;
    private TextView recommendationView;

    public static ThreatDetailFragment newInstance(Threat threat, String title) {
        ThreatDetailFragment fragment = new ThreatDetailFragment();
        Bundle args = new Bundle();
        // Only the UUID goes into the arguments, so each start shows the current stored copy of
        // the threat.
        args.putString("threat_uuid", threat.getThreatUUID());
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    private static void log(String text) {
        Logger.logInfo("ThreatDetailFragment: " + text);
    }

    private void bindAppThreat() {
        File file = new File(threat.getMalwarePath());
        TextView appLabel = (TextView) getActivity().findViewById(R.id.app_name);
        // A downloaded file is labelled by its file name, and an installed app by the label looked
        // up from its package name.
        appLabel.setText(FileUtil.isDownloadedFilePath(threat.getMalwarePath()) ? file.getName() : PackageFileLookup.getAppLabel(getContext(), threat.getPackageName()));
        appLabel.setVisibility(View.VISIBLE);

        ImageView appIcon = (ImageView) getActivity().findViewById(R.id.app_icon);
        // getApplicationIcon throws when the package is not installed, for example for a
        // downloaded APK; the icon is then hidden.
        try {
            Drawable icon = getContext().getPackageManager().getApplicationIcon(threat.getPackageName());
            appIcon.setImageDrawable(icon);
            appIcon.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            appIcon.setVisibility(View.GONE);
        }

        View uninstall = getActivity().findViewById(R.id.apps_detail_uninstall);
        // The content description joins the uninstall string and the app label for screen readers;
        // the listener is wired for every app threat, but only some branches below make the button
        // visible.
        uninstall.setContentDescription(getString(R.string.uninstall) + " " + appLabel.getText());
        uninstall.setOnClickListener(new UninstallClickListener2(this));
        // The branches below set the text and visible actions for each app threat type; any other
        // type keeps only the label, icon and the summary from updateHeader.
        if (threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
            recommendationView.setText(R.string.out_of_compliance_app_recommendation);
            uninstall.setVisibility(View.VISIBLE);

            View details = getActivity().findViewById(R.id.app_threat_details);
            if (details != null) {
                details.setVisibility(View.VISIBLE);

                // Tracks characteristics already shown, so one shared by several policies appears
                // once; e.g. the same characteristic under two policies yields a single row.
                List<OutOfComplianceCharacteristic> itemsAdded = new ArrayList<>();

                LinearLayout listContainer = (LinearLayout) details.findViewById(R.id.app_threat_details_items);
                listContainer.setVisibility(View.VISIBLE);
                // Drops rows from an earlier onStart so that returning to the screen does not
                // duplicate them.
                listContainer.removeAllViewsInLayout();

                Set<String> policies = threat.getOocPolicyNames();
                for (String policy : policies) {
                    log("Policy: " + policy);
                    List<OutOfComplianceCharacteristic> characteristics = threat.getOocPolicyCharacteristics(policy);
                    for (OutOfComplianceCharacteristic characteristic : characteristics) {
                        log("Characteristic: " + characteristic);
                        if (!itemsAdded.contains(characteristic)) {
                            log("\tAdded.");
                            TextView charView = new TextView(getActivity());
                            charView.setText(characteristic.getLocalizedString(getContext()));
                            charView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                            );
                            charView.setTextColor(getResources().getColor(R.color.primary_text_color));
                            listContainer.addView(charView);
                            itemsAdded.add(characteristic);
                        } else {
                            log("\tAlready listed.");
                        }
                    }
                }
                itemsAdded.clear();
            }

        } else if (threat.getThreatType() == ThreatType.APK_SUSPECTED) {
            recommendationView.setText(R.string.app_recommendation_text_installed_and_downloaded);

            // A downloaded APK is offered file deletion; an installed one is offered uninstall
            // instead.
            if (FileUtil.isDownloadedFilePath(threat.getMalwarePath())) {
                View delete = getActivity().findViewById(R.id.apps_detail_delete);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new FileDeleteClickListener(this, file));
            } else {
                uninstall.setVisibility(View.VISIBLE);
            }

        } else if (threat.getThreatType() == ThreatType.SIDELOADED_APP) {
            View ignore = getActivity().findViewById(R.id.apps_detail_ignore);
            uninstall.setVisibility(View.VISIBLE);
            recommendationView.setText(R.string.recommendation_sideloaded_app);
            // Only LOW-severity sideloaded apps get an ignore button; higher severities show only
            // uninstall.
            if (threat.getThreatSeverity() != ThreatSeverity.LOW) {
                ignore.setVisibility(View.GONE);
            } else {
                ignore.setVisibility(View.VISIBLE);
                ignore.setContentDescription(getContext().getString(R.string.ignore) + " " + appLabel.getText());
                ignore.setOnClickListener(new IgnoreAppClickListener(this));
            }

        } else if (threat.getThreatType() == ThreatType.ACCESSIBILITY_ENABLED_APP) {
            recommendationView.setText(R.string.recommendation_app_accessbility);
            View open_settings = getActivity().findViewById(R.id.apps_detail_settings);
            open_settings.setVisibility(View.VISIBLE);
            open_settings.setOnClickListener(new AccessibilitySettingsClickListener(this));

        } else if (threat.getThreatType() == ThreatType.DEVICE_ADMIN_ENABLED_APP) {
            recommendationView.setText(R.string.recommendation_app_administrator);
            // Shares the settings button with the accessibility branch but attaches a different
            // listener.
            View open_settings = getActivity().findViewById(R.id.apps_detail_settings);
            open_settings.setVisibility(View.VISIBLE);
            open_settings.setOnClickListener(new DeviceAdminSettingsClickListener(this));
        }
    }

    private void bindDeviceThreat() {
        ThreatType type = threat.getThreatType();
        // The settings shortcut appears only for these listed types and only while the threat is
        // unmitigated; the listener receives the type.
        if ((type == ThreatType.DEVELOPER_OPTIONS_ON ||
                type == ThreatType.USB_DEBUGGING_ON ||
                type == ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED ||
                type == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED ||
                type == ThreatType.PASSCODE_NOT_ENABLED ||
                type == ThreatType.OVER_THE_AIR_UPDATES_DISABLED ||
                type == ThreatType.UNKNOWN_SOURCES_ON) && !threat.isMitigated()) {
            View button = getActivity().findViewById(R.id.apps_detail_settings);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new ThreatSettingsClickListener(this, type));
        }
        // Repeats the summary that updateHeader already set as the recommendation.
        recommendationView.setText(threat.getHumanThreatSummary());
    }

    private void bindNetworkThreat() {
        // The disconnect button is offered only for these network attack types and only while the
        // threat is unmitigated.
        if ((threat.getThreatType() == ThreatType.UNSECURED_WIFI_NETWORK ||
                threat.getThreatType() == ThreatType.ARP_MITM ||
                threat.getThreatType() == ThreatType.SSL_MITM ||
                threat.getThreatType() == ThreatType.TRACEROUTE_MITM ||
                threat.getThreatType() == ThreatType.ROGUE_ACCESS_POINT ||
                threat.getThreatType() == ThreatType.ROGUE_CELLULAR_TOWER_MITM ||
                threat.getThreatType() == ThreatType.SSL_STRIP ||
                threat.getThreatType() == ThreatType.TRAFFIC_TAMPERING ||
                threat.getThreatType() == ThreatType.DANGERZONE_CONNECTED ||
                threat.getThreatType() == ThreatType.ICMP_REDIR_MITM) && !threat.isMitigated()) {
            View disconnect = getActivity().findViewById(R.id.apps_detail_disconnect);
            disconnect.setVisibility(View.VISIBLE);
            disconnect.setOnClickListener(new DisableWifiClickListener2(this));
        }
        recommendationView.setText(threat.getHumanThreatSummary());
    }

    private void updateHeader() {
        // Null checks are needed because these views come from the activity's layout and may be
        // absent.
        if (threatTypeImage != null) {
            if (threat.getThreatCategory() == ThreatCategory.APPLICATION) {
                threatTypeImage.setImageResource(R.drawable.ic_apps_normal);
            } else if (threat.getThreatCategory() == ThreatCategory.NETWORK) {
                threatTypeImage.setImageResource(R.drawable.ic_network_normal);
            } else if (threat.getThreatCategory() == ThreatCategory.DEVICE) {
                threatTypeImage.setImageResource(R.drawable.ic_device_normal);
            }
        }
        if (recommendationView != null) {
            recommendationView.setText(threat.getHumanThreatSummary());
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getArguments().getString("title");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_threat_detail, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApkDeletedEvent event) {
        log("onEvent:" + event.toString());
        // TextUtils.equals treats two nulls as equal. The fragment pops when the deleted APK path
        // matches this threat's, or when the threat is gone or already mitigated for any reason.
        if (threat == null || TextUtils.equals(event.getApkPath(), threat.getMalwarePath()) || threat.isMitigated()) {
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppUninstalledEvent event) {
        log("onEvent:" + event.toString());
        // Applies the same rule to uninstalls, matching on package name.
        if (threat == null || TextUtils.equals(event.getPackageName(), threat.getPackageName()) || threat.isMitigated()) {
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        log("onHiddenChanged(): " + hidden);
        super.onHiddenChanged(hidden);
        // Rechecks when the fragment becomes visible again, since the threat may have been
        // mitigated while it was hidden.
        if (!hidden && (threat == null || threat.isMitigated())) {
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
        // onStart has already reloaded the threat, so this catches a threat that was missing or
        // mitigated by the time the screen resumed.
        if (threat == null || threat.isMitigated()) {
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start, so changes made while the screen was stopped are shown.
        threat = ThreatUtil.getThreat(getContext(), getArguments().getString("threat_uuid", ""));
        if (threat != null) {
            threatTypeImage = (ImageView) getActivity().findViewById(R.id.threat_type_image);
            recommendationView = (TextView) getActivity().findViewById(R.id.threat_detail_recommendation);

            // StatusUIHelper works on this fragment's own view, unlike the other lookups, which go
            // through the activity.
            StatusUIHelper statusUIHelper = new StatusUIHelper(getView());
            statusUIHelper.setIconVisible(true);
            statusUIHelper.setSeverity(threat.getThreatSeverity());
            updateHeader();

            TextView threatTypeName = (TextView) getActivity().findViewById(R.id.threat_detail_title);
            threatTypeName.setText(threat.getHumanThreatName());

            if (threat.getThreatCategory() == ThreatCategory.APPLICATION) {
                bindAppThreat();
            } else if (threat.getThreatCategory() == ThreatCategory.DEVICE) {
                bindDeviceThreat();
            } else if (threat.getThreatCategory() == ThreatCategory.NETWORK) {
                bindNetworkThreat();
            } else {
                // Any other category falls back to the summary alone.
                recommendationView.setText(threat.getHumanThreatSummary());
            }
            // Registered only when a threat was loaded; this pairs with the unregister in onStop.
            ZipsBus.register(this);
        } else {
            // No matching threat, so the screen closes.
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop()");
        ZipsBus.unregister(this);
    }

}
