/*
 * Runs the hybrid example with a configuration whose splash is a video, and checks where the
 * splash takes its video from and when it closes. The video is first fetched into the permanent
 * cache, and a newly built splash plays it from there. A reset that fetches the same configuration
 * again must not fetch the video again. With the cached copy removed, the splash falls back to the
 * app's raw resource. Each splash is built anew so that it reads the cache as it is created.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.tellalix.hybridexample.HybridExampleApplication;
import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.o2wifi.O2TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@Config(application = HybridVideoSplashServerTest.VideoSplashApplication.class)
public class HybridVideoSplashServerTest extends HybridServerTestBase {

	//The example, whose site's newer configuration has a video splash
	public static class VideoSplashApplication extends HybridExampleApplication {
		/**
		 * Only the configuration URL differs from the example, so the same site serves a
		 * configuration with a video splash.
		 */
		@Override public String getConfigurationFileUrl() { return SITE + "config-video.xml"; }
	}

	private static VideoView video(MMHybridSplashScreen splash) {
		// Finds the splash's video view by searching its window's whole view tree.
		return O2TestBase.find(splash.getWindow().getDecorView(), VideoView.class);
	}

	@Test public void theSplashVideoIsFetchedAndPlaysFromTheCacheElseFromTheApp() throws Exception {
		launchToPages(3);
		String video = SITE + "img/splash.mp4";
		waitFor(() -> MMCache.getPermanentFile("splashscreen_portrait", video) != null);
		MMHybridSplashScreen cached = Robolectric.buildActivity(MMHybridSplashScreen.class).setup().get();
		assertEquals(MMCache.getPermanentFile("splashscreen_portrait", video), shadowOf(video(cached)).getVideoPath());

		// The site's configuration again, with the same video: the video is not fetched again
		long fetched = requests("/img/splash.mp4");
		MMHybridApplication.getMMHybridApplication().reset();
		// A second request for the configuration shows that the reset fetched it again. The cached
		// config must also be back before the video count is checked.
		waitFor(() -> requests("/config-video.xml") == 2 && MMCache.getPermanentObject("config", "config") != null);
		// The wait cannot see a fetch that starts late, so the sleep gives any video request
		// started by the reset time to reach the log before the count is compared.
		Thread.sleep(1000);
		assertEquals(fetched, requests("/img/splash.mp4"));

		MMCache.removePermanentForKey("splashscreen_portrait");
		MMHybridSplashScreen fromApp = Robolectric.buildActivity(MMHybridSplashScreen.class).setup().get();
		// With no cached copy, the path points at the splashscreen_portrait raw resource of the
		// app's package.
		assertEquals("android.resource://uk.co.o2.android.wifi/raw/splashscreen_portrait", shadowOf(video(fromApp)).getVideoPath());

		// A video splash goes when its video has ended and the first page is shown
		HybridHost.pageFinished(tab(0));
		// A shown page alone does not close a video splash. The close needs the completion
		// callback followed by a second of main-looper time.
		assertFalse(fromApp.isFinishing());
		shadowOf(video(fromApp)).getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(fromApp.isFinishing());
	}
}
