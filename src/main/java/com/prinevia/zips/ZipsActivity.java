/*
 * Hosts the app's screens as fragments and switches between them in response to bus events. Sticky
 * SetUIEvent values choose among the splash, activation, EULA, dashboard, scanner and tutorial
 * screens, while MenuItemSelectedEvent values open web pages, push menu screens or show
 * confirmation dialogs. The activity registers on ZipsBus in onStart and unregisters in onStop;
 * because the handlers are sticky subscribers, each registration hands them the latest stored
 * event of their type again. Launch and later intents are forwarded to the bus, and onResume
 * refreshes detection state and consumes a map request carried in the intent extras. The
 * transitionPending flag, set when a page is opened outside this activity, suppresses the leave
 * and return animations.
 */
package com.prinevia.zips;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.MenuItemSelectedEvent;
import com.prinevia.zips.events2.MenuItemSelectedEvent.MenuItem;
import com.prinevia.zips.events2.RefreshThreatEvent;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.events2.PlaceholderEvent;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.events2.ZipsIntentEvent;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.framework.ZFrameworkFragmentActivity;
import com.prinevia.zips.insight.SiteInsightFragment;
import com.prinevia.zips.ui.ConfirmDialog;
import com.prinevia.zips.ui.ShareFragment;
import com.prinevia.zips.ui.SplashFragment;
import com.prinevia.zips.ui.ThreatListFragment;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.eula.EulaFragment;
import com.prinevia.zips.ui.menu.AboutFragment;
import com.prinevia.zips.ui.menu.RadarFragment;
import com.prinevia.zips.ui.menu.SlideOutMenu;
import com.prinevia.zips.ui.scanner.ScannerFragment;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.UrlHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZipsActivity extends ZFrameworkFragmentActivity {
    /**
     * Background of the top bar; updateTitle makes it INVISIBLE while the splash screen is current
     * and VISIBLE again for any other fragment.
     */
    private View topBarBg;
    /**
     * Tappable action area, hidden in onCreate and made visible only by showDashboard.
     */
    private View actionContainer;
    /**
     * Looked up in onCreate; several menu and back handlers use it without a null check, so they
     * need a layout that contains it.
     */
    SlideOutMenu slideOutMenu;
    /**
     * Created lazily and reused by showDashboard and showHome, so the same instance is shown each
     * time; onResume forwards a map request only once it exists.
     */
    private DashboardFragment dashboardFragment = null;
    /**
     * Set after a page is opened outside this activity; onPause and onStart then pass 0, 0 to
     * overridePendingTransition, and onStart clears it.
     */
    private boolean transitionPending = false;
    private Toast toast = null;

    /**
     * Builds the confirmation for clearing the threat log. When the classification has a critical
     * threat and the feature flag does not allow deletion, the dialog only shows an error text. In
     * every other case, confirming is handled by a ConfirmClickListener bound to this activity and
     * dialog.
     */
    private void showDeleteLogDialog(final ZipsThreatClassification classification) {

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitleResId(R.string.delete_log_title);
        dialog.setTextResId(R.string.delete_log_message);

        if (classification.hasCriticalThreat() && !FeatureFlags.allowsDeleteLogs(this)) {
            // Deleting the log is not allowed while a critical threat is active
            dialog.setTextResId(R.string.delete_log_error);
            // Hides the decline button; no confirm listener is set in this branch.
            dialog.setDeclineVisible(false);

        } else {

            final ConfirmClickListener clickListener = new ConfirmClickListener(this, dialog);
            dialog.setTextResId(R.string.delete_log_message);
            dialog.setConfirmClickListener(clickListener);
        }
        // Shown in both cases, either as a question or as an error notice.
        dialog.showConfirmDialog();
    }

    /**
     * Prefixes each message with the class name. Unlike logInfo it is package-private, so other
     * classes in this package can call it.
     */
    static void logDebug(String message, Object... extra) {
        Logger.debug("ZipsActivity: " + message, extra);
    }

    private static void logInfo(String message, Object... extra) {
        Logger.info("ZipsActivity: " + message, extra);
    }

    static void noOp() {}
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private final View.OnClickListener backArrowListener = new TopBarIconClickListener(this);

    private final View.OnClickListener actionClickListener = new ZipsActivityToggleListener(this);

    /**
     * Shows the activation screen.
     */
    protected void showActivation() {
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }
        // Replacing only when another screen is on top stops a repeated event from rebuilding the
        // screen. Four SetUIEvent values and every onStart redelivery can call this.
        if (!isActivationShowing()) {
            ActivationFragment activationFragment = new ActivationFragment();
            replaceFragment(activationFragment, false);
        }
    }
    
    protected void showEula() {
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }
        // Unlike showActivation, this replaces without checking the current fragment, so each EULA
        // event installs a new EulaFragment.
        replaceFragment(new EulaFragment(), false);
    }
    
    public void showDashboard() {
        final boolean hasCurrent = getCurrentFragment() != null;
        final boolean hasSplash = hasCurrent ? isSplashShowing() : false;
        final boolean hasActivation = hasCurrent ? isActivationShowing() : false;
        logInfo("showDashboard() hasCurrentFragment= " + hasCurrent + " isSplashShowing=" + hasSplash);

        if (dashboardFragment == null)
            dashboardFragment = new DashboardFragment();

        // The dashboard replaces the current screen only when there is none or it is the splash or
        // activation screen. For example, with the scanner on top it is left in place, but the
        // action area still becomes visible below.
        if (!hasCurrent || hasSplash || hasActivation) {
            replaceFragment(dashboardFragment, false);
        }

        // Runs even when no replacement happened; it needs onCreate to have found the action
        // container.
        actionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the scanner above the shared dashboard. When the navigator holds no fragments, the
     * dashboard is added first so the scanner is pushed on top of it.
     */
    protected void showHome() {
        if (dashboardFragment == null) {
            dashboardFragment = new DashboardFragment();
        }
        // Keep the dashboard at the bottom of an empty fragment stack
        if (FrameworkUtils.getNavigator().getFragmentCount() == 0) {
            FrameworkUtils.getNavigator().addToStack(dashboardFragment);
        }
        // Pushes a scanner only when one is not already current, so repeated MANUAL_SCAN events do
        // not stack copies.
        if (!(getCurrentFragment() instanceof ScannerFragment))
            pushFragment(new ScannerFragment(), false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isActivationShowing() {
        // False when no fragment is current, since instanceof on null is false.
        return getCurrentFragment() instanceof ActivationFragment;
    }

    public boolean isSplashShowing() {
        return getCurrentFragment() instanceof SplashFragment;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("--> onCreate() ");

        // setStatusBarColor exists only from Lollipop on; the deprecated getColor(int) is what the
        // suppression annotation covers.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.window_status_bar));
        }

        slideOutMenu = (SlideOutMenu) findViewById(R.id.slide_out_menu);
        topBarBg = findViewById(R.id.topbar_bg);
        View img = findViewById(R.id.back_arrow);
        // Used without a null check, so the layout must contain the back arrow.
        img.setOnClickListener(backArrowListener);

        actionContainer = findViewById(R.id.action_container);
        actionContainer.setOnClickListener(actionClickListener);
        actionContainer.setVisibility(View.GONE); // Set to visible to re-enable icon

        // The boolean result is ignored here; the check only shows a recovery dialog or logs.
        if (FeatureFlags.isPlayServicesCheckEnabled(this)) {
            checkGooglePlayServices();
        }

        if (getIntent() != null) {
            // Subscribers act on the launch intent through the bus; onNewIntent does the same for
            // later intents.
            ZipsBus.post(new ZipsIntentEvent(getIntent()));
        }

        // Binds this activity to the app's optional device manager only when one exists and
        // reports itself supported.
        if (ZipsApp.getInstance().getBlackberryManager() != null && ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(this);
        }

		Context context = getApplicationContext();
		// Records in the private "zcloud" preferences that this host app is present. apply writes
		// to disk asynchronously, so onCreate does not wait on it.
		SharedPreferences preferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean("com.prinevia.zips.hostapp", true);
		edit.apply();

        logInfo("<-- onCreate() ");
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable status shows the library's error dialog
     * with request code 9000, any other failure is only logged, and both failure paths return
     * false.
     */
    private boolean checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
            } else {
                logDebug("Device does not support GCM / Google Play Services");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logInfo("onNewIntent(): " + intent);

        if (intent != null) {
            ZipsBus.post(new ZipsIntentEvent(intent));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logInfo("onStop()");
        // After this, events posted while the activity is stopped are not delivered here; sticky
        // ones reach the handlers again on the next onStart.
        ZipsBus.unregister(this);
    }

    @Override
    protected void onStart() {
        logInfo("onStart()");
        super.onStart();
        // Registration comes after super.onStart. From here the sticky handlers receive the latest
        // stored SetUIEvent, MenuItemSelectedEvent and PlaceholderEvent.
        ZipsBus.register(this);
        // Reset pending transition animation
        if (transitionPending) {
            transitionPending = false;
            // The flag is cleared here, so each suppression covers one leave-and-return only.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        logInfo("onPause()");
        // Don't animate transitioning out while a page is opened elsewhere
        if (transitionPending) {
            // The flag is left set here and cleared in onStart, so the return transition is
            // suppressed too.
            overridePendingTransition(0, 0);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("onResume()");
        logInfo("\tFragment: " + (getCurrentFragment() != null ? getCurrentFragment().getClass().getSimpleName() : "null"));
        logInfo("\tisLoggedIn: " + ZDetection2.isCloudRunning());

        ZDetection2.refreshDetectionState();

        ZipsBus.post(RefreshThreatEvent.getInstance());
        Intent intent = getIntent();
        if (intent != null) {
            // The map request is consumed once: its extras are removed after use, so the next
            // resume does not repeat it. If the dashboard does not exist yet, the extras stay and
            // are handled on a later resume.
            boolean showDangerZone = intent.getBooleanExtra("showDangerZone", false);
            if (showDangerZone && dashboardFragment != null) {
                float lat = intent.getFloatExtra("lat", 0.0F);
                float lng = intent.getFloatExtra("lng", 0.0F);
                LatLng latlng = null;
                // A zero latitude or longitude, including the 0 default for a missing extra,
                // counts as no location. For example, lat 12.5 with lng 0 still passes null to
                // showMap.
                if (lat != 0 && lng != 0) {
                    latlng = new LatLng(lat, lng);
                }
                dashboardFragment.showMap(latlng);
                intent.removeExtra("showDangerZone");
                intent.removeExtra("lat");
                intent.removeExtra("lng");
            }
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        logInfo("onPostResume()");

        // Move on to the dashboard once the splash screen is up and the cloud is running
        if (ZipsBus.getSticky(SetUIEvent.class) == SetUIEvent.SPLASH) {
            // Posting DASHBOARD as sticky replaces the stored SPLASH, and the registered
            // SetUIEvent handler then calls showDashboard.
            ZCloudState state = ZDetection2.getDetectionState().cloudState;
            if (state == ZCloudState.RUNNING) {
                ZipsBus.postSticky(SetUIEvent.DASHBOARD);
            }
        }
    }

    @Override
    protected void updateTitle(Fragment fragment, AnimationDirection animDirection) {
        super.updateTitle(fragment, animDirection);

        final boolean isSplash = fragment instanceof SplashFragment;
        // Hide top bar bg while splash screen is displayed
        if (isSplash) {
            // Visibility changes only from VISIBLE to INVISIBLE or back, and INVISIBLE keeps the
            // bar's space. A bar set to GONE elsewhere is left alone.
            if (topBarBg.getVisibility() == View.VISIBLE) {
                topBarBg.setVisibility(View.INVISIBLE);
            }
        } else {
            if (topBarBg.getVisibility() == View.INVISIBLE) {
                topBarBg.setVisibility(View.VISIBLE);
            }
        }
    }

    /****************
     * Event Handlers
     ****************/

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MenuItemSelectedEvent event)  {
        // Dispatches on the menu item. URL items open pages and set transitionPending, screen
        // items close the menu after 100 ms and push their fragment unless it is already on top,
        // and the remaining items show dialogs. Only rate, FAQ, terms, share, help and tutorial
        // fall through to the 5 ms close at the end; all other items return early.
        logInfo("onEvent:" + event.toString());

        if (event.getItem() == MenuItem.RATE_APP) {
            String url = getString(R.string.rate_url);
            // The raw string is checked for emptiness first; only then is it formatted with the
            // package name.
            if (!TextUtils.isEmpty(url)) {
                url = getString(R.string.rate_url, getPackageName());
                // A market: URI goes to a direct ACTION_VIEW intent; any other formatted URL goes
                // through UrlHelper.
                if (url.startsWith("market:")) {
                    final Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older versions get
                    // the same flags without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    } else {
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    }

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
                        String link = "http://play.google.com/store/apps/details?id=" + getPackageName();
                        helper.openUrl(link);
                    }
                } else {
                    UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
                    helper.openUrl(url);
                }
                // Set on both paths, but not when the rate URL string is empty.
                transitionPending = true;
            }
        } else if (event.getItem() == MenuItem.FAQ) {
            UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
            helper.openUrl(getString(R.string.faq_url));
            transitionPending = true;
        } else if (event.getItem() == MenuItem.TERMS_CONDITION) {
            UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
            helper.openUrl(getString(R.string.terms_and_conditions_url));
            transitionPending = true;
        } else if (event.getItem() == MenuItem.SHARE) {
            if (!(getCurrentFragment() instanceof ShareFragment))
                pushFragment(new ShareFragment(), false);
        } else if (event.getItem() == MenuItem.DISABLE_FOREGROUND) {

            // The stored foreground preference decides the direction. When it is enabled, the
            // change is left to DisableForegroundClickListener after confirmation; when it is
            // disabled, foreground is turned on at once with a toast.
            boolean currentlyEnabled = ZipsPreferences.getBoolean("service_foreground");
            logInfo("onNotificationToggle: currently Enabled=" + currentlyEnabled);

            // Ask for confirmation before disabling
            if (currentlyEnabled) {
                ConfirmDialog dialog = new ConfirmDialog(this);
                DisableForegroundClickListener clickListener = new DisableForegroundClickListener(this, dialog);
                dialog.setConfirmClickListener(clickListener);
                dialog.setTitleResId(R.string.notification_decline_title);
                dialog.setTextResId(R.string.notification_decline_message);
                dialog.showConfirmDialog();
            } else {
                // Enabling...
                slideOutMenu.closeAfterDelay(100);
                Toast.makeText(this, R.string.enabled_foreground, Toast.LENGTH_LONG).show();

                ZipsApp.getInstance().setForeground(true);
            }
            return;
        } else if (event.getItem() == MenuItem.NETWORK_MONITOR) {
            slideOutMenu.closeAfterDelay(100);

            if (getCurrentFragment() instanceof RadarFragment) {
                return;
            } else {
                RadarFragment fragment = new RadarFragment();
                pushFragment(fragment, false);
            }
            return;
        }  else if (event.getItem() == MenuItem.FULL_LOGS) {
            slideOutMenu.closeAfterDelay(100);

            if (getCurrentFragment() instanceof ThreatListFragment) {
                return;
            } else {
                ThreatListFragment fragment = new ThreatListFragment();
                pushFragment(fragment, false);
            }
            return;
        }  else if (event.getItem() == MenuItem.ABOUT) {
            slideOutMenu.closeAfterDelay(100);

            if (getCurrentFragment() instanceof AboutFragment) {
                return;
            } else {
                AboutFragment fragment = new AboutFragment();
                pushFragment(fragment, false);
            }
            return;
        } else if (event.getItem() == MenuItem.CLEAR_LOG) {
            // Uses the latest sticky threat state; if no ThreatEvent has been posted, nothing is
            // shown.
            ThreatEvent state = ZipsBus.getSticky(ThreatEvent.class);
            if (state != null) {
                showDeleteLogDialog(state.getThreatStatus());
            }
            return;
        } else if (event.getItem() == MenuItem.HELP) {
            String url = getString(R.string.help_content_url);
            if (!TextUtils.isEmpty(url)) {
                UrlHelper helper = new UrlHelper(this, false, true);
                helper.openUrl(url);
                transitionPending = true;
            }

        } else if (event.getItem() == MenuItem.TUTORIAL) {
                // showTutorial closes the menu itself, and the 5 ms close below still runs
                // afterwards.
                showTutorial();

        } else if (event.getItem() == MenuItem.SITE_INSIGHT) {
            slideOutMenu.closeAfterDelay(100);
            if (getCurrentFragment() instanceof SiteInsightFragment) {
                return;
            } else {
                SiteInsightFragment fragment = new SiteInsightFragment();
                pushFragment(fragment, false);
            }
            return;
        } else {
            // Unhandled items return without closing the menu.
            return;
        }

        // Also reached when the help URL is empty, so the menu still closes although nothing
        // opened.
        slideOutMenu.closeAfterDelay(5);
    }

    public void showTutorial() {
        logInfo("showTutorial()");
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }
        // The completion listener is added before show is called on the token store.
        ZipsApp.getInstance().getTokenStore().addListener(new ZipsTaskCompletionHandler(this));
        ZipsApp.getInstance().getTokenStore().show(getApplicationContext());
    }

    public void showSplash() {
        logInfo("showSplash()");
        // Skips the replacement when the splash is already on top, which happens when onStart
        // redelivers SPLASH.
        if (!isSplashShowing()) {
            SplashFragment fragment = new SplashFragment();
            replaceFragment(fragment, false);
        }
    }

    /**
     * Maps each UI state to a screen. ACTIVATION, DISCONNECT_WIFI, SUBSCRIPTION_ERROR and
     * SUBSCRIPTION_ENDED all show activation, MANUAL_SCAN shows the scanner over the dashboard,
     * and anything else is only logged. Because onStart redelivers the stored state, the guards in
     * showSplash, showActivation and showDashboard keep a repeat from rebuilding a screen already
     * on top.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(SetUIEvent event) {
        logInfo("onEvent:" + event.toString());
        if (event == SetUIEvent.SPLASH) {
            showSplash();
        } else if (event == SetUIEvent.ACTIVATION ||
                   event == SetUIEvent.DISCONNECT_WIFI ||
                   event == SetUIEvent.SUBSCRIPTION_ERROR ||
                   event == SetUIEvent.SUBSCRIPTION_ENDED) {

            // Show activation screen
            showActivation();

        } else if (event == SetUIEvent.DASHBOARD) {
            showDashboard();

        } else if (event == SetUIEvent.EULA) {
            showEula();

        } else if (event == SetUIEvent.MANUAL_SCAN) {
            this.showHome();
        } else if ( event == SetUIEvent.TUTORIAL) {
            showTutorial();
        }  else {
            logInfo("\tUnrecognized event: " + event);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving the EULA screen
        if (slideOutMenu.isOpen()) {
            slideOutMenu.close();

        } else if (FeatureFlags.confirmsEulaDecline(this) && getCurrentFragment() instanceof EulaFragment) {

            // The dialog is built on FrameworkUtils.getActivity(), while the confirm listener
            // receives this activity.
            final ConfirmDialog dialog = new ConfirmDialog(FrameworkUtils.getActivity());
            dialog.setTitleResId(R.string.eula_decline_title);
            dialog.setTextResId(R.string.eula_decline_message);
            dialog.setConfirmClickListener(new ZipsEventClickListener(this));
            dialog.showConfirmDialog();

        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(PlaceholderEvent event) {
        // Always fails with a NullPointerException
        event.toString();
        throw null;
    }
}
