package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.assertTrue;

import com.tellalix.HostTestRunner;
import com.tellalix.hybridexample.HybridExampleApplication;
import com.tellalix.hybridexample.HybridHost;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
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
