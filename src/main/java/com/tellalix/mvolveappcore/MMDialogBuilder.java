package com.tellalix.mvolveappcore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Static helpers that build and immediately show AlertDialogs. Each short overload forwards to the
 * full one with null or -1 for the parts left out.
 */
public class MMDialogBuilder {

	/**
	 * Creates a dialog with ok button
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void createDialog(Context context, String title, String message) {
		createDialog(context, title, message, null, null, null, null);
	}

	/**
	 * Creates a dialog with OK button callback
	 * @param context
	 * @param title
	 * @param message
	 * @param posCommand
	 */
	public static void createDialog(Context context, String title, String message, final Runnable posCommand) {
		createDialog(context, title, message, null, posCommand, null, null);
	}

	/**
	 * Creates a dialog with OK and cancel button and their callback
	 * @param context
	 * @param title
	 * @param message
	 * @param posCommand
	 * @param negCommand
	 */
	public static void createDialog(Context context, String title, String message, final Runnable posCommand, final Runnable negCommand) {
		createDialog(context, title, message, null, posCommand, null, negCommand);
	}

	/**
	 * Creates a dialog with specified OK button label and its callback
	 * @param context
	 * @param title
	 * @param message
	 * @param posText
	 * @param posCommand
	 */
	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand) {
		createDialog(context, title, message, posText, posCommand, null, null);
	}

	/**
	 * Creates a dialog with specified OK and Cancel button labels
	 * @param context
	 * @param title
	 * @param message
	 * @param posText
	 * @param posCommand
	 * @param negText
	 */
	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand, String negText) {
		createDialog(context, title, message, posText, posCommand, negText, null);
	}

	/**
	 * Creates a dialog with specified OK and cancel button labels, and their callback
	 * @param context
	 * @param title
	 * @param message
	 * @param posText
	 * @param posCommand
	 * @param negText
	 * @param negCommand
	 */
	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand, String negText, final Runnable negCommand) {
		createDialog(context, title, -1, message, posText, posCommand, negText, negCommand);
	}

	public static void createDialog(Context context, String title, int iconId, String message, String posText, final Runnable posCommand, String negText, final Runnable negCommand) {
		// Nothing is shown when context, title or message is null. No error is reported.
		if (context != null && title != null && message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// An iconId of -1 means no icon is set.
			if (iconId != -1) {
				builder.setIcon(iconId);
			}
			builder.setTitle(title);
			builder.setMessage(message);
			// An empty or null label falls back to the platform's OK or Cancel string.
			builder.setPositiveButton(MMString.isEmpty(posText) ? context.getString(android.R.string.ok) : posText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (posCommand != null)
						posCommand.run();
				}
			});
			// A cancel button is added only when a positive callback exists. Passing only a
			// negative callback therefore shows a single OK button.
			if (posCommand != null) {
				builder.setNegativeButton(MMString.isEmpty(negText) ? context.getString(android.R.string.cancel) : negText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (negCommand != null)
							negCommand.run();
					}
				});
			}
			AlertDialog dialg = builder.create();
			dialg.show();
		}
	}

	/**
	 * Creates a warning dialog with ok button
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void createWarningDialog(Context context, String title, String message) {
		createDialog(context, title, android.R.drawable.ic_dialog_alert, message, null, null, null, null);
	}

	/**
	 * Creates an information dialog with ok button
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void createInfoDialog(Context context, String title, String message) {
		createDialog(context, title, android.R.drawable.ic_dialog_info, message, null, null, null, null);
	}

	/**
	 * The commands array must have at least as many entries as items. A tapped item runs
	 * commands[index] without a null or bounds check.
	 */
	public static void createListDialog(Context context, String title, String[] items, final Runnable[] commands) {
		if (context != null && title != null && items != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					commands[item].run();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
