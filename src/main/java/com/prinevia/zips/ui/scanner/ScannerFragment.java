/*
 * Drives the malware scan screen: onCreate starts MalwareScanService, onResume binds to it and
 * onPause unbinds, while a Timer started by startProgress ticks through ProgressTimerTask and
 * ProgressUpdater to call updateProgress on the UI thread. Scan callbacks (onStateChanged,
 * onCountChanged) post Runnables to views, so their UI changes run on the main thread. The
 * scanResults list is shared state: collectThreats merges service detections with the sticky
 * ThreatEvent's installed threats, and the delete and uninstall handlers remove entries before the
 * count is shown again. When accessibility is enabled, progress, state and result changes are also
 * spoken as announcements.
 */
package com.prinevia.zips.ui.scanner;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.sefford.circularprogressdrawable.CircularProgressDrawable;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ApkDeletedEvent;
import com.prinevia.zips.events2.AppUninstalledEvent;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BackPressHandler;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.services.DetectedApp;
import com.prinevia.zips.services.MalwareScanService;
import com.prinevia.zips.services.ScanListener;
import com.prinevia.zips.services.ScanState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The ZScanner Tab
 */
public class ScannerFragment extends BaseFragment implements BackPressHandler, ScanListener {

    /**
     * The bound scan service; handleBackPress sets it to null after stopping the service, so
     * updateProgress, collectThreats and the ThreatEvent handler check it before use.
     */
    MalwareScanService scanService;
    ImageView statusIcon;
    TextView statusText;
    ImageView progressIcon;
    TextView progressText;
    private TextView progressDetail;
    private TextView appsCountProgress;
    private TextView appsCountTotal;
    TextView resultsText;
    TextView scanButton;

    MalwareScanResultDialog progressHandler;
    View scanContainer;
    private List<ApplicationInfo> installedApps;

    /**
     * Non-null while a progress timer exists; onStop reads this to decide whether onStart should
     * restart it.
     */
    Timer progressTimer;
    private boolean progressWasRunning;
    private int totalApps;
    ScanState scanState = ScanState.INITIAL;
    /**
     * Count of apps shown as scanned; updateProgress moves it toward the service's own progress by
     * at most one per tick.
     */
    private int scannedCount = 0;
    /**
     * Apps shown as threats: collectThreats fills it, and the delete and uninstall handlers shrink
     * it.
     */
    final List<DetectedApp> scanResults = new ArrayList<DetectedApp>();

    final View.OnClickListener cancelListener = new ResultsClickListener(this);
    final View.OnClickListener detailsListener = new RefreshClickListener(this);
    private final ServiceConnection serviceConnection = new ScanServiceConnection(this);
    private String lastPercentText = "";
    private String lastResultsText = "";

