/*
 * Sets up Urban Airship as the alternative push path, using the IDs from the application's push
 * infos. start() configures and launches the library, turns push on and sends its broadcasts to
 * UASReceiver. createNotification builds the app's notification from those broadcasts, and
 * getToken reports the GCM ID the library holds.
 */
package com.tellalix.mvolveapppush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMString;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class UASManager
{
	public static void start()
	{
		MMApplication mmapp = MMApplication.getMMApplication();
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		if (infos != null)
		{
			String app = infos.getUASApplicationID();
			String key = infos.getUASApplicationKey();
			String sender = infos.getSenderID();
			
			// All three values must be non-empty. Otherwise start returns without setting anything
			// up or logging.
			if (!MMString.isEmpty(app) && !MMString.isEmpty(key) && !MMString.isEmpty(sender))
			{
				// Defaults are loaded from the app's own configuration first, and only the fields
				// below override them.
				AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(mmapp.getApplicationContext());
		        options.gcmSender = sender;
		        options.richPushEnabled = false;
		        options.transport="gcm";
		        
		        // The same key and secret go to the development slots in debug builds and to the
		        // production slots otherwise.
		        if (MMApplication.isDebug())
		        {
		        	options.developmentAppKey = app;
		        	options.developmentAppSecret = key;
		            options.developmentLogLevel = Log.DEBUG;
		            options.inProduction = false;
		        }
		        else
		        {
		        	options.productionAppKey = app;
		        	options.productionAppSecret = key;
		            options.productionLogLevel = 0;
		            options.inProduction = true;
		        }
		        
		        UAirship.takeOff(mmapp, options);
		        
		        PushManager.enablePush();
		        // Push broadcasts from the library are delivered to UASReceiver, which forwards
		        // them to the application.
		        PushManager.shared().setIntentReceiver(UASReceiver.class);
		        
		        MMLog.d("", "Registered with UAS : " + app);
			}
		}
	}
	
	public static MMPushManager.MMNotification createNotification(Context ctx, Intent intent)
	{
		// The alert extra is used first, with "default" as the fallback. Unlike the SNS path, the
		// text is not URL-decoded.
		String message = intent.getExtras().getString("com.urbanairship.push.ALERT");
		
		if (message == null)
		{
			message = intent.getExtras().getString("default");
		}
		
		return new MMPushManager.MMNotification(System.currentTimeMillis(), message, false);
	}

	public static String getToken()
	{
		return PushManager.shared().getGcmId();
	}
}
