/*
 * On creation the service reads ANDROID_ID and the stored "phoneNumber", fills them into the URL
 * placeholders and sends a GET request. If the response body contains "SUCCESS", the service stops
 * itself. Any other body, a failed request or missing data posts runnable with a one-hour delay,
 * and runnable calls sendData again. onStartCommand returns START_STICKY, and onDestroy removes
 * any retry still pending.
 */
package com.tellalix.o2wifi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;

import java.net.URLEncoder;


/**
 * Sends the device id and phone number to the backend, retrying every hour until it succeeds.
 */
public class SendDataService extends Service {

	private String deviceID;
	private String phoneNumber;
	private String numPrefix;
	/**
	 * MYDEVICEID and PHONENUMBER are placeholders that sendData replaces in this field.
	 */
	private String url = "https://backend.example/pl/app/o2devid?devid=MYDEVICEID&msisdn=PHONENUMBER&devtype=Android";
	private String macadress = "";

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		
		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// instance's onCreate sends again.
		return START_STICKY;

	}

	/**
	 * The Handler is tied to the looper of the thread that creates the service, so the retries run
	 * on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			MMLog.e("", "call sendData");
			sendData();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		sendData();
	}
	
	private void sendData() {
		deviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		phoneNumber = Utils.getString(getApplicationContext(),
				"phoneNumber");

		if (!MMString.isEmpty(phoneNumber) && deviceID != null) {

			// Spaces are removed before URL-encoding, so for example "12 34" becomes "1234".
			url = url.replace("PHONENUMBER", URLEncoder.encode(phoneNumber.replace(" ", "")));
			url = url.replace("MYDEVICEID", deviceID);
			
			MMASIHTTPManager.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					Log.e("onSuccess", "content:" + content);
					// Success is judged by a substring match on the response body, not by the
					// status code.
					if (content.contains("SUCCESS")) {
						SendDataService.this.stopSelf();
					}else {
						// 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
						handler.postDelayed(runnable, 60 * 60 * 1000);
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					Log.e("onFailure", "content:" + content);
					handler.postDelayed(runnable, 60 * 60 * 1000);
				}
			});
		}else {
			handler.postDelayed(runnable, 60 * 60 * 1000);
		}
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			// Removes a pending retry so that runnable cannot call sendData after the service is
			// destroyed.
			handler.removeCallbacks(runnable);
		}
		super.onDestroy();
	}
}
