/*
 * Drives one push message through the hybrid app from arrival to tap. Once the home tab's page has
 * loaded, a broadcast message is stored by the push manager and posted as a status-bar
 * notification. Its content intent is then handed back to the running hybrid activity, which
 * carries the link from the message's extras into the tab.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tellalix.hybridexample.HybridHost;
import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveapppush.MMPushManager;
import com.tellalix.pushexample.PushHost;

import org.junit.Test;

public class HybridPushServerTest extends HybridServerTestBase {

	@Test public void aNotificationIsStoredShownInTheStatusBarAndOpensItsLink() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		HybridHost.pageFinished(home, "Hybrid example");
		// The text is sent form-encoded and stored decoded, so "Read+about+us" reads back as "Read
		// about us". The custominfo extra holds the link the notification should open.
		host.app.sendBroadcast(PushHost.gcmMessage(host.app, "Read+about+us").putExtra("custominfo", SITE + "about.html"));
		// Started services are run by hand here, and the stored message is only read back after
		// this call.
		PushHost.runStartedServices(host.app);
		assertEquals("Read about us", MMPushManager.getNotification(0).getMessage());

		Notification shown = shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Push example", shadowOf(shown).getContentTitle().toString());
		assertEquals("Read about us", shadowOf(shown).getContentText().toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MMHybridActivity.class.getName(), open.getComponent().getClassName());

		// Delivering the saved intent to the live activity acts as the tap on the notification,
		// after which the home tab loads the linked page.
		host.activityController.newIntent(open);
		HybridHost.pageFinished(home, "This site serves");
		assertEquals(SITE + "about.html", open.getStringExtra(MMActivity.OPEN_NEW_LINK));
	}
}
