/*
 * Tests core services under Robolectric with CoreTestApplication: settings, strings, dialogs,
 * device data, the activity overlay, reachability, JSON documents and bitmap downloads. The
 * network tests start an HttpServer on a free local port. They then poll by sleeping and idling
 * the main looper until a callback sets a result or about five seconds pass. TestState.reset runs
 * after every test.
 */
package com.tellalix.mvolveappcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tellalix.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(HostTestRunner.class)
@Config(application = CoreTestApplication.class)
public class CoreServicesTest {

	@After public void tearDown() { TestState.reset(); }

	@Test public void settingsGiveTheDefaultWhenAbsentOrOfAnotherType() {
		MMApplication.setIntSetting("count", 3);
		MMApplication.setStringSetting("name", "x");
		assertEquals(3, MMApplication.getIntSetting("count", 0));
		assertEquals("x", MMApplication.getStringSetting("name", null));
		// count holds an int, so reading it as a long gives the default 7, as an absent key does
		// on the next line.
		assertEquals(7L, MMApplication.getLongSetting("count", 7L));
		assertTrue(MMApplication.getBooleanSetting("missing", true));
	}

	@Test public void localizedStringsAndTheApplicationName() {
		MMApplication app = MMApplication.getMMApplication();
		assertEquals("No notification", app.getLocalizedString("mvolveapppushEmpty", "default"));
		// An unknown key gives null, not the default passed in.
		assertNull(app.getLocalizedString("no_such_string", "default"));
		assertEquals("O2 Wifi", MMApplication.getMMApplicationName());
		assertEquals("Rate it now", new MMVoteInfos().getYesButtonLabel());
	}

