/*
 * Classifies a list of URLs as clean or phishing off the main thread and hands both lists, or the
 * stored error, to an optional callback. The constructor normalizes the input, then runScan opens
 * native data in a new PhishingApi and calls checkAll. checkAll runs classifyUrl on each URL,
 * sorting it into cleanUrls, phishingUrls or remoteUrls. Remote candidates are then posted to a
 * server in batches of ten; flagged ones join phishingUrls and the rest join cleanUrls. After the
 * background work ends, onPostExecute runs deliverResult on the main thread, reading the
 * per-instance lists and error filled in that order.
 */
package com.prinevia.siteinsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinevia.JsonArray;
import com.prinevia.JsonException;
import com.prinevia.JsonObject;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.service.ZVpnService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class SiteInsightUrlScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * Five minutes, or 300000 ms, used for both the connect and read timeouts; it fits the int
     * that the connection setters take.
     */
    private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);
    private List<String> urls = new ArrayList<>();
    private List<String> cleanUrls = new ArrayList<>();
    private List<String> phishingUrls = new ArrayList<>();
    /**
     * Holds URLs awaiting the server between classifyUrl and the end of checkAll, which empties
     * it.
     */
    private List<String> remoteUrls = new ArrayList<>();

    private boolean reportClickThrough = false;
    private UrlScanResultIF callback;
    /**
     * Last exception from runScan or from any remote batch; when set, deliverResult reports only
     * it and not the lists.
     */
    private Exception error = null;

    public SiteInsightUrlScanTask(@NonNull List<String> urlList,
                                  @Nullable UrlScanResultIF callback,
                                  boolean reportClickThrough) {
        for (String url : urlList) {
            if(!TextUtils.isEmpty(url)) {
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                urls.add(url);
            }
        }

        this.callback = callback;
        this.reportClickThrough = reportClickThrough;
    }

    /**
     * Counts one event per call. Step 0 uses the URL-count key and any other step its own key, so
     * recordStat(3) adds 1 to "STAT_PHISHING_STATS_STEP_3". Steps used below: 2 clean by a
     * whitelist, 3 local phishing hit, 4 Safe Browsing hit, 5 classifier hit, 6 sent remote, 7
     * flagged remotely.
     */
    private void recordStat(final int step) {
        String key;
        if (step == 0) {
            key = "STAT_PHISHING_STATS_URLS";
        }
        else {
            key = "STAT_PHISHING_STATS_STEP_" + step;
        }

        StatsStore.incLongStat(key, 1);
    }

    /**
     * Puts the trimmed URL in exactly one of cleanUrls, phishingUrls or remoteUrls. The order of
     * the checks decides which, so a whitelisted URL is never tested against the blacklist.
     * URI.create throws IllegalArgumentException for malformed input, which ends checkAll and
     * lands in runScan's catch.
     */
    private void classifyUrl(final PhishingApi phishingApi, @NonNull final String url) {
        final boolean classifierEnabled = StatsStore.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
        final boolean remoteInspection = StatsStore.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);
        final boolean vpnRunning = ZVpnService.IsRunning;

        // shape up the passed in URI
        final String bareUrl = url.trim();
        final URI uri = URI.create(bareUrl);
        // host is null for strings without an authority, such as ones lacking a scheme, and the
        // user whitelist is then skipped.
        final String host = uri.getHost();

        if (null != host) {
            final SharedPreferences prefs = ZDetection2.getAppContext()
                    .getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);
            final Set<String> users = prefs.getStringSet("whitelist", null);

            // check whether the user whitelist contains this hostname
            if ((null != users) && users.contains(host)) {
                log("\t url " + bareUrl + " found as clean with local user whitelist");
                cleanUrls.add(bareUrl);
                recordStat(2);
                return;
            }
        }

        //
        // Check site safety using local lookups...
        //

        if (phishingApi.checkWhitelisted(bareUrl)) {
            log("\t url " + bareUrl + " found as clean with local whitelist");
            cleanUrls.add(bareUrl);
            recordStat(2);
        }
        else if (phishingApi.checkQuickLookups(bareUrl)) {
            log("\t url " + bareUrl + " found as phishing with quick lookups");
            phishingUrls.add(bareUrl);
            recordStat(3);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Phishing Code3s - " + bareUrl);
        }
        else if (phishingApi.checkBlacklisted(bareUrl)) {
            log("\t url " + bareUrl + " found as phishing with local blacklist");
            phishingUrls.add(bareUrl);
            recordStat(3);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Phishing Code3 - " + bareUrl);
        }
        else if (remoteInspection && !vpnRunning) {
            // remote inspection on and VPN is not running.
            remoteUrls.add(bareUrl);
            recordStat(6);
        }
        else if (phishingApi.checkSafebrowsing(bareUrl)) {
            recordStat(4);
            if (classifierEnabled && !remoteInspection) {
                // Safebrowsing found a match, confirm with the local classifier
                if (phishingApi.checkLocalPhish(bareUrl)) {
                    phishingUrls.add(bareUrl);
                    recordStat(5);
                    ZDetection2.logMessage(ZLogLevel.DEBUG, "Phishing Code4+5 - " + bareUrl);
                    return;
                }
            }

            if (remoteInspection) {
                // let the server decide
                remoteUrls.add(bareUrl);
                recordStat(6);
            }
            else {
                cleanUrls.add(bareUrl);
            }
        } else {
            // Safebrowsing did not find a match, run the local classifier
            // and go remote if needed.
            if (classifierEnabled && phishingApi.checkLocalPhish(bareUrl)) {
                recordStat(5);

                // A classifier hit without a Safe Browsing match is never marked phishing locally;
                // it is sent remote or treated as clean.
                if (remoteInspection) {
                    remoteUrls.add(bareUrl);
                    recordStat(6);
                }
                else {
                    // treated as clean without remote inspection
                    cleanUrls.add(bareUrl);
                }
            } else {
                log("\t url " + bareUrl + " found as clean with 4byte safe browsing "
                        + (classifierEnabled ? "and classifier" : ""));
                cleanUrls.add(bareUrl);
            }
        }
    }

    private static void log(final String str) {
        Logger.logInfo("SiteInsiteUrlScan: " + str);
    }

    private JsonArray buildBatch(List<String> urls) {
        JsonArray jUrlArray = new JsonArray();
        for (int i = 0; i < urls.size(); i++) {
            final String oneUrl = urls.get(i);
            jUrlArray.add(oneUrl);
        }
        return jUrlArray;
    }

    private void reportClickedThrough(final String url) {
        log("notifyClickedThroughThreat");
        ZThreatReporter reporter = new ZThreatReporter();
        reporter.maliciousUrlVisited(url);
    }

    /**
     * Splits the list into consecutive chunks of at most ten, each copied into its own list. For
     * example, 23 URLs give [0,10), [10,20) and [20,23), and an empty list gives no batches.
     */
    private List<List<String>> partitionIntoBatches(List<String> urls) {
        int batchSize = 10;
        List<List<String>> batches = new ArrayList<>();

        int n = urls.size();
        for (int i = 0; i < n; i+=batchSize) {
            int l = n;
            int h = i + batchSize;
            if (l > h) {
                l = h;
            }

            List<String> batch = new ArrayList(urls.subList(i, l));
            batches.add(batch);
        }

        return batches;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runScan(params);
    }

    /**
     * The result of openResources is not checked. closeResources runs even if classification
     * throws. Such an exception is logged and stored in error.
     */
    protected Void runScan(Void... unused) {
        log("doInBackground(): Checking " + urls.size() + " URLS.");

        final Context context = ZDetection2.getAppContext();
        // A new PhishingApi is made for every run and setQuickLookups is not called on it, so its
        // quick-lookup set is empty here.
        final PhishingApi phishingApi = new PhishingApi();

        final String fileDir = context.getFilesDir().getAbsolutePath();
        phishingApi.openResources(fileDir);
        try {
            checkAll(phishingApi);
        } catch (Exception e) {
            Logger.logErrorException("Error running phishing scan", e);
            error = e;
        } finally {
            // close down phishing resources
            phishingApi.closeResources();
        }

        return null;
    }

    public List<String> checkAll(PhishingApi phishingApi) {
        final boolean classifierEnabled = StatsStore.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
        final boolean remoteInspection = StatsStore.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);

        log("\tClassifier: " + classifierEnabled);
        log("\tRemote Inspection: " + remoteInspection);

        // An exception from one URL stops the loop, leaving later URLs unclassified and skipping
        // the remote step.
        for (String url : urls) {
            classifyUrl(phishingApi, url);
        }

        if (!remoteUrls.isEmpty()) {
            // remoteLookup returns the flagged subset. Every remote URL not in it moves to
            // cleanUrls, including those whose batch failed or whose reply could not be read.
            final List<String> remoteTrueUrls = remoteLookup(remoteUrls);

            phishingUrls.addAll(remoteTrueUrls);

            for (String url : remoteTrueUrls) {
                log("\t url " + url + " found as phishy with remote server lookup");
                recordStat(7);
                ZDetection2.logMessage(ZLogLevel.DEBUG, "Phishing Code7 - " + url);
            }

            remoteUrls.removeAll(remoteTrueUrls);
            cleanUrls.addAll(remoteUrls);
            remoteUrls.clear();
        }

        log("\tFlagged: " + phishingUrls.size());

        // Every URL in phishingUrls is reported, whether it came from local or remote checks.
        if (reportClickThrough) {
            for (String url : phishingUrls) {
                // report the visited threat
                reportClickedThrough(url);
            }
        }

        return phishingUrls;
    }

    public List<String> remoteLookup(List<String> urls) {
        // launch remote lookups
        final String dbUrl = ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL");
        log("searchRemoteDB(): " + dbUrl);

        List<String> phishyUrls = new ArrayList<>();

        // The flag is read again here; if it is off, an empty list comes back and checkAll then
        // treats all remote candidates as clean.
        final boolean remoteInspection = StatsStore.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);

        if (!remoteInspection) {
            log("\tRemote lookups disabled.");
            return phishyUrls;
        }

        // Timing starts after the flag check, so it covers the token fetch and all batches.
        long thenMillis = System.currentTimeMillis();

        final CloudManager cloudManager = CloudManager.getInstance();
        final Context context = ZDetection2.getAppContext();
        final String authToken = cloudManager.getAuthToken(context);
        final String zipsUrl = ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL");

        List<List<String>> batches = partitionIntoBatches(urls);

        log("\tBatched " + this.urls.size() + " into: " + batches.size() + " chunks.");
        int ii=0;
        // Each batch uses its own connection. A failed batch sets error and the loop goes on, so
        // URLs flagged by other batches are still returned.
        for (List<String> tmp : batches) {
            ii++;
            log("\tBatch: " + ii);
            if (tmp.size() > 0) {
                final JsonArray jUrlArray = buildBatch(tmp);

                JsonObject json;

                HttpsURLConnection conn = null;
                try {
                    PinnedCertStore store = PinnedCertStore.getInstance();

                    URL url = new URL(zipsUrl);
                    conn = (HttpsURLConnection) url.openConnection();
                    // TLS uses the socket factory of PinnedCertStore's SSL context instead of the
                    // default one.
                    conn.setSSLSocketFactory(store.getSslContext().getSocketFactory());

                    // connection and read timeouts
                    conn.setReadTimeout((int) timeoutMillis);
                    conn.setConnectTimeout((int) timeoutMillis);

                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Token " + authToken);

                    // POST with data
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    // The body is a JSON object with one key, "urls", holding the batch as an
                    // array.
                    JsonObject query = new JsonObject();
                    query.add("urls", jUrlArray);
                    writer.write(query.toString());
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    conn.connect();

                    // handle response
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        InputStream inputStream = conn.getInputStream();
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();

                        // read returns -1 at end of stream, which ends the loop; the whole reply
                        // is buffered before parsing.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesRead);
                        }

                        String serverReply = new String(output.toByteArray());
                        // Server should have replied with json.
                        json = new JsonObject(serverReply);

                        for (String url1 : tmp) {
                            try {
                                // A JsonException for one URL is logged and that URL is left
                                // unflagged, while the rest of the batch is still checked.
                                if (json.isFlagged(url1)) {
                                    // we have a phishy url
                                    log("\t\t" + url1 + ":true");
                                    phishyUrls.add(url1);
                                }
                            } catch (JsonException e) {
                                log("\tException:" + e);
                                log("\tResult:" + json.toString());
                            }
                        }
                    }
                    else {
                        // Any status other than 200 becomes an exception, so the catch below
                        // records it in error just like a network failure.
                        throw new Exception("Invalid server response code - " + responseCode);
                    }
                } catch (Exception e) {
                    error = e;
                    log("Exception in URL scan: " + e);
                    log("Calling the onError(" + e + ")");
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            else
            {
                log("\tNo urls to send to server in this batch.");
            }
        }

        long nowMillis = System.currentTimeMillis();
        long elapsedMillis = nowMillis - thenMillis;
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);

        log("\tRemote took: " + elapsedSeconds + " seconds");

        return phishyUrls;
    }

    protected void deliverResult(Void unused) {
        // Without a callback the results are dropped. With one, a stored error wins over the lists
        // even if some URLs were classified.
        if (null != callback) {
            if (null != error) {
                callback.onError(error);
            } else {
                callback.onResult(cleanUrls, phishingUrls);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

}
