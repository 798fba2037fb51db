/*
 * Activity placed in front of APK installation. It receives a file or content URI, scans the
 * package for malware, and then hands the original intent to the system package installer, or lets
 * the user delete the APK or abort. A content URI is first copied to a temporary file in the cache
 * directory by ContentSaveTask; a file URI is scanned where it is. setState switches the visible
 * panel and buttons for each InstallState, and the scan callbacks, the copy task and the click
 * listeners all move the flow forward by calling it. The temporary copy is removed on
 * MALWARE_FOUND, SUCCESS and ERROR, and on abort and finish.
 */
package com.prinevia.zips;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zips.ui.util.ActivityOrientation;
import com.prinevia.zips.ui.util.CircularProgressHelper;
import com.prinevia.zips.ui.util.NetworkUIHelper;
import com.prinevia.zips.ui.util.StatusUIHelper;
import com.prinevia.logging.ThreadingHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Activity to provide custom package installer */
public class ZipsPackageInstaller extends AppCompatActivity {

    static void log(String message, Object... args) {
        Logger.logInfo("ZipsPackageInstaller: " + message, args);
    }

    /**
     * Last value passed to setEnabled; it is null until the first call, so the first call always
     * applies the component state.
     */
    private static Boolean enabledState;

    /**
     * Controller of the running scan; the click listeners and scanCallback use it to cancel,
     * finish or query the scan.
     */
    MalwareScanController scanController;
    /**
     * Every app reported by onMaliciousApp, in report order. deleteListener removes the file of
     * the first entry, and onScanComplete treats an empty list as a clean scan.
     */
    List<MaliciousAppInfo> maliciousApps = new ArrayList<>();

    private View installAnywayButton;
    private View installButton;
    private View deleteApkButton;
    private View abortButton;

    private View scanningView;
    private View malwareFoundView;
    private View successView;
    private View noNetworkView;
    private View noFileView;

    private StatusUIHelper statusHelper;

    /**
     * Only a copy made by ContentSaveTask is stored here. A file: URI is scanned in place and
     * never assigned, so deleteTempFile does not remove the user's own APK.
     */
    private File tempFile;
    /**
     * The copy task that is running or last ran; finish cancels it if it has not finished.
     */
    private ContentSaveTask saveTask;

    /**
     * Set to true by both finish and onDestroy.
     */
    boolean finished = false;

    /**
     * The current panel. It is null before the first setState call, so that call is never skipped
     * by the equality check.
     */
    InstallState state = null;

    /** Enables or disables the installer */
    public static void setEnabled(boolean enabled) {
        log("setEnabled: " + enabled);
        // True on the first call or when the value changes, so calling setEnabled(true) twice
        // toggles the component only once. enabledState is stored either way.
        if ((enabledState == null || (enabledState && !enabled) || (!enabledState && enabled))) {
            ActivityOrientation.setActivityEnabled(ZipsPackageInstaller.class, enabled);
        }
        enabledState = enabled;
    }

