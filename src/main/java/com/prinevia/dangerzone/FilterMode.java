/*
 * Filter levels sent with danger-zone requests and stored in preferences under their lowercase
 * names. fromString maps those names back and returns NORMAL for null or unknown text; toString
 * gives the stored form.
 */
package com.prinevia.dangerzone;

import android.text.TextUtils;

public enum FilterMode {
    NORMAL ,
    HIGH,
    PARANOID;

    public static FilterMode fromString(String mode) {
        if(TextUtils.equals(mode, PARANOID.toString())) {
            return PARANOID;
        } else if(TextUtils.equals(mode, HIGH.toString())) {
            return HIGH;
        } else if(TextUtils.equals(mode, NORMAL.toString())) {
            return NORMAL;
        } else {
            return NORMAL;
        }
    }

    public String toString() {
        if(this == FilterMode.NORMAL) return "normal";
        if(this == FilterMode.HIGH) return "high";
        if(this == FilterMode.PARANOID) return "paranoid";
        return "";
    }
}
