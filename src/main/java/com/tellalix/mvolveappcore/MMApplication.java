package com.tellalix.mvolveappcore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Custom application completely managed by mvolve.
 * 
 * This class is generic and must be extended to be completely setup.
 */
public abstract class MMApplication extends Application {
	
	//Storage
	protected static final String LAUNCHES = "MMApplication_Launches";
	
	//Analytics
	protected static final String ANALYTICS_OS = "Android_";
	/**
	 * These prefixes are joined with a value to form analytics event names, for example SDK 19
	 * gives "Android_19", and a model "A B" gives "Device_A_B".
	 */
	protected static final String ANALYTICS_DEVICE = "Device_";
	protected static final String ANALYTICS_VERSION = "Version_";
	
	//Unique instanceof application
	protected static MMApplication _MMApplication 	= null;
	
	//List of loaded activities
	protected static ArrayList<Activity> 	_activities 	= new ArrayList<Activity>();
	
	//Internal state of the application
	protected static boolean 	_debug 			= false;
	protected static boolean	_launched 		= false;
	
	//Internal splash screen activity
	protected MMAbstractSplashScreen _MMSplashScreenActivity = null;
	
	//Setting the initial bundle shared with the main activity
	protected Bundle _receivedBundle = null;
	
	/**
	 * Protected constructor 
	 */
	protected MMApplication() {
		super();
		// The instance the system constructs becomes the static singleton. Every static accessor
		// below dereferences it, so none of them work before this constructor has run.
		_MMApplication = this;
	}
	
	/**
	 * Internal initialization of push
	 */
	protected void installPush() {
		MMPushInfos pushinfos = getPushInfos();
		//Start push if enabled
		if (pushinfos != null && pushinfos.isPushEnabled()) {
			// The push module is reached only by its class name, so core builds without it. Any
			// failure is logged and never thrown.
			try { MMReflection.invoke("com.tellalix.mvolveapppush.MMPushManager","start"); }
			catch (Exception e) { MMLog.e(MMApplication.class.getName(),"MMPushManager initialization failed",e); }
		}
	}

	/**
	 * Closing the application whatever the state really is
	 */
	public void exit() {
		// A copy, taken on the calling thread, is iterated because onActivityDestroyed removes
		// entries from the live list.
		final ArrayList<Activity> aa = new ArrayList<Activity>(getActivities());
		new Thread(new Runnable() {
			public void run() {
				for (Activity a : aa) { if (!a.isFinishing()) { a.finish(); } }
			} 
		}).start();
	}
	
	/**
	 * Static method to exit from anywhere
	 */
	public static void exitApplication() {
		MMApplication.getMMApplication().exit();
	}
	
	/**
	 * Starting the application
	 */
	public void start() {
		//With empty bundle
		start(null); 
	}
	
