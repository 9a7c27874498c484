package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tellalix.HostTestRunner;
import com.tellalix.hybridexample.HybridExampleApplication;
import com.tellalix.hybridexample.HybridHost;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the hybrid example app against its stand-in site. Each test class runs in a JVM of its own
 * (see pom.xml), as the framework keeps its state in statics.
 */
@RunWith(HostTestRunner.class)
@Config(application = HybridExampleApplication.class)
public abstract class HybridServerTestBase {

	protected static final String SITE = "http://hybrid.example/";

	protected final HybridHost host = new HybridHost(RuntimeEnvironment.getApplication());

	@BeforeClass public static void startServers() throws Exception {
		StandInServer.start();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		assertTrue(HybridHost.waitFor(condition));
	}

	//Launches the app and waits for the page of each of its tabs
	protected void launchToPages(int tabs) throws InterruptedException {
		host.launch();
		waitFor(() -> host.activity.getFrags().size() == tabs && host.activity.getFrags().values().stream().allMatch(f -> HybridHost.page(f) != null));
	}

	//The page calls the bridge as its scripts do; gives the app's answer to that callback id
	protected String call(MMHybridFragment tab, String method, int callbackId, String... params) throws Exception {
		WebView web = tab.getVisibleWebView();
		String answer = "javascript:MVolveAppCallsManager.callback(" + callbackId + ",[";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "MVolveAppCallsManager:" + method + ":" + callbackId + ":"
			+ URLEncoder.encode(new JSONArray(Arrays.asList(params)).toString(), "UTF-8"));
		if (callbackId == 0) { return null; }
		waitFor(() -> String.valueOf(shadowOf(tab.getVisibleWebView()).getLastLoadedUrl()).startsWith(answer));
		String loaded = shadowOf(tab.getVisibleWebView()).getLastLoadedUrl();
		tab.getVisibleWebView().loadUrl("about:blank");
		return loaded.substring(answer.length(), loaded.length() - "]);".length());
	}

	protected MMHybridFragment tab(int index) {
		return host.activity.getFrags().values().stream().filter(f -> f.getMenuItemId() == index).findFirst().get();
	}

	private final long logStart = log().size();

	private static List<String> log() {
		try { return Files.readAllLines(Paths.get("target/standin.log")); }
		catch (java.io.IOException e) { return java.util.Collections.emptyList(); }
	}

	//How many times the site was asked for a path during this test
	protected long requests(String path) {
		List<String> log = log();
		return log.subList((int)logStart, log.size()).stream().filter(line -> line.startsWith("hybrid GET " + path)).count();
	}
}
