/*
 * Receives Urban Airship broadcasts and flags each one with a "uas" extra. Only received pushes
 * are passed on to the application.
 */
package com.tellalix.mvolveapppush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalix.mvolveappcore.MMApplication;

public class UASReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent != null)
		{
			// The flag is added before the action check, so every intent gets it. Notifications
			// passed on by SNSGCMIntentService do not carry it.
			intent.putExtra("uas", true);
			
			if ("com.urbanairship.push.PUSH_RECEIVED".equals(intent.getAction())) 
			{
				MMApplication.getMMApplication().onNotificationReceived(context, intent);
			}
		}
	}
}