	/**
	 * Starting the application with a bundle
	 */	
	public void start(Bundle savedInstanceState) {
		//Store bundle before the main activity can be loaded: without a splash screen it is at once
		_receivedBundle = savedInstanceState;
		//First launch the splashscreen
		try { startActivity(getSplashScreenActivityClass()); }
		catch (Exception e) { MMLog.e("Splashscreen Launch",""+e.getMessage()); /*This can happen if the splashscreen is not set*/ didDismissSplashScreen(); }
		//And start the application
		_debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; 
		_launched = true;
		//Store the number of launches
		int nb = getMMApplicationDefaultSharedPreferences().getInt(LAUNCHES,0);
		// The launch count includes the current launch, and commit() writes it synchronously.
		getMMApplicationDefaultSharedPreferences().edit().putInt(LAUNCHES,(nb+1)).commit();
		//Cache
		MMCache.start(this,getCacheDays(),getCacheMaxSize(),getCacheOptimizeFrequency());
		
		//Analytics
		if (getAnalyticsInfos()!=null) {
			// Analytics is loaded by reflection. Any exception skips the remaining events. The
			// version falls back to "0" when package info is missing.
			try {
				Class<?>[] analyticsTypes = {String.class,HashMap.class};
				Class<?> class_analytics = MMReflection.load("com.tellalix.mvolveappanalytics.MMAnalyticsManager");
				MMReflection.invoke(class_analytics,"start");
				//Adding device type and android version to analytics
				MMReflection.invoke(class_analytics,"logEvent",analyticsTypes,new Object[] { ANALYTICS_OS+Build.VERSION.SDK_INT,null });
				MMReflection.invoke(class_analytics,"logEvent",analyticsTypes,new Object[] { ANALYTICS_DEVICE+Build.MODEL.replace(" ","_"),null });
				MMReflection.invoke(class_analytics,"logEvent",analyticsTypes,new Object[] { ANALYTICS_VERSION+getMMApplicationInfosBundleVersion(),null });
			}
			catch (Exception e) { MMLog.e(MMApplication.class.getName(),"Analytics initialization failed",e); }
		}
		
		//Start vote
		if (getVoteInfos()!=null) {
			try { MMReflection.invoke(MMReflection.load("com.tellalix.mvolveapprater.MMVoteManager"),"start"); }
			catch (Exception e) { MMLog.e(MMApplication.class.getName(),"Vote initialization failed",e); }
		}
		//Start push
		installPush();
 	}
	
	/**
	 * Stopping the application
	 */
	public void stop() {
		//Unregistering all custom broadcast listeners
		MMBroadcastManager.unregisterAllReceivers(MMApplication.getMMApplication());
		//Analytics
		if (getAnalyticsInfos()!=null) {
			// Mirrors the reflective start in start(). Failures are only logged.
			try { MMReflection.invoke("com.tellalix.mvolveappanalytics.MMAnalyticsManager","stop");	}
			catch (Exception e) { MMLog.e(MMApplication.class.getName(),"Analytics finalization failed",e); }
		}
		//Stop vote
		if (getVoteInfos()!=null) {
			try { MMReflection.invoke("com.tellalix.mvolveapprater.MMVoteManager","stop"); }
			catch (Exception e) { MMLog.e(MMApplication.class.getName(),"Vote finalization failed",e); }
		}
	}

	@Override protected void finalize() {
		//Do nothing
	}
	
	//Do nothing more than the default
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//Do nothing
	@Override public void onCreate() {
		super.onCreate(); 
	}
	
	//Empty the temporary cache on low memory
	@Override public void onLowMemory() {
		// The temporary cache is emptied before the default low-memory handling runs.
		MMCache.emptyTemporary();
		super.onLowMemory();
	}

	//Never call onTerminate on Android, called here for completion
	@Override public void onTerminate() {
		super.onTerminate();
	}
	
	//Utility method to get the MMApplication object from anywhere
	public static MMApplication getMMApplication() {
		return _MMApplication;
	}
	
	//Get the application context
	public static Context getMMApplicationContext() {
		return getMMApplication().getApplicationContext();
	}
	
