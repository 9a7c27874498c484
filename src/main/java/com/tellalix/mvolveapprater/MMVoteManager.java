/*
 * Decides when to ask the user to rate the app and records their answer. Counters, dates and flags
 * live in static fields that are loaded from the shared preferences when the class is first used
 * and written back after every change. rateUse and rateEvent do nothing until start() has been
 * called. Each accepted call first bumps a counter, then runs checkConditions, and only if every
 * threshold passes does it show a three-button dialog. The user's choice in that dialog is saved
 * and blocks or delays later prompts. A new versionCode resets all of this state.
 */
package com.tellalix.mvolveapprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMVoteInfos;

import java.util.Date;

/**
 * MMVoteManager : comportement à avoir pour demander à l'utilisateur de vouloir noter l'application
 */
public class MMVoteManager {

	private static int      useCount;			// Nombre d'utilisations de l'application
	private static int      eventsCount;		// Nombre d'évènements significatifs
	private static Date     firstUseDate;		// Date de première utilisation
	/**
	 * Version the counters and flags belong to; when the installed versionCode differs, the
	 * increment methods start the counts again for that version.
	 */
	private static int      currentVersion;		// Code-version de l'application suivie
	private static boolean  ratedCurrentVersion;// Si cette version a été notée ou non
	private static boolean  declined;			// Si l'utilisateur a décliné le rating ou non
	private static Date     reminderRequestDate;// "Appelle moi plus tard"
	/**
	 * Not persisted, so after the process restarts the manager stays inactive until start() is
	 * called again.
	 */
	private static boolean  _started = false;	// Si le manager est lancé ou non

	/**
	 * Preference keys; both dates are stored as epoch milliseconds, with -1 meaning no date.
	 */
	private static final String VOTE_USE_COUNT          = "MMVoteManager_USE_COUNT";
	private static final String VOTE_EVENTS_COUNT       = "MMVoteManager_EVENTS_COUNT";
	private static final String VOTE_FIRST_USE_DATE     = "MMVoteManager_FIRST_USE_DATE";
	private static final String VOTE_CURRENT_VERSION    = "MMVoteManager_CURRENT_VERSION";
	private static final String VOTE_RATED_CURRENT_VERSION = "MMVoteManager_RATED_CURRENT_VERSION";
	private static final String VOTE_DECLINED_TO_RATE   = "MMVoteManager_DECLINED";
	private static final String VOTE_REMINDER_REQUEST_DATE = "MMVoteManager_REMINDER_REQUEST_DATE";




	static {

		// Runs on first use of the class, so the fields already hold the saved state before any
		// rate or event call.
		getValues();
	}

	// -------------------------------------------------------------------------
	// PRIVATE
	// -------------------------------------------------------------------------
	private static void getValues() {

		SharedPreferences settings = MMApplication.getMMApplicationDefaultSharedPreferences();

		// The first-use key is always written by setValues, so if it is absent nothing has been
		// saved yet and the fields keep their Java defaults (0, false, null).
		if ( !settings.contains(VOTE_FIRST_USE_DATE) ) return;

		// -1 is the value setValues writes for a null date, so it maps back to null here.
		long firstUseDateMillis = settings.getLong(VOTE_FIRST_USE_DATE, -1);
		if ( firstUseDateMillis != -1 ) {
			firstUseDate = new Date( firstUseDateMillis );
		}

		long reminderRequestDateMillis = settings.getLong(VOTE_REMINDER_REQUEST_DATE, -1);
		if ( reminderRequestDateMillis != -1 ) {
			reminderRequestDate = new Date( reminderRequestDateMillis );
		}

		useCount 			= settings.getInt(VOTE_USE_COUNT, 0 );
		eventsCount 		= settings.getInt(VOTE_EVENTS_COUNT, 0 );
		currentVersion 		= settings.getInt(VOTE_CURRENT_VERSION, 0 );
		ratedCurrentVersion = settings.getBoolean(VOTE_RATED_CURRENT_VERSION, false);
		declined 			= settings.getBoolean(VOTE_DECLINED_TO_RATE, false);

	}
	// -------------------------------------------------------------------------
	private static void setValues() {

		// Writes all seven fields on every call, so the stored state always matches the statics as
		// a whole.
		SharedPreferences.Editor editor = MMApplication.getMMApplicationDefaultSharedPreferences().edit();

		long firstUseDateMillis = -1;
		if ( firstUseDate != null ) {
			firstUseDateMillis = firstUseDate.getTime();
		}
		editor.putLong(VOTE_FIRST_USE_DATE, firstUseDateMillis);

		long reminderRequestDateMillis = -1;
		if ( reminderRequestDate != null ) {
			reminderRequestDateMillis = reminderRequestDate.getTime();
		}
		editor.putLong(VOTE_REMINDER_REQUEST_DATE, reminderRequestDateMillis);


		editor.putInt(VOTE_USE_COUNT, useCount);
		editor.putInt(VOTE_EVENTS_COUNT, eventsCount);
		editor.putInt(VOTE_CURRENT_VERSION, currentVersion);
		editor.putBoolean(VOTE_RATED_CURRENT_VERSION, ratedCurrentVersion);
		editor.putBoolean(VOTE_DECLINED_TO_RATE, declined);

		// commit writes synchronously, so the values are stored before the caller goes on.
		editor.commit();
	}
	// -------------------------------------------------------------------------
	private static boolean isConnected() {

		MMApplication ctx = MMApplication.getMMApplication();
		ConnectivityManager connectivityMng = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// False when there is no active network, or when there is one that is not connected.
		return connectivityMng.getActiveNetworkInfo() != null && connectivityMng.getActiveNetworkInfo().isConnected();
	}

