package com.tellalix.hybridexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.mvolveapphybrid.MMHybridActivity;
import com.tellalix.mvolveapphybrid.MMHybridFragment;
import com.tellalix.mvolveapphybrid.MMHybridSplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a hybrid app, as Android would do it: the launcher starts the app, its
 * splash screen and main activity come up, time passes while pages and files arrive, and the web
 * view reports each page it has shown as finished.
 */
public class HybridHost {

	public final Application app;
	public MMHybridSplashScreen splash;
	public MMHybridActivity activity;
	public ActivityController<MMHybridActivity> activityController;

	public HybridHost(Application app) {
		this.app = app;
	}

	//Launches the app: its splash screen, then its main activity under it
	public HybridHost launch() {
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		splash = Robolectric.buildActivity(MMHybridSplashScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent main = shadowOf(app).getNextStartedActivity();
		activityController = Robolectric.buildActivity(MMHybridActivity.class, main).setup();
		activity = activityController.get();
		return this;
	}

	//Lets time pass until the condition holds, at most about twenty seconds
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	//What the web view of a fragment shows, once it has been given a page
	public static String page(MMHybridFragment fragment) {
		WebView web = fragment.getVisibleWebView();
		return (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null) ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	//Once one of the fragment's web views has been given a page with that text, it tells that it has shown it
	public static void pageFinished(MMHybridFragment fragment, String text) throws InterruptedException {
		WebView[] shown = new WebView[1];
		if (!waitFor(() -> (shown[0] = webViewShowing(fragment.getView(), text)) != null)) { throw new AssertionError("No page with " + text); }
		shadowOf(shown[0]).getWebViewClient().onPageFinished(shown[0], shadowOf(shown[0]).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView webViewShowing(View view, String text) {
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView)view).getLastLoadDataWithBaseURL();
			return (data != null && data.data.contains(text)) ? (WebView)view : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			WebView found = webViewShowing(((ViewGroup)view).getChildAt(i), text);
			if (found != null) { return found; }
		}
		return null;
	}

	//The web view tells that it has shown its page
	public static void pageFinished(MMHybridFragment fragment) {
		WebView web = fragment.getVisibleWebView();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
