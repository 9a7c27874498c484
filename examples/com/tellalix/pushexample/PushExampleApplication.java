package com.tellalix.pushexample;

import android.content.Context;
import android.content.Intent;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveapppush.MMNotificationCenter;
import com.tellalix.mvolveapppush.MMPushManager;

/**
 * One short example of an app with push: its main screen is the notification centre, and each
 * notification it receives is stored. It takes its pushes through Amazon SNS, or through Urban
 * Airship with the setting -Dpush.type=UAS.
 */
public class PushExampleApplication extends MMApplication {

	@Override public Class<?> getMainActivityClass() {
		return MMNotificationCenter.class;
	}

	@Override public void onNotificationReceived(Context context, Intent intent) {
		MMPushManager.addNotification(context, intent);
	}

	@Override public MMPushInfos getPushInfos() {
		return new ExamplePushInfos();
	}
}