    /**
     * After scanning, this will change the state to the proper state and display the correct
     * overlay
     *
     * @param newState
     */
    private void setState(InstallState newState) {
        log("setState: " + newState);
        // Repeating the current state does nothing. For a content URI, onCreate sets SCANNING and
        // onPostExecute sets it again, so the progress ring is built only once.
        if (state == newState) return;
        state = newState;
        // Everything is hidden first; each case below then shows only its own panel and buttons.
        installAnywayButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        deleteApkButton.setVisibility(View.GONE);
        abortButton.setVisibility(View.GONE);

        scanningView.setVisibility(View.GONE);
        malwareFoundView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        noFileView.setVisibility(View.GONE);

        switch (newState) {
            case SCANNING:
                setThreatSeverity(false);
                abortButton.setVisibility(View.VISIBLE);
                scanningView.setVisibility(View.VISIBLE);
                // Builds the progress ring over the activity's root content view. It is built
                // again only after the state has moved to another value, because repeated states
                // return early.
                new CircularProgressHelper(
                                findViewById(android.R.id.content),
                                15,
                                R.id.splash_outline,
                                R.color.loading_ring_bg_outline_color,
                                R.color.loading_ring_bg_color,
                                R.id.splash_progress,
                                R.color.loading_ring_fg_outline_color,
                                R.color.loading_ring_fg_color)
                        .show(60 * 60);
                break;
            case MALWARE_FOUND:
                // The temporary copy is deleted as soon as malware is found. The delete-APK button
                // appears only with write-storage permission, the same check that decides whether
                // its listener is attached.
                deleteTempFile();
                setThreatSeverity(true);
                installAnywayButton.setVisibility(View.VISIBLE);
                if (hasWriteStoragePermission()) {
                    deleteApkButton.setVisibility(View.VISIBLE);
                }
                malwareFoundView.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                // The copy is deleted on a clean result too, and the install button is then
                // offered.
                deleteTempFile();
                setThreatSeverity(false);
                installButton.setVisibility(View.VISIBLE);
                successView.setVisibility(View.VISIBLE);
                break;
            case NO_FILE:
                // NO_FILE keeps any temporary file and offers only abort.
                setThreatSeverity(false);
                abortButton.setVisibility(View.VISIBLE);
                noFileView.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                deleteTempFile();
                // no break on purpose, we want to do the same as the NO_NETWORK case
            case NO_NETWORK:
                // Reached directly when the device is offline, and by fall-through from ERROR;
                // both cases offer installing without a clean scan result.
                setThreatSeverity(false);
                installAnywayButton.setVisibility(View.VISIBLE);
                noNetworkView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Run a scan on the given file
     *
     * @param resultFile The APK file
     */
    private void scanFile(File resultFile) {
        log("scanFile: " + resultFile);
        // Each call submits a new ScanStartTask for the given file through ThreadingHelper;
        // installListener calls this again to retry.
        ThreadingHelper.getInstance().submit(new ScanStartTask(this, resultFile), 1000);
    }

    /** User pressed cancel, close the activity */
    final View.OnClickListener abortListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // scanController stays null until ScanStartTask has started the scan, so before
                    // that there is no scan to cancel here.
                    log("onClick: Aborting!");
                    // finish() also cancels an unfinished saveTask and deletes the copy, so
                    // aborting during the copy stops it too.
                    if (scanController != null) {
                        scanController.cancelScan();
                    }
                    deleteTempFile();
                    finish();
                }
            };

