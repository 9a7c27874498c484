/*
 * Keeps the hotspot pins in a list that the map overlay reads through size and createItem.
 */
package com.tellalix.o2wifi.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * The hotspots' pins on the map.
 */
public class HSOverlays extends ItemizedOverlay<HotSpotOverlay> {

	private final ArrayList<HotSpotOverlay> overlays = new ArrayList<HotSpotOverlay>();

	public HSOverlays(MapView map, Drawable marker) {
		super(boundCenterBottom(marker));
		// populate has to follow each change to the list, here and in clear and addOverlays, so
		// the overlay reads the items again.
		populate();
	}

	public void clear() {
		overlays.clear();
		populate();
	}

	public void addOverlays(ArrayList<HotSpotOverlay> list) {
		overlays.addAll(list);
		populate();
	}

	@Override protected HotSpotOverlay createItem(int i) {
		return overlays.get(i);
	}

	@Override public int size() {
		return overlays.size();
	}
}
