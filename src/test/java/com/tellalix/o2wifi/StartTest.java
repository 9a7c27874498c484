/*
 * Drives the app's start under Robolectric: the launcher activity starts SplashVideo2, whose video
 * ending, failing or being dismissed with Back leads to RegistrationCheckingActivity, which then
 * starts MapViewActivity and finishes. Each test reaches the splash through launchToSplash, then
 * takes one way out of it by calling the listeners held by the VideoView's shadow, as a device
 * would when the clip ends or errors.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.o2wifi.map.MapViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class StartTest extends O2TestBase {

	private SplashVideo2 launchToSplash() {
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		Intent splash = nextStarted();
		assertEquals(SplashVideo2.class.getName(), splash.getComponent().getClassName());
		return start(SplashVideo2.class, splash);
	}

	@Test public void launcherPlaysTheSplashVideoThenOpensTheMap() {
		SplashVideo2 splash = launchToSplash();
		assertTrue(MMApplication.isDebug());
		ShadowVideoView video = shadowOf(find(splash.getWindow().getDecorView(), VideoView.class));
		assertEquals("android.resource://uk.co.o2.android.wifi/raw/splashmdpi", video.getVideoPath());
		assertNull(nextStarted());
		// Nothing starts while the video plays, so the completion is fired by hand and the main
		// looper idled before the next started intent is read.
		video.getOnCompletionListener().onCompletion(null);
		idle();
		Intent checking = nextStarted();
		assertEquals(RegistrationCheckingActivity.class.getName(), checking.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		RegistrationCheckingActivity checker = start(RegistrationCheckingActivity.class, checking);
		assertEquals(MapViewActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(checker.isFinishing());
	}

	@Test public void eachFailingVideoStepsDownADensityUntilNoneIsLeft() {
		SplashVideo2 splash = launchToSplash();
		ShadowVideoView video = shadowOf(find(splash.getWindow().getDecorView(), VideoView.class));
		// The first error steps from the mdpi clip to ldpi without leaving the splash; a second
		// error, with no lower density left, moves on to the registration check.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals("android.resource://uk.co.o2.android.wifi/raw/splashldpi", video.getVideoPath());
		assertNull(nextStarted());
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(RegistrationCheckingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test public void backDismissesTheSplash() {
		SplashVideo2 splash = launchToSplash();
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(RegistrationCheckingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
