/*
 * Changing the locale from the page resets the configuration to the app's own two tabs behind the
 * loading overlay. It then fetches the version and configuration again and reloads the page, and
 * the page's finish removes the overlay.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMCache;

import org.junit.Test;

public class HybridLocaleServerTest extends HybridServerTestBase {

	@Test public void aNewLocaleResetsAndReloadsTheConfiguration() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		HybridHost.pageFinished(home, "Hybrid example");
		// The request count for the page is taken before the change, to see it fetched once more.
		long fetched = requests("/index.html");
		call(home, "MVolveAppCallsApplication.setLocale", 0, "fr_FR");
		assertEquals("'fr_FR'", call(home, "MVolveAppCallsApplication.getLocale", 1));
		assertNotNull(MMHybridActivityView.getActivityViewForViewGroup(home.getRootView()));
		assertEquals(2, MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount());
		// The newer three-tab configuration is in use once it has been fetched a second time and
		// cached.
		waitFor(() -> requests("/config.xml") == 2 && MMCache.getPermanentObject("config", "config") != null);
		assertEquals(2, requests("/version.xml"));
		assertEquals(3, MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount());
		// The page is loaded again, and the overlay goes once it is shown
		waitFor(() -> requests("/index.html") == fetched + 1);
		HybridHost.pageFinished(home, "Hybrid example");
		assertNull(MMHybridActivityView.getActivityViewForViewGroup(home.getRootView()));
	}
}
