/*
 * Stores on/off switches for the Feature values as booleans in a private SharedPreferences file
 * named ziap_features. Writers get an Editor, set one flag or all of them, then hand it to
 * commitEdits; isEnabled reads a flag back and treats a key never written as false.
 */
package com.prinevia.alerts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.prinevia.cloud.ZDetection2;

public class FeatureFlags {
    /**
     * Keys are the constant names, so renaming a constant makes its stored flag read as false.
     */
    public enum Feature {
        VULNERABLE_OS,
        COMBINED_WHITE_BLACKLIST,
        VULNERABLE_BLUEBORNE,
        FILTER_SCAN,
        CONSOLIDATED_MITIGATIONS,
    }
    
    public static Editor getEditor() {
        return getPrefs().edit();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void commitEdits(Editor e) {
        try {
            // apply writes in the background; if it throws, commit writes the same edits
            // synchronously instead.
            e.apply();
        }
        catch (Exception ise) {
            // fall back to a synchronous commit
            e.commit();
        }
    }

    
    public static void putFeature(Editor e, Feature f, boolean state) {
        e.putBoolean(f.toString(), state);
    }

    public static void putAllFeatures(Editor e, boolean state) {
        Feature list[] = Feature.values();
        for (Feature f: list) {
            e.putBoolean(f.toString(), state);
        }
    }

    public static boolean isEnabled(Feature f) {
        return getPrefs().getBoolean(f.toString(), false);
    }
    
    private static SharedPreferences getPrefs() {
        Context context = ZDetection2.getAppContext();
        return context.getSharedPreferences("ziap_features", Context.MODE_PRIVATE);
    }
}