    /** User pressed install. Launch the android installer and close this activity */
    final View.OnClickListener installListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the first action that applies: launch the system installer if a scan
                    // controller exists, otherwise rescan the temporary copy, otherwise restart
                    // from the intent's file or content URI.
                    log("onClick: Launching installer");
                    // last chance to launch the Android installer!
                    if (scanController != null) {
                        Intent resultIntent = scanController.getResultIntent();
                        log(
                                "  launchAndroidInstaller:AppScanActivity scanBuiltInInstaller CANCELED returning "
                                        + resultIntent);
                        // The installer receives this activity's own intent, so it gets the
                        // original URI; resultIntent appears only in the log.
                        launchAndroidInstaller(getIntent());
                        // The controller is finished after the installer starts, and then this
                        // activity closes, which also deletes any temporary copy.
                        scanController.finish();
                        finish();
                    } else if (tempFile != null) {
                        // try again
                        scanFile(tempFile);
                    } else if (getIntent().getData() != null) {
                        // A file: URI is scanned in place. A content: URI is copied again and is
                        // scanned once the copy completes.
                        if (TextUtils.equals("file", getIntent().getData().getScheme())) {
                            scanFile(new File(getIntent().getData().getPath()));
                        } else if (TextUtils.equals("content", getIntent().getData().getScheme())) {
                            saveTask = new ContentSaveTask(getIntent().getData());
                            saveTask.execute();
                        }
                    }
                }
            };

    final View.OnClickListener deleteListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("onClick: Deleting APK!");
                    // Only the first malicious entry is deleted. The delete button is shown only
                    // in MALWARE_FOUND, which onMaliciousApp enters right after adding to
                    // maliciousApps, so index 0 exists at that point.
                    maliciousApps.get(0).deleteFile();
                    finish();
                }
            };

    /**
     * Scan hit a malicious app, update the state to show the MALWARE screen if possible or ignore
     * in case this is a background download or scheduled scan
     */
    final MalwareScanCallback scanCallback =
            new MalwareScanCallback() {
                @Override
                public void onMaliciousApp(MaliciousAppInfo malApp) {
                    log("App is malicious " + malApp);

                    // Every report is recorded, but only a user-initiated scan cancels and
                    // switches to MALWARE_FOUND. Otherwise the list simply becomes non-empty, so
                    // onScanComplete does not show SUCCESS and the screen stays on SCANNING.
                    maliciousApps.add(malApp);
                    if (scanController.isUserInitiated()) {
                        log("UI Launch was user initiated, lets perform the action");
                        // the user requested this -- stop the installation and show the result
                        scanController.cancelScan();
                        setState(InstallState.MALWARE_FOUND);
                    } else {
                        log("This was not a user initiated scan scan");
                    }
                }

                // Start and progress reports are ignored here.
                @Override
                public void onScanStart(int totalApps) {
                }

                @Override
                public void onScanProgress(int progress, String message) {
                }

                /** A scan that found nothing offers the install. */
                @Override
                public void onScanComplete() {
                    // When any entry has been recorded, the state is left as it is: MALWARE_FOUND
                    // after a user-initiated hit, or SCANNING otherwise.
                    if (maliciousApps.isEmpty()) {
                        setState(InstallState.SUCCESS);
                    }
                }

                @Override
                public void onScanError(Exception e) {
                    log("Scan error " + e);
                    // ERROR deletes the temporary copy and shows the no-network panel with the
                    // install-anyway button.
                    setState(InstallState.ERROR);
                }
            };

    /** Set the background color display based on threat severity */
    private void setThreatSeverity(boolean threatFound) {
        // CRITICAL only when a threat was found; LOW for every other state.
        statusHelper.setSeverity(threatFound ? ThreatSeverity.CRITICAL : ThreatSeverity.LOW);
    }

    private void deleteTempFile() {
        log("deleteTempFile()");
        // The field is cleared after deletion, so later calls, such as finish() after a terminal
        // state, do nothing.
        if (tempFile != null) {
            log("Removing temporary file.");
            tempFile.delete();
            tempFile = null;
        }
    }

    private void setClickListeners() {
        // Each install button gets its own PackageInstallClickListener bound to this activity.
        installAnywayButton.setOnClickListener(new PackageInstallClickListener(this));
        installButton.setOnClickListener(new PackageInstallClickListener(this));

        // The delete listener is attached only with write permission, the same check that shows
        // the button.
        if (hasWriteStoragePermission()) {
            deleteApkButton.setOnClickListener(deleteListener);
        }
        abortButton.setOnClickListener(abortListener);
    }

    private void bindViews() {
        // Must run before setClickListeners and setState, because both dereference these views.
        installButton = findViewById(R.id.install_button);
        installAnywayButton = findViewById(R.id.install_anyway_button);
        deleteApkButton = findViewById(R.id.delete_apk_button);
        // Without write permission, the delete button is hidden from the start, before any state
        // is set.
        if (!hasWriteStoragePermission()) {
            deleteApkButton.setVisibility(View.GONE);
        }
        abortButton = findViewById(R.id.abort_button);
        successView = findViewById(R.id.installer_success);
        scanningView = findViewById(R.id.installer_scanning);
        malwareFoundView = findViewById(R.id.installer_malware_found);
        noNetworkView = findViewById(R.id.installer_no_network);
        noFileView = findViewById(R.id.installer_no_file);

        // statusHelper must exist before setState, because every state sets the severity through
        // it.
        statusHelper = new StatusUIHelper(findViewById(android.R.id.content));
    }

    @Override
    public void finish() {
        super.finish();
        log("finish()");
        // A copy still in progress is cancelled with interruption allowed; doInBackground checks
        // isCancelled once per chunk and deletes its own partial file.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
            saveTask.cancel(true);
        }
        // Runs after super.finish, so every exit that goes through finish, including abort and
        // install, removes the temporary copy.
        deleteTempFile();
        finished = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate()");
        super.onCreate(savedInstanceState);
        // The launching intent must carry a data URI; its scheme selects the path below.
        Uri mPackageURI = getIntent().getData();
        log("\tmPackageURI: " + mPackageURI);
        log("\tScheme: " + mPackageURI.getScheme());
        // Only file and content URIs get this screen; any other scheme goes straight to the system
        // installer.
        if (TextUtils.equals("file", mPackageURI.getScheme())
                || TextUtils.equals("content", mPackageURI.getScheme())) {
            setContentView(R.layout.zipspackageinstaller);

            ActivityOrientation.lockOrientationToRotation(this);

            // Views are bound and listeners attached before the first setState, which needs both.
            bindViews();
            setClickListeners();

            // With neither mobile data nor Wi-Fi connected, no scan or copy starts, and NO_NETWORK
            // offers install anyway.
            if (!NetworkUIHelper.isMobileConnected() && !NetworkUIHelper.isWifiConnected()) {
                // handle the no network case
                setState(InstallState.NO_NETWORK);
            } else {
                if (TextUtils.equals("file", mPackageURI.getScheme())) {
                    File resultFile = new File(mPackageURI.getPath());

                    log("Want to install: name=" + resultFile.getName());
                    log("                 path=" + resultFile.getPath());
                    log("                 absolute=" + resultFile.getAbsolutePath());
                    log("                 exists=" + resultFile.exists());
                    log("                 canRead=" + resultFile.canRead());
                    log("                 canWrite=" + resultFile.canWrite());
                    log("                 hasReadPermission=" + hasReadStoragePermission());
                    log("                 hasWritePermission=" + hasWriteStoragePermission());

                    // The file must exist and be readable to be scanned; otherwise NO_FILE offers
                    // only abort.
                    if (resultFile.exists()
                            && resultFile.canRead()) {
                        setState(InstallState.SCANNING);
                        scanFile(resultFile);
                    } else {
                        setState(InstallState.NO_FILE);
                    }
                } else if (TextUtils.equals("content", mPackageURI.getScheme())) {
                    // SCANNING is shown while the content is copied; onPostExecute starts the
                    // actual scan.
                    setState(InstallState.SCANNING);

                    log("\tSaving file from content provider..");
                    saveTask = new ContentSaveTask(mPackageURI);
                    saveTask.execute();
                } else {
                    // not sure what this is
                    log("\tCannot handle scheme: " + mPackageURI.getScheme());
                    setState(InstallState.ERROR);
                }
            }
        } else {
            log("Not a file install...? Let Android install handle this one.");
            // launchAndroidInstaller receives the unchanged intent, and the activity closes right
            // after.
            launchAndroidInstaller(getIntent());
            finish();
        }
    }

    /**
     * Copies a content URI to a temporary APK in the cache directory so it can be scanned as a
     * File. The URI comes from the constructor; execute() is called with no arguments, so params
     * is not read.
     */
    private final class ContentSaveTask extends AsyncTask<Uri, Void, File> {
        private Uri uri;

        ContentSaveTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected File doInBackground(Uri... params) {
            log("SaveFileFromContent: doInBackground(" + uri + ")");
            File tmpFile = null;
            InputStream in = null;
            FileOutputStream os = null;
            try {
                // createTempFile creates a uniquely named file such as package123.apk under
                // getCacheDir().
                tmpFile = File.createTempFile("package", ".apk", getCacheDir());
                in = getContentResolver().openInputStream(uri);
                // A null stream leaves os unopened and returns null below, which onPostExecute
                // turns into NO_FILE.
                if (in != null) {
                    os = new FileOutputStream(tmpFile);
                }

                // The copy runs in 4096-byte chunks; read returns -1 at the end of the stream,
                // which ends the loop.
                byte[] buf = new byte[4096];
                if (in != null) {
                    while (true) {
                        int read = in.read(buf);
                        if (read < 0) {
                            break;
                        }
                        // Cancellation is checked once per chunk, and the partial file is
                        // deleted.
                        if (isCancelled()) {
                            tmpFile.delete();
                            return null;
                        }
                        os.write(buf, 0, read);
                    }
                    os.close();
                } else {
                    return null;
                }

                return tmpFile;
            } catch (Exception e) {
                // Any failure, including failing to create the temp file, deletes the partial copy
                // and returns null.
                log("ZipsPackageInstaller", "Error staging apk from content URI", e);
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                return null;
            } finally {
                // Both streams are closed on every exit, including the early returns for
                // cancellation and for a null stream.
                closeQuietly(in);
                closeQuietly(os);
            }
        }

        /**
         * Closes one stream, ignoring null and logging an IOException instead of throwing it.
         */
        private void closeQuietly(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (IOException e) {
                log("close failed: " + e);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // A cancelled task does nothing here, because finish has already cleaned up.
            if (!isCancelled()) {
                // A copy that failed or no longer exists counts as NO_FILE.
                if (file != null && file.exists()) {
                    // save so we can delete this file later
                    tempFile = file;
                    // Storing the copy in tempFile lets deleteTempFile remove it later;
                    // setState(SCANNING) returns early here after onCreate's earlier call.
                    setState(InstallState.SCANNING);
                    scanFile(file);
                } else {
                    setState(InstallState.NO_FILE);
                }
            }
        }
    }

    /**
     * Each value selects one panel-and-button set in setState; ERROR and NO_NETWORK share a panel.
     */
    enum InstallState {
        SCANNING,
        MALWARE_FOUND,
        SUCCESS,
        ERROR,
        NO_NETWORK,
        NO_FILE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the activity as finished even when it is destroyed without finish() being called.
        finished = true;
    }

    void launchAndroidInstaller(final Intent intent) {
        log("launchAndroidInstaller(): " + intent);
        // Uses the first resolved activity whose package starts with com.google. or com.android.
        // (e.g. com.android.packageinstaller), makes the intent explicit for it and starts it. If
        // no activity matches, nothing is started.
        if (this.getPackageManager() != null) {
            List<ResolveInfo> installers =
                    getPackageManager()
                            .queryIntentActivities(
                                    intent, PackageManager.GET_RESOLVED_FILTER);
            log("\tInstallers: " + installers.size());
            for (ResolveInfo installer : installers) {
                ActivityInfo app = installer.activityInfo;

                log("\tpackageName: " + app.applicationInfo.packageName);
                if (app.applicationInfo.packageName.startsWith("com.google.")
                        || app.applicationInfo.packageName.startsWith("com.android.")) {
                    intent.setComponent(
                            new ComponentName(
                                    app.applicationInfo.packageName, // com.android.packageinstaller
                                    app.name)); // com.android.packageinstaller.PackageInstallerActivity
                    // From Android N on, the intent gets the read-URI grant; setFlags replaces any
                    // flags the intent already had.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(intent);
                    // Stops at the first match, so only one installer is launched.
                    break;
                }
            }
        }
    }

    private boolean hasReadStoragePermission() {
        // From Android M on, the runtime grant is checked. Earlier versions count a permission the
        // app declares, and a declared write permission also counts as read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            // prior to api 23 just check if the app has said it has it
            PermissionChecker2 pc = new PermissionChecker2(getApplicationContext());
            if (pc.getRequiredPermissions().contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || pc.getRequiredPermissions().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWriteStoragePermission() {
        // Same split as hasReadStoragePermission, but only WRITE_EXTERNAL_STORAGE counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            // prior to api 23 just check if the app has said it has it
            PermissionChecker2 pc = new PermissionChecker2(getApplicationContext());
            if (pc.getRequiredPermissions().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return true;
            }
        }
        return false;
    }
}
