// Stand-in for the Urban Airship library: take-off keeps the application and its options.
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static Application application;
	private static AirshipConfigOptions options;

	public static void takeOff(Application app, AirshipConfigOptions airshipConfigOptions) {
		application = app;
		options = airshipConfigOptions;
	}
}
