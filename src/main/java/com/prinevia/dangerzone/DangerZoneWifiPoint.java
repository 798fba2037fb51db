/*
 * Holds one access point returned by a danger-zone lookup: its identity and position as given,
 * plus sighting counters. recordSighting adds each reported count to the total and, depending on
 * the configured severity of the threat id, to the elevated or critical count. A point is
 * dangerous when either count is positive or setDangerous forced it. Latitude and longitude are
 * kept as strings and parsed on each read.
 */
package com.prinevia.dangerzone;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DangerZoneWifiPoint implements DangerZonePoint
{
    private String  ssid;
    private String  bssid;
    private String  capabilities;
    private String  zoneId;
    private String  latitude;
    private String  longitude;
    private int     totalCount = 0;
    private int     elevatedCount = 0;
    private int     criticalCount = 0;
    private boolean open;
    /**
     * Stays null until a sighting on a dangerous point has a timestamp that parses.
     */
    private Date    lastAttackDate = null;
    private boolean forcedDangerous = false;

    DangerZoneWifiPoint(String ssid, String bssid, String cap,
                        String zone, String lat, String lon, boolean open){
        this.ssid = ssid;
        this.bssid = bssid;
        capabilities = cap;
        zoneId = zone;
        latitude = lat;
        longitude = lon;
        this.open = open;
    }

    static void log(String msg) {
        Logger.logInfo("DangerZoneWifiPoint: " + msg);
    }

    private boolean isCritical(int threatId) {
        return (ZDetection2.getConfigStore().getSeverity(threatId) == ThreatSeverity.CRITICAL);
    }

    private boolean isElevated(int threatId) {
        return ZDetection2.getConfigStore().getSeverity(threatId) == ThreatSeverity.IMPORTANT;
    }

    /**
     * Example: count 3 for a threat configured as IMPORTANT adds 3 to total and elevated, which
     * makes the point dangerous, so that sighting's timestamp can set lastAttackDate. IMPORTANT is
     * tested before CRITICAL. Other severities only raise the total, and sightings recorded before
     * the point became dangerous never set the date. The timestamp must match
     * yyyy-MM-dd'T'HH:mm:ss; parse errors are logged and the date is left unchanged. Only a later
     * date replaces the stored one.
     */
    void recordSighting(int count, String timestamp, String source, int threatId) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        totalCount += count;
        if (isElevated(threatId)) {
            elevatedCount += count;
        } else if (isCritical(threatId)) {
            criticalCount += count;
        }

        if (isDangerous()) {
            try {
                Date date = df.parse(timestamp);
                if (lastAttackDate == null || date.after(lastAttackDate)) {
                    lastAttackDate = date;
                }
            } catch (Exception e) {
                log("\tException: " + e);
            }        	
        }
    }
    
    void setDangerous(boolean state) {
    	forcedDangerous = state;
    }
    
    @Override
    public String getBssid() {
    	return bssid;
    }
    
    @Override
    public String getCapabilities() {
        return capabilities;
    }
    
    @Override
    public int getCriticalCount() {
    	return criticalCount;
    }
    
    @Override
    public int getElevatedCount() {
    	return elevatedCount;
    }
    
    @Override
    public String getId () {
        return zoneId;
    }
    
    @Override
    public Date getLastAttackDate() {
        return lastAttackDate;
    }
   
    @Override
    public double getLat() {
        // Double.valueOf throws NumberFormatException for non-numeric text and
        // NullPointerException for null.
        return Double.valueOf(latitude);
    }
    
    @Override
    public double getLng() {
        return Double.valueOf(longitude);
    }
    
    @Override
    public String getSsid() {
        return ssid;
    }
    
    @Override
    public boolean isDangerous() {

        // A forced flag makes the point dangerous whatever its counts.
        if( forcedDangerous ) {
        	return true;
        } else if( elevatedCount > 0 || criticalCount > 0) {
        	return true;
        }
        
        return false;
    }
    
    @Override
    public boolean isOpen() {
    	return open;
    }
    
    @Override
    public String toString() {
        return "DangerZoneWifiPoint: [" + ssid + "," + bssid + "," + capabilities + "," + zoneId + ",elevated=" + elevatedCount + ",critical=" + criticalCount + "]";
    }
    
}
