/*
 * Abstract push-notification configuration that an app subclasses. Its abstract methods must
 * supply whether push is enabled, the icon, the detail and center classes, the title, the provider
 * type and every credential and sender value, even those the chosen type does not use. Every other
 * method is an overridable default for the limit, the date format and the notification center's
 * look. Most of these return null or 0, so a subclass overrides only what it styles.
 */
package com.tellalix.mvolveappcore;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;

public abstract class MMPushInfos {

	public abstract boolean isPushEnabled();

	public abstract int getPushIcon();

	public abstract Class<?> getNotificationDetailClass();

	public abstract Class<?> getNotificationCenterClass();

	/**
	 * Falls back to the notification center class unless overridden.
	 */
	public Class<?> getNotificationStatusBarClass() {
		return getNotificationCenterClass();
	}

	public abstract String getPushTitle();

	public int getMaxNotifications() {
		return 10;
	}

	/**
	 * Pattern of day, short month name and 12-hour time with an AM/PM marker.
	 */
	public String getDateFormat() {
		return "d MMM h:mm a";
	}

	/**
	 * The credential getters below stay abstract whichever value a subclass returns here.
	 */
	public enum MMPushType {
		MMPushTypeNone, MMPushTypeSNS, MMPushTypeUAS
	};

	public abstract MMPushType getPushType();

	public abstract String getSenderID();

	public abstract String getUASApplicationID();

	public abstract String getUASApplicationKey();

	public abstract ArrayList<String> getSNSTopicsArn();

	public abstract String getSNSSecretKey();

	public abstract String getSNSplatformApplicationArn();

	public abstract String getSNSAccessKeyId();

	/**
	 * From here on, the bitmap, font and string-colour hooks default to null, so this class
	 * supplies none of them.
	 */
	public Bitmap getNotificationCenterBackground() {
		return null;
	}

	public String getNotificationCenterBackgroundColor() {
		return null;
	}

	public Bitmap getNotificationCenterHeaderBackBackground() {
		return null;
	}

	public Bitmap getNotificationCenterHeader() {
		return null;
	}

	public String getNotificationCenterHeaderColor() {
		return null;
	}

	public String getNotificationCenterHeaderText() {
		return null;
	}

	public Typeface getNotificationCenterHeaderTextFont() {
		return null;
	}

	public String getNotificationCenterHeaderTextColor() {
		return null;
	}

	public Typeface getNotificationCenterEmptyTextFont() {
		return null;
	}

	public String getNotificationCenterEmptyTextColor() {
		return null;
	}

	/**
	 * Passes a key and an English fallback text to MMApplication. Override this to use a fixed
	 * label.
	 */
	public String getNotificationCenterEmptyLabel() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveapppushEmpty", "No notification");
	}

	public String getNotificationCenterTitleLabel() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveapppushTitle", "Notifications");
	}

	/**
	 * The int colour hooks use android.graphics.Color values. They default to white title text on
	 * a black header, with black cell text.
	 */
	public int getNotificationCenterTitleTextColor() {
		return Color.WHITE;
	}

	public String getNotificationCenterTitleTextFont() {
		return null;
	}

	public int getNotificationCenterHeaderBackGroundColor() {
		return Color.BLACK;
	}

	/**
	 * Resource ids default to 0, which Android never assigns to a real resource, so no drawable is
	 * supplied unless overridden.
	 */
	public int getNotificationCenterBackgroundCellResourceEven() {
		return 0;
	}

	public int getNotificationCenterBackgroundCellResourceOdd() {
		return 0;
	}

	public int getNotificationCenterImageResourceForReadStatus() {
		return 0;
	}

	public int getNotificationCenterImageResourceForUnreadStatus() {
		return 0;
	}

	public int getNotificationCenterTitleCellTextColor() {
		return Color.BLACK;
	}

	public int getNotificationCenterSubtitleCellTextColor() {
		return Color.BLACK;
	}

	public String getNotificationCenterTitleCellTextFont() {
		return null;
	}

	public String getNotificationCenterSubtitleCellTextFont() {
		return null;
	}

	public Bitmap getNotificationCenterCellDivider() {
		return null;
	}

	public String getNotificationCenterCellDividerColor() {
		return null;
	}

	public Bitmap getNotificationCenterCellReadBackground() {
		return null;
	}

	public String getNotificationCenterCellReadBackgroundColor() {
		return null;
	}

	public String getNotificationCenterCellReadTextColor() {
		return null;
	}

	public String getNotificationCenterCellReadDateColor() {
		return null;
	}

	public Typeface getNotificationCenterCellReadTextFont() {
		return null;
	}

	public Bitmap getNotificationCenterCellUnreadBackground() {
		return null;
	}

	public String getNotificationCenterCellUnreadBackgroundColor() {
		return null;
	}

	public String getNotificationCenterCellUnreadTextColor() {
		return null;
	}

	public String getNotificationCenterCellUnreadDateColor() {
		return null;
	}

	public Typeface getNotificationCenterCellUnreadTextFont() {
		return null;
	}

	public Bitmap getNotificationCenterCellIcon() {
		return null;
	}

	public Typeface getNotificationCenterDetailDateTextFont() {
		return null;
	}

	public String getNotificationCenterDetailDateTextColor() {
		return null;
	}

	public Typeface getNotificationCenterDetailMessageTextFont() {
		return null;
	}

	public String getNotificationCenterDetailMessageTextColor() {
		return null;
	}
}
