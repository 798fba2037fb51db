package com.prinevia.zips;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Provides the device IMEI used as the device ID, and an optional auto-login override.
 */

public class DeviceIds
{
    /**
     * Returns "" when telephony is unavailable or when reading it throws SecurityException.
     */
    public static String getImei(Context context)
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null)
            {
                // From O the public getImei is used directly and its result is returned as is.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    return telephonyManager.getImei();
                }

                String imei = getImeiReflective(context);
                // A result shorter than the 15 digits of an IMEI falls back to getDeviceId.
                if (TextUtils.isEmpty(imei) || imei.length() < 15)
                {
                    imei = telephonyManager.getDeviceId();
                }
                return imei;
            }
        }
        catch (SecurityException e)
        {
            return "";
        }

        return "";
    }

    /**
     * Reads the IMEI through the hidden getImei method by reflection.
     */
    private static String getImeiReflective(Context context)
    {
        // Any reflection failure leaves "", which makes the caller fall back to getDeviceId.
        String imei = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            Class telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getDeclaredMethod("getImei");
            method.setAccessible(true);
            imei = (String) method.invoke(telephonyManager);
        }
        catch (Exception e)
        {
            // ignore
        }
        return imei;
    }

    /**
     * Returns an override for the auto-login decision, or null to use the default checks.
     */
    public static Boolean getAutoLoginOverride()
    {
        return null;
    }

}
