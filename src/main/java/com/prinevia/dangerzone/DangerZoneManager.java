/*
 * Coordinates Wi-Fi danger-zone checks from settings kept in one private SharedPreferences file.
 * start() registers a WifiScanReceiver that caches nearby access points by lowercase BSSID and
 * requests a scan. Depending on the stored modes, it then checks the connected network or starts
 * location updates. While connected, location updates stay off and a CURRENT lookup runs through
 * checkConnectedNetwork when the BSSID changes. While disconnected, ProximityListener feeds
 * positions to checkPosition for NEAR lookups. Each lookup runs as a DangerZoneRequest whose
 * listener calls back into reportConnectionThreat or sendWifiThreatEvent. Most entry points do
 * nothing until start() sets initialized, and stop() reverses it.
 */
package com.prinevia.dangerzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.location.GeoPoint;
import com.prinevia.location.PositionListener;
import com.prinevia.location.PositionManager;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener.DZ_REQUEST_TYPE;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DangerZoneManager implements DangerZoneController {

	/**
	 * Preference file name and keys for the filter, connect-check and proximity modes, shared by
	 * the getters and setters below.
	 */
	private static final String DZ_PREF_FILE = "dangerzone_pref";
	private static final String DZ_PREF_FILTER = "filter_mode";
	private static final String DZ_PREF_CONNECT = "check_on_connect_mode";
	private static final String DZ_PREF_PROXIMITY = "proximity_mode";

	private Context context;
	/**
	 * Only REGION lookups are tracked here, so that a new bounds query can cancel one still
	 * running.
	 */
	private DangerZoneRequest currentRequest;
	/**
	 * True only after startUpdates reported success; it stops updates from being started twice and
	 * limits stopUpdates to a started listener.
	 */
	private boolean proximityInitialized = false;
	/**
	 * Set by start() and cleared by stop(); processWifiChange, checkConnectedNetwork and checkWiFi
	 * return early while it is false.
	 */
	private boolean initialized = false;
	/**
	 * BSSID seen at the last connected Wi-Fi change; cleared on disconnect so that reconnecting to
	 * the same access point checks it again.
	 */
	private String lastBssid = "";

	/**
	 * ProximityListener reads this and ignores positions while it is false.
	 */
	boolean isPrimary = true;
	DangerZoneListener listener;
	/**
	 * Keyed by lowercase BSSID as written by WifiScanReceiver; NearbyRequestListener lowercases
	 * its lookups to match.
	 */
	Map<String,ScanResult> scanResults = new HashMap<>();
	WifiManager wifiManager;


	public DangerZoneManager(Context context){
        log("DangerZoneManager()");
		this.context = context;
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Called by ProximityListener for each accepted position; runs a NEAR lookup around it with
	 * the stored filter mode, unless StatsStore has nearby collection turned off.
	 */
	void checkPosition(GeoPoint location) {
        log("checkPosition(): location=" + location );
        StatsStore store = StatsStore.getInstance(context);
        if(!store.isCollectEnabled(ThreatType.DANGERZONE_NEARBY)) {
            log("\tcollection for dz nearby is disabled.");
            return;
        }

        NearbyRequestListener listener = new NearbyRequestListener(this, location);

        DangerZoneRequest request = new DangerZoneRequest(DZ_REQUEST_TYPE.NEAR, getRequestFilterMode(), listener);
        request.setNearPoint(location.getLatitude(), location.getLongitude());
        request.execute();
	}

	/**
	 * Sends one DANGERZONE_NEARBY event whose detail lists non-empty SSIDs joined by commas, e.g.
	 * SSIDs "A", "", "B" give "A,B". A comma is added only once detail is non-empty, so skipped
	 * SSIDs leave no stray commas. Any exception while building or sending is logged, not thrown.
	 */
	void sendWifiThreatEvent(List<ScanResult> dangers){
		try {
			String detail = "";
			for(ScanResult result : dangers) {
				if(!TextUtils.isEmpty(result.SSID)){
					if(!TextUtils.isEmpty(detail)){
						detail += ",";
					}
					detail += result.SSID;
				}
			}
			zEventThreatDetected dzEvent = zEventThreatDetected.newBuilder()
					.setType(threat_type.DANGERZONE_NEARBY)
					.setDangerzoneNearbyWifi(detail)
					.build();

			zIPSEvent ipsEvent = zIPSEvent.newBuilder()
					.setThreatDetected(dzEvent)
					.build();

			Zcloud.notifyZipsEvent(zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
		}catch(Exception ex){
			Logger.logErrorException("Error sending event", ex);
		}
	}

    /**
     * When connected, runs a connected-network check only if connect mode is on and the BSSID
     * differs from the last one seen, then turns proximity off. When disconnected, clears
     * lastBssid and turns proximity on or off according to its stored mode.
     */
    private void processWifiChange() {
        log("processWifiChange()");
        if(!initialized) {
            log("\tNot initialized - skipping");
            return;
        }

        if(isConnected()) {

			// if configured, check connected network. but only if it changed.
			if(getRequestConnectMode()){
				String bssid = getCurrentBssid();
				if(!TextUtils.equals(bssid, lastBssid)){
					log("BSSID changed. check current network DZ matches.");
					checkConnectedNetwork();
				} else {
					log("BSSID did not change on this network event. Bypassing search.");
				}
				// Stored whether or not a check ran, so repeated events on the same network are
				// bypassed.
				lastBssid = bssid;
			}

			// Proximity is turned off whenever connected, even with connect mode off.
			disableProximityService();
        } else {
			lastBssid = "";
			if(getRequestProximityMode()) {
				enableProximity();
			} else {
				disableProximityService();
			}
        }
    }

    static void log(String s) {
        Logger.logInfo("DangerZoneManager: " + s);
    }

	/**
	 * An unset preference gives PARANOID; any unrecognised stored string becomes NORMAL through
	 * FilterMode.fromString.
	 */
	private FilterMode getRequestFilterMode() {
		SharedPreferences prefs = context.getSharedPreferences( DZ_PREF_FILE, Context.MODE_PRIVATE);
		String mode = prefs.getString(DZ_PREF_FILTER, FilterMode.PARANOID.toString() );
        log("getRequestFilterMode(): " + mode);

        return FilterMode.fromString(mode);
	}

    /**
     * Sends a DANGERZONE_CONNECTED threat event; build or send failures are logged and swallowed.
     */
    final void reportConnectionThreat(String bssid) {
		try {
			zEventThreatDetected dzEvent = zEventThreatDetected.newBuilder()
					.setType(threat_type.DANGERZONE_CONNECTED)
					.build();

			zIPSEvent ipsEvent = zIPSEvent.newBuilder()
					.setThreatDetected(dzEvent)
					.build();

			Zcloud.notifyZipsEvent(zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
		}catch(Exception ex){
			Logger.logErrorException("Error sending event", ex);
		}
    }

	/**
	 * Calls stopUpdates only if updates were started. The flag is then cleared regardless, even
	 * when no PositionManager exists or stopUpdates throws, so a later enableProximity tries
	 * again.
	 */
	private void disableProximityService() {

        log("disableProximityService()");
        log("\tproximityInitialized=" + proximityInitialized );
        if(proximityInitialized) {
            PositionManager pm = ZDetection2.getPositionManager(context);
    		if (pm == null) {
                log("\tNo location service.");
    		} else {
    	    	try {
                    pm.stopUpdates(locationListener);
    	    	}
    	    	catch(SecurityException e) {
                    log("\tException:" + e);
    	    	}
    		}
        }

		proximityInitialized = false;
	}

	/**
	 * Starts location updates only when proximity mode is on and they are not already running,
	 * using the best provider reported by the PositionManager.
	 */
	private void enableProximity() {
        log("enableProximity()");
        log("\tproximityInitialized=" + proximityInitialized );
        log("\tgetRequestProximityMode=" + getRequestProximityMode() );

        if(getRequestProximityMode() && !proximityInitialized) {

            PositionManager pm = ZDetection2.getPositionManager(context);
    		if (pm == null) {
                log("\tNo location service.");
    		} else {
		    	try {
                    // An empty provider starts nothing and leaves the flag false.
                    String provider = pm.getBestProvider();
                    log("\tprovider:" + provider );
                    if(!TextUtils.isEmpty(provider)) {
						// The interval is 10 minutes, which is 600000 ms.
                        // Set only when updates start. Otherwise it stays false, so a later call
                        // retries.
						proximityInitialized = pm.startUpdates(locationListener, TimeUnit.MINUTES.toMillis(10), 500);
                    }
		    	}
		    	catch(SecurityException e) {
                    log("\tException:" + e );
                    // A SecurityException also shows its message in a short toast; other
                    // exceptions are only logged. In both cases the flag stays false.
                    Toast.makeText(this.context, "Location Exception: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();        
		    	}
		    	catch(Exception e) {
                    log("\tException: " + e );
    		    }    
    		}
    	}
    }

    /**
     * One receiver and one position listener per manager, so the instances registered or started
     * are the same ones later unregistered or stopped.
     */
    private final BroadcastReceiver scanReceiver = new WifiScanReceiver(this);


    private final PositionListener locationListener = new ProximityListener(this);


    /**
     * Returns "" when there is no WifiManager or no connection info; getBSSID itself may return
     * null when not associated.
     */
    private String getCurrentBssid() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi != null ? wifi.getConnectionInfo() : null;
        log("getCurrentSSBID(): wifiInfo=" + wifiInfo );
        if(wifiInfo == null) {
        	return "";
        }

        return wifiInfo.getBSSID();
    }



	/**
	 * A null, empty or all-zero BSSID counts as not connected.
	 */
	final boolean isConnected() {
		String bssid = getCurrentBssid();
        log("isConnected(): bssid=" + bssid );
		return !TextUtils.isEmpty(bssid) && !TextUtils.equals(bssid, "00:00:00:00:00:00");
	}

	/**
	 * Starts a CURRENT lookup for the connected network only if started, connected-collection is
	 * enabled, connection info exists and the network is not whitelisted. The BSSID is passed to
	 * the whitelist check only when ZDetection2 reports a personal profile; otherwise an empty
	 * string is passed. Skips are logged, except a null WifiInfo, which returns silently.
	 */
	public void checkConnectedNetwork() {
		WifiManager wifiManager = this.wifiManager;
		WifiInfo wifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;

		String skipReason;
		if(!initialized) {
			skipReason = "\tNot initialized - skipping";
		} else {
			StatsStore store = StatsStore.getInstance(context);
			if (store.isCollectEnabled(ThreatType.DANGERZONE_CONNECTED)) {

				if (wifiInfo == null) {
					return;
				}

				if (!Zips.isNetworkWhitelisted(ZDetection2.isPersonalProfile() ? wifiInfo.getBSSID() : "",
						wifiInfo.getSSID(), ThreatType.DANGERZONE_CONNECTED.getValue())) {
					checkWiFi(wifiInfo, new ConnectionRequestListener(this, wifiInfo));
					return;
				} else {
					skipReason ="Network is whitelisted for threat: " + ThreatType.DANGERZONE_CONNECTED.name();
				}

			} else {
				skipReason = "\tcollection for dz connected is disabled.";
			}
		}
		log(skipReason);
	}


    /**
     * Requires start() to have run and both SSID and BSSID to be non-empty. The BSSID is
     * upper-cased for the request, unlike the lowercase keys of the scan cache. Request failures
     * are logged.
     */
    @Override
    public void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener listener) {
    	log("checkWiFi(): " + wifiInfo);

        if(!initialized) {
            log("\tNot initialized - skipping");
            return;            
        }

		if(wifiInfo == null
                || TextUtils.isEmpty(wifiInfo.getSSID())
                || TextUtils.isEmpty(wifiInfo.getBSSID())) {
            return;
        }

		try {
            DangerZoneRequest request = new DangerZoneRequest(DZ_REQUEST_TYPE.CURRENT, getRequestFilterMode(), listener);
            request.setNetwork(wifiInfo.getSSID(), wifiInfo.getBSSID().toUpperCase());
            request.execute();
		} catch(Exception e) {
            log("\tCaught " + e );
		}
    }

    @Override
    public boolean getIsPrimaryProfile() {
		return this.isPrimary;
	}

    /**
     * Synchronised so that cancelling the previous region request and replacing currentRequest
     * happen together for concurrent callers. An unfinished request is cancelled with interruption
     * allowed before the new one starts.
     */
    @Override
	public void getPointsByBounds( DangerZoneLocation point1,  DangerZoneLocation point2, DangerZoneRequestListener listener ) {
        synchronized(this)  {
            if(currentRequest != null) {
		       if( currentRequest.getStatus() != AsyncTask.Status.FINISHED ) {
                    log("\tcancelling previous request.");
		            currentRequest.cancel( true);
		       }
            }

            currentRequest = new DangerZoneRequest(DZ_REQUEST_TYPE.REGION, getRequestFilterMode(), listener);
            currentRequest.setRegion(point1, point2);
            currentRequest.execute();
        }
	}

	/**
	 * Defaults to true, so connected-network checks are on until turned off.
	 */
	@Override
	public boolean getRequestConnectMode() {
		SharedPreferences prefs = context.getSharedPreferences(DZ_PREF_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(DZ_PREF_CONNECT, true);
	}

	/**
	 * Defaults to false, so location updates stay off until enabled.
	 */
	@Override
	public boolean getRequestProximityMode() {
		SharedPreferences prefs = context.getSharedPreferences(DZ_PREF_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(DZ_PREF_PROXIMITY, false);
	}

	@Override
	public ScanResult getScanResult(String bssid) {
		log("getScanResults: " + bssid );
        log("\tscan count: " + scanResults.size() );
		ScanResult  result = scanResults.get(bssid);
        log("\tresult: " + result );
		return result;
	}

	/**
	 * Only a change from false to true re-runs processWifiChange; other calls just store the flag.
	 */
	@Override
	public void setIsPrimaryProfile(boolean state) {
        log("setIsPrimaryProfile(" + state + ")" );

		if (isPrimary == false && state == true) {
            log("\tisPrimary toggled from false to true.. Running a check." );
			processWifiChange();
		}
		isPrimary = state;
	}

	@Override
	public void setListener(DangerZoneListener listener) {
		this.listener = listener;
	}

	/**
	 * wasEnabled is read with a default of false, unlike getRequestConnectMode's true. Enabling
	 * the mode when it was never stored therefore still runs an immediate check.
	 */
	@Override
	public void setRequestConnectMode(boolean state) {
		log("setRequestConnectMode(): " + state);

		boolean wasEnabled;
		SharedPreferences prefs = context.getSharedPreferences(DZ_PREF_FILE, Context.MODE_PRIVATE);
		wasEnabled = prefs.getBoolean(DZ_PREF_CONNECT, false);

		prefs.edit().putBoolean(DZ_PREF_CONNECT, state).apply();

		if(state && !wasEnabled){
			checkConnectedNetwork();
		}
	}
	
	/**
	 * The preference is written before enableProximity runs because that method re-reads it;
	 * apply() updates the in-memory values at once. Enabling is skipped while connected, since
	 * processWifiChange keeps proximity off then.
	 */
	@Override
	public void setRequestProximityMode(boolean state) {
        log("setRequestProximityMode(): " + state);
		SharedPreferences prefs = context.getSharedPreferences(DZ_PREF_FILE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(DZ_PREF_PROXIMITY, state).apply();

		if (state) {
			// only enable if not connected
			if(!isConnected()){
				enableProximity();
			}
		} else {
			disableProximityService();	
		}
	}

	/**
	 * Runs once until stop(). initialized is set first because checkConnectedNetwork returns early
	 * without it. A failed receiver registration is logged and start-up continues.
	 */
	@Override
	public void start() {
		log("start()");
		if (initialized == false) {
			initialized = true;

            try {
            	context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			} catch(Exception e) {
                log("Error adding SCAN_RESULTS_AVAILABLE_ACTION recevier: " + e );
			}
			wifiManager.startScan();

			// initial network checks
			if(getRequestConnectMode() && isConnected()){
				log("\tChecking current network as part of initialization");
				checkConnectedNetwork();
			} else {
				log("\tBypassing current network check.");
			}

			if(getRequestProximityMode() && !isConnected()) {
                log("\tEnabling proximity check from init.");
				enableProximity();
			} else {
                log("\tDisabling proximity check from init.");
				disableProximityService();
			}
		}
	}

	@Override
	public void stop() {
        log("stop()");
		if (initialized) {
			disableProximityService();

			try {
				context.unregisterReceiver(scanReceiver);

			} catch(Exception e) {
			}
			scanResults.clear();
		}
		initialized = false;
	}
}
