package com.prinevia.cloud;

import android.content.Context;

import com.prinevia.logging.StatsStore;
import com.prinevia.license.ConfigController;
import com.prinevia.zdetection.api.v1.ZDetectionInfo;
import com.prinevia.zips.Zcloud;

/**
 * Read-only view of detection state. Each call reads the current stored value, so nothing is
 * cached in this object.
 */
public class DetectionInfoImpl implements ZDetectionInfo
{
    /**
     * Used for the license lookup, the MDM and device identifiers, and formatting the stored
     * dates.
     */
    private Context context;
    /**
     * create DetectionInfo container
     * @param context context used to read and format the stored stats
     */
    public DetectionInfoImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public String customerName()
    {
        return StatsStore.getStringStat("STAT_CUSTOMER_NAME");
    }

    @Override
    public String license()
    {
        return ConfigController.getSavedLicense(context);
    }

    @Override
    public String serverName()
    {
        return StatsStore.getStringStat("STAT_CURRENT_ACCEPTOR");
    }


    @Override
    public String mdmID()
    {
        return ZDetection2.getMdmId(context);
    }

    @Override
    public String deviceID()
    {
        String id = ZDetection2.getDeviceId(context);
        return id;
    }

    @Override
    public String z9DownloadDate()
    {
        return StatsStore.formatStatDate(context, "STAT_Z9_DOWNLOAD_DATE");
    }

    @Override
    public float phishingThreshold()
    {
        // Returns 0 when no threshold has been stored.
        return StatsStore.getFloatStat("STAT_PHISHING_THRESHOLD", 0);
    }

    @Override
    public String phishingClassifierDownloadDate()
    {
        return StatsStore.formatStatDate(context, "STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE");
    }

    @Override
    public boolean phishingClassifierEnabled()
    {
        // Reports false until the stat has been stored.
        return StatsStore.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
    }

    @Override
    public String phishingDBDate()
    {
        return StatsStore.formatStatDate(context, "STAT_PHISHING_DB_UPDATE");
    }

    @Override
    public String phishingDBRevisionNumber()
    {
        // Read from Zcloud rather than from the stats store, unlike the other values here.
        return Zcloud.getPhishingDBRevisionNumber();
    }

    @Override
    public String privacyPolicyDate()
    {
        return StatsStore.formatStatDate(context, "STAT_PRIVACY_DOWNLOAD_DATE");
    }

    @Override
    public String threatPolicyDate()
    {
        return StatsStore.formatStatDate(context, "STAT_TRM_DOWNLOAD_DATE");
    }

    @Override
    public String accessPointDownloadDate() {
        return StatsStore.formatStatDate(context, "STAT_AP_WHITELIST_UPDATE_DATE");
    }
    @Override
    public String whitelistCertsDate() {
        return StatsStore.formatStatDate(context, "STAT_CERT_UPDATE_DATE");
    }
}
