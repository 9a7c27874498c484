/*
 * Drives the debug bridge from the home tab: logging, the session store of pages, and the page
 * cache.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import android.util.Log;

import com.tellalix.hybridexample.HybridHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BridgeDebugServerTest extends HybridServerTestBase {

	@Test public void logCacheAndSessionCalls() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		HybridHost.pageFinished(home, "Hybrid example");
		// Level "4" comes out as an error-level log entry.
		call(home, "MVolveAppCallsDebug.log", 0, "4", "from the page");
		assertTrue(ShadowLog.getLogsForTag("MMHybridLibCallsError").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.equals("from the page")));

		// The markup is then found by the URL of the page the tab shows, index.html, while
		// removeSession takes the key it was added with.
		call(home, "MVolveAppCallsDebug.addSession", 0, "greeting", "<html><body>Kept for the session</body></html>");
		assertEquals("<html><body>Kept for the session</body></html>", MMWebPageCache.getFromSession(SITE + "index.html"));
		call(home, "MVolveAppCallsDebug.removeSession", 0, "greeting");
		assertNull(MMWebPageCache.getFromSession(SITE + "index.html"));
		call(home, "MVolveAppCallsDebug.addSession", 0, "greeting", "<html><body>Again</body></html>");
		call(home, "MVolveAppCallsDebug.clearSession", 0);
		assertNull(MMWebPageCache.getFromSession(SITE + "index.html"));

		// Both pages are already cached after the launch of three tabs; removeCache drops one by
		// its URL, and clearCache drops the rest.
		assertTrue(home.isCached(SITE + "news.html"));
		call(home, "MVolveAppCallsDebug.removeCache", 0, SITE + "news.html");
		assertFalse(home.isCached(SITE + "news.html"));
		assertTrue(home.isCached(SITE + "about.html"));
		call(home, "MVolveAppCallsDebug.clearCache", 0);
		assertFalse(home.isCached(SITE + "about.html"));
	}
}
