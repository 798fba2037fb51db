package com.prinevia.logging;

import android.content.Context;
import android.content.SharedPreferences;
import com.prinevia.cloud.ZDetection2;

/** ZDetectionUrls - persists URLs in the "zdetection_urls" preferences */
public class ZDetectionUrls {
    /** getPrefs() */
    private static SharedPreferences getPrefs() {
        return ZDetection2.getAppContext()
                .getSharedPreferences("zdetection_urls", Context.MODE_PRIVATE);
    }

    /** getUrl() */
    public static String getUrl(String key) {
        // Returns "" for a key that was never set.
        return getPrefs().getString(key, "");
    }

    /** setUrl() */
    public static void setUrl(String key, String value) {
        log("setUrl: " + key + " value:" + value);
        // commit() writes synchronously and blocks the calling thread. Its success result is
        // ignored.
        getPrefs().edit().putString(key, value).commit();
    }

    private static void log(String message) {
        Logger.logInfo("ZDetectionUrls: " + message);
    }
}
