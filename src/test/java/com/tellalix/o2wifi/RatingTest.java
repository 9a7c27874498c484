/*
 * Simulates whole uses of the app (launcher, then splash setup, then destroy) and checks when
 * MMVoteManager shows the rating dialog and what each button stores. The MMVoteManager statics
 * cleared by O2TestBase give each test a fresh count of uses.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLauncherActivity;
import com.tellalix.mvolveapprater.MMVoteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;

public class RatingTest extends O2TestBase {

	//One use of the app: launched, its splash shown, then closed
	private AlertDialog use() {
		// Resetting first means a null result shows this use raised no dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MMLauncherActivity.class).create();
		// The splash is built from the intent the launcher started, and its setup is where the
		// prompt is expected to appear.
		ActivityController<SplashVideo2> splash = Robolectric.buildActivity(SplashVideo2.class, nextStarted()).setup();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		splash.destroy();
		return dialog;
	}

	@Test public void afterTenUsesThePromptAsksAndLaterRemindsAfterTenDays() throws Exception {
		// Nine uses show nothing; the tenth must show the prompt.
		for (int i = 1; i < 10; i++) { assertNull(use()); }
		AlertDialog dialog = use();
		assertNotNull(dialog);
		assertEquals("Rate  O2 Wifi", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(uk.co.o2.android.wifi.R.string.enjoy_using), shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Straight after Later, the next use stays quiet.
		assertNull(use());

		Field reminder = MMVoteManager.class.getDeclaredField("reminderRequestDate");
		reminder.setAccessible(true);
		// Backdating the reminder request by 11 days passes the ten-day wait, so the prompt
		// returns, now with a "No, thanks" button.
		reminder.set(null, new Date(System.currentTimeMillis() - 11 * 86400000L));
		dialog = use();
		assertEquals("No, thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining is stored as a setting and stops all further prompts.
		assertTrue(MMApplication.getBooleanSetting("MMVoteManager_DECLINED", false));
		assertNull(use());
	}

	@Test public void yesOpensTheStorePageAndMarksTheVersionRated() {
		AlertDialog dialog = null;
		for (int i = 0; i < 10; i++) { dialog = use(); }
		// Drains the splash launch left by the last use, so the next intent is the store's.
		nextStarted();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=uk.co.o2.android.wifi", store.getDataString());
		// The rated flag is stored, so the following use shows no prompt.
		assertTrue(MMApplication.getBooleanSetting("MMVoteManager_RATED_CURRENT_VERSION", false));
		assertNull(use());
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
