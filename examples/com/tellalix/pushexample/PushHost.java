package com.tellalix.pushexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * The host's part of push, as Android would do it: broadcasts reach their receivers and each
 * service that the app starts runs its start command.
 */
public class PushHost {

	//Delivers what is pending and runs the started services, until nothing more is started
	public static void runStartedServices(Application app) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			// An intent service works on a thread of its own, and stops itself when it is done
			for (int i = 0; i < 100 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) { Thread.sleep(50); }
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	//A GCM message for the app, as the push service sends it
	public static Intent gcmMessage(Application app, String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName()).putExtra("message", message);
	}
}
