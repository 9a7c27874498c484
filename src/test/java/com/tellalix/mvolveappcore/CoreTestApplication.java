package com.tellalix.mvolveappcore;

import android.view.View;

import java.util.ArrayList;

/**
 * The smallest application on the core framework: a splash screen, then a main activity.
 */
public class CoreTestApplication extends MMApplication {

	public static class Splash extends MMAbstractSplashScreen {
		@Override public View createContentView() { return new View(this); }
	}

	public static class Main extends MMActivity {
	}

	public int lastReachabilityStatus = -1;

	@Override public Class<?> getSplashScreenActivityClass() { return Splash.class; }

	@Override public Class<?> getMainActivityClass() { return Main.class; }

	@Override public void reachabilityDidChange(int status, ArrayList<Integer> networks) { lastReachabilityStatus = status; }
}
