/*
 * Checks the push module's topic subscriptions against the server. Creating the launcher registers
 * an endpoint and subscribes it to two topics. Restarting the manager with a new registration id
 * yields a new endpoint and fresh subscriptions. Unsubscribing then removes one topic, or every
 * topic with "@all". Progress is read from the permanent cache entry that maps each topic to its
 * subscription, and is polled because the work finishes off the test thread.
 */
package com.tellalix.mvolveapppush;

import static org.junit.Assert.*;

import android.app.Application;

import com.tellalix.HostTestRunner;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.mvolveappcore.TestState;
import com.tellalix.pushexample.PushExampleApplication;
import com.tellalix.pushexample.PushHost;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(HostTestRunner.class)
@Config(application = PushExampleApplication.class)
public class PushSnsServerTest {

	private static final String NEWS = "arn:aws:sns:us-east-1:123456789012:news";
	private static final String OFFERS = "arn:aws:sns:us-east-1:123456789012:offers";

	@BeforeClass public static void startServers() throws Exception {
		StandInServer.start();
	}

	/**
	 * Clears the framework's shared state after each test, so nothing carries into the next one.
	 */
	@After public void clear() {
		TestState.reset();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for at most 400 tries, about 20 seconds. The final assertion makes a
		// timeout fail the test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { Thread.sleep(50); }
		assertTrue(condition.getAsBoolean());
	}

	//The cached subscriptions, by topic
	private static Map<?, ?> topics() {
		Map<?, ?> topics = (Map<?, ?>)MMCache.getPermanentObject("SNSManagerTopics", "SNSManagerTopics");
		// A missing cache entry reads as no subscriptions, so the waits can compare against an
		// empty map.
		return (topics == null) ? Collections.emptyMap() : topics;
	}

	@Test public void registrationMakesAnEndpointThatSubscribesEachTopicAndUnsubscribes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		PushHost.runStartedServices(app);
		waitUntil(() -> topics().keySet().equals(Set.of(NEWS, OFFERS)));
		assertTrue(MMPushManager.getToken().startsWith("arn:aws:sns:us-east-1:123456789012:endpoint/GCM/push-example/"));

		// A new registration id makes a new endpoint, which subscribes to each topic anew
		String endpoint = MMPushManager.getToken();
		// Kept to prove that the topic's later subscription differs from this one, rather than the
		// old value staying in the cache.
		Object subscription = topics().get(NEWS);
		SNSManager.start();
		PushHost.runStartedServices(app);
		waitUntil(() -> !MMPushManager.getToken().equals(endpoint) && topics().size() == 2 && !subscription.equals(topics().get(NEWS)));

		SNSManager.unsubscribe(NEWS);
		waitUntil(() -> topics().keySet().equals(Set.of(OFFERS)));
		// "@all" drops every subscription that remains, leaving the cached map empty.
		SNSManager.unsubscribe("@all");
		waitUntil(() -> topics().isEmpty());
	}
}