	//Get the application shared preferences
	public static SharedPreferences getMMApplicationDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getMMApplicationContext());
	}
	
	//Get the application resources
	public static Resources getMMApplicationResources() {
		return getMMApplication().getResources();
	}
	
	//Get the application package manager
	public static PackageManager getMMApplicationPackageManager() {
		return getMMApplication().getPackageManager();
	}
	
	//Get application name
    public static String getMMApplicationName() {
        Resources res = getMMApplicationResources();
        // The name is resolved at runtime. A missing "app_name" gives id 0, which makes getString
        // throw Resources.NotFoundException.
        return getMMApplicationResources().getString(res.getIdentifier("app_name", "string", getMMApplicationPackageName()));
    }
	
	//Get the application package name
	public static String getMMApplicationPackageName() {
		return getMMApplication().getPackageName();
	}
	
	//Saving a boolean setting
	public static void setBooleanSetting(String key,boolean value) {
		// Every setter commits synchronously and swallows exceptions. Every getter returns the
		// caller's default when reading throws, for example a ClassCastException when the stored
		// value has another type.
		try { getMMApplicationDefaultSharedPreferences().edit().putBoolean(key, value).commit(); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	//Getting a boolean setting
	public static boolean getBooleanSetting(String key,boolean value) {
		try { value = getMMApplicationDefaultSharedPreferences().getBoolean(key, value); }
		catch (Exception e) { e.printStackTrace(); }
		return value;
	}
	
	//Saving a float setting
	public static void setFloatSetting(String key,float value) {
		try { getMMApplicationDefaultSharedPreferences().edit().putFloat(key, value).commit(); }
		catch (Exception e) { e.printStackTrace(); }
    }
	
	//Getting a float setting
    public static float getFloatSetting(String key,float value) {
    	try { value = getMMApplicationDefaultSharedPreferences().getFloat(key, value); }
		catch (Exception e) { e.printStackTrace(); }
		return value;
    }
    
    //Saving an int setting
    public static void setIntSetting(String key,int value) {
		try { getMMApplicationDefaultSharedPreferences().edit().putInt(key, value).commit(); }
		catch (Exception e) { e.printStackTrace(); }
    }
    
    //Getting an int setting
    public static int getIntSetting(String key,int value) {
    	try { value = getMMApplicationDefaultSharedPreferences().getInt(key, value); }
		catch (Exception e) { e.printStackTrace(); }
		return value;
    }

    //Saving a long setting
    public static void setLongSetting(String key,long value) {
		try { getMMApplicationDefaultSharedPreferences().edit().putLong(key, value).commit(); }
		catch (Exception e) { e.printStackTrace(); }
    }
    
    //Getting a long setting
    public static long getLongSetting(String key,long value) {
    	try { value = getMMApplicationDefaultSharedPreferences().getLong(key, value); }
		catch (Exception e) { e.printStackTrace(); }
		return value;
    }
    
    //Saving a string setting
	public static void setStringSetting(String key,String value) {
		try { getMMApplicationDefaultSharedPreferences().edit().putString(key, value).commit(); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	//Getting a string setting
	public static String getStringSetting(String key,String value) {
		try { value = getMMApplicationDefaultSharedPreferences().getString(key, value); }
		catch (Exception e) { e.printStackTrace(); }
		return value;
	}
	
	//Saving a string set setting
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setStringSetSetting(String key,Set<String> values) {
		try { getMMApplicationDefaultSharedPreferences().edit().putStringSet(key, values).commit(); }
		catch (Exception e) { e.printStackTrace(); }
	}

	//Getting a string set setting
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Set<String> getStringSetSetting(String key,Set<String> values) {
		try { values = getMMApplicationDefaultSharedPreferences().getStringSet(key, values); }
		catch (Exception e) { e.printStackTrace(); }
		return values;
	}

	//Try to get the application bundle version or a minimal value
	public static String getMMApplicationInfosBundleVersion() {
		PackageInfo pinfo = getMMApplicationPackageInfo();
		// Falls back to "0" when the package info cannot be read.
		return (pinfo!=null) ? pinfo.versionName : "0"; 
	}
	
	//Try to get the application infos through application manager
	public static ApplicationInfo getMMApplicationInfo() {
		MMApplication app = getMMApplication();
		ApplicationInfo applicationInfo = null;
		try { applicationInfo = app.getPackageManager().getApplicationInfo(getMMApplicationPackageName(),0); }
		catch (PackageManager.NameNotFoundException e) { MMLog.e("MMApplication","getMMApplicationInfo",e); }
		return applicationInfo;
	}
	
	//Try to get the package infos through package manager
	public static PackageInfo getMMApplicationPackageInfo() {
		MMApplication app = getMMApplication();
		PackageInfo packageInfo = null;
		try { packageInfo = app.getPackageManager().getPackageInfo(getMMApplicationPackageName(),0); }
		catch (PackageManager.NameNotFoundException e) { MMLog.e("MMApplication","getMMApplicationPackageInfo",e); }
		return packageInfo;
	}
	
	//Cache 
	public int getCacheDays() { return MMCache.DEFAULT_CACHE_DAYS; }
	public int getCacheMaxSize() { return MMCache.DEFAULT_CACHE_SIZE; }
	public int getCacheOptimizeFrequency() { return MMCache.DEFAULT_CACHE_OPTIMIZE_FREQUENCY; };

	/**
	 * Returns Whether the mvolveapp application is built in Debug mode or not
	 */
	public static boolean isDebug() {
		return _debug;
	}

	/**
	 * Returns Whether this is a first launch (bootstrap) event... Indicator of a first install if true...
	 */
	public static boolean isFirstLaunch() {
		// start() has already counted the current launch, so the first launch reads 1 and gives
		// true, and the second reads 2 and gives false. Before start() has run the count is 0,
		// which also gives true.
		return (getMMApplicationDefaultSharedPreferences().getInt(LAUNCHES,0) < 2);
	}
	
	
	/**
	 * Returns Whether this application is already launched/running or not 
	 */
	public static boolean isLaunched() {
		return _launched;
	}

	/**
	 * Returns localized string, or null if the lookup fails
	 */
	public String getLocalizedString(String idString, String defaultString) {
		try {
			// An unknown name resolves to id 0, so getString throws and null is returned instead
			// of defaultString.
			String res = this.getString(getResources().getIdentifier(idString, "string", getMMApplicationPackageName()));
			if (res!=null) { defaultString = res; }
		}
		catch (Exception e) { e.printStackTrace(); defaultString = null; }
		return defaultString;
	}
	
	//Overwrite this method to get the class to do the starting motion
	public Class<?> getSplashScreenActivityClass() {
		//SplashScreen set to null by default
		return null;
	}
	
	//Overwrite this method to get the splash screen activity
	public MMAbstractSplashScreen getSplashScreenActivity() {
		return _MMSplashScreenActivity;
	}
	
	//Overwrite this method to get the class to do the main launch motion
	public abstract Class<?> getMainActivityClass();
	
	/**
	 * Called when splash screen is dismissed
	 */
	public void didDismissSplashScreen() {
		// Called when the splash is dismissed. start() also calls it directly when launching the
		// splash throws, as happens with the default null splash class, where startActivity(Class)
		// fails on activity.getName().
		startMainActivity();
	}

	//Get the list of loaded activities
	public final ArrayList<Activity> getActivities() {
		return _activities;
	}

	//Get the number of loaded activities
	public final int getActivitiesCount() {
		return _activities.size();
	}
	
	//Call an activity of custom activity's class
	public void startActivity(Class<?> activity) {
		MMLog.e("MMApplication","startActivity: "+activity.getName());
		Intent intent = new Intent(this,activity);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Start main activity... with all custom parameters included also
	 */
	public void startMainActivity() {
		Intent intent = new Intent(this, getMainActivityClass());
		// The extras come from the bundle passed to start(Bundle), when there is one.
		if (_receivedBundle!=null) { intent.putExtras(_receivedBundle); }
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	//Internal management of activity creation... 
	public void onActivityCreated(Activity activity) {
		// The match is on the exact class, so subclasses of the splash class do not match. The
		// cast requires the splash class to extend MMAbstractSplashScreen.
		if (activity.getClass() ==  getSplashScreenActivityClass()) {
			//Set this as the splash screen activity
			_MMSplashScreenActivity = (MMAbstractSplashScreen) activity;
			//Here specific
			activity.overridePendingTransition(R.anim.mvolveappcore_fadein,R.anim.mvolveappcore_fadeout);
		} else {
			//Standard transition
			activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
		//Saving the activity in the current activities list
		_activities.add(activity);
		//First activity triggers the vote rate use
		if (getActivitiesCount()==1) {
			// This runs whenever the count becomes 1, including when a new activity appears after
			// all earlier ones were destroyed.
			if (getVoteInfos()!=null) {
				try {
					Class<?>[] voteTypes = {Context.class,boolean.class}; 
					MMReflection.invoke("com.tellalix.mvolveapprater.MMVoteManager","rateUse",voteTypes,new Object[] {activity,true});
				}
				catch (Exception e) { MMLog.e(MMApplication.class.getName(),"Vote rate use failed",e); }
			}
		}
	}

	//Internal management of activity destruction... In the call back
	public void onActivityDestroyed(Activity activity) {
		// Emptying the list calls stop(). A later activity does not rerun start().
		_activities.remove(activity);
		//Stop the application when the last activity is gone
		if (getActivitiesCount() == 0) {
			stop();
		}
		MMLog.i("MMApplication","onActivityDestroyed ["+activity.getClass()+"]");
	}

	//Internal management of activity pause
	public void onActivityPaused(Activity activity) {
		MMLog.i("MMApplication","onActivityPaused ["+activity.getClass()+"]");
	}

	//Internal management of activity restart
	public void onActivityRestarted(Activity activity) {
		MMLog.i("MMApplication","onActivityRestarted ["+activity.getClass()+"]");
	}

	//Internal management of activity stop
	public void onActivityStopped(Activity activity) {
		MMLog.i("MMApplication","onActivityStopped ["+activity.getClass()+"]");
	}

	//Internal management of activity start
	public void onActivityStarted(Activity activity) {
		MMLog.i("MMApplication","onActivityStarted ["+activity.getClass()+"]");
	}

	//Internal management of activity resume
	public void onActivityResumed(Activity activity) {
		MMLog.i("MMApplication","onActivityResumed ["+activity.getClass()+"]");
	}

	//Setting the activity view fade period
	public int getActivityViewFadePeriod() {
		// Used as milliseconds by Animation.setDuration.
		return 100;
	}
	
	//Setting the activity view background color
	public int getActivityViewBackgroundColor() {
		return Color.BLACK;
	}
	
	//Setting the fade period for the SplashScreen
	public int getSplashScreenFadePeriod() {
		return 100;
	}
	
	//Setting the mediaplayer background color
	public int getMediaPlayerBackgroundColor() {
		return Color.BLACK;
	}
	
	//Setting the splash screen background color
	public int getSplashScreenBackgroundColor() {
		return Color.BLACK;
	}

	//Setting the timeout for the SplashScreen, in seconds
	public int getSplashScreenTimeout() {
		// Given in seconds. The splash screen multiplies it by 1000.
		return 5;
	}
	
	/**
	 * Called when network reachability changes
	 */
	public static void applicationReachabilityDidChange(int status,ArrayList<Integer> networks) {
		getMMApplication().reachabilityDidChange(status,networks);
	}
	
	//Empty method
	public void reachabilityDidChange(int status,ArrayList<Integer> networks) {
		//Do nothing by default
	}
	
	//Get the analytics infos - Could be null...
	public MMAnalyticsInfos getAnalyticsInfos() {
		return null;
	}
	
	//Get the push infos - Could be null...
	public MMPushInfos getPushInfos() {
		return null;
	}
	
	/**
	 * Called each time a notification is received...
	 * @param context the current application context
	 * @param intent intent received from notification
	 */
	public void onNotificationReceived(Context context,Intent intent) {
		//Nothing, empty for overriding
	}
	
	/**
	 * Getting a condition for vote activation 
	 */
	public boolean isVoteEnabled() { return false; };
	
	//Get the vote infos - Could be null...
	public MMVoteInfos getVoteInfos() {
		// Returns a new instance on each call, and is non-null only while isVoteEnabled() is true.
		return (isVoteEnabled()) ? new MMVoteInfos() : null;
	}
	
}
