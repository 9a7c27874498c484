/*
 * Tests the hotspot details screen, which is opened with a hotspot in its "target" extra. One test
 * checks the name, address lines, the text in the phone field and the distance. It then checks
 * sharing: a chooser lists each app that takes plain-text sends, and the chosen app gets a message
 * built from the hotspot's name and place. The mail variant also carries a subject and a link in
 * the body. The other test feeds the map screen a location fix and checks that directions start
 * the maps activity from that fix to the hotspot.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.widget.TextView;

import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;
import com.tellalix.o2wifi.map.MapViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.o2.android.wifi.R;

public class HotSpotDetailsTest extends O2TestBase {

	private HotSpotInfoActivity open(HotSpotData hotspot) {
		// The cast selects the Parcelable overload of putExtra for the hotspot.
		return start(HotSpotInfoActivity.class, new Intent(app, HotSpotInfoActivity.class).putExtra("target", (Parcelable)hotspot));
	}

	private static String text(HotSpotInfoActivity details, int id) {
		return ((TextView)details.findViewById(id)).getText().toString();
	}

	private void addTextApp(String packageName) {
		// Registers an app that answers plain-text sends, using its package name as its label. The
		// chooser shows one row for each app added this way.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.nonLocalizedLabel = packageName;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	@Test public void showsTheHotspotAndSharesItWithTheTextOfTheChosenApp() {
		HotSpotData hotspot = OptionsMenuTest.hotspot("Covent Garden Piazza", 51.5117, -0.124);
		// Distances are in metres; twice the metres in a mile is shown as "2.0 miles".
		hotspot.setDistance(1609.344 * 2);
		HotSpotInfoActivity details = open(hotspot);
		assertEquals("Covent Garden Piazza", text(details, R.id.name));
		assertEquals("The Piazza", text(details, R.id.adress));
		assertEquals("Covent Garden, London", text(details, R.id.adress2));
		assertEquals("WC2E 8RF", text(details, R.id.phone));
		assertEquals("2.0 miles", text(details, R.id.distance));

		addTextApp("com.twitter.android");
		addTextApp("com.google.android.gm");
		details.findViewById(R.id.sharelayout).performClick();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// There is one row for each registered app, in the order added: row 0 is the first app,
		// row 1 the second.
		assertEquals(2, chooser.getAdapter().getCount());
		chooser.clickOnItem(0);
		Intent tweet = nextStarted();
		assertEquals("com.twitter.android", tweet.getPackage());
		// The first app gets the message with the hashtag. The second below gets it as a subject
		// without the hashtag, plus a link in the body.
		assertEquals("I'm heading to Covent Garden Piazza in London for free O2 Wifi. Care to join me? #o2wifi", tweet.getStringExtra(Intent.EXTRA_TEXT));
		details.findViewById(R.id.sharelayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent mail = nextStarted();
		assertEquals("I'm heading to Covent Garden Piazza in London for free O2 Wifi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
	}

	@Test public void directionsGoToTheMapsAppFromTheLastFix() {
		start(MapViewActivity.class, new Intent(app, MapViewActivity.class));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.12);
		// Feeding the map's location listener sets the last fix that the details screen later
		// starts directions from.
		MapViewActivity.getMyLoc().onLocationChanged(here);
		// Drains every activity the map screen started, so the next one read is the directions.
		while (nextStarted() != null) { }
		HotSpotInfoActivity details = open(OptionsMenuTest.hotspot("Piazza", 51.5117, -0.124));
		details.findViewById(R.id.directionlayout).performClick();
		Intent directions = nextStarted();
		assertEquals("com.google.android.maps.MapsActivity", directions.getComponent().getClassName());
		// The start address is the fix and the destination is the hotspot, each given as
		// latitude,longitude.
		assertEquals("http://maps.google.com/maps?saddr=51.5,-0.12&daddr=51.5117,-0.124", directions.getDataString());
	}
}
