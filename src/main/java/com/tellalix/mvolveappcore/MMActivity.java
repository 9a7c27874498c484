package com.tellalix.mvolveappcore;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

@SuppressWarnings("deprecation")
/**
 * This class is an internal class only and must not be used without caution !
 */
public abstract class MMActivity extends FragmentActivity {
	//Open a link
	public static String OPEN_NEW_LINK = "OPEN_NEW_LINK";

	/**
	 * The stored locale is applied before super.onCreate, so that everything created afterwards
	 * uses it. A null locale leaves the system default in place.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		String language = MMDevice.getLocale();
		if (language != null) {
			MMDevice.setLocale(getApplicationContext(), language);
		}
		super.onCreate(savedInstanceState);
		//Add this activity to the list of loaded activities
		MMApplication.getMMApplication().onActivityCreated(this);
	}

	/**
	 * The activity is unregistered first. When this was the last registered activity, the
	 * application's stop() runs before super.onDestroy.
	 */
	@Override protected void onDestroy() {
		//Remove this activity from the list of loaded activities
		MMApplication.getMMApplication().onActivityDestroyed(this);
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
		MMApplication.getMMApplication().onActivityPaused(this);
	}

	@Override protected void onRestart() {
		super.onRestart();
		MMApplication.getMMApplication().onActivityRestarted(this);
	}

	@Override protected void onResume() {
		super.onResume();
		MMApplication.getMMApplication().onActivityResumed(this);
	}

	@Override protected void onStop() {
		super.onStop();
		MMApplication.getMMApplication().onActivityStopped(this);
	}

	@Override protected void onStart() {
		super.onStart();
		MMApplication.getMMApplication().onActivityStarted(this);
	}

}
