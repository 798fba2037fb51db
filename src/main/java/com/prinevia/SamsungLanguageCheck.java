/*
 * Detects a tampered plain-HTTP download of a language pack list by comparing it against a copy
 * fetched over HTTPS. performSamsungCheck drives the flow: it fills the static HTTPS cache through
 * fetch when needed, fetches the HTTP copy, compares MD5 hashes from hexMd5 and, on a mismatch,
 * lists the changed entries through getDifferences into a CheckResult. fetch rewrites
 * cachedHttpsBody after every successful HTTPS read, so all calls share and replace that one copy.
 * downloadTampered takes the reported entries and pulls the first archive small enough to hold in
 * memory through downloadLimited.
 */
package com.prinevia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import com.prinevia.logging.Logger;

/**
 * Compares the SwiftKey language pack list fetched over HTTP with the copy fetched over HTTPS
 * to detect a tampered HTTP response.
 * <p>
 * - The JSON is cached only from HTTPS
 * - If no cache is available, retrieve and cache it; if that fails, return OK
 * - Request the HTTP version, if no valid file, return OK
 * - If hash http==hash https, return OK
 * - Otherwise compare the entries and return HASH_MISMATCH if they differ
 */
public class SamsungLanguageCheck {
    /**
     * Last body read over HTTPS, shared by all calls; only a successful HTTPS fetch writes it, and
     * it counts as usable only when hasHttpsCache accepts it.
     */
    private static String cachedHttpsBody = null;

    /**
     * Outcome of one download; a new instance starts as GENERIC_ERROR with empty body and hash, so
     * only a completed read sets OK.
     */
    static class FetchResult {
        public FetchStatus status;
        public String body;
        public String hash;
        public Exception error;

        public enum FetchStatus {
            OK, CERTIFICATE_ERROR, GENERIC_ERROR
        }

        public FetchResult() {
            this.status = FetchStatus.GENERIC_ERROR;
            this.body = "";
            this.hash = "";
            this.error = null;
        }

        @Override
        public String toString() {
            // Appends the error only when one was captured, so a clean fetch prints as "OK - ".
            return status + " - " + (error == null ? "" : (" error=" + error.toString()));
        }

    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset (32
     * characters), or an empty string if the digest cannot be computed.
     */
    private static String hexMd5(String hashme) {
        try {
            // create a MD5 Message Digest from the instance
            // of MessageDigest class for MD5 hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(hashme.getBytes());

            byte[] messageDigest = digest.digest();
            // Create Hex String for the messageDigest
            StringBuffer sb = new StringBuffer();
            // append each byte to HexString sb
            for (byte md : messageDigest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff"
                // instead of a sign-extended value; %02x keeps leading zeros, so 10 becomes "0a".
                sb.append(String.format("%02x", md & 0xff));
            }
            return sb.toString();

        } catch (Exception e) {
            Logger.logErrorException("Error in hexMd5", e);
        }
        return "";
    }

    /**
     * compute json difference - entries of newjson missing from oldjson (by name) or with a different sha1
     */
    private static ArrayList<String> getDifferences(String oldjson, String newjson) {
        // Deltas accumulate in order, so a parse failure or a missing sha1 midway returns the
        // entries found so far; entries present only in oldjson are never reported. Example: old
        // a/1, b/2 and new a/1, b/3, c/4 give b and c.
        ArrayList<String> deltas = new ArrayList<>();
        try {
            JsonArray old = new JsonArray(oldjson);
            JsonArray news = new JsonArray(newjson);

            for (int k = 0; k < news.size(); k++) {
                JsonObject obj_news = news.get(k);
                JsonObject obj_old = null;
                String key = null;
                if (obj_news.has("name")) {
                    key = obj_news.getString("name");
                    String hash2 = null;
                    // Stops at the first old entry with the same name; old entries without a name
                    // are treated as having an empty name.
                    for (int j = 0; j < old.size() && obj_old == null; j++) {
                        hash2 = old.get(j).has("name") ? old.get(j).getString("name") : "";
                        if (key.equals(hash2)) {
                            obj_old = old.get(j);
                        }
                    }
                }
                if (obj_old != null) {
                    String hash1 = obj_news.getString("sha1");
                    String hash2 = obj_old.getString("sha1");
                    if (!hash1.equals(hash2)) {
                        deltas.add(obj_news.toString());
                    }
                } else {
                    // Reached when the new entry has no name or no old entry shares its name, so
                    // it counts as changed.
                    deltas.add(obj_news.toString());
                }
            }
        } catch (Exception e) {
            Logger.logErrorException("Error in getDifferences", e);
        }
        return deltas;
    }

