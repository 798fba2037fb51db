package com.prinevia.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.zdetection.service.ZVpnService;

import java.util.ArrayList;
import java.util.List;

public class VpnSettings
{
    /**
     * Each code is the "Type" value of a command object; codes are explicit so reordering
     * constants does not change them.
     */
    public enum VpnCommand
    {
        PAUSE( 1 ),
        RESUME( 2 ),
        ADD_BLACKLIST( 3 ),
        ADD_WHITELIST( 4 ),
        GET_STATS( 5 ),
        SET_DEFAULT_BLOCK( 6 ),
        COPY_PCAP( 7 ),
        GET_SESSIONS( 8 ),
        CLEAR_LISTS( 9 ),
        BLOCK_COUNTRY( 10 ),
        ALLOW_COUNTRY( 11 ),
        BLOCK_APP( 12 ),
        ALLOW_APP( 13 ),
        PHISHING_CHECK_RESULT( 14 ),
        SHUTDOWN( 15 ),
        SETTINGS( 16 ),
        RELOAD_CONFIG( 17 ),
        ;

        private final int code;

        VpnCommand( int code )
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    private Context context;

    private List<String> blacklistDomains = new ArrayList<>();
    private List<String> whitelistDomains = new ArrayList<>();

    private List<IpRange> blacklistIps = new ArrayList<>();
    private List<IpRange> whitelistIps = new ArrayList<>();

    private boolean defaultBlock = false;
    private long updateTime = 0;

    public VpnSettings( Context context )
    {
        this.context = context;
        initialize();
    }

    private static void log( String message )
    {
        Logger.logInfo( "ZVpnSettings: " + message );
    }

    public static JsonObject createClearListsCommand()
    {
        JsonObject root = new JsonObject();
        root.putInt( "Type", VpnCommand.CLEAR_LISTS.getCode() );
        return root;
    }

    public static JsonObject createShutdownCommand()
    {
        JsonObject root = new JsonObject();
        root.putInt( "Type", VpnCommand.SHUTDOWN.getCode() );
        return root;
    }

    private void initialize()
    {
        log( "initialize()" );
        SharedPreferences pref = null;
        try
        {
            pref = context.getSharedPreferences( "sinkhole_settings", Context.MODE_PRIVATE );
            updateTime = pref.getLong( "update_time", 0 );
            // Without a stored settings string all lists stay empty and defaultBlock stays false.
            String json = pref.getString( "SinkholeSettings", null );
            if( json != null )
            {
                log( "\tjson=" + json );
                JsonObject root = new JsonObject( json );

                // Any missing key, bad entry or unparsable address ends parsing here; entries
                // already added are kept.
                JsonArray included = root.getJsonArray( "SinkholeIncludedAddresses" );
                for( int i = 0; i < included.length(); ++i )
                {
                    JsonObject range = included.getJsonObject( i );
                    String addr = range.getString( "Address" );
                    if( !TextUtils.isEmpty( addr ) )
                    {
                        // An address of "default", in any case, turns on default blocking instead
                        // of adding a range.
                        if( addr.equalsIgnoreCase( "default" ) )
                        {
                            defaultBlock = true;
                        }
                        else
                        {
                            String mask = range.getString( "Mask" );
                            log( "\tBlacklisting: " + addr + "/" + mask );
                            blacklistIps.add( new IpRange( addr, mask ) );
                        }
                    }
                }

                included = root.getJsonArray( "SinkholeIncludedDomains" );
                for( int i = 0; i < included.length(); ++i )
                {
                    String name = included.getString( i );
                    if( !TextUtils.isEmpty( name ) )
                    {
                        if( name.equalsIgnoreCase( "default" ) )
                        {
                            defaultBlock = true;
                        }
                        else
                        {
                            log( "\tBlacklisting: " + name );
                            blacklistDomains.add( name );
                        }
                    }
                }

                // Excluded lists are read after included ones, so an excluded "default" overrides
                // an included one.
                included = root.getJsonArray( "SinkholeExcludedAddresses" );
                for( int i = 0; i < included.length(); ++i )
                {
                    JsonObject range = included.getJsonObject( i );
                    String addr = range.getString( "Address" );
                    if( !TextUtils.isEmpty( addr ) )
                    {
                        if( addr.equalsIgnoreCase( "default" ) )
                        {
                            defaultBlock = false;
                        }
                        else
                        {
                            String mask = range.getString( "Mask" );
                            log( "\tWhitelisting: " + addr + "/" + mask );
                            whitelistIps.add( new IpRange( addr, mask ) );
                        }
                    }
                }

                included = root.getJsonArray( "SinkholeExcludedDomains" );
                for( int i = 0; i < included.length(); ++i )
                {
                    String name = included.getString( i );
                    if( !TextUtils.isEmpty( name ) )
                    {
                        if( name.equalsIgnoreCase( "default" ) )
                        {
                            defaultBlock = false;
                        }
                        else
                        {
                            log( "\tWhitelisting: " + name );
                            whitelistDomains.add( name );
                        }
                    }
                }
            }
            else
            {
                log( "\tjson=null" );
            }
        }
        catch( Exception e )
        {
            log( "\tException initializing zVpnSettings: " + e );
            Logger.logErrorException( "Error setting up included ip routes", e );
        }
    }

