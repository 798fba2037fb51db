/*
 * Adapts one Android location callback to a PositionListener for requestSingleUpdate. The Location
 * becomes a GeoPoint with only latitude and longitude, and provider and status events pass through
 * unchanged.
 */
package com.prinevia.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class SingleUpdateForwarder implements LocationListener {
	final PositionManagerImpl owner;
	final PositionListener listener;
	
	SingleUpdateForwarder(PositionManagerImpl owner, PositionListener listener) {
		super();
		
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// No fix time is passed, so the GeoPoint's time is -1 from its two-argument constructor.
		listener.onPositionChanged(new GeoPoint(location.getLatitude(), location.getLongitude()));
	};
	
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