    /**
     * The HTTPS branch opens urlString with the default SSL socket factory; the HTTP branch always
     * opens the fixed pack-list address with a fixed User-Agent, whatever urlString holds. Both
     * use 30-second connect and read timeouts.
     */
    private static FetchResult fetch(String urlString, boolean useCache) {
        FetchResult res = new FetchResult();
        String result = "";
        boolean https = urlString.startsWith("https://");
        // With useCache an HTTPS request is served from cachedHttpsBody without network access;
        // every call in this class passes false, so each fetch downloads.
        if (useCache && cachedHttpsBody != null && https) {
            Logger.logInfo("[SWK] Using cached version of the HTTPS body.");
            res.status = FetchResult.FetchStatus.OK;
            res.body = cachedHttpsBody;
            res.hash = hexMd5(res.body);
            return res;
        }
        BufferedReader bufferedReader = null;
        try {
            Logger.logInfo("[SWK] Downloading", "url", urlString);
            InputStream inputStream = null;
            if (https) {
                SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                URL url = new URL(urlString);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setSSLSocketFactory(socketFactory);
                inputStream = urlConnection.getInputStream();
            } else {
                URL url = new URL("http://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json");
                URLConnection urlc = url.openConnection();
                urlc.setRequestProperty("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 4.4.2; SM-G900V Build/KOT49H)");
                urlc.setRequestProperty("Accept", "*/*");

                urlc.setReadTimeout(30000);
                urlc.setConnectTimeout(30000);

                inputStream = urlc.getInputStream();
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so body and hash cover the joined lines only; both
            // copies are read this way, which keeps their hashes comparable.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            result = stringBuilder.toString();

            if (https) {
                Logger.logInfo("[SWK] Updating HTTPS_CACHED_BODY");
                // The cache is replaced even when the new body is not a valid pack list, in which
                // case hasHttpsCache then reports no cache.
                cachedHttpsBody = result;
            }
            res.status = FetchResult.FetchStatus.OK;
            res.body = result;
            res.hash = hexMd5(result);
        } catch (SSLHandshakeException sslE) {
            res.status = FetchResult.FetchStatus.CERTIFICATE_ERROR;
            res.error = sslE;
        } catch (Exception e) {
            res.status = FetchResult.FetchStatus.GENERIC_ERROR;
            res.error = e;
        } finally {
            // Close failures are ignored so they cannot change the status already recorded.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                }
            }
        }
        return res;
    }

