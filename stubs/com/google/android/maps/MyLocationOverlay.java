// Stand-in for Google Maps v1: the user's position, from the LocationManager's fixes.
package com.google.android.maps;

import android.content.Context;
import android.hardware.SensorListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class MyLocationOverlay extends Overlay implements LocationListener, SensorListener {

	private final LocationManager locationManager;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, this);
					enabled = true;
				}
			}
			catch (SecurityException | IllegalArgumentException e) { }
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return (lastFix == null) ? null : new GeoPoint((int)(lastFix.getLatitude() * 1e6), (int)(lastFix.getLongitude() * 1e6));
	}

	public Location getLastFix() { return lastFix; }

	@Override public void onLocationChanged(Location location) { lastFix = location; }

	@Override public void onProviderDisabled(String provider) { }

	@Override public void onProviderEnabled(String provider) { }

	@Override public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override public void onAccuracyChanged(int sensor, int accuracy) { }

	@Override public void onSensorChanged(int sensor, float[] values) { }
}
