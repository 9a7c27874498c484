/*
 * Exercises the hotspot map screen with no connection, using Robolectric activity controllers and
 * the helpers in O2TestBase. Each test switches the network off with offline() where needed. It
 * then drives the screen through its buttons, search bar and static location listener, and reads
 * rows back by asking the list adapter for fresh views. Distance units are changed through the
 * "prefO2" preference "distance_unit", and the tests pause and resume the activity before checking
 * the new unit.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.map.MapViewActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;

import uk.co.o2.android.wifi.R;

public class MapOfflineTest extends O2TestBase {

	/**
	 * Looks the list view up afresh on each call, so assertions see whatever adapter the activity
	 * has installed at that moment.
	 */
	private ListView list(MapViewActivity map) {
		return (ListView)map.findViewById(R.id.hotSpotListView);
	}

	/**
	 * Builds a new row view for the position, with no recycled view, and reads the text of one
	 * child TextView; the position must lie within the adapter's count.
	 */
	private String row(MapViewActivity map, int position, int id) {
		ListView list = list(map);
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test public void offlineTheAssetListPagesFiltersAndShowsDistancesInTheChosenUnit() throws Exception {
		offline();
		ActivityController<MapViewActivity> controller = org.robolectric.Robolectric.buildActivity(MapViewActivity.class, new Intent(app, MapViewActivity.class)).setup();
		MapViewActivity map = controller.get();
		// The offline list loads asynchronously, so the test polls until the adapter reports the
		// 11 rows of the first page.
		waitUntil(() -> list(map).getAdapter().getCount() == 11);
		assertEquals(View.VISIBLE, list(map).getVisibility());
		assertEquals(app.getString(R.string.searchbarhintdisconnected), ((EditText)map.findViewById(R.id.searchbar)).getHint().toString());
		ListAdapter adapter = list(map).getAdapter();
		// Clicking position 10, the last of the 11 rows, is expected to load more, so the same
		// adapter then reports 12 entries.
		list(map).performItemClick(adapter.getView(10, null, list(map)), 10, 10);
		assertEquals(12, adapter.getCount());

		// Offline, the list button is expected to raise a "No connection" dialog and leave the map
		// view gone instead of switching to it.
		map.findViewById(R.id.listButton).performClick();
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(View.GONE, map.findViewById(R.id.mapview).getVisibility());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.4808);
		here.setLongitude(-2.2426);
		// Handing the fix straight to the activity's static listener skips the location manager;
		// the position button then re-sorts the local list around that point.
		MapViewActivity.getMyLoc().onLocationChanged(here);
		map.findViewById(R.id.myposButton).performClick();
		idle();
		assertEquals("Piccadilly Gardens", row(map, 0, R.id.name));
		// Miles are the default unit; after distance_unit is set to 1 the same row reads in
		// kilometres, 0.2 miles being about 0.3 km.
		assertEquals("0.2 miles", row(map, 0, R.id.distance));
		app.getSharedPreferences("prefO2", Context.MODE_PRIVATE).edit().putInt("distance_unit", 1).commit();
		// The pause and resume cycle lets the screen read the changed unit preference before the
		// row is checked again.
		controller.pause().resume();
		assertEquals("0.3 km", row(map, 0, R.id.distance));

		((EditText)map.findViewById(R.id.searchbar)).setText("BIRMINGHAM");
		// The query is in upper case, so the filter is expected to match regardless of case and
		// leave only the single Birmingham hotspot.
		map.findViewById(R.id.searchbtn).performClick();
		assertEquals(1, list(map).getAdapter().getCount());
		assertEquals("Bullring", row(map, 0, R.id.name));
	}

	@Test public void theCachedListComesBeforeTheAsset() throws Exception {
		ArrayList<HotSpotData> cached = new ArrayList<HotSpotData>();
		cached.add(OptionsMenuTest.hotspot("Cached spot", 51.5, -0.1));
		// A list stored in MMCache under "hotspotList" is expected to be used before the bundled
		// asset list, so only the one cached row appears.
		MMCache.putPermanentObjectRemovingBefore(cached, "hotspotList", "hotspotList");
		offline();
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		waitUntil(() -> "Cached spot".equals(row(map, 0, R.id.name)));
		assertEquals(1, list(map).getAdapter().getCount());
	}

	@Test public void beforeAnyListTheUnitChangeAndThePositionButtonKeepTheScreenWorking() throws Exception {
		// With GPS off, the screen asks to turn it on and loads no list yet
		ShadowLocationManager locations = shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE));
		// GPS is disabled before setup, so the screen starts with no fix and no list.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MapViewActivity> controller = org.robolectric.Robolectric.buildActivity(MapViewActivity.class, new Intent(app, MapViewActivity.class)).setup();
		MapViewActivity listed = controller.get();
		// Changing the unit and resuming before any list exists must not break the screen; the
		// later steps still expect the full 11-row list.
		app.getSharedPreferences("prefO2", Context.MODE_PRIVATE).edit().putInt("distance_unit", 1).commit();
		controller.pause().resume();
		// Enabling the network provider lets the list and position buttons go ahead on a network
		// fix instead of GPS.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		listed.findViewById(R.id.listButton).performClick();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(53.4808);
		here.setLongitude(-2.2426);
		MapViewActivity.getMyLoc().onLocationChanged(here);
		listed.findViewById(R.id.myposButton).performClick();
		waitUntil(() -> list(listed).getAdapter().getCount() == 11);

		// Offline with the map shown and no fix yet: the local list shows in its own order
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		// offline() comes after start(), so this screen was created online with the map showing
		// before the position button falls back to the local list.
		offline();
		map.findViewById(R.id.myposButton).performClick();
		waitUntil(() -> list(map).getAdapter().getCount() == 11);
	}

	@Test public void onlineTheListButtonTogglesMapAndListAndBackReturnsToTheMap() {
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapview).getVisibility());
		map.findViewById(R.id.listButton).performClick();
		assertEquals(View.VISIBLE, list(map).getVisibility());
		// While the list shows, the list button is expected to carry the map drawable, so the same
		// button toggles back.
		assertEquals(R.drawable.hotspot_map, shadowOf(((android.widget.ImageView)map.findViewById(R.id.listButton)).getDrawable()).getCreatedFromResId());
		// Back with the list shown must return to the map rather than finish the activity.
		map.onBackPressed();
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapview).getVisibility());
		assertEquals(View.GONE, list(map).getVisibility());
		assertFalse(map.isFinishing());
	}
}
