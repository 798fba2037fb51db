package com.prinevia.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.Zips;

import java.util.Date;

public class StatsStore
{
    private static StatsStore instance;

    private Context context;

    /**
     * Created only through getInstance, which keeps one shared instance.
     */
    private StatsStore( Context context )
    {
        this.context = context;
    }

    /**
     * Returns the sum of the network, app and device counters for category 7.
     */
    public static long getScanTotal() {
        // Sums the same category, 7, across the network, app and device counters.
        logStat("getScanTotal()");
        return Zips.getNetworkCounter( 7 )
                + Zips.getAppsCounter( 7 )
                + Zips.getDeviceCounter( 7 );
    }

    /**
     * Returns the total amount of Network Detection of the given category.
     */
    public static long getNetworkScanCount(int type) {
        logStat("getNetworkScanCount(" + type + ")");
        return Zips.getNetworkCounter( type );
    }

    /**
     * Returns the total amount of Malware Detections of the given category.
     */
    public static long getMalwareScanCount(int type) {
        logStat("getMalwareScanCount(" + type + ")");
        return Zips.getAppsCounter( type );
    }

    /**
     * Returns the total amount of Device Detections of the given category.
     */
    public static long getDeviceScanCount(int type) {
        logStat("getDeviceScanCount(" + type + ")");
        return Zips.getDeviceCounter( type );
    }

