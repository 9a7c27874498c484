/*
 * Checks that the options menu on each of five screens opens the same four destinations. Before
 * each screen's clicks, every queued launch is drained, so each menu click can be matched to the
 * one intent it starts.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;
import com.tellalix.o2wifi.hotspot.RecentlyViewedActivity;
import com.tellalix.o2wifi.map.MapViewActivity;

import org.junit.Test;

import uk.co.o2.android.wifi.R;

public class OptionsMenuTest extends O2TestBase {

	/**
	 * Builds a hotspot with fixed address fields where only the name and position vary; other
	 * tests reuse it for lists and the viewing history.
	 */
	static HotSpotData hotspot(String name, double latitude, double longitude) {
		return new HotSpotData("1", "WC2E 8RF", name, "The Piazza", "Covent Garden", "London", "Greater London", "GB", latitude, longitude);
	}

	@Test public void eachScreenMenuOpensInfoFindViewedAndAccount() {
		// The details screen needs a hotspot passed as a Parcelable under the "target" extra.
		Intent details = new Intent(app, HotSpotInfoActivity.class).putExtra("target", (android.os.Parcelable)hotspot("Piazza", 51.5117, -0.124));
		Activity[] screens = {
			start(MapViewActivity.class, new Intent(app, MapViewActivity.class)),
			start(InfoActivity.class, new Intent(app, InfoActivity.class)),
			start(AccountActivity.class, new Intent(app, AccountActivity.class)),
			start(HotSpotInfoActivity.class, details),
			start(RecentlyViewedActivity.class, new Intent(app, RecentlyViewedActivity.class)),
		};
		int[] items = { R.id.info, R.id.find, R.id.viewed, R.id.account };
		Class<?>[] opened = { InfoActivity.class, MapViewActivity.class, RecentlyViewedActivity.class, AccountActivity.class };
		for (Activity screen : screens) {
			while (nextStarted() != null) { }
			for (int i = 0; i < items.length; i++) {
				assertTrue(shadowOf(screen).clickMenuItem(items[i]));
				// The screen's class name is the assertion message, so a failure shows whose menu
				// opened the wrong screen.
				assertEquals(screen.getClass().getSimpleName(), opened[i].getName(), nextStarted().getComponent().getClassName());
			}
		}
	}
}
