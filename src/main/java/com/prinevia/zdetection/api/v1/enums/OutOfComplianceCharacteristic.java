package com.prinevia.zdetection.api.v1.enums;

import android.content.Context;

/**
 * A trait of an app that breaks an app policy, as the console words it (already in the
 * device's language).
 */
public class OutOfComplianceCharacteristic {
    private final String text;

    public OutOfComplianceCharacteristic(String text) {
        this.text = text;
    }

    public String getLocalizedString(Context context) {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OutOfComplianceCharacteristic && text.equals(((OutOfComplianceCharacteristic) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
