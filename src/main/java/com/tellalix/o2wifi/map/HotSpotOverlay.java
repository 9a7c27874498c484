/*
 * Places a hotspot on the map with its name and first address line.
 */
package com.tellalix.o2wifi.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.tellalix.o2wifi.hotspot.HotSpotData;

/**
 * A hotspot's pin on the map.
 */
public class HotSpotOverlay extends OverlayItem {

	public HotSpotOverlay(HotSpotData hotspot) {
		// GeoPoint takes millionths of a degree, truncated: 0.5 becomes 500000.
		super(new GeoPoint((int)(hotspot.getLatitude() * 1e6), (int)(hotspot.getLongitude() * 1e6)), hotspot.getName(), hotspot.getAdress1());
	}
}
