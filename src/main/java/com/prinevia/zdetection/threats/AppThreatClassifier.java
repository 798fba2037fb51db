/*
 * Builds an AppThreatClassification from the app threat log, read through the content provider.
 * calculate starts a fresh classification on each call, logs each logged threat's details, and
 * adds each unmitigated one in query order. getClassification computes on first use and then
 * returns the cached result.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.InstanceHolder;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppThreatClassifier {
    private static final String TAG = "AppThreatClassifier";

    private final Context context;

    private AppThreatClassification appThreatClassification;

    public AppThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String s, Object... objects) {
        Logger.logInfo(TAG + ": " + s, objects);
    }

    /**
     * Replaces any earlier result, so threats no longer in the log drop out. Mitigated threats are
     * logged and skipped. Query order matters only for threats with equal attack times under the
     * same key, where the first one added is kept.
     */
    public AppThreatClassification calculate() {
        info("\tcalculate()");

        long start = System.currentTimeMillis();
        appThreatClassification = new AppThreatClassification();

        List<Threat> threatLog = InstanceHolder.getInstance().withContext(context)
                .query(ZDetectionProvider.getThreatAppsUri(context), Threat.class).list();

        info("\tTotal threats from log=" + threatLog.size());

        Iterator<Threat> iterator = threatLog.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();

            info("\t***************************************************");
            info("\t* Threat: packageName=" + threat.getPackageName());
            info("\t*         type=" + threat.getThreatType());
            info("\t*         isMitigated=" + threat.isMitigated());

            if (!threat.isMitigated()) {
                info("\t*         classifications=" + Arrays.toString(threat.getMalwareClassifications().toArray()));
                info("\t*         severity=" + threat.getSeverity());
                info("\t*         source=" + threat.getMalwareSource());
                info("\t*         malwarePath=" + threat.getMalwarePath());
                info("\t***************************************************");


                appThreatClassification.addThreat(threat);
            } else {
                info("\t***************************************************");
            }
        }

        info("\tComplete. Existing app threats=" + appThreatClassification.getActiveThreats().size());
        info("\tTime to calculate: " + (System.currentTimeMillis() - start) + "ms");

        return appThreatClassification;
    }

    /**
     * Runs calculate only when no result is cached yet. Call calculate directly to refresh the
     * result.
     */
    public AppThreatClassification getClassification() {
        if (appThreatClassification == null) {
            calculate();
        }

        return appThreatClassification;
    }
}
