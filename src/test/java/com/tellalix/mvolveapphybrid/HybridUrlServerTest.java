/*
 * Checks how a hybrid tab's web view client routes each kind of link tapped in a page. Phone,
 * mail, video, stream and PDF links each start an outside activity, while an mp3 link starts none.
 * The relaunch scheme reloads the index page, and a same-site page loads inside the tab. A foreign
 * site asks before opening the browser, and the exit path finishes the activity.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tellalix.hybridexample.HybridHost;

import org.junit.Test;

public class HybridUrlServerTest extends HybridServerTestBase {

	/**
	 * Feeds a URL to the tab's client as a tap would and returns the next started activity, or
	 * null. The assertion requires the client to claim every URL, so the web view never loads one
	 * itself.
	 */
	private Intent tap(MMHybridFragment tab, String url) {
		WebView web = tab.getVisibleWebView();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test public void eachKindOfLinkGoesWhereTheAppRoutesIt() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		HybridHost.pageFinished(home, "Hybrid example");

		assertEquals("tel:0123456789", tap(home, "tel:0123456789").getDataString());
		assertEquals(Intent.ACTION_VIEW, tap(home, "mailto:help@hybrid.example").getAction());
		assertEquals("video/*", tap(home, SITE + "clip.mp4").getType());
		Intent stream = tap(home, "rtsp://hybrid.example/live");
		assertEquals("video/*", stream.getType());
		assertEquals("rtsp://hybrid.example/live", stream.getDataString());
		assertEquals("application/pdf", tap(home, SITE + "guide.pdf").getType());
		// Unlike the video and PDF links above, an mp3 on the site starts no activity.
		assertNull(tap(home, SITE + "song.mp3"));

		tap(home, "tellalix://hybrid.relaunch");
		assertEquals(SITE + "index.html", shadowOf(home.getVisibleWebView()).getLastLoadedUrl());
		// A same-site page stays inside the tab, so no activity starts; the next line waits for
		// that page's text.
		assertNull(tap(home, SITE + "news.html"));
		HybridHost.pageFinished(home, "The example app now has three tabs");

		tap(home, "http://elsewhere.example/page.html");
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open this page in your browser?", shadowOf(ask).getMessage().toString());
		// The browser starts only after the positive button is clicked and the main looper has
		// run.
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("http://elsewhere.example/page.html", shadowOf(host.activity).getNextStartedActivity().getDataString());

		tap(home, SITE + "doExit");
		waitFor(() -> host.activity.isFinishing());
	}
}
