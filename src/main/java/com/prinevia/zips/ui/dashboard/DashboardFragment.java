/*
 * Runs the main dashboard screen: a shield status, three safety tiles for device, network and
 * apps, and a pinned menu holding the activity monitor and a danger zone entry that can be shown
 * or hidden. onCreateView inflates the layout and starts a background threat disposition check
 * once per fragment instance. onStart binds the views, the debug-only pull-to-refresh and the
 * click listeners. onResume registers on the event bus, whose sticky threat, wifi and statistics
 * events repaint the tiles. Each tile maps its worst active threat to a critical, elevated or safe
 * icon and background, showing missing data as safe. onPause unregisters, so events arrive only
 * between onResume and onPause.
 */
package com.prinevia.zips.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.NetworkThreatClassification;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsThreatClassification;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.DangerZoneStateEvent;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.events2.ZipsPausedEvent;
import com.prinevia.zips.events2.ZipsStatisticsEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.dangerzone.DangerZoneFragment;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.StatusUIHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends BaseFragment
{
    private View rootView;

    /**
     * Created lazily on the first showMap call and reused afterwards, so every opening pushes the
     * same map fragment instance.
     */
    private DangerZoneFragment mapFragment;

    /**
     * Rebuilt on every initializePinnedView call, including each DangerZoneStateEvent.
     */
    private ActivityMonitorItem pinnedMenu;

    private View deviceContainer;

    private View networkContainer;

    private View appsContainer;

    private View pinnedMenuContainer;

    private StatusUIHelper shieldItem;
    /**
     * Guards the one-time disposition check in onCreateView; once set it stays true for this
     * instance, so recreating the view does not start another thread.
     */
    boolean initialized = false;

    /**
     * A container may be absent from the inflated layout, so each listener is attached only when
     * its view was found; the danger zone view is looked up inside the pinned menu.
     */
    private void initializeListeners(View rootView) {
        log("initializeListeners()");
        if (deviceContainer != null) {
            deviceContainer.setOnClickListener(new SettingsClickListener(this));
        }

        if (networkContainer != null) {
            networkContainer.setOnClickListener(new ThreatsClickListener(this));
        }

        if (pinnedMenuContainer != null) {
            View dangerZoneView = pinnedMenuContainer.findViewById(R.id.danger_zone);
            dangerZoneView.setOnClickListener(new DangerZoneClickListener(this));
        }

        if (appsContainer != null) {
            appsContainer.setOnClickListener(new AppsClickListener(this));
        }

    }

    private void fillContent(ZipsThreatClassification threatClassification) {
        log("fillContent: " + threatClassification);

        // getView() is null when no view is currently created, and then no tile is touched.
        if (getView() != null) {
            updateShield(threatClassification);
            updateDeviceItem(threatClassification);
            updateNetworkItem(threatClassification);
            updateAppsItem(threatClassification);
            updateActivityMonitor(threatClassification);
        }
    }

    private void initializePinnedView(View rootView) {
        log("initializePinnedView()");
        pinnedMenuContainer = rootView.findViewById(R.id.pinned_menu_container);
        // A fresh item replaces the previous one, so the activity monitor is rebound whenever the
        // pinned view is reinitialized.
        pinnedMenu = new ActivityMonitorItem(pinnedMenuContainer);

        // Reads the most recent danger zone state straight from the bus; if none has been posted,
        // or it is disabled, the entry is hidden.
        DangerZoneStateEvent dzStateEvent = ZipsBus.getSticky(DangerZoneStateEvent.class);
        if (dzStateEvent != null && dzStateEvent.isEnabled()) {
            log("\tSetting DZ VISIBLE");
            View dangerZone = pinnedMenuContainer.findViewById(R.id.danger_zone);
            dangerZone.setVisibility(View.VISIBLE);
        } else {
            log("\tSetting DZ GONE");
            View dangerZone = pinnedMenuContainer.findViewById(R.id.danger_zone);
            dangerZone.setVisibility(View.GONE);
        }
    }

    private void updateActivityMonitor(ZipsThreatClassification zipsThreatClassification)
    {
        // True only when a classification exists with no critical threat; null data or a critical
        // threat passes false, and the scan row is hidden.
        boolean safeThreatStatus =
                zipsThreatClassification != null && !zipsThreatClassification.hasCriticalThreat();

        // At least one recorded scan is also required, so a zero scan total hides the row instead
        // of animating it.
        pinnedMenu.start(safeThreatStatus && StatsStore.getScanTotal() != 0);
    }

    static void log(String line)
    {
        Logger.logInfo("DashboardFragment: " + line);
    }

    private void initializeViews(View rootView) {
        log("initializeViews()");
        networkContainer = rootView.findViewById(R.id.db_network_container);
        deviceContainer = rootView.findViewById(R.id.db_device_container);
        appsContainer = rootView.findViewById(R.id.db_apps_container);
        // This view drives shieldItem, which updateShield later fills with the combined threat
        // status.
        View shild = rootView.findViewById(R.id.sheild_item);
        shieldItem = new StatusUIHelper(shild);
        shieldItem.setIconVisible(true);
    }

    private void updateAppsItem(ZipsThreatClassification zipsThreatClassification)
    {
        if (appsContainer != null) {
            TextView titleView = (TextView)appsContainer.findViewById(R.id.db_apps_title);
            titleView.setText(R.string.apps_safety);

            ImageView iconView = (ImageView)appsContainer.findViewById(R.id.db_apps_image);
            // A null classification and null app threats both lead to the safe branch below.
            AppThreatClassification threatClassification = null;
            if (zipsThreatClassification != null && zipsThreatClassification.getAppThreats() != null) {
                threatClassification = zipsThreatClassification.getAppThreats();
            }

            if (threatClassification != null) {
                // Critical is tested first, so with both critical and important threats active the
                // tile shows critical.
                if (threatClassification.hasActiveThreat(ThreatSeverity.CRITICAL)) {
                    iconView.setImageResource(R.drawable.dashboard_icon_critical);
                    iconView.setBackgroundResource(R.drawable.critical_circle);
                    appsContainer.setBackgroundResource(R.drawable.dashboard_item_critical_background);
                } else if (threatClassification.hasActiveThreat(ThreatSeverity.IMPORTANT)) {
                    iconView.setImageResource(R.drawable.dashboard_icon_elevated);
                    iconView.setBackgroundResource(R.drawable.elevated_circle);
                    appsContainer.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
                } else {
                    iconView.setImageResource(R.drawable.dashboard_icon_safe);
                    iconView.setBackgroundResource(R.drawable.safe_circle);
                    appsContainer.setBackgroundResource(R.drawable.dashboard_item_background);
                }
            } else {
                iconView.setImageResource(R.drawable.dashboard_icon_safe);
                iconView.setBackgroundResource(R.drawable.safe_circle);
                appsContainer.setBackgroundResource(R.drawable.dashboard_item_background);
            }

            // With accessibility enabled, the description is the listitem_x_of_y text with 3 and
            // 3, followed by the tile title, marking apps as the third of three tiles.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                String format = appsContainer.getContext()
                        .getString(R.string.listitem_x_of_y, 3, 3);
                appsContainer.setContentDescription(format + " " + titleView.getText());
            }
        }
    }

    private void updateDeviceItem(ZipsThreatClassification zipsThreatClassification)
    {
        if (deviceContainer != null) {
            TextView titleView = (TextView)deviceContainer.findViewById(R.id.db_device_item_title);
            titleView.setText(R.string.device_safety);

            ImageView iconView = (ImageView)deviceContainer.findViewById(R.id.db_device_item_image);
            // Without a classification the device tile shows safe; otherwise host threats pick
            // critical, then elevated, then safe, in that order.
            if (zipsThreatClassification == null) {
                iconView.setImageResource(R.drawable.dashboard_icon_safe);
                iconView.setBackgroundResource(R.drawable.safe_circle);
                deviceContainer.setBackgroundResource(R.drawable.dashboard_item_background);
            } else {
                if (zipsThreatClassification.getHostThreats().hasActiveCriticalThreat()) {
                    iconView.setImageResource(R.drawable.dashboard_icon_critical);
                    iconView.setBackgroundResource(R.drawable.critical_circle);
                    deviceContainer.setBackgroundResource(R.drawable.dashboard_item_critical_background);
                } else if (zipsThreatClassification.getHostThreats().hasActiveElevatedThreat()) {
                    iconView.setImageResource(R.drawable.dashboard_icon_elevated);
                    iconView.setBackgroundResource(R.drawable.elevated_circle);
                    deviceContainer.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
                } else {
                    iconView.setImageResource(R.drawable.dashboard_icon_safe);
                    iconView.setBackgroundResource(R.drawable.safe_circle);
                    deviceContainer.setBackgroundResource(R.drawable.dashboard_item_background);
                }
            }

            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                String format = deviceContainer.getContext()
                        .getString(R.string.listitem_x_of_y, 1,3);
                deviceContainer.setContentDescription(format + " " + titleView.getText());
            }
        }
    }

    private void updateNetworkItem(ZipsThreatClassification zipsThreatClassification)
    {
        if (networkContainer != null) {
            TextView titleView = (TextView)networkContainer.findViewById(R.id.db_network_title);
            titleView.setText(R.string.network_safety);

            ImageView iconView = (ImageView)networkContainer.findViewById(R.id.db_network_image);
            NetworkThreatClassification threatClassification = null;
            // Without a classification the network threats stay null, and the tile falls through
            // to the safe branch.
            if (zipsThreatClassification != null) {
                threatClassification = zipsThreatClassification.getNetworkThreats();
            }

            if (threatClassification != null) {
                // Critical is checked before elevated, so the most severe active network threat
                // decides the look.
                if (threatClassification.hasActiveCriticalThreat()) {
                    iconView.setBackgroundResource(R.drawable.critical_circle);
                    iconView.setImageResource(R.drawable.dashboard_icon_critical);
                    networkContainer.setBackgroundResource(R.drawable.dashboard_item_critical_background);
                } else if (threatClassification.hasActiveElevatedThreat()) {
                    iconView.setImageResource(R.drawable.dashboard_icon_elevated);
                    iconView.setBackgroundResource(R.drawable.elevated_circle);
                    networkContainer.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
                } else {
                    iconView.setImageResource(R.drawable.dashboard_icon_safe);
                    iconView.setBackgroundResource(R.drawable.safe_circle);
                    networkContainer.setBackgroundResource(R.drawable.dashboard_item_background);
                }
            } else {
                networkContainer.setBackgroundResource(R.drawable.dashboard_item_background);
                iconView.setImageResource(R.drawable.dashboard_icon_safe);
                iconView.setBackgroundResource(R.drawable.safe_circle);
                titleView.setText(R.string.network_safety);
            }

            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                String format = networkContainer.getContext()
                        .getString(R.string.listitem_x_of_y, 2,3);
                networkContainer.setContentDescription(format + " " + titleView.getText());
            }

        }
    }

    private void updateShield(ZipsThreatClassification zipsThreatClassification)
    {
        // Both calls pass the ALL scope and the same classification, so the shield's status and
        // its text describe the same state.
        shieldItem.updateStatus(StatusUIHelper.ThreatScope.ALL, zipsThreatClassification);
        shieldItem.updateStatusText(StatusUIHelper.ThreatScope.ALL, zipsThreatClassification);
    }

    @Override
    public CharSequence getTitle(Context context)
    {
        // When the flag is off, an empty string is returned so that no title is shown.
        if (FeatureFlags.hasDashboardTitle(context)) {
            return context.getString(R.string.app_name);
        }

        // hide the title
        return "";
    }

    public void showMap(LatLng position)
    {
        if (mapFragment == null) {
            mapFragment = new DangerZoneFragment();
        }

        // A null position leaves the map fragment's saved camera untouched; otherwise latitude and
        // longitude are narrowed to float and saved with a fixed third argument before the push.
        if (position != null) {
            mapFragment.saveCameraPosition(getContext(), (float) position.latitude,
                    (float) position.longitude, -1.0F);
        }

        FrameworkUtils.getNavigator().pushFragment(mapFragment);
    }

    @Override
    public boolean isActionContainerVisible()
    {
        // The dashboard always reports its action container as visible.
        return true;
    }

    /**
     * Opens the danger zone map without changing its saved camera position.
     */
    public void hideActionContainer() {
        showMap(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dashboard, container, false);
        log("onCreateView");

        // Runs once per fragment instance; the check goes to a new plain thread so it stays off
        // the main thread.
        if (!initialized) {
            initialized = true;
            // initialize the threat disposition information, this does not need to be done for every
            //  call to onCreateView.
            new Thread(new ThreatDispositionCheckRunnable(this)).start();
        }
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log("onPause()");
        // Pairs with register in onResume, so no bus events reach a paused fragment.
        ZipsBus.unregister(this);
    }

    /**
     * This subscriber is not sticky, so only state changes posted while the fragment is registered
     * rebuild the pinned view; the initial state is read in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DangerZoneStateEvent event) {
        log("onEvent:" + event.toString());
        initializePinnedView(rootView);
    }

    /**
     * Sticky delivery means registering in onResume immediately replays the latest ThreatEvent and
     * repaints every tile.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event)
    {
        log("onEvent:" + event.toString());
        fillContent(event.getThreatStatus());
    }

    /**
     * A wifi change redraws only the network tile, using the latest ThreatEvent; nothing happens
     * if none has been posted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(WifiChangedEvent event)
    {
        log("onEvent:" + event.toString());
        ThreatEvent threatEvent = ZipsBus.getSticky(ThreatEvent.class);
        if (threatEvent != null) {
            updateNetworkItem(threatEvent.getThreatStatus());
        }
    }

    /**
     * Runs on a background thread and only clears the shared start time, so the next start call
     * may run the animation again; it touches no views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsPausedEvent event)
    {
        log("onEvent:" + event.toString());
        if (pinnedMenu != null) {
            pinnedMenu.reset();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event)
    {
        log("onEvent:" + event.toString());
        // Only these two statistic names refresh the apps tile; any other name is logged and
        // ignored.
        if (TextUtils.equals(event.getName(), "STAT_MALWARE_START") ||
                TextUtils.equals(event.getName(), "STAT_MALWARE_DATE")) {
            ThreatEvent threatEvent = ZipsBus.getSticky(ThreatEvent.class);
            // Without a ThreatEvent, null is passed and the apps tile shows safe.
            updateAppsItem((threatEvent != null) ? threatEvent.getThreatStatus() : null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        log("onResume()");

        getActivity().findViewById(R.id.main_layout)
                .setBackgroundColor(getResources().getColor(R.color.main_container_color));

        // With no sticky ThreatEvent, registering would deliver nothing, so the tiles are first
        // filled in the safe state here; when one exists, registering below delivers it.
        Object sticky = ZipsBus.getSticky(ThreatEvent.class);
        if (sticky == null) {
            fillContent(null);
        }
        ZipsBus.register(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        log("onStart()");

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.dash_refresh);
        // Pull-to-refresh is offered only in debug builds; other builds disable the gesture.
        if (FeatureFlags.isDebugBuild()) {
            refreshLayout.setColorSchemeResources(R.color.app_primary_color,
                                                  R.color.app_accent_color,
                                                  R.color.app_primary_color);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(new DashboardRefreshListener(this, refreshLayout));
        } else {
            refreshLayout.setEnabled(false);
        }

        // The views must be bound before the listeners, because initializeListeners reads the
        // containers set here; since onStart precedes onResume, the tiles exist before any sticky
        // event arrives.
        initializeViews(rootView);
        initializePinnedView(rootView);
        initializeListeners(rootView);
    }
}
