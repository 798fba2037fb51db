/*
 * Implements PositionManager on top of Android's LocationManager and Geocoder. Repeating updates
 * are registered through startUpdates, which wraps each PositionListener in a
 * ContinuousUpdateForwarder and records the pair in a map. stopUpdates uses that map to find and
 * unregister the wrapper, so callers must pass the same listener object. requestSingleUpdate uses
 * a SingleUpdateForwarder that is not kept in the map. Lookups return null or an empty Address2 on
 * failure instead of throwing.
 */
package com.prinevia.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;

import com.prinevia.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PositionManagerImpl extends PositionManager {

	private LocationManager locationManager;
	
	/**
	 * Maps each caller's listener to the wrapper registered with the system, allowing at most one
	 * active wrapper per listener.
	 */
	private HashMap<PositionListener, LocationListener> listeners = new HashMap<PositionListener, LocationListener>();
	
	public PositionManagerImpl(Context ctx) {
		super();
	
		this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private static void log(String msg, Object... args) {
		Logger.logInfo("ZPositionManagerImpl: " + msg, args);
	}

	@Override
	public Address2 getAddress(Context context, GeoPoint position) {
        Geocoder gcd = new Geocoder(context);
        try {
	        // Asks for one result and uses only its country, admin area and locality; no result or
	        // any error yields an empty Address2.
	        List<Address> addresses = gcd.getFromLocation(position.getLatitude(), position.getLongitude(), 1);
	        if (addresses != null && addresses.size() > 0) { 
	            return new Address2(addresses.get(0).getCountryName(), addresses.get(0).getAdminArea(), addresses.get(0).getLocality());
	        }
        } catch (Exception e) {
        	log("\tException getting address: " + e);
        	Logger.logErrorException("Error geocoding address", e);
        }
        return new Address2();
	}

	@Override
	public GeoPoint getLastKnownPosition(String provider) {
		log("getLastKnownPosition(" + provider + ")");
        try {
	        // Any exception, for example from a denied location permission, is logged and leads to
	        // a null return.
	        Location location = locationManager.getLastKnownLocation(provider);
	        if (location == null) {
	        	log("\tNo last location available");
	        } else {
	        	log("\tLat: " + location.getLatitude() + " Long: " + location.getLongitude());
	        	return new GeoPoint(location.getLatitude(), location.getLongitude(), location.getTime());
	        }
        } catch (Exception ex) {
        	log("\tException: " + ex);
        }
        return null;
	}

	@Override
	public String getBestProvider() {
		// An empty Criteria with enabledOnly true picks among enabled providers; the result may be
		// null when none is enabled.
		return locationManager.getBestProvider(new Criteria(), true);
	}

	@Override
	public void stopUpdates(PositionListener listener) {
		// A listener that was never registered is ignored.
		LocationListener removed = listeners.remove(listener);
		if (removed != null) {
			locationManager.removeUpdates(removed);
		}
	}

	@Override
	public boolean startUpdates(PositionListener listener, long minTime, float minDistance) {
		String provider = getBestProvider();
		if (!TextUtils.isEmpty(provider)) {
			try {
				LocationListener interwebWrapper = new ContinuousUpdateForwarder(this, listener);
				// fixed interval and distance; the passed values are not used
				long minMinuets = TimeUnit.MINUTES.toMillis(10);
				float minMeters = 500;
				// Callbacks come on the main Looper, whatever thread asks (the engine's has none).
				locationManager.requestLocationUpdates(provider, minMinuets, minMeters, interwebWrapper, Looper.getMainLooper());
				// The map is updated only after registration succeeds. Starting again with the
				// same listener replaces the wrapper and removes the old one's updates, so its
				// callbacks are not duplicated.
				LocationListener previous = listeners.put(listener, interwebWrapper);
				if (previous != null) {
					locationManager.removeUpdates(previous);
				}
				return true;
			} catch (Exception ex) {
				log("\tException " + ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public List<String> getProviders() {
        List<String> gpsProviders = locationManager.getProviders(true); 
        return gpsProviders;
	}
	
	@Override
	public void requestSingleUpdate(PositionListener listener) {
		log("requestSingleUpdate()");
		
		// This wrapper is not stored, so stopUpdates cannot cancel a pending single update.
		LocationListener interwebWrapper = new SingleUpdateForwarder(this, listener);
		
		try {
			locationManager.requestSingleUpdate(new Criteria(), interwebWrapper, Looper.getMainLooper());
		} catch (Exception ex) {
			log("\tException: " + ex);
		}
	}
}
