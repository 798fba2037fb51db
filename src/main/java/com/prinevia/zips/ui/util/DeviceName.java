/*
 * Builds a display name for the device from Build.MODEL, prefixed with Build.MANUFACTURER when a
 * feature flag asks for it, with the first letter of each word upper-cased.
 */
package com.prinevia.zips.ui.util;

import android.os.Build;
import android.text.TextUtils;

import com.prinevia.zips.framework.FrameworkUtils;

public class DeviceName {
    public static String getDeviceName() {
        String modelName;
        if (FeatureFlags.includesManufacturerInDeviceName(FrameworkUtils.getContext())) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The check is case-sensitive. Manufacturer "samsung" with model "SM-G960F" gives
            // "Samsung SM-G960F", and the model is left as is.
            if (model.startsWith(manufacturer)) {
                modelName = model;
            } else {
                return capitalizeWords(manufacturer) + " " + model;
            }
        } else {
            modelName = Build.MODEL;
        }

        return capitalizeWords(modelName);
    }

    protected static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        // A leading non-letter keeps the capital pending, so "1plus one" becomes "1Plus One";
        // later letters are unchanged.
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
            } else if (Character.isWhitespace(c)) {
                phrase += c;
                capitalizeNext = true;
            } else {
                phrase += c;
            }
        }
        return phrase;
    }
}
