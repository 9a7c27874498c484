/*
 * Drives the web bridge on the News tab: going to pages with each animation code, history, home
 * and refresh, cache queries, loading ahead, clearing history, and a one-off time-out. Page
 * changes are confirmed by the text of the page that finishes, and refreshes by the server's
 * request count for the page.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import com.tellalix.hybridexample.HybridHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

public class BridgeWebServerTest extends HybridServerTestBase {

	/**
	 * These are the texts that identify each page when it finishes loading.
	 */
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
		// A refresh fetches the page once more, even though it is cached.
		long fetched = requests("/news.html");
		call(news, "MVolveAppCallsWeb.refresh", 0);
		waitFor(() -> requests("/news.html") == fetched + 1);
		HybridHost.pageFinished(news, NEWS);

		// Each animation code, forwards and back
		for (int code = 1; code <= 13; code++) {
			// Even codes go to about.html and odd ones to index.html, while the last argument
			// cycles from 0 to 3; code 6, for example, gives about.html with "2".
			call(news, "MVolveAppCallsWeb.go", 0, SITE + (code % 2 == 0 ? "about.html" : "index.html"), String.valueOf(code), "1", String.valueOf(code % 4));
			HybridHost.pageFinished(news, code % 2 == 0 ? ABOUT : HOME);
			call(news, "MVolveAppCallsWeb.back", 0);
			HybridHost.pageFinished(news, NEWS);
		}

		assertEquals("1", call(news, "MVolveAppCallsWeb.isCached", 1, SITE + "about.html"));
		assertEquals("0", call(news, "MVolveAppCallsWeb.isCached", 2, SITE + "checkout.html"));
		// A load returns 0 and 'Success' and leaves the page cached; a failing load starts with 1
		// and a quoted message.
		assertEquals("0,'Success'", call(news, "MVolveAppCallsWeb.load", 3, SITE + "checkout.html"));
		assertEquals("1", call(news, "MVolveAppCallsWeb.isCached", 4, SITE + "checkout.html"));
		assertTrue(call(news, "MVolveAppCallsWeb.load", 5, SITE + "no-such-page.html").startsWith("1,'"));

		call(news, "MVolveAppCallsWeb.clearHistory", 0);
		waitFor(() -> !news.canGoBack());
		// It keeps the page shown, which a refresh loads again
		long shown = requests("/news.html");
		call(news, "MVolveAppCallsWeb.refresh", 0);
		waitFor(() -> requests("/news.html") == shown + 1);
		HybridHost.pageFinished(news, NEWS);

		// A time-out for the next request ends with it, though it times out
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try { Thread.sleep(1500); } catch (InterruptedException e) { }
			byte[] body = "<html><body>A slow page</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slow.start();
		try {
			String page = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html";
			call(news, "MVolveAppCallsWeb.setTimeout", 0, "1");
			news.loadUrl(page, false);
			// The first load gives up and shows the no-data text; the second load, with the
			// time-out spent, waits for the slow reply.
			HybridHost.pageFinished(news, host.app.getString(uk.co.o2.android.wifi.R.string.mvolveapphybridNodata));
			news.loadUrl(page, false);
			HybridHost.pageFinished(news, "A slow page");
		}
		finally { slow.stop(0); }
	}
}