	@Test public void dialogsShowCancelOnlyWithAPositiveCommand() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no title no dialog is shown at all.
		MMDialogBuilder.createDialog(activity, null, "message");
		assertNull(ShadowDialog.getLatestDialog());
		MMDialogBuilder.createDialog(activity, "title", "message");
		AlertDialog plain = (AlertDialog)ShadowDialog.getLatestDialog();
		// With no commands the Cancel button is hidden.
		assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		final boolean[] ran = {false, false};
		MMDialogBuilder.createDialog(activity, "title", "message", () -> ran[0] = true, () -> ran[1] = true);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Clicking Cancel and then idling the main looper runs the second command only.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ran[0]);
		assertTrue(ran[1]);
	}

	@Test @Config(qualifiers = "xhdpi") public void deviceDensityAndStoredLocale() {
		assertEquals(MMDevice.Density.xhdpi, MMDevice.getScreenDensity(RuntimeEnvironment.getApplication()));
		assertTrue(MMDevice.setLocale(RuntimeEnvironment.getApplication(), "fr_CA"));
		assertEquals("fr_CA", MMDevice.getLocale());
		// Setting the same locale again, as language and country, is expected to return false.
		assertFalse(MMDevice.setLocale(RuntimeEnvironment.getApplication(), "fr", "CA"));
		// At xhdpi one dp is two pixels, so 100 pixels are 50 dps.
		assertEquals(50, MMDevice.pixelsToDps(100));
	}

	@Test public void activityOverlayShowsOnceWithItsMessageAndGoes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout group = new FrameLayout(activity);
		activity.setContentView(group);
		MMActivityView.startActivityForViewGroup(group, "Searching");
		// A second start while the overlay shows adds nothing and keeps the first message.
		MMActivityView.startActivityForViewGroup(group, "Again");
		assertEquals(1, group.getChildCount());
		assertEquals(View.VISIBLE, group.findViewById(1000).getVisibility());
		assertEquals("Searching", ((TextView)group.findViewById(1001)).getText().toString());
		MMActivityView.stopActivityForViewGroup(group);
		assertNull(group.findViewById(1000));
	}

	@Test public void reachabilityChangesReachObserversAndTheApplication() {
		CoreTestApplication app = (CoreTestApplication)RuntimeEnvironment.getApplication();
		assertTrue(MMReachability.isInternetReachable());
		AtomicReference<Integer> seen = new AtomicReference<Integer>();
		MMReachability.addObserver((status, networks) -> seen.set(status));
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast, once the main looper runs it,
		// reaches both the observer and the application with NONE.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MMReachability.isInternetNotReachable());
		assertEquals(Integer.valueOf(MMReachability.NONE), seen.get());
		assertEquals(MMReachability.NONE, app.lastReachabilityStatus);
	}

	@Test public void jsonDocumentAnswersOnSuccessOnErrorBodyAndOnUnparsableBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /ok gives an object with a JSON null, /error gives an error body, and any other path
			// gives text that is no JSON.
			byte[] body = (path.equals("/ok") ? "{\"state\":\"new\",\"n\":null,\"data\":{\"id\":\"7\"}}" : path.equals("/error") ? "{\"error\":\"invalid_grant\"}" : "not json").getBytes("UTF-8");
			// Only /error answers with status 400.
			exchange.sendResponseHeaders(path.equals("/error") ? 400 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 let the system choose; the real port is read back here.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			MMJSONDocument ok = fetch(base + "/ok");
			assertEquals("new", ok.getString("state"));
			// getString gives "" both for a JSON null and for a missing key.
			assertEquals("", ok.getString("n"));
			assertEquals("", ok.getString("missing"));
			assertEquals("7", ok.getJSONObject("data").getString("id"));
			// A failing status hands the body on as the failure's message, and an unparsable body
			// fails with a JSONException.
			assertEquals("{\"error\":\"invalid_grant\"}", fetchFailure(base + "/error").getMessage());
			assertTrue(fetchFailure(base + "/bad") instanceof org.json.JSONException);
		}
		finally { server.stop(0); }
	}

	@Test public void aBitmapFromAHostThatCannotBeResolvedEndsInOnFailure() throws Exception {
		String failure = bitmapFailure("http://no-such-host.example/picture.png");
		// The failure text is also the assertion message, so a mismatch shows it.
		assertTrue(failure, failure.contains("UnknownHostException"));
	}

	// Decoded as a device decodes it, where data that is no image gives no bitmap
	@Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void aBitmapWhoseDataIsNoImageEndsInOnFailure() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "no picture here".getBytes("UTF-8");
			// The header claims a PNG, but the body cannot be decoded.
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try { assertTrue(bitmapFailure("http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png").contains("not an image")); }
		finally { server.stop(0); }
	}

	//The message the bitmap's download failed with, after it succeeded with none
	private static String bitmapFailure(String url) throws InterruptedException {
		// An array lets the anonymous callbacks write the result that the caller reads.
		final String[] failure = {null};
		MMBitmap.getBitmapFromURL(url, new MMBitmap.MMBitmapDocumentInterface() {
			@Override public void onSucess(Bitmap bitmap, byte[] imageData, String url) { failure[0] = "success with " + bitmap; }
			@Override public void onFailure(String message, String url) { failure[0] = message; }
		});
		// At most 200 rounds of 25 ms, about five seconds; if nothing arrives the result is the
		// string "null".
		for (int i = 0; i < 200 && failure[0] == null; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
		return String.valueOf(failure[0]);
	}

	/**
	 * Shared by fetch and fetchFailure: slot 0 holds the finished document, slot 1 the failure,
	 * and run clears both first.
	 */
	private static final Object[] result = new Object[2];

	private MMJSONDocument fetch(String url) throws InterruptedException {
		run(url);
		// fetch expects success and fetchFailure a failure, each asserting on the failure slot
		// before returning.
		assertNull(result[1]);
		return (MMJSONDocument)result[0];
	}

	private Throwable fetchFailure(String url) throws InterruptedException {
		run(url);
		assertNotNull(result[1]);
		return (Throwable)result[1];
	}

	private void run(String url) throws InterruptedException {
		result[0] = result[1] = null;
		final boolean[] done = {false};
		MMJSONDocument.createMMJSONDocument(url, new MMJSONDocument.MMJSONDocumentDelegate() {
			@Override public void didFinish(MMJSONDocument document) { result[0] = document; done[0] = true; }
			@Override public void didFail(MMJSONDocument document, Throwable t) { result[1] = t; done[0] = true; }
		});
		// The same five-second wait; the assertion then fails the test if neither callback came.
		for (int i = 0; i < 200 && !done[0]; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
		assertTrue(done[0]);
	}
}
