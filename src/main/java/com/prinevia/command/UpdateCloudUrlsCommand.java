package com.prinevia.command;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Applies cloud URLs and the danger-zone setting from an update event. URLs are set first, then
 * the danger zone.
 */
public class UpdateCloudUrlsCommand implements ZipsEventHandler {
    private void applyDangerZoneConfig(Context context, ZipsInternal.zEventUpdateCloudUrls actionUpdateCloudUrls) {
        logCloudUrls("\tsetDangerZoneConfig: " + actionUpdateCloudUrls.getDangerzoneEnabled());

        // The stat is saved even when the controller is null and cannot be started or stopped now.
        StatsStore.setBooleanStat("STAT_DANGERZONE_ENABLED", actionUpdateCloudUrls.getDangerzoneEnabled());

        DangerZoneController controller = ZDetection.getDangerZoneController(context);

        if (controller != null) {
            if (actionUpdateCloudUrls.getDangerzoneEnabled()) {
                controller.start();
            } else {
                controller.stop();
            }
        } else {
            logCloudUrls("\tDangerZoneController - can't start or stop now.");
        }
    }

    private void setCloudUrls(ZipsInternal.zEventUpdateCloudUrls actionUpdateCloudUrls) {
        logCloudUrls("setCloudUrls()");
        // Upload and site-insight URLs are derived by text replacement, which changes every
        // occurrence. For example, ".../samples/query" gives ".../samples/upload" and
        // ".../urls/validate". An empty scan URL leaves all three unchanged.
        if (!TextUtils.isEmpty(actionUpdateCloudUrls.getMalwareScanUrl())) {
            ZDetectionUrls.setUrl("MALWARE_URL", actionUpdateCloudUrls.getMalwareScanUrl());
            ZDetectionUrls.setUrl("UPLOAD_URL", actionUpdateCloudUrls.getMalwareScanUrl().replace("query", "upload"));
            ZDetectionUrls.setUrl("STAT_SITEINSIGHT_URL",
                    actionUpdateCloudUrls.getMalwareScanUrl().replace("samples", "urls").replace("query", "validate"));
        }

        // A missing or empty value leaves the stored URL as it was.
        if (actionUpdateCloudUrls.hasMalwareFilterScanUrl() &&
                (!TextUtils.isEmpty(actionUpdateCloudUrls.getMalwareFilterScanUrl()))) {
            logCloudUrls("\tFilter Scan URL: " + actionUpdateCloudUrls.getMalwareFilterScanUrl());
            ZDetectionUrls.setUrl("FILTER_SCAN_URL", actionUpdateCloudUrls.getMalwareFilterScanUrl());
        } else {
            logCloudUrls("\tDoes not have Filter Scan Url.");
        }

        if (actionUpdateCloudUrls.hasDangerZoneUrl() &&
                (!TextUtils.isEmpty(actionUpdateCloudUrls.getDangerZoneUrl()))) {
            logCloudUrls("\tDangerZone URL: " + actionUpdateCloudUrls.getDangerZoneUrl());
            ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", actionUpdateCloudUrls.getDangerZoneUrl());
        } else {
            logCloudUrls("\tDoes not have DangerZone Url.");
        }
    }

    private static void logCloudUrls(String str) {
        Logger.logInfo("UpdateCloudUrls: " + str);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) {
        logCloudUrls("handle()");
        setCloudUrls(aIPSEvent.getActionUpdateCloudUrls());
        applyDangerZoneConfig(context, aIPSEvent.getActionUpdateCloudUrls());
    }
}
