package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import com.tellalix.hybridexample.HybridExampleApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMXMLParser;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(application = HybridFallbackServerTest.MissingConfigurationApplication.class)
public class HybridFallbackServerTest extends HybridServerTestBase {

	//The example, with a newer version announced whose configuration cannot be had, and no progress bar on its splash screen
	public static class MissingConfigurationApplication extends HybridExampleApplication {
		@Override public String getConfigurationFileUrl() { return SITE + "missing-config.xml"; }
		@Override public boolean isSplashScreenProgressBar() { return false; }
	}

	@Test public void whenTheNewerConfigurationFailsTheAppsOwnIsUsed() throws Exception {
		launchToPages(2);
		host.splash.onConfigurationChanged(host.app.getResources().getConfiguration());
		assertEquals(1, requests("/missing-config.xml"));
		assertArrayEquals(new String[] { "Home", "News" }, MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsNames());
		assertNull(MMCache.getPermanentObject("config", "config"));
		// Its scripts are the app's own, as it names no newer ones
		for (String name : MVolveAppCallsManager.getJSNames()) { assertEquals(0, requests("/js/" + name + ".js")); }

		// A configuration with no splash screen and no widgets has none of them
		MMHybridConfigurationFile bare = new MMHybridConfigurationFile(MMXMLParser.createMMXMLParser("<config><contents><tabs/></contents></config>", null).parseSynchronously().getRootElement().getElementForKey("config"));
		assertNull(bare.getSplashscreenPortraitUrl());
		assertNull(bare.getWidget("wheel"));
	}
}