    public JsonArray buildConfigCommands( boolean includeRules )
    {
        JsonArray commands = new JsonArray();
        JsonObject cmd;

        if( includeRules )
        {
            // Each list command is sent only when its list has entries; SET_DEFAULT_BLOCK and
            // SETTINGS are always sent, in this order.
            if( !blacklistDomains.isEmpty() || !blacklistIps.isEmpty() )
            {
                cmd = new JsonObject();
                cmd.putInt( "Type", VpnCommand.ADD_BLACKLIST.getCode() );
                cmd.put( "Domains", new JsonArray( blacklistDomains ) );
                JsonArray ranges = new JsonArray();
                for ( IpRange range : blacklistIps )
                {
                    JsonObject rangeObj = new JsonObject();
                    rangeObj.put( "ip", range.address );
                    rangeObj.put( "mask", range.mask );
                    ranges.put( rangeObj );
                }
                cmd.put( "Ips", ranges );

                commands.put( cmd );
            }

            if( !whitelistDomains.isEmpty() || !whitelistIps.isEmpty() )
            {
                cmd = new JsonObject();
                cmd.putInt( "Type", VpnCommand.ADD_WHITELIST.getCode() );
                cmd.put( "Domains", new JsonArray( whitelistDomains ) );
                JsonArray ranges = new JsonArray();
                for ( IpRange range : whitelistIps )
                {
                    JsonObject rangeObj = new JsonObject();
                    rangeObj.put( "ip", range.address );
                    rangeObj.put( "mask", range.mask );
                    ranges.put( rangeObj );
                }
                cmd.put( "Ips", ranges );

                commands.put( cmd );
            }

            cmd = new JsonObject();
            cmd.putInt( "Type", VpnCommand.SET_DEFAULT_BLOCK.getCode() );
            cmd.putBoolean( "DefaultBlock", defaultBlock );
        }
        else
        {
            // Without rules, default blocking is always sent as off, whatever was stored.
            cmd = new JsonObject();
            cmd.putInt( "Type", VpnCommand.SET_DEFAULT_BLOCK.getCode() );
            cmd.putBoolean( "DefaultBlock", false );
        }

        commands.put( cmd );

        cmd = new JsonObject();
        cmd.putInt( "Type", VpnCommand.SETTINGS.getCode() );
        cmd.putBoolean( "RemoteInspection", StatsStore.getBooleanStat( "STAT_PHISHING_REMOTE_INSPECTION", false ) );
        cmd.putBoolean( "ActionBlock", StatsStore.getBooleanStat( "STAT_PHISHING_ACTION_BLOCK", false ) );
        cmd.putBoolean( "EnablePhishing", ZVpnService.isPhishingVpnEnabled() );

        // ZPhish
        cmd.putBoolean( "ZPhishClassifierEnabled", StatsStore.getBooleanStat( "STAT_PHISHING_CLASSIFIER_ENABLED", false ) );
        // 75 is used when the threshold stat is unset or there is no context.
        cmd.putFloat( "ZPhishClassifierThreshold", StatsStore.getFloatStat( "STAT_PHISHING_THRESHOLD", 75 ) );
        commands.put( cmd );

        return commands;
    }

