package com.tellalix.mvolveappcore;

/**
 * Clears what the framework keeps in statics, which outlive a test in Robolectric's sandbox.
 */
public class TestState {

	public static void reset() {
		MMApplication._activities.clear();
		MMApplication._debug = false;
		MMApplication._launched = false;
		if (MMCache._timer != null) { MMCache._timer.cancel(); }
		MMCache._context = null;
		MMCache._maxDays = MMCache.DEFAULT_CACHE_DAYS;
		MMCache._maxSize = MMCache.DEFAULT_CACHE_SIZE;
		MMReachability._observers.clear();
		MMBroadcastManager._receivers.clear();
	}

	//As a build that is, or is not, debuggable
	public static void setDebug(boolean debug) {
		MMApplication._debug = debug;
	}
}
