/*
 * Receives position fixes as GeoPoints plus provider enable, disable and status events from a
 * PositionManager.
 */
package com.prinevia.location;

import android.os.Bundle;

public interface PositionListener {
	public void onPositionChanged(GeoPoint newPosition);
    public void onProviderDisabled(String provider);
    public void onProviderEnabled(String provider);
    /**
    <ul>
     <li> AVAILABLE = 2
     <li> OUT_OF_SERVICE = 0
     <li> TEMPORARILY_UNAVAILABLE = 1
     </ul>
    **/
    public void onStatusChanged(String provider, int status, Bundle extras);
}