    public String describeBlacklist()
    {
        StringBuilder builder = new StringBuilder();

        int count = 0;
        for ( String domain : blacklistDomains )
        {
            // At most five entries per list are shown. With 8 domains the sixth pass gives count
            // 6, so 8 - 6 + 1 = 3 and " and 3 more" is appended.
            if( ++count > 5 )
            {
                builder.append( " and " );
                builder.append( blacklistDomains.size() - count + 1 );
                builder.append( " more" );
                break;
            }

            log( "\t\t: " + domain );
            // Also separates the first IP range from the domains, since the builder is already
            // non-empty then.
            if( builder.length() > 0 )
                builder.append( ", " );

            builder.append( domain );
        }

        count = 0;
        for ( IpRange range : blacklistIps )
        {
            if( ++count > 5 )
            {
                builder.append( " and " );
                builder.append( blacklistIps.size() - count + 1 );
                builder.append( " more" );
                break;
            }

            log( "\t\t: " + range );
            if( builder.length() > 0 )
                builder.append( ", " );

            builder.append( "[" );
            builder.append( range.address );

            if( !TextUtils.isEmpty( range.mask ) )
            {
                builder.append( "/" );
                builder.append( range.mask );
            }

            builder.append( "]" );
        }
        return builder.toString();
    }

    public long getUpdateTime()
    {
        return updateTime;
    }

    public String describeWhitelist()
    {
        StringBuilder builder = new StringBuilder();

        int count = 0;
        for ( String domain : whitelistDomains )
        {
            if( ++count > 5 )
            {
                builder.append( " and " );
                builder.append( whitelistDomains.size() - count + 1 );
                builder.append( " more" );
                break;
            }

            log( "\t\t: " + domain );
            if( builder.length() > 0 )
                builder.append( ", " );

            builder.append( domain );
        }

        count = 0;
        for ( IpRange range : whitelistIps )
        {
            if( ++count > 5 )
            {
                builder.append( " and " );
                builder.append( whitelistIps.size() - count + 1 );
                builder.append( " more" );
                break;
            }

            log( "\t\t: " + range );
            if( builder.length() > 0 )
                builder.append( ", " );

            builder.append( "[" );
            builder.append( range.address );

            if( !TextUtils.isEmpty( range.mask ) )
            {
                builder.append( "/" );
                builder.append( range.mask );
            }

            builder.append( "]" );
        }
        return builder.toString();
    }

    public boolean hasBlacklistEntries()
    {
        return blacklistIps.size() > 0 || blacklistDomains.size() > 0;
    }

    public boolean hasWhitelistEntries()
    {
        return whitelistIps.size() > 0 || whitelistDomains.size() > 0;
    }

    public boolean isDefaultBlock()
    {
        return defaultBlock;
    }

    public static class IpRange
    {
        public final String address;
        public final String mask;
        public final long addressValue;
        public final long maskValue;

        /**
         * Both strings must be dotted quads; parse failures propagate to initialize, which stops
         * reading settings.
         */
        private IpRange( String address, String mask )
        {
            this.address = address;
            this.mask = mask;
            this.addressValue = ipToLong( address );
            this.maskValue = ipToLong( mask );
        }

        private long ipToLong( String ipAddress )
        {

            long result = 0;
            // Needs at least four numeric parts; fewer throw, and parts after the fourth are
            // ignored.
            String[] atoms = ipAddress.split( "\\." );

            for ( int i = 3; i >= 0; i-- )
            {
                result |= ( Long.parseLong( atoms[3 - i] ) << ( i * 8 ) );
            }

            return result;
        }

        @Override
        public String toString()
        {
            return "address=" + address + "/" + mask;
        }
    }
}
