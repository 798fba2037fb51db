package com.prinevia.zdetection.api.v1.enums;

/**
 * The settings kept as ZConfig rows; the text key is the row's key and the last segment of its
 * settings Uri.
 */
public enum ZConfigs {
    DETECTION_ENGINE_STATE("detection_engine_state"),
    DETECTION_MODIFIED_FROM("detection_modified_from"),
    LOCAL_EVENT_DETAIL("local_event_detail"),
    LOCAL_EVENT_SEVERITY("local_event_severity"),
    POLLING_INTERVAL("polling_interval"),
    REMOTE_EVENT_SEVERITY("remote_event_severity");

    private final String textKey;

    ZConfigs(String textKey) {
        this.textKey = textKey;
    }

    public String getTextKey() {
        return textKey;
    }
}
