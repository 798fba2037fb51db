package com.prinevia.zdetection.db.model;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;

/**
 * One setting row: its ZConfigs text key and an int value.
 */
public class ZConfig {
    public Long _id;
    public String key;
    public int value;

    public ZConfig() {
    }

    public ZConfig(ZConfigs config, int value) {
        this.key = config.getTextKey();
        this.value = value;
    }

    public int getValueAsInt() {
        return value;
    }
}
