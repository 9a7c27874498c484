// Stand-in for the Urban Airship library: push registration. Enabling push registers with GCM
// and keeps the registration id; received pushes reach the intent receiver that the app sets, as
// PUSH_RECEIVED broadcasts with the ALERT extra.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.UUID;

public class PushManager {

	private static final PushManager shared = new PushManager();
	private static boolean enabled;

	private String gcmId;
	private Class<? extends BroadcastReceiver> intentReceiver;

	public static void enablePush() {
		enabled = true;
		if (shared.gcmId == null) { shared.gcmId = "gcm-" + UUID.randomUUID(); }
	}

	public static PushManager shared() {
		return shared;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public String getGcmId() {
		return gcmId;
	}
}
