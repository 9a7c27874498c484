package com.tellalix.mvolveappcore;

import android.util.Log;

/**
 * Logging for the whole framework. Messages may be null, which android.util.Log refuses, so they
 * are passed through String.valueOf.
 */
public class MMLog {

	public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
	public static void d(String tag, String msg, Throwable t) { Log.d(tag, String.valueOf(msg), t); }
	public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
	public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
	public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
	public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
	public static void wtf(String tag, String msg) { Log.wtf(tag, String.valueOf(msg)); }

}
