/*
 * Turns threat-log changes, selected system-setting changes, package removals, the engine entering
 * the detecting state, Wi-Fi changes and new threats into RefreshThreatEvent posts on the app bus.
 * Each refresh event is handled by queuing one refresh runnable on a private HandlerThread. A
 * refresh still waiting in that queue is replaced, so a burst of events gives one run. The
 * constructor starts the thread, registers the package receiver and subscribes to the bus. init2
 * must then be called to register the content observers. onThreat chooses how a visible alert is
 * shown before it requests a refresh.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.DetectionStateChangedEvent;
import com.prinevia.zips.events2.RefreshThreatEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.ThreatPopupActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Watches threat, settings and package changes and keeps the threat list refreshed.
 */
public class ThreatHandler implements ThreatCallback {
    /**
     * Guards init2 so the content observers are registered at most once per instance.
     */
    private boolean initialized = false;

    private final HandlerThread handlerThread;
    private final Handler handler;

    final Context context;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so ThreatHandler
     * must be built on a thread that has a Looper, such as the main thread.
     */
    private final ContentObserver settingsObserver = new ZipsContentObserver(this, new Handler());
    private final ContentObserver providerObserver = new ThreatLogObserver(this, new Handler());
    private final BroadcastReceiver packageReceiver = new UninstallReceiver(this);
    private final Runnable refreshRunnable = new ThreatClassifierRunnable(this);

    ThreatHandler(Context context) {
        this.context = context;
        log("ThreatHandler()");
        handlerThread = new HandlerThread("ThreatHandler:backgroundThread");
        handlerThread.start();
        // All refresh work runs on this handler's background looper rather than on the caller's
        // thread.
        handler = new Handler(handlerThread.getLooper());

        // subscribe to package uninstalls
        IntentFilter packageFilter = new IntentFilter();
        // Package broadcasts carry a package: URI, and a filter without this data scheme would not
        // match them.
        packageFilter.addDataScheme("package");
        String action;
        // FULLY_REMOVED is sent only after the package and its data are gone. PACKAGE_REMOVED,
        // used below API 26, is also sent when an app is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            action = Intent.ACTION_PACKAGE_FULLY_REMOVED;
        } else {
            action = Intent.ACTION_PACKAGE_REMOVED;
        }
        packageFilter.addAction(action);
        context.registerReceiver(packageReceiver, packageFilter);

        ZipsBus.register(this);
    }

    static void log(String message, Object... args) {
        Logger.logInfo("ThreatHandler: " + message, args);
    }

    void init2() {
        log("  init()");
        // register the observers only once
        if (!initialized) {
            // Each registration group has its own try, so a failure on the provider observer does
            // not prevent the settings observers; failures are only logged.
            try {
                // notifyForDescendants is true, so a change to any URI under the threat apps URI
                // also fires the observer.
                context.getContentResolver().registerContentObserver(
                        ZDetectionProvider.getThreatAppsUri(context), true, providerObserver);
            } catch (Exception ex) {
                log("  init: " + ex);
            }
            try {
                context.getContentResolver().registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), false,
                        settingsObserver);
                // Below API 17 the development and ADB settings are read from Settings.Secure;
                // from API 17 on they live in Settings.Global.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    context.getContentResolver().registerContentObserver(
                            Settings.Secure.getUriFor(Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED),
                            false,
                            settingsObserver);
                    context.getContentResolver()
                            .registerContentObserver(Settings.Secure.getUriFor(
                                    Settings.Secure.ADB_ENABLED), false, settingsObserver);
                } else {
                    context.getContentResolver().registerContentObserver(
                            Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
                            false,
                            settingsObserver);
                    context.getContentResolver().registerContentObserver(
                            Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                            false,
                            settingsObserver);
                }
            } catch (Exception ex) {
                log("  init: " + ex);
            }
            // threats stored before the observers were registered
            ZipsBus.post(RefreshThreatEvent.getInstance());
        }
        // This is set even when a registration threw, so a failed registration is not retried by
        // later init2 calls.
        initialized = true;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * In BACKGROUND mode the event bus delivers on a background thread, or on the posting thread
     * when that is not the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DetectionStateChangedEvent event) {
        log("\tonEvent:" + event.toString());
        // refresh the list of threats to be sure when detection actually starts
        if (event.getNewState() != null && event.getNewState().engineState == ZEngineState.DETECTING) {
            if (event.getPreviousState().engineState != ZEngineState.DETECTING) {
                log("\tDetection Started... refresh threat list now.");
                ZipsBus.post(RefreshThreatEvent.getInstance());
            }
        }
    }

    /**
     * Because the subscription is sticky, a RefreshThreatEvent kept as sticky on the bus is also
     * delivered when this object registers.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onEvent(RefreshThreatEvent refreshEvent) {
        log("\tonEvent:" + refreshEvent.toString());
        // Removing first drops a refresh still waiting in the queue, so ten events arriving before
        // the thread runs produce one run, not ten. A run already in progress is not affected.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(WifiChangedEvent wifiEvent) {
        log("\tonEvent:" + wifiEvent.toString());
        // Any Wi-Fi change leads to a refresh, since network-dependent threats may have changed.
        ZipsBus.post(RefreshThreatEvent.getInstance());
    }

    @Override
    public void onThreat(Uri zdetectionUri, Threat threat) {
        log("onThreat: received new threat=" + threat.getHumanThreatName() + " type=" +
                threat.getHumanThreatType());
        // Only alert-visible threats get a popup, but the refresh below is posted for every
        // threat.
        if (threat.isAlertVisible()) {
            // The popup goes through a profile request only when a work profile is configured,
            // this is not the work profile, and the threat is neither RUNNING_AS_ROOT nor in the
            // APPLICATION category. Otherwise it is shown directly.
            if (ZDetection2.isWorkProfileConfigured() && !ZDetection2.isWorkProfile() &&
                    threat.getThreatType() != ThreatType.RUNNING_AS_ROOT &&
                    threat.getThreatCategory() != ThreatCategory.APPLICATION) {
                ZDetection2.requestProfile(new ThreatPopupListener(this, threat));
            } else {
                ThreatPopupActivity.showThreatPopup(FrameworkUtils.getContext(), threat);
            }
        }
        // refresh ZIPS threats list
        ZipsBus.post(RefreshThreatEvent.getInstance());
    }

}
