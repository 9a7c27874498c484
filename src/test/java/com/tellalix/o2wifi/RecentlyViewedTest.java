/*
 * Checks the viewing history kept by HotSpotInfoActivity: opening a hotspot records it, the
 * in-memory list and the saved history merge, and the list screen shows the newest first without
 * duplicates. Clearing recentlyViewed plays the part of a restart.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;
import com.tellalix.o2wifi.hotspot.RecentlyViewedActivity;

import org.junit.Test;

import uk.co.o2.android.wifi.R;

public class RecentlyViewedTest extends O2TestBase {

	/**
	 * Starting the details screen with a hotspot is what records it as viewed.
	 */
	private void open(HotSpotData hotspot) {
		start(HotSpotInfoActivity.class, new Intent(app, HotSpotInfoActivity.class).putExtra("target", (Parcelable)hotspot));
	}

	private static String name(ListView list, int position) {
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
	}

	@Test public void newestFirstWithoutDuplicatesKeptAcrossARestartUntilCleared() {
		HotSpotData a = OptionsMenuTest.hotspot("A", 51.1, -0.1), b = OptionsMenuTest.hotspot("B", 51.2, -0.2), c = OptionsMenuTest.hotspot("C", 51.3, -0.3);
		open(a);
		open(b);
		open(a);
		// A restart loses what is in memory; the opened hotspot joins the saved history
		HotSpotInfoActivity.recentlyViewed.clear();
		open(c);
		HotSpotInfoActivity.recentlyViewed.clear();

		RecentlyViewedActivity viewed = start(RecentlyViewedActivity.class, new Intent(app, RecentlyViewedActivity.class));
		ListView list = (ListView)viewed.findViewById(R.id.hotspotlist);
		// Three hotspots give four rows; the fourth row, after the three names, is expected to
		// clear the history and leave a single row.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("C", name(list, 0));
		assertEquals("A", name(list, 1));
		assertEquals("B", name(list, 2));
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals(1, ((ListView)viewed.findViewById(R.id.hotspotlist)).getAdapter().getCount());
		// init() must reload the now empty saved history.
		HotSpotInfoActivity.init();
		assertTrue(HotSpotInfoActivity.recentlyViewed.isEmpty());
	}
}
