/*
 * Checks how links to large files are handled: a video or PDF fetched ahead by the bridge's load
 * is opened from its cached file, while pictures and packages are handed to the download manager.
 * A finished package download is followed by an install request for the file it was saved as.
 */
package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.tellalix.hybridexample.HybridHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class HybridFilesServerTest extends HybridServerTestBase {

	/**
	 * Passes the URL to the web view's client as if a link were tapped, and returns the next
	 * activity the host activity started, or null.
	 */
	private Intent tap(MMHybridFragment tab, String url) {
		WebView web = tab.getVisibleWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test public void largeFilesAreFetchedIntoTheCacheAndDocumentsDownloadedThenOpened() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0);
		HybridHost.pageFinished(home, "Hybrid example");

		// A video fetched ahead is then played from the cache
		assertEquals("0,'Success'", call(home, "MVolveAppCallsWeb.load", 1, SITE + "clip.mp4"));
		// getPath maps the URL into the cache and getLocalPath turns that into a file path; the
		// intent points at that file.
		String clip = MMWebPageCache.getLocalPath(MMWebPageCache.getPath(SITE + "clip.mp4"));
		assertTrue(new File(clip).length() > 0);
		Intent play = tap(home, SITE + "clip.mp4");
		assertEquals("file://" + clip, play.getDataString());
		assertEquals("video/*", play.getType());
		assertEquals("0,'Success'", call(home, "MVolveAppCallsWeb.load", 2, SITE + "guide.pdf"));
		String guide = MMWebPageCache.getLocalPath(MMWebPageCache.getPath(SITE + "guide.pdf"));
		assertTrue(new File(guide).isFile());
		Intent open = tap(home, SITE + "guide.pdf");
		assertEquals("file://" + guide, open.getDataString());
		assertEquals("application/pdf", open.getType());
		assertTrue(call(home, "MVolveAppCallsWeb.load", 3, SITE + "missing.pdf").startsWith("1,'"));

		// Pictures and packages go to the download manager; a package whose name is taken is saved,
		// and installed, under a new one
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Because app.apk already exists, the package must be saved as app(1).apk.
		downloadsDir.mkdirs();
		new File(downloadsDir, "app.apk").createNewFile();
		tap(home, SITE + "img/wallpaper.jpg");
		tap(home, SITE + "app.apk");
		DownloadManager downloads = (DownloadManager)host.app.getSystemService(Context.DOWNLOAD_SERVICE);
		// There are two requests, in the order they were tapped.
		assertEquals(2, shadowOf(downloads).getRequestCount());
		assertEquals(SITE + "img/wallpaper.jpg", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
		assertEquals(SITE + "app.apk", shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
		// The download is marked as done and announced with its download id, which sets off the
		// install.
		shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(shadowOf(downloads).getRequest(1)).getId()));
		Intent[] installed = new Intent[1];
		// Each poll drains every activity started for a result, keeping the one whose type is a
		// package archive.
		waitFor(() -> {
			for (ShadowActivity.IntentForResult started; (started = shadowOf(host.activity).getNextStartedActivityForResult()) != null; ) {
				if ("application/vnd.android.package-archive".equals(started.intent.getType())) { installed[0] = started.intent; }
			}
			return installed[0] != null;
		});
		assertEquals(Uri.fromFile(new File(downloadsDir, "app(1).apk")), installed[0].getData());
	}
}
