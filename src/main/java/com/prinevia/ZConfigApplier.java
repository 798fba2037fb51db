package com.prinevia;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Each key is checked on its own, so a config whose key matches none of these leaves the builder
 * unchanged. For enum fields, the stored int is looked up as that enum's number.
 */
public class ZConfigApplier {
    /**
     * Copies the value of a known config into the matching field of the application settings builder.
     *
     * @param settingsBuilder - The SendApplicationSettings builder to populate.
     * @param config          - Instance of ZConfig that will be used to populate the builder.
     */
    public static void applyConfig(ZipsZcloud.zEventSendApplicationSettings.Builder settingsBuilder, ZConfig config) {
        if (config.key.equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
            settingsBuilder.setDetectionState(ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(config.getValueAsInt()));
        }
        if (config.key.equals(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey())) {
            settingsBuilder.setDetectionSource(ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(config.getValueAsInt()));
        }
        if (config.key.equals(ZConfigs.LOCAL_EVENT_DETAIL.getTextKey())) {
            settingsBuilder.setLocalEventDetail(ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(config.getValueAsInt()));
        }
        if (config.key.equals(ZConfigs.LOCAL_EVENT_SEVERITY.getTextKey())) {
            settingsBuilder.setLocalEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(config.getValueAsInt()));
        }
        if (config.key.equals(ZConfigs.POLLING_INTERVAL.getTextKey())) {
            // Passed through as a plain int. A new database seeds this as 1800 in
            // ZDetectionSQLOpenHelper.
            settingsBuilder.setPollingInterval(config.getValueAsInt());
        }
        if (config.key.equals(ZConfigs.REMOTE_EVENT_SEVERITY.getTextKey())) {
            settingsBuilder.setRemoteEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(config.getValueAsInt()));
        }
    }
}
