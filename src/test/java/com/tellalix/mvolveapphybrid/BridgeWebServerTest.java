package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import com.tellalix.hybridexample.HybridHost;

import org.junit.Test;

public class BridgeWebServerTest extends HybridServerTestBase {

	private static final String NEWS = "The example app now has three tabs", ABOUT = "This site serves", HOME = "Hybrid example";

	@Test public void navigationHistoryCacheQueriesAndLoads() throws Exception {
		launchToPages(3);
		MMHybridFragment news = tab(1);
		HybridHost.pageFinished(news, NEWS);
		call(news, "MVolveAppCallsWeb.go", 0, SITE + "about.html", "0", "0", "0");
		HybridHost.pageFinished(news, ABOUT);
		// A zoom, which has no animation for the page that goes
		call(news, "MVolveAppCallsWeb.go", 0, SITE + "index.html", "8", "1", "0");
		HybridHost.pageFinished(news, HOME);

		call(news, "MVolveAppCallsWeb.back", 0);
		HybridHost.pageFinished(news, ABOUT);
		call(news, "MVolveAppCallsWeb.forward", 0);
		HybridHost.pageFinished(news, HOME);
		call(news, "MVolveAppCallsWeb.home", 0);
		HybridHost.pageFinished(news, NEWS);
		long fetched = requests("/news.html");
		call(news, "MVolveAppCallsWeb.refresh", 0);
		HybridHost.pageFinished(news, NEWS);
		assertEquals(fetched + 1, requests("/news.html"));

		// Each animation code, forwards and back
		for (int code = 1; code <= 13; code++) {
			call(news, "MVolveAppCallsWeb.go", 0, SITE + (code % 2 == 0 ? "about.html" : "index.html"), String.valueOf(code), "1", String.valueOf(code % 4));
			HybridHost.pageFinished(news, code % 2 == 0 ? ABOUT : HOME);
			call(news, "MVolveAppCallsWeb.back", 0);
			HybridHost.pageFinished(news, NEWS);
		}

		assertEquals("1", call(news, "MVolveAppCallsWeb.isCached", 1, SITE + "about.html"));
		assertEquals("0", call(news, "MVolveAppCallsWeb.isCached", 2, SITE + "checkout.html"));
		assertEquals("0,'Success'", call(news, "MVolveAppCallsWeb.load", 3, SITE + "checkout.html"));
		assertEquals("1", call(news, "MVolveAppCallsWeb.isCached", 4, SITE + "checkout.html"));
		assertTrue(call(news, "MVolveAppCallsWeb.load", 5, SITE + "no-such-page.html").startsWith("1,'"));

		call(news, "MVolveAppCallsWeb.clearHistory", 0);
		waitFor(() -> !news.canGoBack());
	}
}
