/*
 * Subclass of BaseLocationListener that only supplies its own log tag and inherits everything
 * else.
 */
package com.solvador.plugins;

import android.location.LocationManager;

public final class NetworkListener extends BaseLocationListener {
	
	public NetworkListener(LocationManager locationManager, GeoBroker geoBroker) {
		super(locationManager, geoBroker, "[MXPCore NetworkListener]");
	}
}
