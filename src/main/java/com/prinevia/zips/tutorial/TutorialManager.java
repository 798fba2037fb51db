/*
 * Tracks which tutorials apply to the device and which are still unfinished. Results are stored in
 * the "tutorials" shared preferences, keyed by tutorial type name. getSupportedTutorials decides
 * eligibility from work-profile support and site-insight stats. getPendingTutorials keeps the
 * supported types whose saved state is still PENDING. reportResult saves only final states, then
 * notifies every registered listener, and show launches the tutorial activity in a new task.
 */
package com.prinevia.zips.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.ui.tutorial.ZipsTutorialActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialManager {

    private static void log(String message, Object... args) {
        Logger.logInfo("TutorialManager: " + message, args);
    }

    /**
     * A recorded TRM download date above zero counts as downloaded; an unset or zero stat does
     * not.
     */
    private boolean isTrmDownloaded() {
        return StatsStore.getLongStat("STAT_TRM_DOWNLOAD_DATE") > 0L;
    }

    private boolean isAfwPersonalSupported() {
        return ZDetection2.isWorkProfile() && ZDetection2.isAfwSupported();
    }

    /**
     * At least one of the two malicious-website threat types must be collected. The phishing URL
     * sharing stat must then be true, and it reads false when unset.
     */
    private boolean isSiteInsightEnabled(Context context) {
        if (!StatsStore.getInstance(context).isCollectEnabled(ThreatType.MALICIOUS_WEBSITE) &&
                !StatsStore.getInstance(context).isCollectEnabled(ThreatType.MALICIOUS_WEBSITE_OPENED)) {
            // threats are not enabled
            return false;
        }

        return StatsStore.getBooleanStat("STAT_PHISHING_URL_SHARING", false);
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, ZipsTutorialActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Created lazily by addListener. It is null until the first listener arrives, and reportResult
     * treats null as no listeners.
     */
    private List<TutorialListener> listeners;

    public void reportResult(Context context, TutorialType type, TutorialState result) {
        log("onResult(): type=" + type.name() + " result=" + result.name());

        // Save the result
        SharedPreferences prefs = context.getSharedPreferences("tutorials", Context.MODE_PRIVATE);
        // Only final states are saved. PENDING or RUNNING leave the tutorial pending for
        // getPendingTutorials, but listeners still hear them.
        if (result == TutorialState.COMPLETED || result == TutorialState.SKIPPED) {
            // apply updates the in-memory preferences at once, so getPendingTutorials sees the new
            // state immediately while the disk write happens later.
            prefs.edit().putString(type.name(), result.name()).apply();
        }

        // Send the event
        final List<TutorialListener> listeners = this.listeners;
        if (listeners != null) {
            for (TutorialListener listener : listeners) {
                listener.onResult(type, result);
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice hears each result twice.
     */
    public void addListener(TutorialListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public List<TutorialType> getPendingTutorials(Context context) {
        log("getPendingTutorials():");

        final List<TutorialType> list = new ArrayList<>();
        final SharedPreferences prefs = context.getSharedPreferences("tutorials", Context.MODE_PRIVATE);
        final List<TutorialType> tutorials = getSupportedTutorials(context);
        for (TutorialType type : tutorials) {
            // A tutorial with no saved entry reads as PENDING. Example: after SITE_INSIGHT is
            // reported COMPLETED it is left out, but a RUNNING report keeps it pending because
            // RUNNING is never saved.
            final String value = prefs.getString(type.name(), TutorialState.PENDING.name());
            log("\tSupported: " + type.name());
            log("\tResult: " + value);

            // A stored string that is not a TutorialState name makes valueOf throw
            // IllegalArgumentException.
            if (TutorialState.valueOf(value) == TutorialState.PENDING) {
                log("\t" + type);
                list.add(type);
            }
        }

        return list;
    }

    public List<TutorialType> getSupportedTutorials(Context context) {
        log("getSupportedTutorials():");

        final List<TutorialType> list = new ArrayList<>();
        if (isAfwPersonalSupported() && ZDetection2.isAfwSupported()) {
            list.add(TutorialType.AFW_PERSONAL);
            log("\t" + TutorialType.AFW_PERSONAL);
        }

        if (isTrmDownloaded() && isSiteInsightEnabled(context)) {
            list.add(TutorialType.SITE_INSIGHT);
            log("\t" + TutorialType.SITE_INSIGHT);
        }

        return list;
    }

    public void show(Context context) {
        // A null context does nothing.
        if (context == null || createIntent(context) == null) return;

        context.startActivity(createIntent(context));
    }
}
