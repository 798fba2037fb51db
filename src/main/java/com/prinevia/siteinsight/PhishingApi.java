/*
 * Answers, for one URL string, whether it appears in locally loaded lookup data, using native
 * methods wrapped by Java methods that first expand the URL into candidate keys. The public checks
 * build host suffixes, and for Safe Browsing also path prefixes. Each passes a candidate's
 * Hashes.sha256String value to a lookup and stops at the first hit. The caller opens native
 * resources with openResources before the checks and releases them with closeResources afterwards.
 * Quick lookups instead use a plain Java set supplied through setQuickLookups.
 */
package com.prinevia.siteinsight;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.prinevia.logging.Hashes;
import com.prinevia.logging.Logger;
import com.prinevia.zips.Zips;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhishingApi {

    public native boolean openResources(String fileDir);
    public native boolean checkZPhish(String host, float matchScore);
    private native boolean checkWhitelisted(byte[] url);
    private native boolean checkBlacklisted(byte[] url);
    private native boolean checkSafebrowsing(byte[] url);
    public native boolean closeResources();

    /**
     * Holds exact http URLs and bare hosts of https URLs; it starts empty, so checkQuickLookups
     * returns false until setQuickLookups is called.
     */
    private Set<String> quickLookups = new HashSet<>();

    private static final String TAG = "ZipsStatistics";

    private long jniPointer = 0;

    private static void info(final String msg) {
        Logger.logInfo(TAG + ": " + msg);
    }

    public boolean checkBlacklisted(@NonNull String url) {
        if (url.length() < 2) {
            info("checkBlacklisted too short " + url);
            return false;
        }

        if (checkBlacklisted(Hashes.sha256String(url))) {
            info("checkBlacklisted match for " + url);
            return true;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length()-1);
        }
        else {
            url = url + "/";
        }

        if (checkBlacklisted(Hashes.sha256String(url))) {
            info("checkBlacklisted match for " + url);
            return true;
        }

        info("checkBlacklisted no match for " + url);
        return false;
    }

    public boolean checkLocalPhish(@NonNull String url) {
        boolean res = Zips.runPhishingScan(url);
        return res;
    }

    public boolean checkQuickLookups(@NonNull String url) {
        boolean res = false;

        if (url.startsWith("http://")) {
            res = quickLookups.contains(url);
        }
        else if (url.startsWith("https://")) {
            URI uri = URI.create(url);
            res = quickLookups.contains(uri.getHost());
        }

        return res;
    }

    public boolean checkSafebrowsing(@NonNull String url) {
        URI uri = URI.create(url).normalize();

        List<String> hosts = Arrays.asList(uri.getHost().split("\\."));
        List<String> hostsList = new ArrayList<>();
        List<String> pathList = new ArrayList<>();

        // Host and subset (5 max) of sub hosts
        hostsList.add(TextUtils.join(".", hosts));
        int numAdded = 1;
        for (int i = hosts.size()-2; i > 0; i--) {
            hostsList.add(TextUtils.join(".", hosts.subList(i, hosts.size())));
            numAdded += 1;
            if (numAdded > 4) {
                break;
            }
        }

        // Path and path subset (4 max) - build up from root
        String path = uri.getPath();
        if (path.equals("") || path.equals("/")) {
            path = "/";
        }
        else {
            // For path "/x/y/z" this adds "/x/" and "/x/y/", taking prefixes from at most the
            // first three segments, then "/". The lines below then add "/x/y/z", "/x/y/z/" and
            // "/x/y/z?q=1".
            List<String> pathSubsets = Arrays.asList(path.substring(1).split("/"));
            for (int i = 1; i < Math.min(4, pathSubsets.size()); i++) {
                pathList.add("/" + TextUtils.join("/", pathSubsets.subList(0, i)) + "/");
            }
            pathList.add("/");
        }

        // Path, path with/without trailing slash and query if defined
        pathList.add(path);
        if (!path.endsWith("/")) {
            pathList.add(path + "/");
        }
        if (uri.getQuery() != null) {
            pathList.add(path + "?" + uri.getQuery());
        }

        // check host + path combos
        for (String host : hostsList) {
            // Each host is paired with each path, full host first, and the first hashed
            // combination found ends the search.
            for (String requestPath : pathList) {
                String search = host + requestPath;
                if (checkSafebrowsing(Hashes.sha256String(search))) {
                    info("checkSafebrowsing - match for " + url + " on " + search);
                    return true;
                }
            }
        }

        info("checkSafebrowsing no match for " + url);
        return false;
    }

    public boolean checkWhitelisted(@NonNull String url) {
        // Only plain http URLs get an exact full-URL lookup; every scheme then falls through to
        // host-only checks, so the path never matters there.
        if (url.startsWith("http://")) {
            // Exact lookup of the full http URL
            if (checkWhitelisted(Hashes.sha256String(url))) {
                info("checkWhitelisted - match for " + url);
                return true;
            }
        }

        URI uri = URI.create(url).normalize();

        List<String> hosts = new ArrayList<>();
        // Same suffix rule as checkSafebrowsing: the full host plus up to four suffixes of at
        // least two labels.
        List<String> hostSubsets = Arrays.asList(uri.getHost().split("\\."));

        // Check hosts
        hosts.add(TextUtils.join(".", hostSubsets));
        int numAdded = 1;
        for (int i = hostSubsets.size()-2; i > 0; i--) {
            hosts.add(TextUtils.join(".", hostSubsets.subList(i, hostSubsets.size())));
            numAdded += 1;
            if (numAdded > 4) {
                break;
            }
        }

        for(String host : hosts) {
            if (checkWhitelisted(Hashes.sha256String(host))) {
                info("checkWhitelisted - match for " + url + " on " + host);
                return true;
            }
        }

        info("checkWhitelisted no match for " + url);
        return false;
    }

    public void setQuickLookups(final Set<String> quickLookups) {
        // The given set is kept by reference, so later changes to it are seen by
        // checkQuickLookups.
        this.quickLookups = quickLookups;
    }
}
