/*
 * Receives GCM broadcasts and routes them to SNSGCMIntentService by returning that class's name.
 */
package com.tellalix.mvolveapppush;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class SNSGCMBroadcastReceiver extends GCMBroadcastReceiver {
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return SNSGCMIntentService.class.getName();
	}
	
}