    /**
     * Speaks only when accessibility is on. INITIAL and SCANNING_MALICIOUS_FOUND say nothing, both
     * timeout states share one message, and the two complete states also trigger the results-text
     * announcement.
     */
    void updateScanState(ScanState state) {
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            switch (state) {
                case INITIAL:
                    break;
                case SCANNING_NOTHING_FOUND:
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.scan_in_progress));
                    break;
                case SCANNING_MALICIOUS_FOUND:
                    break;
                case SCANNING_TIMEOUT_NOTHING_FOUND:
                case SCANNING_TIMEOUT_MALICIOUS_FOUND:
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.scan_timed_out));
                    break;
                case COMPLETE_NOTHING_FOUND:
                case COMPLETE_MALICIOUS_FOUND:
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.scan_completed));
                    hideActionContainer();
                    break;
                case SERVER_ERROR:
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.server_error));
                    break;
                case CONNECTION_ERROR:
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.connection_error));
                    break;
            }
        }
    }

    /**
     * Speaks only at positive multiples of ten, and skips a message equal to the last one. A
     * percent that stays at 20 across several 500 ms ticks is spoken once, and 25 is never spoken.
     */
    private void announcePercent(int percent) {
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            if (percent > 0 && percent % 10 == 0) {
                String msg = percent + "% " + getString(R.string.scan_completed);
                if (!msg.equals(lastPercentText)) {
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(msg);
                }
                lastPercentText = msg;
            }
        }

    }

    static void log(String msg) {
        Logger.logInfo("ZScannerFragment: " + msg);
    }

    // Announces the results text for accessibility when it has changed
    final void hideActionContainer() {
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            // Comparing against the last spoken text keeps repeated posts of the same count from
            // being announced twice; the last text is stored even when nothing is spoken.
            if (!TextUtils.equals(lastResultsText, resultsText.getText())) {
                ZipsApp.getInstance().sendAccessibilityAnnouncement(resultsText.getText().toString());
            }
            lastResultsText = resultsText.getText().toString();
        }
    }

    /**
     * Despite its name, returns scan progress as a fraction from 0 to 1. It is 1 once the service
     * is in a complete state, 0 when no expected count is known (avoiding division by zero), and
     * otherwise scannedCount over the expected count; for example, 30 of 120 gives 0.25.
     */
    private float showActionContainer() {
        float progress;
        if (scanService.getState() == ScanState.COMPLETE_MALICIOUS_FOUND
                || scanService.getState() == ScanState.COMPLETE_NOTHING_FOUND) {
            progress = 1.0f;
        } else if (scanService.getExpectedCount() == 0) {
            progress = 0.0f;
        } else {
            progress = ((float) scannedCount) / scanService.getExpectedCount();
        }
        return progress;
    }

    /**
     * Merges the service's detected apps into scanResults, then adds installed malware and
     * side-loaded packages from the sticky ThreatEvent. Entries are keyed by APK path, so a path
     * already present is not added a second time.
     */
    final void collectThreats() {
        log("processScanComplete=()");

        final ThreatEvent threatEvent = ZipsBus.getSticky(ThreatEvent.class);
        // Add in the results from the scan service
        if (this.scanService != null) {
            scanResults.addAll(scanService.getDetectedApps());
        }

        log("\tScanResults: " + scanResults.size());
        final List<String> pathList = new ArrayList<String>();
        for (DetectedApp app : scanResults) {
            pathList.add(app.getFile().getPath());
        }

        if (threatEvent != null) {
            for (String pkg : threatEvent.getThreatStatus().getAppThreats().getInstalledMalware()) {
                String apkPath = FileUtil.getApkPath(pkg);
                // Packages whose APK path resolves empty are skipped. Each added path also goes
                // into pathList, so the side-loaded loop below skips it too.
                if (!TextUtils.isEmpty(apkPath) &&
                        !pathList.contains(apkPath)) {
                    log("\tAdding Malware from existing threats: " + pkg);
                    scanResults.add(new DetectedApp(apkPath, pkg, "INSTALLED"));
                    pathList.add(apkPath);
                }
            }

            for (String pkg : threatEvent.getThreatStatus().getAppThreats().getInstalledSideLoaded()) {
                String apkPath = FileUtil.getApkPath(pkg);
                if (!TextUtils.isEmpty(apkPath) &&
                        !pathList.contains(apkPath)) {
                    log("\tAdding Sidelaoded from existing threats: " + pkg);
                    scanResults.add(new DetectedApp(apkPath, pkg, "INSTALLED"));
                    pathList.add(apkPath);
                }
            }
        }

        //Update the number of scan results
        onCountChanged(scanResults.size());
    }

    /**
     * Sets accessibility descriptions on the activity's containers: the scanning label, with every
     * "..." removed, followed by the current app name or by the percent text, plus the results
     * text. Any container not found is skipped.
     */
    final void updateContentDescriptions() {
        final Activity activity = getActivity();
        if (activity != null) {

            View v = activity.findViewById(R.id.currentAppScanContainer);
            if (v != null) {
                v.setContentDescription(getString(R.string.scanning).replace("...", "") + " " + progressText.getText());
            }

            v = activity.findViewById(R.id.progressContainer);
            if (v != null) {
                v.setContentDescription(getString(R.string.scanning).replace("...", "") + " " + progressDetail.getText());
            }

            v = activity.findViewById(R.id.resultsContainer);

            if (v != null) {
                v.setContentDescription(resultsText.getText());
            }
        }
    }

    /**
     * Starts the progress timer.
     */
    final void startProgress() {
        log("startProgress");
        // The null check keeps a second timer from starting while one exists.
        if (progressTimer == null) {
            progressTimer = new Timer();
            // The first tick comes after 100 ms and then every 500 ms on the Timer's background
            // thread; ProgressTimerTask moves each tick onto the UI thread.
            progressTimer.scheduleAtFixedRate(new ProgressTimerTask(this), 100, 500);
        }
    }

    /**
     * Stop the progress timer.
     */
    final void stopProgress() {
        log("stopProgress()");
        if (progressTimer != null) {
            progressTimer.cancel();
            // Clearing the reference matters because a cancelled java.util.Timer cannot schedule
            // again, and startProgress only builds a new one when this is null.
            progressTimer = null;
        }
    }

    /**
     * Reads whether the suspected-APK threat is active and its severity, then posts both to
     * scanContainer so BackgroundColorRunnable runs on the UI thread.
     */
    private void refreshDisposition() {
        final ZThreatDisposition disposition = new ZThreatDisposition(getContext());

        ThreatSeverity severity = ZDetection2.getSeverity(ThreatType.APK_SUSPECTED);

        final boolean isActive = disposition.isThreatActive(ThreatType.APK_SUSPECTED);

        scanContainer.post(new BackgroundColorRunnable(this, isActive, severity));

    }

    /**
     * Updates the progress views with the app currently being scanned.
     * It is run on the UI thread by the progress timer while the scan is going on.
     */
    final void updateProgress() {
        final Context context = getContext();
        if (context == null) {
            log("updateProgress(): Context is null");
            return;
        }
        final PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            log("updateProgress(): PackageManager is null");
            return;
        }
        if (scanService == null) {
            log("updateProgress(): ScanService is null");
            return;
        }
        // Any exception during a tick is caught and logged here, so one bad tick does not end the
        // updates.
        try {
            // There is nothing to show until the service reports how many apps it expects to scan.
            if (scanService.getExpectedCount() == 0) {
                log("\tTotal apps has not been set yet.");
                return;
            }
            totalApps = scanService.getExpectedCount();

            //get the number of apps scanned locally, so far.
            int localScanCount = scanService.getScanProgress();
            // initialise with the existing count
            if (scannedCount == 0 && localScanCount > 0) {
                scannedCount = localScanCount;
            }
            // increment if the scan count is less
            if (scannedCount < localScanCount) {
                scannedCount++;
            }

            ApplicationInfo appInfo;

            // Once the count reaches the end of the installed list, the last app stays on screen
            // instead of indexing past the end.
            if (scannedCount >= installedApps.size()) {
                appInfo = installedApps.get(installedApps.size() - 1);
            } else {
                appInfo = installedApps.get(scannedCount);
            }

            final float progress = this.showActionContainer();

            log("updateProgress(): \t" + progress);

            final String appName = appInfo.loadLabel(pkgManager).toString();
            final Drawable appIcon = appInfo.loadIcon(pkgManager);
            // With progress 0.25 and 120 apps, this shows 30 of 120 and 25%. Both casts truncate,
            // so progress of 0.999 shows 99%.
            final int appProgress = (int) (this.totalApps * progress);
            final int percentProgressInt = (int) (progress * 100.0);

            appsCountProgress.setText(Integer.toString(appProgress));
            appsCountTotal.setText(Integer.toString(totalApps));
            progressDetail.setText(Integer.toString(percentProgressInt) + "%");
            progressText.setText(appName);
            progressIcon.setImageDrawable(appIcon);

            announcePercent(percentProgressInt);
            updateContentDescriptions();

        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.app_scanner);
    }

    @Override public void onCountChanged(int count) {
        log("setNumberMalApps(): " + count);

        // post queues the update on the results view's UI thread, so it applies there whatever
        // thread reports the count.
        resultsText.post(new ThreatCountUpdater(this, count));

    }

    @Override
    public void onStateChanged(ScanState state, ScanType type) {
        log("Moving to state:" + state);
        // Posting through ScanStateRunnable on the status icon keeps the state change on the UI
        // thread, as with the count.
        statusIcon.post(new ScanStateRunnable(this, state));
    }

    /**
     * Handles when the back button is pressed
     */
    @Override
    public boolean handleBackPress() {
        // Stops the timer first so ticks stop calling into the service, then stops the scan and
        // the service. Nulling scanService makes the later null checks skip it, and a sticky
        // SetUIEvent.DASHBOARD is posted after the stat is reset to 0.
        stopProgress();
        if (scanService != null) {
            scanService.stopScan();
            getActivity().stopService(new Intent(getActivity(), MalwareScanService.class));
            scanService = null;
        }
        StatsStore.setLongStat("STAT_MANUAL_MALWARE_DATE", 0L);
        ZipsBus.postSticky(SetUIEvent.DASHBOARD);
        return false;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume binds with flags 0, which does not create the service, so it is started here
        // first.
        getActivity().startService(new Intent(getActivity(), MalwareScanService.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.zscanner, container, false);
        final CircularProgressDrawable progressDrawable = new CircularProgressDrawable.Builder()
                .setOutlineColor(getResources().getColor(R.color.zips_white))
                .setRingColor(getResources().getColor(R.color.zips_white))
                .setRingWidth(4).create();
        // The ring is indeterminate; the animator sweeps its progress property between two values
        // over 3.6 s, reversing endlessly with an accelerate-decelerate curve.
        progressDrawable.setIndeterminate(true);

        final ObjectAnimator circularDrawableAnimator = ObjectAnimator.ofFloat(
                progressDrawable, "progress", 45.0f, 1035.0f);
        circularDrawableAnimator.setDuration(3600);
        circularDrawableAnimator.setRepeatMode(ValueAnimator.REVERSE);
        circularDrawableAnimator.setRepeatCount(ValueAnimator.INFINITE);
        circularDrawableAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        circularDrawableAnimator.start();

        statusIcon = (ImageView) layout.findViewById(R.id.zscanner_status_icon);
        statusText = (TextView) layout.findViewById(R.id.zscanner_status_text);
        progressIcon = (ImageView) layout.findViewById(R.id.zscanner_progress_icon);
        progressText = (TextView) layout.findViewById(R.id.zscanner_progress_text);
        progressDetail = (TextView) layout.findViewById(R.id.zscanner_progress_detail);
        appsCountProgress = (TextView) layout.findViewById(R.id.zscanner_appscount_progress);
        appsCountTotal = (TextView) layout.findViewById(R.id.zscanner_appscount_total);
        resultsText = (TextView) layout.findViewById(R.id.zscanner_results);
        scanButton = (TextView) layout.findViewById(R.id.zscanner_button);

        statusIcon.setImageDrawable(progressDrawable);

        return layout;
    }

    /**
     * Because the subscription is sticky, the last posted deletion is also delivered on
     * registration in onStart. Only the first result with the same APK path is removed, and
     * breaking right after remove keeps the for-each iterator from throwing
     * ConcurrentModificationException.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ApkDeletedEvent event) {
        log("onEvent(): " + event);
        for (DetectedApp app : scanResults) {
            if (TextUtils.equals(app.getFile().getPath(), event.getApkPath())) {
                scanResults.remove(app);
                break;
            }
        }
        onCountChanged(scanResults.size());
        refreshDisposition();
    }

    /**
     * Removes only the first result for the package whose source contains INSTALLED in any letter
     * case, so entries from other sources for the same package stay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppUninstalledEvent event) {
        log("onEvent(): " + event);
        for (DetectedApp app : scanResults) {
            if (TextUtils.equals(app.getPackageName(), event.getPackageName())) {
                if (app.getApkSource().toUpperCase().contains("INSTALLED")) {
                    scanResults.remove(app);
                    break;
                }
            }
        }
        onCountChanged(scanResults.size());
        refreshDisposition();
    }

    /**
     * When no active critical threat remains and the service is gone or found nothing, the count
     * is shown as zero and the merged results are dropped. The disposition is refreshed in every
     * case.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        log("onEvent(): " + event);
        if (!event.getThreatStatus().getAppThreats().hasActiveCriticalThreat()) {
            if (scanService == null || scanService.getDetectedApps().size() == 0) {
                onCountChanged(0);
                scanResults.clear();
            }
        }
        refreshDisposition();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // failures are logged instead of crashing the pause.
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.logErrorException("Error unbinding malware service", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The installed list is reloaded on each resume. updateProgress indexes it by the scanned
        // count to pick the shown app.
        installedApps = getContext().getPackageManager().getInstalledApplications(0);
        final Activity activity = getActivity();
        final Intent intent = new Intent(activity, MalwareScanService.class);

        // Flags 0 binds without BIND_AUTO_CREATE; a false return is reported as SERVER_ERROR
        // through onStateChanged.
        if (!activity.bindService(intent, serviceConnection, 0)) {
            // failed to bind so set the state to the error code ...
            onStateChanged(ScanState.SERVER_ERROR, ScanType.LOCAL_AND_SERVER);
        }
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        // scanContainer comes from the activity's view tree rather than this fragment's layout,
        // and refreshDisposition posts to it. Registering on the bus afterwards means sticky
        // events delivered at registration find it already set.
        if (getActivity() != null) {
            scanContainer = getActivity().findViewById(R.id.currentAppScanContainer);
        }
        ZipsBus.register(this);
        // A timer that was running at onStop is restarted here.
        if (progressWasRunning) {
            progressWasRunning = false;
            startProgress();
        }
    }

    @Override
    public void onStop() {
        log("onStop()");
        super.onStop();
        // This must be recorded before stopProgress, which always leaves the timer null.
        progressWasRunning = progressTimer != null;
        stopProgress();
        ZipsBus.unregister(this);
    }

}
