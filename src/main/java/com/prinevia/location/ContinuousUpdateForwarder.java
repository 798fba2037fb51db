/*
 * Adapts Android location callbacks to a PositionListener for the repeating updates that
 * PositionManagerImpl registers. Each Location becomes a GeoPoint with latitude, longitude and fix
 * time, and provider and status events pass through unchanged.
 */
package com.prinevia.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class ContinuousUpdateForwarder implements LocationListener {
	final PositionManagerImpl owner;
	final PositionListener listener;
	
	ContinuousUpdateForwarder(PositionManagerImpl owner, PositionListener listener) {
		super();
		
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix time is kept here; the single-update forwarder drops it.
		listener.onPositionChanged(new GeoPoint(location.getLatitude(), location.getLongitude(), location.getTime()));
	}
	
    public void onProviderDisabled(String provider) {
    	listener.onProviderDisabled(provider);
    }
    
    public void onProviderEnabled(String provider) {
    	listener.onProviderEnabled(provider);
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	listener.onStatusChanged(provider, status, extras);
    }
}
