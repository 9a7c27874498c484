package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMCache;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class HybridStartServerTest extends HybridServerTestBase {

	@Test public void aNewerConfigurationIsFetchedCachedAndBuildsATabForEachOfItsPages() throws Exception {
		host.launch();
		assertNotNull(host.splash.findViewById(MMHybridSplashScreen.WHEEL_ID));
		assertTrue(host.splash.findViewById(MMHybridSplashScreen.WHEEL_ID) instanceof ProgressBar);
		waitFor(() -> host.activity.getFrags().size() == 3);

		// The online version 2 is newer than the app's own 1: its configuration is used and kept
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		assertArrayEquals(new String[] { "Home", "News", "About" }, app.getMMHybridConfigurationFile().getTabsNames());
		assertEquals(3, ((MMHybridConfigurationFile)MMCache.getPermanentObject("config", "config")).getTabsCount());
		assertEquals(2, ((MMHybridVersionFile)MMCache.getPermanentObject("version", "version")).getVersion());

		// Pre-loads (tab icons) before the pages, post-loads (splash and no-data images) after
		for (int i = 0; i < 3; i++) { assertNotNull(MMCache.getPermanentImage("tab" + i, SITE + "img/tab" + i + ".png")); }
		waitFor(() -> MMCache.getPermanentImage("splashscreen_portrait", SITE + "img/splash.png") != null);
		waitFor(() -> MMCache.getPermanentImage("nodata_portrait", SITE + "img/nodata.png") != null);

		// The embedded page is in the web cache for good
		assertTrue(MMWebPageCache.getPage(SITE + "offline.html").contains("comes with the hybrid example app"));
		assertFalse(MMWebPageCache.isExpired(SITE + "offline.html"));

		// The bridge: each handler registered, its newer script fetched
		assertEquals(5, MVolveAppCallsManager.getJSNames().size());
		for (String name : MVolveAppCallsManager.getJSNames()) {
			assertTrue(new File(MVolveAppCallsManager.getJavaSriptPath(name)).isFile());
			assertEquals(1, requests("/js/" + name + ".js"));
		}

		// Every tab's page was fetched before the tabs were built, and once only
		waitFor(() -> host.activity.getFrags().values().stream().allMatch(f -> HybridHost.page(f) != null));
		assertEquals(1, requests("/news.html"));
		assertEquals(1, requests("/about.html"));

		Menu menu = new RoboMenu(host.activity);
		assertTrue(host.activity.onPrepareOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertEquals("About", menu.getItem(2).getTitle().toString());
		assertNotNull(menu.getItem(2).getIcon());

		// The splash goes once the first tab's page is shown and its time is up
		assertEquals(View.INVISIBLE, host.activity.findViewById(android.R.id.content).getVisibility());
		HybridHost.pageFinished(tab(0));
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(host.splash.isFinishing());
		assertEquals(View.VISIBLE, host.activity.findViewById(android.R.id.content).getVisibility());
	}
}
