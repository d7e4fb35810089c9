/*
 * Location listener for the GPS provider that passes its log tag to BaseLocationListener and
 * overrides startUpdates to register itself for updates at most once.
 */
package com.solvador.plugins;

import android.location.LocationManager;

public final class GpsListener extends BaseLocationListener {
	
	public GpsListener(LocationManager locationManager, GeoBroker geoBroker) {
		super(locationManager, geoBroker, "[MXPCore GPSListener]");
	}
	
	@SuppressWarnings("MissingPermission")
	@Override
	protected final void startUpdates() {
		try
		{
			// The started flag turns repeated calls into no-ops once registration has begun.
			if (!started) {
		        if (LOCATION_MANAGER.getProvider(LocationManager.GPS_PROVIDER) != null) {
		            // Updates are then requested every 60000 ms with no minimum distance.
		            started = true;
		            // Register the listener with the Location Manager to receive location updates
		            this.LOCATION_MANAGER.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0.0F, this);
		        } else {
		        	this.log(BaseLocationListener.TAG, "GPS provider is not available.");
		        }
		    }
		}
		catch(SecurityException exc)
		{
			// A missing location permission is only printed; the caller receives no error.
			exc.printStackTrace();
		}
    }
}
