/*
 * Checks the cache through its static API, restarting it between steps to see what outlives a
 * restart: permanent objects and files do, temporary entries do not. Timed optimizing is checked
 * against a day limit and a size limit by polling, and emptying is checked against the files on
 * disk.
 */
package com.tellalix.mvolveappcore;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.tellalix.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(HostTestRunner.class)
@Config(application = CoreTestApplication.class)
public class MMCacheTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After public void tearDown() { TestState.reset(); }

	/**
	 * TestState.reset cancels any running timer and restores the default limits first, so start
	 * begins as on a fresh launch.
	 */
	private void restart(int maxDays, int maxSize, int frequency) {
		TestState.reset();
		MMCache.start(context, maxDays, maxSize, frequency);
	}

	/**
	 * Polls up to 100 times, 50 ms apart, for about 5 seconds at most, then returns without
	 * failing; the assert after each call reports the failure.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) { Thread.sleep(50); }
	}

	@Test public void permanentEntriesSurviveARestartAndTemporaryOnesDoNot() throws Exception {
		assertNull(MMCache.getPermanentObject("list", "v1"));
		restart(7, MMCache.DEFAULT_CACHE_SIZE, 0);
		ArrayList<String> list = new ArrayList<String>();
		list.add("a");
		MMCache.putPermanentObject(list, "list", "v1");
		MMCache.putPermanentFile("file body".getBytes("UTF-8"), "file", "v1");
		MMCache.putTemporaryObject("temp", "temp");
		assertEquals("temp", MMCache.getTemporaryObject("temp"));
		// The version must match as well: v2 misses the entry that was put as v1.
		assertNull(MMCache.getPermanentObject("list", "v2"));

		restart(7, MMCache.DEFAULT_CACHE_SIZE, 0);
		assertEquals(list, MMCache.getPermanentObject("list", "v1"));
		assertEquals("file body", new String(Files.readAllBytes(new File(MMCache.getPermanentFile("file", "v1")).toPath()), "UTF-8"));
		assertNull(MMCache.getTemporaryObject("temp"));
	}

	@Test public void optimizeRunsOnItsTimerAgainstTheGivenDaysAndSize() throws Exception {
		// A frequency of 100 turns on the timed optimizing, which the other tests leave off by
		// passing 0.
		restart(2, MMCache.DEFAULT_CACHE_SIZE, 100);
		MMCache.putPermanentFile(new byte[10], "old", "v");
		MMCache.putPermanentFile(new byte[10], "new", "v");
		// Backdated by 3 days, the file is past the 2-day limit, while the new file stays inside
		// it.
		new File(MMCache.getPermanentFile("old", "v")).setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		waitFor(() -> MMCache.getValueForKey("old") == null);
		assertNull(MMCache.getValueForKey("old"));
		assertNotNull(MMCache.getPermanentFile("new", "v"));

		// The limit of 50 is set against a single 100-byte file, which goes over it on its own.
		restart(7, 50, 100);
		MMCache.putPermanentFile(new byte[100], "big", "v");
		// The File is taken now, since the path lookup returns null once the entry is gone.
		File big = new File(MMCache.getPermanentFile("big", "v"));
		waitFor(() -> !big.exists() && MMCache.getValueForKey("big") == null);
		assertFalse(big.exists());
		assertNull(MMCache.getValueForKey("big"));
	}

	@Test public void anImageReadsBackFromTheTemporaryCacheAndAStreamIsCachedWhole() throws Exception {
		restart(7, MMCache.DEFAULT_CACHE_SIZE, 0);
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		MMCache.putImage(bitmap, "image", "v");
		assertSame(bitmap, MMCache.getTemporaryImage("image"));
		// The file holds "file body" only if both streams are read to their end.
		MMCache.putPermanentFile(new SequenceInputStream(new ByteArrayInputStream("file ".getBytes("UTF-8")), new ByteArrayInputStream("body".getBytes("UTF-8"))), "stream", "v");
		assertEquals("file body", new String(Files.readAllBytes(new File(MMCache.getPermanentFile("stream", "v")).toPath()), "UTF-8"));
	}

	@Test public void emptyingRemovesTheFiles() throws Exception {
		restart(7, MMCache.DEFAULT_CACHE_SIZE, 0);
		MMCache.putPermanentFile(new byte[100], "file", "v");
		File file = new File(MMCache.getPermanentFile("file", "v"));
		assertTrue(file.exists());
		MMCache.empty();
		assertFalse(file.exists());
		assertNull(MMCache.getPermanentFile("file", "v"));
	}
}
