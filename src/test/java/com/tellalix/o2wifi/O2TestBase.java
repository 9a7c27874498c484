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

import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.TestState;
import com.tellalix.mvolveapprater.MMVoteManager;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's own application, O2Application, with the framework's statics cleared around
 * each test and its cache started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class O2TestBase {

	protected O2Application app;

	@Before public void startApp() throws Exception {
		app = (O2Application)RuntimeEnvironment.getApplication();
		resetStatics();
		MMCache.start(app);
	}

	@After public void clearStatics() throws Exception {
		resetStatics();
	}

	private static void resetStatics() throws Exception {
		TestState.reset();
		HotSpotInfoActivity.recentlyViewed.clear();
		for (Field field : MMVoteManager.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) { continue; }
			field.setAccessible(true);
			Class<?> type = field.getType();
			field.set(null, type == int.class ? (Object)0 : type == boolean.class ? (Object)false : null);
		}
	}

	protected void offline() {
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
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
		assertTrue(condition.getAsBoolean());
	}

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
