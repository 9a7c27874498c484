// Stand-in for the Urban Airship library (com.urbanairship), which no registry serves; the push
// service behind it is not rebuilt. The options an app takes off with.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String gcmSender;
	public boolean richPushEnabled;
	public String transport;
	public String developmentAppKey;
	public String developmentAppSecret;
	public int developmentLogLevel;
	public String productionAppKey;
	public String productionAppSecret;
	public int productionLogLevel;
	public boolean inProduction;

	//The defaults; this stand-in reads no configuration file
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