    /**
     * @return the check result; HASH_MISMATCH when the HTTP pack list differs from the HTTPS one
     */
    public static CheckResult performSamsungCheck() {
        // Starts as OK and is returned unchanged when the hashes agree; failing to obtain either
        // copy also yields OK, so only a found difference gives HASH_MISMATCH.
        CheckResult detectionResult = new CheckResult(CheckResult.CheckStatus.OK);
        boolean justDownloaded = false;
        Logger.logInfo("[SWK] Performing Samsung check.");

        // set up the https cache if not initialized
        if (hasHttpsCache() == false) {
            Logger.logInfo("[SWK] Initializing HTTPS_CACHED_BODY ...");
            FetchResult https_res = fetch("https://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json", false);
            // Marks the cache as fresh from this call, which skips a second HTTPS download after a
            // mismatch.
            justDownloaded = true;
            // the https copy is required
            if (hasHttpsCache() == false) {
                Logger.logWarning("[SWK] Unable to set HTTPS cache.");
                Logger.logWarning("[SWK] ", "https_res", https_res);
                // Without a valid HTTPS copy there is nothing to compare against, so the check
                // reports OK.
                return new CheckResult(CheckResult.CheckStatus.OK);
            }
        }

        FetchResult http = fetch("http://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json", false);
        // The HTTP copy must fetch cleanly and pass the same shape check as the cache before any
        // comparison.
        if (http.status != FetchResult.FetchStatus.OK || isValidPackList(http.body) == false) {
            Logger.logWarning("[SWK] Unable to download a valid HTTP version.");
            Logger.logWarning("[SWK] ", "http_res", http);
            // if downloading http fails, the user is assumed safe
            return new CheckResult(CheckResult.CheckStatus.OK);
        }

        // if hashes match, we assume user is safe
        if (hexMd5(cachedHttpsBody).equals(http.hash)) {
            return detectionResult;
        }

        Logger.logWarning("[SWK] HTTPS and HTTP hashes mismatch", "http_hash", http.hash, "https_hash", hexMd5(cachedHttpsBody));

        if (justDownloaded) {
            Logger.logInfo("[SWK] HTTPS version just downloaded, no need for refresh.");
            // httpsBody receives the HTTP body, and differences lists HTTP entries that are new or
            // whose sha1 changed against the cached HTTPS list.
            detectionResult.httpsBody = http.body;
            detectionResult.differences = getDifferences(cachedHttpsBody, detectionResult.httpsBody);
            // A mismatch is reported only when at least one entry differs; bodies that differ in
            // bytes but not in names or sha1 values end as OK.
            if (detectionResult.differences != null && detectionResult.differences.size() > 0) {
                detectionResult.status = CheckResult.CheckStatus.HASH_MISMATCH;
            } else {
                Logger.logInfo("[SWK] Could not compute JSON differences, no threat.");
                detectionResult.status = CheckResult.CheckStatus.OK;
            }
        } else {
            Logger.logInfo("[SWK] Refreshing HTTPS version.");
            // Refetching rules out a stale cache: on success fetch overwrites cachedHttpsBody, so
            // the comparison below uses the newest HTTPS list.
            FetchResult https = fetch("https://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json", false);
            // the https copy is required; only a certificate error is still compared
            if (https.status != FetchResult.FetchStatus.OK || hasHttpsCache() == false) {
                Logger.logWarning("[SWK] Unable to refresh HTTPS cache.");
                Logger.logWarning("[SWK] ", "https_res", https);

                // On a handshake failure the cache keeps its previous body and the HTTP copy is
                // still compared against it; any other failure ends as OK.
                if (https.status == FetchResult.FetchStatus.CERTIFICATE_ERROR) {
                    Logger.logWarning("[SWK] CERTIFICATE ERROR!.");
                    detectionResult.httpsBody = http.body;
                    detectionResult.differences = getDifferences(cachedHttpsBody, detectionResult.httpsBody);
                    if (detectionResult.differences != null && detectionResult.differences.size() > 0) {
                        detectionResult.status = CheckResult.CheckStatus.HASH_MISMATCH;
                    } else {
                        Logger.logInfo("[SWK] Could not compute JSON differences, no threat.");
                        detectionResult.status = CheckResult.CheckStatus.OK;
                    }
                } else {
                    return new CheckResult(CheckResult.CheckStatus.OK);
                }
            } else {
                // only report if hashes still do not match
                if (!hexMd5(cachedHttpsBody).equals(http.hash)) {
                    detectionResult.httpsBody = http.body;
                    detectionResult.differences = getDifferences(cachedHttpsBody, detectionResult.httpsBody);
                    if (detectionResult.differences != null && detectionResult.differences.size() > 0) {
                        detectionResult.status = CheckResult.CheckStatus.HASH_MISMATCH;
                    } else {
                        Logger.logInfo("[SWK] Could not compute JSON differences, no threat.");
                        detectionResult.status = CheckResult.CheckStatus.OK;
                    }
                }
            }
        }
        return detectionResult;
    }