	// -------------------------------------------------------------------------
	private static void displayAlert( final Context ctx ) {

		MMVoteInfos voteInfos = MMApplication.getMMApplication().getVoteInfos();
		// Without vote settings there are no labels or texts, so no dialog is built.
		if ( voteInfos == null ) return;

		CharSequence appname = MMApplication.getMMApplicationPackageManager().getApplicationLabel(MMApplication.getMMApplicationInfo());

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The title is the configured title followed by the app's label. Because the dialog is not
		// cancelable, only one of the three buttons closes it, and each button stores a decision.
		AlertDialog alert = builder.setTitle( voteInfos.getDialogTitle() + " " + appname )
				.setMessage( voteInfos.getDialogMessage() )
				.setCancelable(false)
				.setPositiveButton( voteInfos.getYesButtonLabel(), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {

						// Opens the store page for this app's package name through the market
						// scheme.
						Uri marketUri = Uri.parse(String.format("market://details?id=%s", MMApplication.getMMApplicationPackageName()));
						Intent goMarketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
						ctx.startActivity(goMarketIntent);

						// Once this is set, checkConditions refuses to prompt until a new
						// versionCode resets it.
						ratedCurrentVersion = true;
						setValues();
						dialog.dismiss();
					}
				})
				.setNeutralButton( voteInfos.getLaterButtonLabel(), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {

						// Starts the reminder delay; checkConditions waits getTimeBeforeReminding
						// days from this moment.
						reminderRequestDate = new Date();
						setValues();
						dialog.dismiss();
					}
				})
				.setNegativeButton( voteInfos.getNoButtonLabel(), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {

						// Blocks every later prompt for this version; only a version change clears
						// it.
						declined = true;
						setValues();
						dialog.dismiss();
					}
				}).create();
		alert.show();

	}
	// -------------------------------------------------------------------------
	private static boolean checkConditions() {

		MMVoteInfos voteInfos = MMApplication.getMMApplication().getVoteInfos();
		// No settings means no thresholds, so the prompt is never shown.
		if ( voteInfos == null ) return false;

		// No first use recorded yet (e.g. version changed through an event)
		if ( firstUseDate == null ) return false;

		final Date now = new Date();

		// Time since first launch
		long timeSinceFirstLaunch   = now.getTime() - firstUseDate.getTime();
		// The 1000L literal makes the product a long, so large day counts cannot overflow int. For
		// example, 3 days gives 259,200,000 ms, and a first use 2 days ago fails the check.
		long timeUntilRate          = 1000L * 60 * 60 * 24 * voteInfos.getDaysUntilPrompt();
		if ( timeSinceFirstLaunch < timeUntilRate ) return false;


		// Shared checks
		if ( useCount < voteInfos.getUsesUntilPrompt() )       return false;
		// Counts must reach the configured thresholds; with 5 uses needed and useCount 4, no
		// prompt is shown.
		if ( eventsCount < voteInfos.getEventsUntilPrompt() )  return false;
		if ( declined )                                        return false;
		if ( ratedCurrentVersion )                             return false;


		// Has the user previously requested to rate at a later time
		if ( reminderRequestDate != null ) {
			// Same day-to-milliseconds conversion as above, measured from when "later" was
			// pressed.
			long timeSinceReminderRequest = now.getTime() - reminderRequestDate.getTime();
			long timeUntilReminder        = 1000L * 60 * 60 * 24 * voteInfos.getTimeBeforeReminding();
			if ( timeSinceReminderRequest < timeUntilReminder ) return false;
		}

		// Checked last, so the prompt is only shown while a network is connected.
		return isConnected();
	}
	// -------------------------------------------------------------------------
	private static void incrementUseCount() {

		// The installed app's versionCode, compared with the stored one to detect an update.
		final int version = MMApplication.getMMApplicationPackageInfo().versionCode;

		if ( currentVersion == -1 ) {
			currentVersion = version;
		}

		// On a fresh install currentVersion is the default 0. With versionCode 5 the else branch
		// runs: firstUseDate becomes now, useCount becomes 1, and everything else is cleared.
		if ( currentVersion == version ) {

			if ( firstUseDate == null ) {
				firstUseDate = new Date();
			}
			useCount += 1;

		} else {

			// New version: counting restarts, and this call counts as its first use.
			currentVersion 		= version;
			firstUseDate 		= new Date();
			useCount 			= 1;
			eventsCount 		= 0;
			ratedCurrentVersion = false;
			declined 			= false;
			reminderRequestDate = null;

		}

		setValues();
	}

	// -------------------------------------------------------------------------
	private static void incrementSignificantEventCount() {

		// Mirrors incrementUseCount, but bumps eventsCount instead of useCount.
		final int version = MMApplication.getMMApplicationPackageInfo().versionCode;

		if ( currentVersion == -1 ) { currentVersion = version; }

		if ( currentVersion == version ) {

			if ( firstUseDate == null ) {
				firstUseDate = new Date();
			}
			eventsCount += 1;

		} else {

			currentVersion      = version;
			// After a version change caused by an event, firstUseDate stays null. checkConditions
			// then returns false until the next use sets the date.
			firstUseDate        = null;
			useCount            = 0;
			eventsCount         = 1;
			ratedCurrentVersion = false;
			declined            = false;
			reminderRequestDate = null;

		}

		setValues();
	}

	// -------------------------------------------------------------------------
	private static void rate(final Context ctx, final boolean allowPrompting ) {

		MMLog.d("", "RATE");

		// The use is counted before the check, so this use already counts toward the threshold.
		incrementUseCount();

		// With allowPrompting false the use is still counted but no dialog can appear.
		if ( allowPrompting && checkConditions()) {
			MMLog.d("", "DISPLAY");
			displayAlert(ctx);
		}

	}
	// -------------------------------------------------------------------------
	private static void event(final Context ctx, final boolean allowPrompting ) {

		// The event is counted before the check, as in rate.
		incrementSignificantEventCount();
		if ( allowPrompting && checkConditions()) {
			displayAlert(ctx);
		}
	}

	// -------------------------------------------------------------------------
	// PUBLIC
	// -------------------------------------------------------------------------
	public static void	rateUse( Context ctx, boolean allowPrompting ) {

		// Calls before start() are dropped entirely: nothing is counted and nothing is prompted.
		if ( _started ) {
			rate(ctx, allowPrompting);
		}
	}
	// -------------------------------------------------------------------------
	public static void	rateEvent( Context ctx, boolean allowPrompting ) {

		if ( _started ) {
			event(ctx, allowPrompting);
		}
	}
	// -------------------------------------------------------------------------
	public static void	start() {

		_started = true;
	}
	// -------------------------------------------------------------------------
	public static void	stop() {

		_started = false;
	}

	// -------------------------------------------------------------------------
}
