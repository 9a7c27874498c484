/*
 * Drives the push bridge from the home tab: the token, watching for messages, counts, one
 * notification's JSON, read state, the notification centre and topic subscriptions. Topic state is
 * read from the permanent cache entry whose key and version are both "SNSManagerTopics", and each
 * change to it is polled for.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveapppush.MMNotificationCenter;
import com.tellalix.mvolveapppush.MMPushManager;
import com.tellalix.pushexample.PushHost;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BridgePushServerTest extends HybridServerTestBase {

	private static final String TOPIC = "arn:aws:sns:us-east-1:123456789012:sport";

	private static Map<?, ?> topics() {
		return (Map<?, ?>)MMCache.getPermanentObject("SNSManagerTopics", "SNSManagerTopics");
	}

	//Reads the cached topics once: the cache drops its entry for a moment while it replaces it
	private static boolean topicsAre(Predicate<Map<?, ?>> test) {
		Map<?, ?> topics = topics();
		return topics != null && test.test(topics);
	}

	@Test public void tokenNotificationsWatchCentreAndTopics() throws Exception {
		launchToPages(3);
		PushHost.runStartedServices(host.app);
		// Start-up leaves a token and two subscribed topics.
		waitFor(() -> !MMPushManager.getToken().isEmpty() && topicsAre(topics -> topics.size() == 2));
		MMHybridFragment home = tab(0);
		assertEquals("'" + MMPushManager.getToken() + "'", call(home, "MVolveAppCallsPush.getToken", 1));

		// The counts come back as 0,0 before any message, and as [0,1] in the watch callback once
		// a message arrives.
		assertEquals("0,0", call(home, "MVolveAppCallsPush.startWatch", 2));
		// The text is encoded, with + for spaces and percent escapes, and decodes to the sentence
		// asserted below.
		host.app.sendBroadcast(PushHost.gcmMessage(host.app, "Joe%27s+caf%C3%A9+opens+at+8"));
		PushHost.runStartedServices(host.app);
		// The callback carries 2, the id that startWatch was called with.
		waitFor(() -> "javascript:MVolveAppCallsManager.callback(2,[0,1]);".equals(shadowOf(home.getVisibleWebView()).getLastLoadedUrl()));
		assertEquals("1", call(home, "MVolveAppCallsPush.getNotifications", 3));
		assertEquals("1", call(home, "MVolveAppCallsPush.getUnread", 4));
		// The message, with its quote, as a string of the page's script
		String json = MMPushManager.getNotification(0).asJSON();
		assertTrue(json.contains("\"Joe's café opens at 8\""));
		// The expected value escapes double quotes, then single quotes, and wraps the JSON in
		// single quotes.
		assertEquals("'" + json.replace("\"", "\\\"").replace("'", "\\'") + "'", call(home, "MVolveAppCallsPush.getNotification", 5, "0"));
		call(home, "MVolveAppCallsPush.setRead", 0, "0");
		waitFor(() -> MMPushManager.getReadNotificationsCount() == 1);
		assertEquals("1", call(home, "MVolveAppCallsPush.getRead", 6));
		call(home, "MVolveAppCallsPush.stopWatch", 0);
		// Each web view's callbacks are found, whichever other web view holds those of another method only
		MVolveAppCallsHandler handler = new MVolveAppCallsPush();
		MVolveAppCallsManager calls = home.getCallMng();
		// Two fresh web views each hold a callback for a different method, so each list holds only
		// its own id.
		calls.registerCallback(handler, new WebView(host.activity), "startWatch", "7");
		calls.registerCallback(handler, new WebView(host.activity), "stopWatch", "8");
		assertEquals(List.of("7"), calls.getCallBackList(handler, "startWatch"));
		assertEquals(List.of("8"), calls.getCallBackList(handler, "stopWatch"));

		call(home, "MVolveAppCallsPush.showCenter", 0);
		// The centre is started from the application, not from the host activity.
		assertEquals(MMNotificationCenter.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		call(home, "MVolveAppCallsPush.subscribeSNSTopic", 0, TOPIC);
		waitFor(() -> topicsAre(topics -> topics.containsKey(TOPIC)));
		call(home, "MVolveAppCallsPush.unsubscribeSNSTopic", 0, TOPIC);
		waitFor(() -> topicsAre(topics -> !topics.containsKey(TOPIC) && topics.size() == 2));
		call(home, "MVolveAppCallsPush.unsubscribeSNSTopics", 0);
		// Unsubscribing from all topics removes the cache entry rather than leaving it empty.
		waitFor(() -> topics() == null);
	}
}
