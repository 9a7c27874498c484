/*
 * Tests how the application starts and stops under Robolectric with CoreTestApplication. The
 * launcher hands over to the splash screen, and the splash screen hands over to the main activity
 * on timeout or on the back key. Destroying the last activity stops the application.
 * TestState.reset runs after every test.
 */
package com.tellalix.mvolveappcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tellalix.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(HostTestRunner.class)
@Config(application = CoreTestApplication.class)
public class CoreStartTest {

	@After public void tearDown() { TestState.reset(); }

	@Test public void launcherStartsSplashThenMainAndCountsLaunches() {
		CoreTestApplication app = (CoreTestApplication)RuntimeEnvironment.getApplication();
		assertTrue(MMApplication.isFirstLaunch());
		// The launcher finishes at once, after starting the splash screen and marking the
		// application launched and the cache started, while the launch still counts as the first.
		MMLauncherActivity launcher = Robolectric.buildActivity(MMLauncherActivity.class).create().get();
		assertTrue(launcher.isFinishing());
		Intent splashIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(CoreTestApplication.Splash.class.getName(), splashIntent.getComponent().getClassName());
		assertTrue(MMApplication.isDebug());
		assertTrue(MMApplication.isLaunched());
		assertTrue(MMApplication.isFirstLaunch());
		assertTrue(MMCache.isStarted());

		MMAbstractSplashScreen splash = Robolectric.buildActivity(CoreTestApplication.Splash.class, splashIntent).create().get();
		assertSame(splash, app.getSplashScreenActivity());
		// Nothing further starts until the splash timeout has passed on the main looper.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getSplashScreenTimeout()));
		assertEquals(CoreTestApplication.Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A later start ends the first launch.
		app.start();
		assertFalse(MMApplication.isFirstLaunch());
	}

	@Test public void backDismissesSplashAndTheStartBundleReachesMain() {
		CoreTestApplication app = (CoreTestApplication)RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		bundle.putString("link", "value");
		// start with a bundle starts the splash screen, which passes the bundle on.
		app.start(bundle);
		MMAbstractSplashScreen splash = Robolectric.buildActivity(CoreTestApplication.Splash.class, shadowOf(app).getNextStartedActivity()).create().get();
		// Back is handled and starts the main activity at once, with the start bundle's extras.
		assertTrue(splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(CoreTestApplication.Main.class.getName(), main.getComponent().getClassName());
		assertEquals("value", main.getStringExtra("link"));
		// The timeout that was pending does not dismiss the splash screen a second time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getSplashScreenTimeout()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test public void lastActivityDestroyedStopsTheApplication() {
		CoreTestApplication app = (CoreTestApplication)RuntimeEnvironment.getApplication();
		MMReachability.addObserver((status, networks) -> { });
		// The observer registers one broadcast receiver, which goes when the last activity is
		// destroyed.
		assertEquals(1, MMBroadcastManager._receivers.size());
		org.robolectric.android.controller.ActivityController<CoreTestApplication.Main> main = Robolectric.buildActivity(CoreTestApplication.Main.class).create();
		// Creating the activity counts it, and destroying it takes it off the count.
		assertEquals(1, app.getActivitiesCount());
		main.destroy();
		assertEquals(0, app.getActivitiesCount());
		assertTrue(MMBroadcastManager._receivers.isEmpty());
	}
}
