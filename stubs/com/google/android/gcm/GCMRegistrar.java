// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves; the
// push service behind it is not rebuilt. Registering hands a new registration id to the app's
// GCM receiver, as the service would, in a REGISTRATION broadcast.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	//Every device of this host can take pushes
	public static void checkDevice(Context context) {
	}

	//The app must have a receiver for the registration broadcast
	public static void checkManifest(Context context) {
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + GCMBaseIntentService.ACTION_REGISTRATION + " in " + context.getPackageName());
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		registration.setPackage(context.getPackageName());
		registration.addCategory(context.getPackageName());
		registration.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcm-" + senderIds[0] + "-" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}
}
