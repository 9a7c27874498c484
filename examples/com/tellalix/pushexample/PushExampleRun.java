/*
 * Drives the push example end to end under Robolectric. It starts the server and creates the
 * launcher to capture the main activity's intent. It runs the services the app started until a
 * push token appears, then broadcasts a message and runs services again until the message is
 * stored. Finally it opens the notification centre, clicks the first row and builds the detail
 * screen that the click started. Each wait is a loop of at most 100 sleeps of 100 ms, so about ten
 * seconds, and the run goes on even if the wait runs out.
 */
package com.tellalix.pushexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.mvolveapppush.MMNotificationCenter;
import com.tellalix.mvolveapppush.MMNotificationDetail;
import com.tellalix.mvolveapppush.MMPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tellalix.AppRun;
import com.tellalix.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInServer;

/**
 * Runs the push example (README): the app starts and registers for push, a message comes in, and
 * the notification centre and the message's detail screen show it; each screen is saved as a PNG
 * under target/screens/.
 */
@RunWith(HostTestRunner.class)
@Config(application = PushExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushExampleRun {

	@Test public void run() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		// The launcher finishes at once, so the intent started by the app is kept here and used
		// later to build the notification centre.
		Intent main = shadowOf(app).getNextStartedActivity();
		PushHost.runStartedServices(app);
		for (int i = 0; i < 100 && MMPushManager.getToken().isEmpty(); i++) { Thread.sleep(100); }
		System.out.println("Push token: " + MMPushManager.getToken());

		// The text is form-encoded, with plus for space and %21 for the exclamation mark; the
		// broadcast is delivered by the idle at the start of runStartedServices.
		app.sendBroadcast(PushHost.gcmMessage(app, "Welcome+to+the+push+example%21"));
		PushHost.runStartedServices(app);
		for (int i = 0; i < 100 && MMPushManager.getNotificationsCount() == 0; i++) { Thread.sleep(100); }
		System.out.println("Notifications: " + MMPushManager.getNotificationsCount());

		MMNotificationCenter centre = Robolectric.buildActivity(MMNotificationCenter.class, main).setup().get();
		save(centre, "push-1-centre");
		ListView list = (ListView)centre.findViewById(com.tellalix.mvolveapppush.R.id.mvolveapppush_notifcenter_list);
		// performItemClick needs a row view, so the adapter builds the view of the first row;
		// position 0 and id 0 pick the notification stored above.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Robolectric only records the intent that the click starts, so that intent is built into
		// the detail activity here.
		MMNotificationDetail detail = Robolectric.buildActivity(MMNotificationDetail.class, shadowOf(app).getNextStartedActivity()).setup().get();
		save(detail, "push-2-detail");
	}

	private static void save(Activity activity, String name) throws Exception {
		// Idles the main looper first, so that pending posted work and layout appear in the saved
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started: " + activity.getClass().getName());
		AppRun.save(activity, new File("target/screens/" + name + ".png"));
	}
}
