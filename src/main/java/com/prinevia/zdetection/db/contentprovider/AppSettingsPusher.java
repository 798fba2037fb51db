package com.prinevia.zdetection.db.contentprovider;

import nl.qbusict.cupboard.QueryResultIterable;
import com.prinevia.InstanceHolder;
import com.prinevia.ZConfigApplier;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * This will build the settings to send to ZIPS native, as well as push the config.
 */
class AppSettingsPusher implements Runnable {

    /**
     * Used to pull the {@link com.prinevia.zdetection.db.model.WifiWhitelist}s from the db.
     */
    final private ZDetectionProvider provider;

    /**
     * @param provider Used to pull {@link com.prinevia.zdetection.db.model.WifiWhitelist}s from the db.
     */
    AppSettingsPusher(ZDetectionProvider provider) {
        this.provider = provider;
    }

    /**
     * First gathers all the {@link ZConfig}s and {@link WifiWhitelist}s from the db. Then builds the
     * data into {@link ZipsZcloud.zEventSendApplicationSettings} and {@link ZipsInternal.zCommandContentProviderSettings}
     * which is passed to ZIPS native.
     */
    @Override
    public void run() {
        provider.log("Sending app settings to native");

        // get all application settings
        ZipsZcloud.zEventSendApplicationSettings.Builder builder = ZipsZcloud.zEventSendApplicationSettings.newBuilder();
        QueryResultIterable<ZConfig> it = InstanceHolder.getInstance().withDatabase(provider.dbHelper.getReadableDatabase()).query(ZConfig.class).query();
        for (ZConfig config : it) {
            ZConfigApplier.applyConfig(builder, config);
        }
        it.close();

        // get white lists from db
        QueryResultIterable<WifiWhitelist> wifis = InstanceHolder.getInstance().withDatabase(provider.dbHelper.getReadableDatabase()).query(WifiWhitelist.class).query();
        for (WifiWhitelist wifi : wifis) {
            builder.addBssidWhitelist(wifi.bssid);
        }
        wifis.close();

        // send the config
        ZipsInternal.zCommandContentProviderSettings sendConfig = ZipsInternal.zCommandContentProviderSettings.newBuilder()
                .setLocalSettings(builder)
                .setTimestamp(System.currentTimeMillis())
                .build();
        ZipsInternal.zIPSCommand responseData = ZipsInternal.zIPSCommand.newBuilder().setResponseContentProviderSettings(sendConfig).build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, responseData);
        provider.log("Done: Sending app settings to native");
    }
}
