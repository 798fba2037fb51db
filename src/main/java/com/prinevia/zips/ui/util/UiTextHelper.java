package com.prinevia.zips.ui.util;

import android.content.Context;

import com.prinevia.zips.R;

/**
 * Small text helpers for the screens.
 */
public class UiTextHelper {

    public static String capitalizeWords(String str) {
        return DeviceName.capitalizeWords(str);
    }

    public static String getEnabledString(Context context, boolean enabled) {
        return context.getString(enabled ? R.string.enabled : R.string.disabled);
    }

    public static String getYesNoString(Context context, boolean yes) {
        return context.getString(yes ? R.string.yes : R.string.no);
    }
}
