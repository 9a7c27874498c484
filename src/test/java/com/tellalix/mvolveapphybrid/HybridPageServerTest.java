/*
 * Follows how pages reach the tabs: they are fetched from the site with images, styles and scripts
 * rewritten to local file paths and the bridge scripts added, then served from the cache until
 * they expire. It also covers the session store, removing a page along with its file, and going
 * offline, where a cached page is used even when expired and an uncached one gives the no-data
 * page.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMCache;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class HybridPageServerTest extends HybridServerTestBase {

	private void load(MMHybridFragment tab, String page, String text) throws InterruptedException {
		tab.loadUrl(SITE + page, true);
		// Null is checked first, as the tab may have no markup yet.
		waitFor(() -> HybridHost.page(tab) != null && HybridHost.page(tab).contains(text));
	}

	@Test public void pagesComeFromTheSiteWithLocalResourcesThenFromTheCacheUntilTheyExpireOrWhileOffline() throws Exception {
		launchToPages(3);
		String home = HybridHost.page(tab(0));
		assertTrue(home.contains("Hybrid example"));
		String logo = MMWebPageCache.getLocalPath("img/logo.png");
		assertTrue(home.contains("src=\"file://" + logo + "\""));
		assertTrue(new File(logo).isFile());
		assertTrue(home.contains("href=\"file://" + MMWebPageCache.getLocalPath("style.css") + "\""));
		assertTrue(home.contains("src=\"file://" + MMWebPageCache.getLocalPath("app.js") + "\""));
		String css = new String(Files.readAllBytes(new File(MMWebPageCache.getLocalPath("style.css")).toPath()), "UTF-8");
		// Links inside the stylesheet are rewritten as well, and their images are stored.
		assertTrue(css.contains("url(file://" + MMWebPageCache.getLocalPath("img/bg.png") + ")"));
		assertTrue(new File(MMWebPageCache.getLocalPath("img/bg.png")).isFile());
		for (String name : MVolveAppCallsManager.getJSNames()) { assertTrue(home.contains("file://" + MVolveAppCallsManager.getJavaSriptPath(name))); }

		// Fresh in the cache: not fetched again; expired: fetched again
		MMHybridFragment news = tab(1);
		load(news, "index.html", "Hybrid example");
		// There is still only one request, because the home tab's fetch at launch serves the News
		// tab from the cache.
		assertEquals(1, requests("/index.html"));
		// An expiry of 1 and a wait of 1100 ms leave the page expired, so the next load fetches it
		// again.
		MMWebPageCache.setExpiration(SITE + "index.html", 1);
		Thread.sleep(1100);
		assertTrue(MMWebPageCache.isExpired(SITE + "index.html"));
		load(news, "about.html", "About");
		load(news, "index.html", "Hybrid example");
		assertEquals(2, requests("/index.html"));

		// The session markup keeps a page for the session, and removes it again
		load(news, "session.html", "Your basket");
		waitFor(() -> MMWebPageCache.getFromSession(SITE + "session.html") != null);
		load(news, "checkout.html", "Thank you");
		waitFor(() -> MMWebPageCache.getFromSession(SITE + "session.html") == null);
		// Out of the session, the page takes an expiry again; a page in it never expires
		MMWebPageCache.setExpiration(SITE + "session.html", 60);
		assertFalse(MMWebPageCache.isExpired(SITE + "session.html"));
		MMWebPageCache.addToSession(SITE + "basket.html", "basket", "<p>Your basket</p>");
		assertFalse(MMWebPageCache.isExpired(SITE + "basket.html"));

		// A page taken out of the cache takes its file with it
		File checkout = new File(MMWebPageCache.getPath(SITE + "checkout.html"));
		assertTrue(checkout.isFile());
		MMWebPageCache.remove(SITE + "checkout.html");
		assertFalse(checkout.exists());

		// Offline: the cached page even when expired, else the no-data page with its image
		waitFor(() -> MMCache.getPermanentImage("nodata_portrait", SITE + "img/nodata.png") != null);
		MMWebPageCache.setExpiration(SITE + "about.html", 1);
		Thread.sleep(1100);
		// With no active network, the app sees itself as offline.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		load(news, "about.html", "This site serves the hybrid example app");
		// There is still only one request, even though the page has expired.
		assertEquals(1, requests("/about.html"));
		load(news, "faq.html", host.app.getString(uk.co.o2.android.wifi.R.string.mvolveapphybridNodata));
		String noData = MMWebPageCache.getLocalPath(MMWebPageCache.getPath(SITE + "img/nodata.png"));
		assertTrue(HybridHost.page(news).contains("file://" + noData));
		assertTrue(new File(noData).isFile());
	}
}
