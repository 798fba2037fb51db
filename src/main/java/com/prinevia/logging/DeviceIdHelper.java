package com.prinevia.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** Stores and reads the unique device id and MDM id in the "zcloud" preferences */
public class DeviceIdHelper {
    /**
     * Each call returns a new instance. The class holds no state, so every instance reads and
     * writes the same "zcloud" preferences.
     */
    public static DeviceIdHelper getInstance() {
        return new DeviceIdHelper();
    }

    private static void log(String message) {
        Logger.logInfo("DeviceIdHelper: " + message);
    }

    /** getDeviceId() */
    public String getDeviceId(Context context) {
        log("getDeviceId()");
        // "" is returned both when no id is stored and when reading the preferences throws.
        String deviceId = "";
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            deviceId = prefs.getString("deviceID", "");
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return deviceId;
    }

    /**
     * saveUniqueDeviceID()
     *
     * @return true if a new device id was saved
     */
    public boolean saveUniqueDeviceID(Context context, String newId) {
        log("saveUniqueDeviceID(): " + newId);
        boolean changed = false;

        // Unlike getDeviceId, a failure to open the preferences is not caught and reaches the
        // caller.
        final SharedPreferences prefs =
                context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        // A missing key reads as "", so saving "" when nothing is stored reports no change and
        // writes nothing.
        String currentId = prefs.getString("deviceID", "");
        if (TextUtils.equals(currentId, newId)) {
            log("\tValue equal..");
        } else {
            changed = true;
            // apply() writes to disk in the background. Later reads see the new value at once, but
            // a true result does not confirm the disk write.
            prefs.edit().putString("deviceID", newId).apply();
            log("\tValue changed..");
        }
        return changed;
    }

    /** getMdmId() */
    public String getMdmId(Context context) {
        String mdmId = "";
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            mdmId = prefs.getString("mdmId", "");
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return mdmId;
    }

    /**
     * saveUniqueMdmID()
     *
     * @return true if a new MDM id was saved
     */
    public boolean saveUniqueMdmID(Context context, String newId) {
        log("saveUniqueMdmID(): " + newId);
        boolean changed = false;

        final SharedPreferences prefs =
                context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        // Same rules as saveUniqueDeviceID, under the "mdmId" key.
        String currentId = prefs.getString("mdmId", "");
        if (TextUtils.equals(currentId, newId)) {
            log("\tValue equal..");
        } else {
            changed = true;
            prefs.edit().putString("mdmId", newId).apply();
            log("\tValue changed..");
        }
        return changed;
    }

    /** resetAuthToken() - clears the stored auth token */
    public void resetAuthToken(Context context) {
        log("resetAuthToken");
        // Stores "" rather than removing the key.
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE)
                .edit()
                .putString("AUTH_TOKEN", "")
                .apply();
    }
}
