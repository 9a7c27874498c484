package com.tellalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.tellalix.o2wifi.O2TestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the app in its host, Robolectric, as Android would. It
 * launches the launcher activity of the manifest, then each activity that the app starts in turn,
 * printing each one's class and saving a PNG of its screen under target/screens/. It starts the
 * stand-in servers first, and hands the device location of the setting -Dlocation=latitude,longitude
 * (Covent Garden by default) to the LocationManager, as the device's GPS would.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test public void run() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		String[] setting = System.getProperty("location", "51.5117,-0.1240").split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(setting[0]));
		location.setLongitude(Double.parseDouble(setting[1]));
		ShadowLocationManager gps = shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		File screens = new File("target/screens");
		screens.mkdirs();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int step = 1; next != null && step <= 10; step++) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			gps.simulateLocation(location);
			for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
			System.out.println("Started: " + type.getName());
			if (!activity.isFinishing()) { save(activity, new File(screens, step + "-" + type.getSimpleName() + ".png")); }
			next = shadowOf(app).getNextStartedActivity();
			VideoView video = O2TestBase.find(activity.getWindow().getDecorView(), VideoView.class);
			if (next == null && video != null) {
				// The host's part: the video plays to its end, as it would on a device
				shadowOf(video).getOnCompletionListener().onCompletion(null);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	//Saves the activity's screen as a PNG
	public static void save(Activity activity, File file) throws Exception {
		file.getParentFile().mkdirs();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("  screen: " + file.getPath());
	}
}
