// Stand-in for Google Maps v1: moves a MapView's centre and span.
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		map.latSpanE6 = Math.abs(latSpanE6);
		map.lonSpanE6 = Math.abs(lonSpanE6);
		map.invalidate();
	}
}
