/*
 * Handles Google Cloud Messaging callbacks for the SNS push path. A new registration ID is handed
 * to SNSManager.CreatePlatformEndPoint, which registers it with Amazon SNS in the background.
 * Incoming messages are passed straight to the application's onNotificationReceived. Other events
 * are only logged.
 */
package com.tellalix.mvolveapppush;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLog;

public class SNSGCMIntentService extends GCMBaseIntentService
{
	private static final String LOGTAG = "GCMIntentService";

	public SNSGCMIntentService() 
	{
		// The sender ID comes from the application's push infos with no null check, so those infos
		// must be set before the service is built.
		super(MMApplication.getMMApplication().getPushInfos().getSenderID());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		MMLog.i(LOGTAG, "Device registered: regId = " + registrationId);

		// The registration ID becomes params[0] of the task, whose network calls run off the
		// callback thread.
		new SNSManager.CreatePlatformEndPoint().execute(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		MMLog.i(LOGTAG, "Device unregistered: regId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		MMApplication.getMMApplication().onNotificationReceived(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		MMLog.i(LOGTAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		MMLog.i(LOGTAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		MMLog.i(LOGTAG, "Received recoverable error: " + errorId);

		// The base class decides whether GCM retries, so the log line leaves the retry behaviour
		// unchanged.
		return super.onRecoverableError(context, errorId);
	}
}
