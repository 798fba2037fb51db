/*
 * Sends a batch of apps as JSON to a filter-scan service over HTTPS, using PinnedCertStore's SSL
 * context, and scans the apps according to the reply. run calls doFilterScan, which posts only the
 * filter-enabled apps. Packages listed under "unknown" in the response get a LocalScanTask with
 * reporting off, and each remaining app gets a ListenerScanTask that reports through a
 * MalwareEventForwarder. An IO or JSON failure, or a non-200 status, sends the whole filter list
 * to LocalScanTask instead, after which each downloaded app is also scanned locally. The
 * connection field is opened in doFilterScan, read in processResponse and disconnected in run.
 */
package com.prinevia;

import android.text.TextUtils;

import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.zips.Zips;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * A class which can be run in a background thread to send a JSON array of apps to the filter scan service
 * and scan the apps based on its response.
 */
class FilterScanTask implements Runnable {
    /**
     * This is five minutes in milliseconds, 300000. It is cast to int and used as both the read
     * and the connect timeout.
     */
    private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5); // 5 minute timeout
    /**
     * Receives either the batch count or the exception when run finishes.
     */
    ScanCallback callback;

    private String url;
    private List<AppPackageInfo> apps;
    /**
     * Stays null when no app is filter-enabled, which is why run checks it before disconnecting.
     */
    private HttpsURLConnection connection = null;
    /**
     * While true, doFilterScan adds the full batch size to the Zips scanned-app count, whatever
     * the request outcome.
     */
    private boolean reportCount = true;

    /**
     * Per-app results of each ListenerScanTask go through this forwarder, which is built with this
     * task.
     */
    private ScanCallback listener = new MalwareEventForwarder(this);

    private JsonArray buildAppJson(List<AppPackageInfo> apps) {
        log("getAppJson()");
        JsonArray result = new JsonArray();
        JsonObject app = null;

        for (int i = 0; i < apps.size(); i++) {
            AppPackageInfo appPackage = apps.get(i);

            log("\tAPK: " + appPackage.getPackageName() + "," + appPackage.getPath());

            // An app whose file is missing is logged and left out. An exception while reading one
            // app's hash or signature skips only that app, so the array can be shorter than the
            // list.
            try {
                if (appPackage.exists()) {
                    app = new JsonObject();
                    app.put("package", (Object) appPackage.getPackageName());
                    app.put("md5_hash", (Object) appPackage.getMd5Hash());
                    app.put("signature", (Object) appPackage.getSignature());
                    app.put("name", (Object) appPackage.getAppName());

                    log("\t" + app.toString());

                    result.add(app);
                } else {
                    log("\tFile is not installed: " + appPackage.getName());
                }
            } catch (Exception e) {
                log("\tException: " + e);
            }
        }

        return result;
    }


    FilterScanTask(String url, List<AppPackageInfo> apps, ScanCallback callback) {
        this.url = url;
        this.apps = apps;
        this.callback = callback;
    }

    /**
     * Keeps the non-null downloaded apps in batch order. The flag is tested independently of
     * isFilterScanEnabled, so an app can pass both selections.
     */
    private List<AppPackageInfo> getDownloadedApps() {
        List<AppPackageInfo> result = new ArrayList<>();

        for (int i = 0; i < apps.size(); i++) {
            AppPackageInfo appInfo = apps.get(i);
            if (appInfo != null && appInfo.isDownloaded()) {
                result.add(appInfo);
            }
        }
        return result;
    }

    private List<AppPackageInfo> getFilterScanApps() {
        List<AppPackageInfo> result = new ArrayList<>();

        for (int i = 0; i < apps.size(); i++) {
            AppPackageInfo appInfo = apps.get(i);
            if (appInfo != null && appInfo.isFilterScanEnabled()) {
                result.add(appInfo);
            }
        }
        return result;
    }

    private static void log(String log) {
        Logger.logInfo("RunnableFilterScan: " + log);
    }


    private void processResponse(List<AppPackageInfo> apps) throws IOException {
        InputStream is = connection.getInputStream();

        // The whole body is buffered in 4 KB reads until read returns 0 or less. It is then
        // decoded with the platform default charset.
        byte[] buffer = new byte[4096];
        int read;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((read = is.read(buffer)) > 0) {
            baos.write(buffer, 0, read);
        }

        String response = new String(baos.toByteArray());

        log("Response: " + response);

        // Only the optional "unknown" array is read from the response; empty or null package names
        // in it are ignored.
        JsonObject root = new JsonObject(response);
        if (root.has("unknown")) {
            JsonArray unknownArray = root.getArray("unknown");
            for (int i = 0; i < unknownArray.size(); i++) {
                String packageName = unknownArray.getString(i);
                if (!TextUtils.isEmpty(packageName)) {

                    // The app is looked up in the full batch and then removed from the list passed
                    // in. This keeps the loop below from scanning it again, and its local scan
                    // runs with reporting turned off.
                    AppPackageInfo appPackageInfo = findAppByPackage(packageName);
                    if (appPackageInfo != null) {
                        apps.remove(appPackageInfo);
                        log("\tRemoving " + appPackageInfo.getPackageName() + " from local scan list");

                        // Perform zbLB scan for the removed app....
                        LocalScanTask task = new LocalScanTask(appPackageInfo);
                        task.setReportEnabled(false);
                        task.run();
                    }
                }
            }
        }

        // Every app still in the list, meaning each one the server did not return as unknown, is
        // scanned with results sent to listener.
        for (AppPackageInfo appPackageInfo : apps) {
            if (appPackageInfo != null) {
                ListenerScanTask task = new ListenerScanTask(appPackageInfo,listener);
                task.run();
            }
        }
    }

    private AppPackageInfo findAppByPackage(String packageName) {

        for (AppPackageInfo appPackageInfo : apps) {
            if (TextUtils.equals(packageName, appPackageInfo.getPackageName())) {
                return appPackageInfo;
            }
        }
        return null;
    }

    private void doFilterScan() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        log("doFilterScan(): " + apps.size());
        List<AppPackageInfo> filterApps = getFilterScanApps();
        boolean connectError = false;

        // When no app is filter-enabled, no request is made and no count is added, but the
        // downloaded-app pass below still runs.
        if (filterApps.size() > 0) {
            try {
                JsonArray bundle = buildAppJson(filterApps);

                PinnedCertStore store = PinnedCertStore.getInstance();
                URL serverUrl = new URL(url);
                connection = (HttpsURLConnection) serverUrl.openConnection();
                // The connection uses the socket factory from PinnedCertStore's SSL context
                // instead of its default one.
                connection.setSSLSocketFactory(store.getSslContext().getSocketFactory());
                connection.setReadTimeout((int) timeoutMillis);
                connection.setConnectTimeout((int) timeoutMillis);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Set the request headers
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // The auth token is fetched from CloudManager with the app context on each run.
                connection.setRequestProperty("Authorization", "Token " + CloudManager.getInstance().getAuthToken(ZDetection2.getAppContext()));

                // Write the bundle of apps to the output stream
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The body takes the form {"applications": [...]}, with one object per existing
                // app holding package, md5_hash, signature and name.
                JsonObject root = new JsonObject();
                root.put("applications", bundle);

                writer.write(root.toString());
                writer.flush();
                // Closing the BufferedWriter also closes the underlying stream. The body must be
                // fully written before connect and getResponseCode read the reply.
                writer.close();
                os.close();

                connection.connect();
                log("\tResponseCode: " + connection.getResponseCode());

                // Any status other than 200 counts as an error, including other 2xx codes.
                connectError = connection.getResponseCode() != HttpsURLConnection.HTTP_OK;

                // Process the input stream if the connection resulted in success.
                if (!connectError) {
                    processResponse(filterApps);
                }
            } catch (IOException | JsonException e) {
                log("\tException on connecting to FilterScan API: " + e);
                connectError = true;
            } finally {

                // The count is the full batch size, not just the filter apps, and it is added even
                // when the request failed.
                if (reportCount) {
                    Zips.addScannedAppCount(apps.size());
                }

                if (connectError) {
                    // Fall back to a local scan of this batch.
                    log("\rHTTP Error -- Revert to RunnableZBLBScan for this batch.");
                    // On error, each app in the filter list is scanned by LocalScanTask in turn,
                    // on the current thread.
                    for (AppPackageInfo si : filterApps) {
                        LocalScanTask task = new LocalScanTask(si);
                        task.run();
                    }
                }
            }
        }

        // Now launch a zbLB scan on any downloaded apps for this batch.
        List<AppPackageInfo> downloadedApps = getDownloadedApps();
        if (downloadedApps.size() > 0) {
            for (AppPackageInfo app : downloadedApps) {
                log("\tRunning ZBLB scan on downloaded apk: " + app.getPath());
                LocalScanTask task = new LocalScanTask(app);
                task.run();
            }
        }
    }

    @Override
    public void run() {
        try {
            // onCount receives the batch size only when doFilterScan returns normally; an
            // exception thrown from it goes to onError instead.
            doFilterScan();
            callback.onCount(apps.size());

        } catch (Exception e) {
            log("Exception in server malware scan: " + e);
            log("Calling the onError(" + e + ")");
            callback.onError(e);
        } finally {
            // Runs on both paths; connection is still null if the request was never opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
