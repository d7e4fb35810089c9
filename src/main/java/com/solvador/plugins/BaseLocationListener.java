/*
 * Logs each location it receives under the tag given to its constructor. When a subclass calls
 * startUpdates, it asks the location manager for network-provider fixes, with this object as the
 * receiver.
 */
package com.solvador.plugins;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Base of the location listeners: listens to the network provider unless a subclass chooses
 * another.
 */
public class BaseLocationListener implements LocationListener {
	protected static String TAG = "[MXPCore BaseLocationListener]";

	protected LocationManager LOCATION_MANAGER;
	protected boolean started = false;
	private final String tag;

	public BaseLocationListener(LocationManager locationManager, GeoBroker geoBroker, String tag) {
		this.LOCATION_MANAGER = locationManager;
		this.tag = tag;
	}

	protected void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	@Override
	public void onLocationChanged(Location location) {
		log(tag, "Location changed: " + location);
	}

	@SuppressWarnings("MissingPermission")
	protected void startUpdates() {
		// The started flag turns repeat calls into no-ops. Nothing is requested on a device
		// without a network provider, and started then stays false, so a later call tries again.
		if (!started && LOCATION_MANAGER.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			started = true;
			// Updates arrive at most every 60000 ms, whatever the distance moved.
			LOCATION_MANAGER.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0.0F, this);
		}
	}
}
