// Stand-in for the GCM client library: the app's intent service, which turns each GCM broadcast
// into a call of its callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	//Whether to try again later
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * onRecoverableError's answer is ignored here, so no retry is scheduled, whereas the GCM
	 * library schedules a retry with backoff when it returns true and holds a wake lock.
	 */
	@Override protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) { onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID)); }
			else if (intent.getStringExtra("unregistered") != null) { onUnregistered(context, intent.getStringExtra("unregistered")); }
			else if ("SERVICE_NOT_AVAILABLE".equals(error)) { onRecoverableError(context, error); }
			else { onError(context, error); }
		}
		else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) { onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted"))); }
			else { onMessage(context, intent); }
		}
	}
}
