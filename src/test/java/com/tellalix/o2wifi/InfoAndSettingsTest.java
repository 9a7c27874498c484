/*
 * Tests the info list, its pages and the settings screen. The list has five items: the first opens
 * settings, and another opens the page screen with its index. Each page shows its item's title and
 * fills its web view from a bundled asset. A custom FAQ link inside a page opens the FAQ page and
 * finishes the current one, and the contact page warns when there is no connection. Settings saves
 * the chosen distance unit on pause, and the details screen then shows distances in that unit.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import uk.co.o2.android.wifi.R;

public class InfoAndSettingsTest extends O2TestBase {

	@Test public void theInfoListOpensSettingsAndEachPageFallsBackToItsAsset() throws Exception {
		InfoActivity info = start(InfoActivity.class, new Intent(app, InfoActivity.class));
		ListView list = (ListView)info.findViewById(R.id.infoslist);
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(Account1Activity.class.getName(), nextStarted().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		assertEquals(2, nextStarted().getIntExtra("index", 0));

		// Text expected in each page's asset, indexed like the list. Null marks the settings item
		// and the contact page, which are not loaded in this loop.
		String[] assets = { null, "How to register", "Frequently asked questions", null, "Terms and conditions" };
		// The FAQ's twice: each opening falls back to the asset
		for (int index : new int[] { 1, 2, 4, 2 }) {
			// Every page is opened fresh, and index 2 is opened twice to show that each opening
			// falls back to the asset again.
			Info2Activity page = start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", index));
			assertEquals(InfoActivity.itemstxt[index], ((TextView)page.findViewById(R.id.title)).getText().toString());
			ShadowWebView web = shadowOf((WebView)page.findViewById(R.id.webView1));
			// Waits until the web view has been given its data before reading it.
			waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
			assertTrue(web.getLastLoadDataWithBaseURL().data.contains(assets[index]));
		}
	}

	@Test public void theFaqLinkOpensTheFaqAndContactNeedsAConnection() {
		Info2Activity page = start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", 1));
		WebView web = (WebView)page.findViewById(R.id.webView1);
		// The page's client handles this custom scheme: it starts the FAQ page at index 2 and
		// finishes itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "o2info://faqs");
		assertEquals(2, nextStarted().getIntExtra("index", 0));
		assertTrue(page.isFinishing());

		// Page 3 needs a connection, so opening it offline shows the no-connection alert instead.
		offline();
		start(Info2Activity.class, new Intent(app, Info2Activity.class).putExtra("index", 3));
		assertEquals(app.getString(R.string.sorry_noconnexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test public void theChosenDistanceUnitIsSavedAndUsed() {
		ActivityController<Account1Activity> settings = Robolectric.buildActivity(Account1Activity.class).setup();
		((Spinner)settings.get().findViewById(R.id.distanceunitspinner)).setSelection(1);
		// Pausing is what saves the choice, so a new settings screen shows position 1 selected.
		settings.pause();
		assertEquals(1, ((Spinner)Robolectric.buildActivity(Account1Activity.class).setup().get().findViewById(R.id.distanceunitspinner)).getSelectedItemPosition());
		HotSpotData hotspot = OptionsMenuTest.hotspot("Piazza", 51.5117, -0.124);
		hotspot.setDistance(2500);
		HotSpotInfoActivity details = start(HotSpotInfoActivity.class, new Intent(app, HotSpotInfoActivity.class).putExtra("target", (Parcelable)hotspot));
		// With the saved unit, the hotspot's 2500 metres is shown as "2.5 km".
		assertEquals("2.5 km", ((TextView)details.findViewById(R.id.distance)).getText().toString());
	}
}
