package com.tellalix.mvolveappcore;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: starts the application, which shows its splash screen and then its main activity.
 * A plain Activity, so that it is not counted among the application's activities.
 */
public class MMLauncherActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMApplication.getMMApplication().start(savedInstanceState);
		finish();
	}

}
