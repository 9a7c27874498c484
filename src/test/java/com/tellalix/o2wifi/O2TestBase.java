/*
 * The @Before step takes the running O2Application, clears the statics that outlive a test, starts
 * the app and drains the activity launches queued by that start; @After clears the statics again.
 * Subclasses use the helpers to start activities, go offline, run the main looper, poll for
 * asynchronous results, read the server log and search a view tree.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tellalix.mvolveappcore.TestState;
import com.tellalix.mvolveapprater.MMVoteManager;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tellalix.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's own application, O2Application, started as its launcher starts it (so that, as
 * on a debuggable build, the app calls the named hosts), with the framework's statics cleared
 * around each test.
 */
@RunWith(HostTestRunner.class)
public abstract class O2TestBase {

	protected O2Application app;

	@Before public void startApp() throws Exception {
		app = (O2Application)RuntimeEnvironment.getApplication();
		resetStatics();
		// Statics are reset before start(), so the app starts from a clean state instead of what
		// the previous test left.
		app.start();
		// Drains every queued activity intent, so later nextStarted() calls see only what the test
		// itself caused.
		while (nextStarted() != null) { }
	}

	@After public void clearStatics() throws Exception {
		resetStatics();
	}

	private static void resetStatics() throws Exception {
		TestState.reset();
		HotSpotInfoActivity.recentlyViewed.clear();
		// Clears every non-final static of MMVoteManager by reflection: int fields to 0, boolean
		// fields to false and all others to null.
		for (Field field : MMVoteManager.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) { continue; }
			field.setAccessible(true);
			Class<?> type = field.getType();
			field.set(null, type == int.class ? (Object)0 : type == boolean.class ? (Object)false : null);
		}
	}

	protected void offline() {
		// A null active network is how the app is made to see no connection.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	//Idles the main looper until the condition holds, while other threads work
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 800 times, 25 ms apart, for about 20 seconds in all, idling the main looper
		// each round so posted results land; the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
		assertTrue(condition.getAsBoolean());
	}

	//What the stand-in servers did, one line each
	protected static List<String> standInLog() {
		// The path is relative to the working directory the tests run in.
		try { return Files.readAllLines(Paths.get("target/standin.log")); }
		catch (IOException e) { throw new UncheckedIOException(e); }
	}

	/**
	 * Depth-first search: returns the view itself if it matches, else the first match among its
	 * descendants in child order, or null when there is none.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) { return type.cast(view); }
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null) { return found; }
			}
		}
		return null;
	}
}
