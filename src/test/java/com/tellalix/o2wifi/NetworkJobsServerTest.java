/*
 * Runs the hotspot map, the info pages and the account sign-in against the HTTP servers started by
 * StandInServer, checking what reaches the screen, MMCache and the preferences. Location fixes are
 * delivered either through the shadow LocationManager or straight into the activity's static
 * listener. Asynchronous results are awaited with waitUntil from O2TestBase. Some checks read
 * private MapView fields by reflection to see where the map is centred and how far it is zoomed.
 * standInLog() is read to confirm what the servers received.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.o2wifi.map.HSOverlays;
import com.tellalix.o2wifi.map.MapViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import uk.co.o2.android.wifi.R;

public class NetworkJobsServerTest extends O2TestBase {

	@BeforeClass public static void startServers() throws Exception {
		StandInServer.start();
	}

	/**
	 * Casts to the activity's own adapter type so tests can read its hotspot list directly instead
	 * of counting rows.
	 */
	private static MapViewActivity.HSListAdapter adapter(MapViewActivity map) {
		return (MapViewActivity.HSListAdapter)((ListView)map.findViewById(R.id.hotSpotListView)).getAdapter();
	}

	private static String row(MapViewActivity map, int position, int id) {
		ListView list = (ListView)map.findViewById(R.id.hotSpotListView);
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Simulates a GPS fix through the shadow location manager, then drains the main looper so
	 * listeners have run before the method returns.
	 */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/**
	 * Counts the pins in the first HSOverlays found among the map's overlays, or returns 0 while
	 * the map has none.
	 */
	private static int pins(MapViewActivity map) {
		for (Object overlay : ((MapView)map.findViewById(R.id.mapview)).getOverlays()) { if (overlay instanceof HSOverlays) { return ((HSOverlays)overlay).size(); } }
		return 0;
	}

	@Test public void aFixFindsTheNearestHotspotsAndMyPositionSearchesAgain() throws Exception {
		// Setting distance_unit to 1 makes distances read in kilometres, as the 0.1 km row below
		// expects.
		app.getSharedPreferences("prefO2", Context.MODE_PRIVATE).edit().putInt("distance_unit", 1).commit();
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		fix(51.5074, -0.1278);
		// A central London fix is expected to yield ten hotspots, matching ten pins on the map.
		waitUntil(() -> adapter(map).getHotSpotList().size() == 10);
		assertEquals(10, pins(map));
		assertEquals("Trafalgar Square", row(map, 0, R.id.name));
		assertEquals("0.1 km", row(map, 0, R.id.distance));
		assertEquals("Leicester Square", row(map, 1, R.id.name));

		// Moving the static listener's fix to Manchester and pressing the position button must
		// search again; that result holds two hotspots with Piccadilly Gardens nearest.
		MapViewActivity.getMyLoc().onLocationChanged(location(53.4809, -2.2370));
		map.findViewById(R.id.myposButton).performClick();
		waitUntil(() -> "Piccadilly Gardens".equals(row(map, 0, R.id.name)));
		assertEquals(2, adapter(map).getHotSpotList().size());
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test public void searchingAPlaceShowsItsHotspotsAndAnUnknownPlaceSaysSo() throws Exception {
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		((EditText)map.findViewById(R.id.searchbar)).setText("Birmingham");
		map.findViewById(R.id.searchbtn).performClick();
		waitUntil(() -> adapter(map).getHotSpotList().size() == 2);
		assertEquals("Bullring", row(map, 0, R.id.name));
		// MapView keeps its centre in a private field read by reflection; the latitude is in
		// microdegrees, so 52480000 divided by 1e6 gives 52.48, checked within 0.02.
		java.lang.reflect.Field center = MapView.class.getDeclaredField("center");
		center.setAccessible(true);
		assertEquals(52.48, ((GeoPoint)center.get(map.findViewById(R.id.mapview))).getLatitudeE6() / 1e6, 0.02);

		((EditText)map.findViewById(R.id.searchbar)).setText("Atlantis");
		map.findViewById(R.id.searchbtn).performClick();
		// An unknown place is expected to end in a toast saying it was not found.
		waitUntil(() -> "Requested location not found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test public void aPositionWithNoHotspotsNearAndAnEmptyLocalListCentresTheMapOnIt() throws Exception {
		// Recording a download time of now and caching an empty list keeps the screen from
		// fetching the whole list, so the local list stays empty.
		app.getSharedPreferences("hotspotdownloadPref", Context.MODE_PRIVATE).edit().putLong("hotspotLastDLDate", System.currentTimeMillis()).commit();
		MMCache.putPermanentObjectRemovingBefore(new ArrayList<Object>(), "hotspotList", "hotspotList");
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		MapView mapView = (MapView)map.findViewById(R.id.mapview);
		java.lang.reflect.Field span = MapView.class.getDeclaredField("latSpanE6"), center = MapView.class.getDeclaredField("center");
		span.setAccessible(true);
		center.setAccessible(true);
		fix(0.5, -30);
		// The wait ends once the span field leaves 1000000, which marks the screen having reacted
		// to the fix.
		waitUntil(() -> { try { return span.getInt(mapView) != 1000000; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		// In microdegrees the fix 0.5, -30 is 500000 and -30000000, so the map is centred on the
		// position itself.
		assertEquals(500000, ((GeoPoint)center.get(mapView)).getLatitudeE6());
		assertEquals(-30000000, ((GeoPoint)center.get(mapView)).getLongitudeE6());
	}

	@Test public void theWholeListIsDownloadedIntoTheCacheAndUsedOffline() throws Exception {
		start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		// With nothing cached at start, the screen is expected to download the whole list of 22
		// hotspots into MMCache and store the download time.
		waitUntil(() -> MMCache.getPermanentObject("hotspotList", "hotspotList") != null);
		assertEquals(22, ((ArrayList<?>)MMCache.getPermanentObject("hotspotList", "hotspotList")).size());
		assertTrue(app.getSharedPreferences("hotspotdownloadPref", Context.MODE_PRIVATE).getLong("hotspotLastDLDate", 0) > 0);
		// A second screen started offline must then show all 22 cached entries.
		offline();
		MapViewActivity map = start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		waitUntil(() -> adapter(map).getHotSpotList().size() == 22);
	}

	@Test public void infoPagesAreDownloadedCachedAndTaggedAndTheContactPageIsTheUsers() throws Exception {
		// The extra index 2 selects the FAQ page; starting it a second time checks that the same
		// content is loaded again.
		Info2Activity faq = start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", 2));
		ShadowWebView web = shadowOf((WebView)faq.findViewById(R.id.webView1));
		waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Is O2 Wifi free?"));
		Info2Activity again = start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", 2));
		assertTrue(shadowOf((WebView)again.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("Is O2 Wifi free?"));

		// Saving an email in PersonnalDatas before opening index 3 checks that the contact page is
		// filled with the user's own address.
		PersonnalDatas p = PersonnalDatas.get();
		p.mail = "jo@mail.example";
		PersonnalDatas.commit(p);
		Info2Activity contact = start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", 3));
		ShadowWebView contactWeb = shadowOf((WebView)contact.findViewById(R.id.webView1));
		waitUntil(() -> contactWeb.getLastLoadDataWithBaseURL() != null);
		assertTrue(contactWeb.getLastLoadDataWithBaseURL().data.contains("jo@mail.example"));
		// The server log must hold a tracking line naming the contact page and its category.
		waitUntil(() -> standInLog().stream().anyMatch(line -> line.endsWith("pi=O2 Wifi Contact Us cg=O2 Wifi Info eid=null")));
	}

	@Test public void signingInSavesTheNumberAndTheServiceRegistersTheDeviceAnHourLaterWhenItCouldNot() throws Exception {
		AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		WebView web = (WebView)account.findViewById(R.id.webView1);
		assertEquals(RegistrationActivity.web_signin, shadowOf(web).getLastLoadedUrl());
		String page;
		try (InputStream in = new URL(RegistrationActivity.web_signin + "?msisdn=07700900123").openStream()) { page = new String(in.readAllBytes(), "UTF-8"); }
		Matcher link = Pattern.compile("href=\"(o2hotspot://[^\"]+)\"").matcher(page);
		assertTrue(link.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		assertEquals("07700900123", Utils.getString(app, "phoneNumber"));
		assertEquals(SendDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// With ANDROID_ID cleared while the service is created, registration cannot happen.
		// Setting the id afterwards and advancing the looper shows a retry after an hour: still
		// running at 59 minutes, stopped once the 60th has passed.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		ServiceController<SendDataService> service = Robolectric.buildService(SendDataService.class).create();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

		// A number in international form reaches the backend whole
		Utils.saveString(app, "phoneNumber", "+447700900123");
		// A fresh service with an international number saved must send it whole and then stop
		// itself.
		ServiceController<SendDataService> international = Robolectric.buildService(SendDataService.class).create();
		waitUntil(() -> shadowOf(international.get()).isStoppedBySelf());
		assertTrue(standInLog().stream().anyMatch(line -> line.endsWith("for +447700900123 (Android)")));
	}
}
