/*
 * Drives the application bridge from the home tab's page: settings, locale, orientation, the tab
 * bar and tabs, starting an activity, and exit. Each checked result is the script literal the page
 * receives, and calls whose result is not checked pass the id 0.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tellalix.mvolveappcore.MMLauncherActivity;

import org.junit.Test;

public class BridgeApplicationServerTest extends HybridServerTestBase {

	@Test public void settingsLocalesTabsOrientationActivitiesAndExit() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		call(home, "MVolveAppCallsApplication.setSetting", 0, "greeting", "it's \"hello\"");
		// Both kinds of quote come back escaped, inside single quotes.
		assertEquals("'it\\'s \\\"hello\\\"'", call(home, "MVolveAppCallsApplication.getSetting", 1, "greeting"));
		assertEquals("'en_US'", call(home, "MVolveAppCallsApplication.getLocale", 2));
		assertEquals("['en','fr']", call(home, "MVolveAppCallsApplication.getLocales", 3));
		assertEquals("1", call(home, "MVolveAppCallsApplication.getOrientation", 4));

		assertEquals("true", call(home, "MVolveAppCallsApplication.isTabBar", 5));
		assertEquals("3", call(home, "MVolveAppCallsApplication.getTabs", 6));
		assertEquals("0", call(home, "MVolveAppCallsApplication.getTab", 7));
		call(home, "MVolveAppCallsApplication.hideTabBar", 0);
		assertEquals("true", call(home, "MVolveAppCallsApplication.isTabBarHidden", 8));
		call(home, "MVolveAppCallsApplication.showTabBar", 0);
		assertEquals("false", call(home, "MVolveAppCallsApplication.isTabBarHidden", 9));
		call(home, "MVolveAppCallsApplication.setTab", 0, "about");
		// Choosing a tab by its name shows the third tab and hides the first, which is polled for.
		waitFor(() -> tab(2).isVisible() && tab(0).isHidden());

		call(home, "MVolveAppCallsApplication.go", 0, MMLauncherActivity.class.getName());
		assertEquals(MMLauncherActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
		call(home, "MVolveAppCallsApplication.exit", 0);
		// Exit finishes the splash screen as well as the main activity.
		waitFor(() -> host.activity.isFinishing() && host.splash.isFinishing());
	}
}
