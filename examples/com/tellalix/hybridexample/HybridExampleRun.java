/*
 * Drives the hybrid example under Robolectric from launch to its home screen: it starts the
 * server, launches the app through HybridHost and saves the splash screen, waits until all three
 * tab fragments hold a page, reports each page as finished, then lets five seconds of main-looper
 * time pass before saving the main activity.
 */
package com.tellalix.hybridexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalix.AppRun;
import com.tellalix.HostTestRunner;
import com.tellalix.mvolveapphybrid.MMHybridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/**
 * Runs the hybrid example (README) up to its first page: the splash screen while the app fetches
 * its configuration, scripts and pages, then one screen per tab; each is saved as a PNG under
 * target/screens/.
 */
@RunWith(HostTestRunner.class)
@Config(application = HybridExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HybridExampleRun {

	@Test public void run() throws Exception {
		StandInServer.start();
		HybridHost host = new HybridHost(RuntimeEnvironment.getApplication()).launch();
		save(host.splash, "hybrid-1-splash");
		// Polls through HybridHost.waitFor, for at most 200 rounds; if the condition never holds
		// the run goes on, and the lines printed below show which tab has no page.
		HybridHost.waitFor(() -> host.activity.getFrags().size() == 3 && host.activity.getFrags().values().stream().allMatch(f -> HybridHost.page(f) != null));
		for (MMHybridFragment fragment : host.activity.getFrags().values()) {
			System.out.println("Tab " + fragment.getMenuItemId() + ": " + (HybridHost.page(fragment) == null ? "no page" : "page shown"));
		}
		// Robolectric's web view never finishes loading by itself, so each fragment's visible web
		// view is told its page finished; the idle that follows lets the app react before the
		// splash is checked.
		for (MMHybridFragment fragment : host.activity.getFrags().values()) { HybridHost.pageFinished(fragment); }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		System.out.println("Splash finished: " + host.splash.isFinishing());
		save(host.activity, "hybrid-2-home");
	}

	private static void save(Activity activity, String name) throws Exception {
		System.out.println("Started: " + activity.getClass().getName());
		AppRun.save(activity, new File("target/screens/" + name + ".png"));
	}
}
