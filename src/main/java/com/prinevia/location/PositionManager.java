package com.prinevia.location;

import android.content.Context;

import java.util.List;

/**
 * Pass the same listener object to stopUpdates that was given to startUpdates. A null from
 * getLastKnownPosition means no position is available.
 */
public abstract class PositionManager {

	/*
	 * Abstract methods
	 */
	public abstract Address2 getAddress(Context context, GeoPoint position);
	public abstract GeoPoint getLastKnownPosition(String provider);
	public abstract String getBestProvider();
	public abstract void stopUpdates(PositionListener listener);
	public abstract boolean startUpdates(PositionListener listener, long minTime, float minDistance);
	public abstract List<String> getProviders();
	public abstract void requestSingleUpdate(PositionListener listener);
}
