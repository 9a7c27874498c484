/*
 * Tests the push manager's store of notifications and its two screens. Each test starts from reset
 * framework state and a started cache. A recording observer turns every received and read callback
 * into text carrying the read and unread counts, so tests can check both the counts and the order
 * of events. Notifications enter either directly or by broadcasting a message and running the
 * started services. Reading moves a notification to the read list, and read ones are trimmed to
 * keep the total within a maximum. The last tests drive the notification centre and detail
 * activities through their views.
 */
package com.tellalix.mvolveapppush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.HostTestRunner;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.mvolveappcore.TestState;
import com.tellalix.mvolveapppush.MMPushManager.MMNotification;
import com.tellalix.pushexample.PushExampleApplication;
import com.tellalix.pushexample.PushHost;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
@Config(application = PushExampleApplication.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Each entry is "received r/u" or "read r/u", where r and u are the read and unread counts
	 * after the event. For example, the first arrival gives "received 0/1".
	 */
	private final MMPushManager.MMPushObserver observer = new MMPushManager.MMPushObserver() {
		@Override public void onNotificationReceived(int read, int unread) { seen.add("received " + read + "/" + unread); }
		@Override public void onNotificationRead(int read, int unread) { seen.add("read " + read + "/" + unread); }
	};

	@Before public void startCache() {
		TestState.reset();
		// Notifications are kept through the cache, so it is started before any test stores one.
		MMCache.start(app);
		MMPushManager.addObserver(observer);
	}

	@After public void clear() {
		MMPushManager.removeObserver(observer);
		// The push type set by some tests is cleared here so it cannot steer the next test.
		System.clearProperty("push.type");
		TestState.reset();
	}

	private static MMNotification add(String message) throws InterruptedException {
		// The 2 ms pause puts each added notification at a later time than the one before, which
		// keeps the newest-first order fixed.
		Thread.sleep(2);
		return MMPushManager.addNotification(RuntimeEnvironment.getApplication(), new Intent().putExtra("message", message));
	}

	/**
	 * Reads a private field by reflection; a null target reads a static field.
	 */
	private static Object field(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test public void withoutASplashScreenTheStartBundleReachesTheMainScreen() {
		Bundle bundle = new Bundle();
		bundle.putString("link", "value");
		((MMApplication)app).start(bundle);
		assertEquals("value", shadowOf(app).getNextStartedActivity().getStringExtra("link"));
	}

	@Test public void urbanAirshipTakesOffWithTheKeysOfTheBuildAndGivesItsToken() throws Exception {
		// The launcher picks the push service from this property when it is created.
		System.setProperty("push.type", "UAS");
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		AirshipConfigOptions options = (AirshipConfigOptions)field(UAirship.class, null, "options");
		assertEquals("push-example-app", options.developmentAppKey);
		assertEquals("push-example-key", options.developmentAppSecret);
		assertEquals("123456789012", options.gcmSender);
		assertFalse(options.inProduction);
		assertTrue((Boolean)field(PushManager.class, null, "enabled"));
		assertEquals(UASReceiver.class, field(PushManager.class, PushManager.shared(), "intentReceiver"));
		assertFalse(MMPushManager.getToken().isEmpty());
		assertEquals(PushManager.shared().getGcmId(), MMPushManager.getToken());

		// Turning debug off and starting the manager again switches the options to the production
		// key and marks them in production.
		TestState.setDebug(false);
		UASManager.start();
		options = (AirshipConfigOptions)field(UAirship.class, null, "options");
		assertEquals("push-example-app", options.productionAppKey);
		assertTrue(options.inProduction);
	}

	@Test public void gcmMessagesAndAirshipPushesAreStoredNewestFirstAndKeptAcrossARestart() throws Exception {
		// The message is form-encoded: "+" and "%20" both decode to a space, and "%21" decodes to
		// "!".
		app.sendBroadcast(PushHost.gcmMessage(app, "First+message"));
		PushHost.runStartedServices(app);
		Thread.sleep(2);
		app.sendBroadcast(PushHost.gcmMessage(app, "Second%20message%21"));
		PushHost.runStartedServices(app);
		System.setProperty("push.type", "UAS");
		Thread.sleep(2);
		// The alert is stored as sent, so "Airship+news" keeps its plus sign, unlike the two
		// messages above.
		app.sendBroadcast(new Intent("com.urbanairship.push.PUSH_RECEIVED").setClass(app, UASReceiver.class).putExtra("com.urbanairship.push.ALERT", "Airship+news"));
		PushHost.runStartedServices(app);
		// Each arrival leaves zero read and one more unread, in arrival order.
		assertEquals("[received 0/1, received 0/2, received 0/3]", seen.toString());

		// Resetting state and restarting the cache acts as an app restart. All three messages come
		// back from storage, newest first.
		TestState.reset();
		MMCache.start(app);
		ArrayList<MMNotification> all = MMPushManager.getNotifications();
		assertEquals("Airship+news", all.get(0).getMessage());
		assertEquals("Second message!", all.get(1).getMessage());
		assertEquals("First message", all.get(2).getMessage());
	}

	@Test public void aMessageThatIsNotUrlEncodedIsKeptAsItIs() throws Exception {
		// The text is not valid percent-encoding, since "%" is followed by " t", so it is stored
		// unchanged.
		app.sendBroadcast(PushHost.gcmMessage(app, "Save 100% today"));
		PushHost.runStartedServices(app);
		assertEquals("Save 100% today", MMPushManager.getNotifications().get(0).getMessage());
	}

	@Test public void readingMovesANotificationToTheReadOnesMarkedRead() throws Exception {
		MMNotification first = add("one");
		add("two");
		add("three");
		// After one read by object and one by index, only "two" stays unread. The first three
		// events are the additions, so the reads are events four and five.
		MMPushManager.readNotification(first);
		MMPushManager.readNotification(0);
		assertEquals(2, MMPushManager.getReadNotificationsCount());
		assertEquals(1, MMPushManager.getUnreadNotificationsCount());
		assertEquals("two", MMPushManager.getUnreadNotifications().get(0).getMessage());
		assertTrue(MMPushManager.getNotification(1).isRead());
		assertTrue(MMPushManager.getNotification(1).asJSON().contains("\"read\":\"true\""));
		assertEquals("read 1/2", seen.get(3));
		assertEquals("read 2/1", seen.get(4));
	}

	@Test public void readOnesAreTrimmedSoThatAllStayWithinTheMaximum() throws Exception {
		for (int i = 0; i < 4; i++) { add("old " + i); }
		for (int i = 0; i < 4; i++) { MMPushManager.readNotification(0); }
		// With 4 read, the 8 new unread would make 12. The 2 oldest read ones are dropped to keep
		// the total at 10, and "old 3", the newest read, stays first.
		for (int i = 0; i < 8; i++) { add("new " + i); }
		assertEquals(8, MMPushManager.getUnreadNotificationsCount());
		assertEquals(2, MMPushManager.getReadNotificationsCount());
		assertEquals("old 3", MMPushManager.getReadNotifications().get(0).getMessage());
		// Two more unread fill all 10 places, so every read notification is trimmed.
		add("new 8");
		add("new 9");
		assertEquals(10, MMPushManager.getNotificationsCount());
		assertEquals(0, MMPushManager.getReadNotificationsCount());
	}

	@Test public void theCentreStylesUnreadApartOpensTheDetailAndGoesBackToTheApp() throws Exception {
		MMNotification read = add("seen already");
		MMPushManager.readNotification(read);
		MMNotification unread = add("not seen yet");
		MMNotificationCenter centre = Robolectric.buildActivity(MMNotificationCenter.class).setup().get();
		ListView list = (ListView)centre.findViewById(R.id.mvolveapppush_notifcenter_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the unread one, and its background colour and typeface differ from the read
		// row's.
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		assertEquals("not seen yet", ((TextView)first.findViewById(R.id.mvolveapppush_notifcentercell_message)).getText().toString());
		assertEquals(0xFFE3ECFA, ((ColorDrawable)first.findViewById(R.id.mvolveapppush_notifcentercell_bg).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable)second.findViewById(R.id.mvolveapppush_notifcentercell_bg).getBackground()).getColor());
		Typeface unreadFont = ((TextView)first.findViewById(R.id.mvolveapppush_notifcentercell_message)).getTypeface();
		assertNotEquals(unreadFont, ((TextView)second.findViewById(R.id.mvolveapppush_notifcentercell_message)).getTypeface());

		// Clicking a row opens the detail screen with that notification in its extra and marks it
		// read, so no unread ones remain.
		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(MMNotificationDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(unread, detail.getSerializableExtra("notification"));
		assertEquals(0, MMPushManager.getUnreadNotificationsCount());

		// The app has not been launched, so Back from the centre starts the launcher before the
		// centre finishes.
		assertFalse(MMApplication.isLaunched());
		centre.findViewById(R.id.mvolveapppush_notifcenter_back).performClick();
		assertEquals(MMLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(centre.isFinishing());
	}

	@Test public void theDetailShowsTheDateAndTheMessage() throws Exception {
		MMNotification notification = add("Doors open at nine");
		// The detail screen takes its notification from the "notification" extra, the same key the
		// centre uses.
		MMNotificationDetail detail = Robolectric.buildActivity(MMNotificationDetail.class, new Intent(app, MMNotificationDetail.class).putExtra("notification", notification)).setup().get();
		assertEquals("Doors open at nine", ((TextView)detail.findViewById(R.id.mvolveapppush_notifdetail_message)).getText().toString());
		assertEquals(notification.getFormattedDate(), ((TextView)detail.findViewById(R.id.mvolveapppush_notifdetail_date)).getText().toString());
		detail.findViewById(R.id.mvolveapppush_notifdetail_back).performClick();
		assertTrue(detail.isFinishing());
	}
}