    /**
     * Downloads the url into memory if its content length is positive and at most limit bytes, else returns null.
     */
    public static byte[] downloadLimited(URL url, int limit) throws IOException {
        // A missing content length is reported as -1, so unsized, empty and oversized responses
        // all return null; with limit 3145728, a length of 3145729 is skipped.
        URLConnection connection = url.openConnection();
        InputStream is = connection.getInputStream();
        try {
        int size = connection.getContentLength();
        if (size > 0 && size <= limit) {
            // The output buffer is presized to the announced length, so a body of that size never
            // forces it to grow.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
            // Buffer space - avoid hit the disk
            byte[] byteArr = new byte[512]; // buffer for storing file data
            int len = 0;
            while ((len = is.read(byteArr)) != -1) {
                baos.write(byteArr, 0, len);
            }
            is.close();
            baos.close(); // essentially a no-op
            byte result[] = baos.toByteArray();
            return result;
        }
        Logger.logInfo("[SWK] Skipping url", "content-length", size);
        return null;
        } finally {
            // Closes the stream on every path, including the skip path and read errors.
            is.close();
        }
    }

    /**
     * @param tampered JSON nodes that differ from the HTTPS list; the first downloadable archive is returned
     */
    public static byte[] downloadTampered(ArrayList<String> tampered) {

        // Each entry is handled on its own: a parse error, bad URL or failed download is logged
        // and the next entry is tried; null means no entry produced bytes.
        Logger.logInfo("[SWK] Downloading tampered file", "attempting from tampered JSON nodes", tampered.size());
        for (String diff : tampered) {
            try {
                JsonObject obj = new JsonObject(diff);
                if (obj.has("archive")) {
                    String url = obj.getString("archive");
                    Logger.logInfo("[SWK] Downloading", "archive_url", url);
                    // 3145728 is 3 MiB (3 × 1024 × 1024); larger or unsized archives return null
                    // and the loop moves on.
                    byte buffer[] = downloadLimited(new URL(url), 3145728);
                    if (buffer != null) {
                        Logger.logInfo("[SWK] Returning buffer", "bytes", buffer.length);
                        return buffer;
                    }
                }
            } catch (Exception e) {
                Logger.logErrorException("Error in tampered contents", e);
            }
        }
        Logger.logWarning("[SWK] No valid URLs found to return.");
        return null;
    }

    /**
     * The cache counts only when present and passing the same shape check applied to the HTTP
     * copy.
     */
    private static boolean hasHttpsCache() {
        return cachedHttpsBody != null && isValidPackList(cachedHttpsBody);
    }

    // valid only if non-empty and every entry has a name and an archive
    private static boolean isValidPackList(String packlist) {
        // Any exception from parsing or reading elements makes the list invalid, the same as a
        // missing field.
        try {
            JsonArray root = new JsonArray(packlist);
            if (root.size() == 0) {
                return false;
            }
            for (int i = 0; i < root.size(); i++) {
                JsonObject obj = root.get(i);
                if (obj.has("name") == false) {
                    return false;
                }
                if (obj.has("archive") == false) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Result of performSamsungCheck; status starts as OK and differences as an empty list, which
     * the check fills with JSON strings of changed entries.
     */
    public static class CheckResult {
        public enum CheckStatus {
            OK, CERTIFICATE_ERROR, GENERIC_ERROR, HASH_MISMATCH
        }

        public CheckStatus status = CheckStatus.OK;
        public ArrayList<String> differences = new ArrayList<>();
        public Exception exception = null;
        public String httpsBody = null;

        public CheckResult() {
        }

        CheckResult(CheckStatus reason) {
            this.status = reason;
        }
    }
}
