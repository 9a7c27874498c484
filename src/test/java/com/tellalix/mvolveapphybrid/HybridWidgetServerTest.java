package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import com.tellalix.hybridexample.ExampleWidget;
import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HybridWidgetServerTest extends HybridServerTestBase {

	@Test public void theConfiguredWidgetIsBuiltForItsLoadsTheSplashTheLoadingOverlayAndThePages() throws Exception {
		launchToPages(3);
		// Its images: one fetched before the app starts, one after
		assertNotNull(MMCache.getPermanentImage("banner_image", SITE + "img/banner.png"));
		waitFor(() -> MMCache.getPermanentImage("banner_thumbnail", SITE + "img/thumbnail.png") != null);

		// On the next start, the splash shows it with the app's progress, and goes once it is done
		MMHybridSplashScreen splash = Robolectric.buildActivity(MMHybridSplashScreen.class).setup().get();
		ExampleWidget onSplash = (ExampleWidget)splash._widget;
		assertSame(splash._layout, onSplash.getBanner().getParent());
		waitFor(() -> onSplash.isFinished());
		assertEquals("banner 100%", onSplash.getBanner().getText().toString());

		// The About tab's loading overlay is the widget
		MMHybridFragment about = tab(2);
		about.loadUrl(SITE + "news.html", false);
		assertTrue(MMHybridActivityView._widgets.get(MMHybridActivityView.getActivityViewForViewGroup(about.getRootView())) instanceof ExampleWidget);
		HybridHost.pageFinished(about, "The example app now has three tabs");
		assertNull(MMHybridActivityView.getActivityViewForViewGroup(about.getRootView()));

		// A page hides and shows the banner of its tab
		assertEquals(1, countBanners(about));
		call(about, "MVolveAppCallsWidgets.hide", 0, "banner");
		assertEquals(0, countBanners(about));
		call(about, "MVolveAppCallsWidgets.show", 0, "banner");
		assertEquals(1, countBanners(about));
	}

	private static int countBanners(MMHybridFragment tab) {
		int banners = 0;
		for (int i = 0; i < tab.getRootView().getChildCount(); i++) {
			if (tab.getRootView().getChildAt(i) instanceof android.widget.TextView) { banners++; }
		}
		return banners;
	}
}