    /**
     * Returns the long count associated with the statName.
     */
    public static long getLongStat( String statName ) {
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            return pref.getLong( statName, 0 );
        }
        // With no context every getter returns its default and every setter drops the value.
        logStat( "\tContext is still null. Returning default." );
        return 0;
    }


    /**
     * Stores the given long value under statName.
     */
    public static void setLongStat( String statName, long count ) {
        logStat( "setStat: " + statName + " value:" + count );
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            pref.edit()
                    .putLong( statName, count )
                    .apply();
        } else {
            logStat( "\tContext is still null. Returning default." );
        }
    }

    /**
     * Stores the given boolean value under statName.
     */
    public static void setBooleanStat( String statName, boolean count ) {
        logStat( "setBooleanStat: " + statName + " value:" + count );
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            pref.edit()
                    .putBoolean( statName, count )
                    .apply();
        } else {
            logStat( "\tContext is still null. Returning default." );
        }
    }

    /**
     * Stores the given string value under statName.
     */
    public static void setStringStat( String statName, String value ) {
        logStat( "setStat: " + statName + " value:" + value );
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            pref.edit()
                    .putString( statName, value )
                    .apply();
        } else {
            logStat( "\tContext is still null. Returning default." );
        }
    }

    /**
     * Gets the string value associated with the statName.
     */
    public static String getStringStat( String statName ) {
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            return pref.getString( statName, "" );
        }

        logStat( "\tContext is still null. Returning default." );
        return "";
    }

    /**
     * Stores the given float value under statName.
     */
    public static void setFloatStat( String statName, float count ) {
        logStat( "setStat: " + statName + " value:" + count );
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            pref.edit()
                    .putFloat( statName, count )
                    .apply();
        } else {
            logStat( "\tContext is still null. Returning default." );
        }
    }

    /**
     * Returns the float count associated with the statName.
     */
    public static float getFloatStat( String statName, float defaultValue  ) {
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            return pref.getFloat( statName, defaultValue );
        }

        logStat( "\tContext is still null. Returning default." );
        return defaultValue;
    }

    /**
     * Increments the stat's count with the given amount.
     */
    public static void incLongStat( String statName, long incBy ) {
        logStat( "incStat: " + statName + " value:" + incBy );
        // A missing stat counts as 0, so incrementing an unset stat by 3 stores 3.
        long value = getLongStat( statName ) + incBy;
        setLongStat( statName, value );
    }

    /**
     * Gets the boolean value associated with the statName, first binding the store
     * to the given context when it has none.
     */
    public static boolean getBooleanStatForContext( Context context, String statName, boolean defValue ) {
        // Binds the given context only when the shared store has none, for callers running before
        // the app context is available.
        if( currentStore().context == null ) {
            getInstance( context );
        }
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            return pref.getBoolean( statName, defValue );
        }

        logStat( "\tContext is still null. Returning default." );
        return defValue;
    }

    /**
     * Gets the boolean count associated with the statName.
     */
    public static boolean getBooleanStat( String statName, boolean defValue ) {
        SharedPreferences pref = currentPreferences();
        if( pref != null ) {
            return pref.getBoolean( statName, defValue );
        }

        logStat( "\tContext is still null. Returning default." );
        return defValue;
    }

    private static StatsStore currentStore() {
        return getInstance( ZDetection2.getAppContext() );
    }

    public static StatsStore getInstance( Context context ) {
        // A store created while the app context was null is replaced on the next call that
        // supplies one.
        if( instance == null || instance.context == null ) {
            instance = new StatsStore( context );
        }
        return instance;
    }

    private static SharedPreferences currentPreferences() {
        StatsStore store = currentStore();
        return store.getPreferences();
    }

    private static void logStat( String message ) {
        Logger.logInfo( "ZipsStatistics: " + message );
    }

    /**
     * Get the preferences object for the current context, or null without a context.
     */
    public SharedPreferences getPreferences() {
        if( context != null ) {
            return context.getSharedPreferences( "zcore_stats", Context.MODE_PRIVATE );
        }
        return null;
    }

    /**
     * Register a listener for value changes to this preference object.
     */
    public void registerListener( SharedPreferences.OnSharedPreferenceChangeListener listener ) {
        SharedPreferences p = getPreferences();
        if( p != null ) {
            p.registerOnSharedPreferenceChangeListener( listener );
        } else {
            logStat( "Failed to add SharedPreference listener: " + listener );
        }
    }

    /**
     * Get the enabled state for this collect type; true when no preferences are available.
     */
    public boolean isCollectEnabled( ThreatType collect ) {
        SharedPreferences p = getPreferences();
        String statName = "COLLECT_" + collect.getValue();
        if( p != null ) {
            // Reads through the shared store rather than this instance, defaulting to false; true
            // is returned only when this instance has no preferences.
            boolean result = getBooleanStat( statName, false );
            logStat( "getCollectStat: " + statName + "=" + result );
            return result;
        }
        logStat( "\tSharedPreference is null." );
        return true;
    }

    /**
     * Formats the count with at most one decimal and a k, M, G, T, P or E suffix.
     */
    public static String formatCount(long count) {
        // Long.MIN_VALUE cannot be negated, so it is formatted as one above it.
        if(count == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if(count < 0) return "-" + formatCount(-count);
        // Counts below 1000 are printed unchanged, including 0.
        if(count < 1000) return Long.toString(count); //deal with easy case.
        Long exponent = 1l;
        String suffix = "";
        // Thresholds are strict except for "k", so exactly 1000000 becomes "1000k", not "1M".
        if(count > 1000000000000000000l){
            exponent = 1000000000000000000l;
            suffix = "E";
        }
       else if(count > 1000000000000000l){
            exponent = 1000000000000000l;
            suffix = "P";
        }
        else if(count > 1000000000000l){
            exponent = 1000000000000l;
            suffix = "T";
        }
        else if (count > 1000000000) {
            exponent = 1000000000l;
            suffix = "G";
        }
        else if (count > 1000000) {
            exponent = 1000000l;
            suffix = "M";
        }
        else if (count >= 1000) {
            exponent = 1000l;
            suffix = "k";
        }
        // Keeps tenths of the unit by truncating: 1999 gives 19, which prints "1.9k".
        long scaledCount = count/(exponent/10);
        StringBuilder builder = new StringBuilder();
        // Only scaled values under 10 units with a nonzero tenth get a decimal; 1000 gives "1k",
        // 15000 gives "15k".
        if (scaledCount < 100 && ((double) scaledCount/10) != (scaledCount/10)) {
            builder.append(scaledCount/10.0);
        } else {
            builder.append(scaledCount/10);
        }
        return builder.append(suffix).toString();
    }

    public static String formatDate( Context context, long time ) {
        try {
            Date d = new Date(time);
            return DateFormat.getMediumDateFormat(context).format(d) + " " + DateFormat.getTimeFormat(context).format(d);
        }catch (Exception e){
            Logger.logInfoException( "Error creating date string from "+time, e );
            // "?" is returned instead of throwing when formatting fails.
            return "?";
        }
    }

    public static String formatStatDate( Context context, String statDateKey ) {
        long time = getLongStat( statDateKey );
        // An unset or non-positive stored time yields an empty string.
        if( time > 0 ) {
            return formatDate( context, time );
        }
        return "";
    }
}
