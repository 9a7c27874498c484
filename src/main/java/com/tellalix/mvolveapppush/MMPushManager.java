/*
 * Stores received push notifications in the permanent cache as two lists, unread and read, and
 * hands them to screens and observers. Starting the service, creating notifications and getting
 * tokens are delegated to SNSManager or UASManager according to the configured push type. Every
 * write goes through updateNotifications, which sorts both lists newest first and trims the read
 * list to the configured maximum. After a notification is added or read, registered observers
 * receive the new read and unread counts.
 */
package com.tellalix.mvolveapppush;

import android.content.Context;
import android.content.Intent;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMPushInfos.MMPushType;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MMPushManager {

	/**
	 * Each list is stored with its key string passed as both arguments of the cache calls.
	 */
	private static final String READ_CACHE_KEY = "MMPushManagerRead";
	private static final String UNREAD_CACHE_KEY = "MMPushManagerUnread";
	
	/**
	 * Static, so observers stay registered across screens until removeObserver is called.
	 */
	private static ArrayList<MMPushObserver> _observers = new ArrayList<MMPushManager.MMPushObserver>();
	
	public static void start() {
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		if(infos != null && infos.isPushEnabled()) {
			if(infos.getPushType() == MMPushType.MMPushTypeSNS) {
				SNSManager.start();
			}
			else if(infos.getPushType() == MMPushType.MMPushTypeUAS) {
				UASManager.start();
			}
		}
	}
	
	public static ArrayList<MMNotification> getReadNotifications() {
		// Falls back to an empty list when the cache holds nothing, so callers never receive null.
		ArrayList<MMNotification> read = (ArrayList<MMNotification>) MMCache.getPermanentObject(READ_CACHE_KEY, READ_CACHE_KEY);
		if(read == null) {
			read = new ArrayList<MMNotification>();
		}
		
		return read;
	}
	
	public static int getReadNotificationsCount() {
		return getReadNotifications().size();
	}
	
	public static ArrayList<MMNotification> getUnreadNotifications() {
		ArrayList<MMNotification> unread = (ArrayList<MMNotification>) MMCache.getPermanentObject(UNREAD_CACHE_KEY, UNREAD_CACHE_KEY);
		if(unread == null) {
			unread = new ArrayList<MMNotification>();
		}
		
		return unread;
	}
	
	public static int getUnreadNotificationsCount() {
		return getUnreadNotifications().size();
	}
	
	/**
	 * Indexes the combined list from getNotifications, unread first; an index past the end gives
	 * null.
	 */
	public static MMNotification getNotification(int notif) {
		MMNotification result = null;
		
		ArrayList<MMNotification> notifs = getNotifications();
		
		if(notifs.size() > notif) {
			result = notifs.get(notif);
		}
		
		return result;
	}
	
	public static synchronized ArrayList<MMNotification> getNotifications() {
		
		// Trims and resaves before reading, so the result exceeds the configured maximum only when
		// the unread list alone is larger than it.
		updateNotifications(getUnreadNotifications(), getReadNotifications());
		
		ArrayList<MMNotification> all = getUnreadNotifications();
		
		ArrayList<MMNotification> read = getReadNotifications();
		
		Collections.sort(all, new comparatorByTime());
		Collections.sort(read, new comparatorByTime());
		
		// Example: unread dates 5 and 9 with read dates 7 and 3 produce the order 9, 5, 7, 3.
		all.addAll(read);
		
		return all;
	}
	
	public static int getNotificationsCount() {
		return getReadNotificationsCount() + getUnreadNotificationsCount();
	}
	
	
	// Keeps all unread notifications and trims the read ones so the total stays within the configured maximum
	protected static synchronized void updateNotifications(ArrayList<MMNotification> unread, ArrayList<MMNotification> read) {
		// Requires push settings to exist, because getPushInfos is dereferenced here without a
		// null check.
		int max = MMApplication.getMMApplication().getPushInfos().getMaxNotifications();

		// When the unread list alone reaches the maximum, no read notifications are kept.
		if(unread.size() >= max) {
			read.clear();
		}
		
		Collections.sort(unread, new comparatorByTime());
		Collections.sort(read, new comparatorByTime());

		// Example: max 10 with 4 unread and 9 read gives min(6, 9) = 6, so the six newest read
		// ones are kept. With 12 unread, read was cleared and lastIndex is negative, so the stored
		// read list is empty. lastIndex is 0 only when read is already empty.
		int lastIndex = Math.min(max - unread.size(), read.size());
		MMCache.putPermanentObjectRemovingBefore(unread, UNREAD_CACHE_KEY, UNREAD_CACHE_KEY);
		MMCache.putPermanentObjectRemovingBefore((lastIndex > 0) ? new ArrayList<MMNotification>(read.subList(0, lastIndex)) : read, READ_CACHE_KEY, READ_CACHE_KEY);
	}
	
	
	/**
	 * Returns null when push is off, the type is neither SNS nor UAS, or the manager for that type
	 * creates nothing. Only a non-null notification is stored and announced to observers.
	 */
	public static synchronized MMNotification addNotification(Context ctx, Intent intent) {
		
		MMNotification notif = null;
		
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		// Starts the cache from the given context before any list is read or written.
		MMCache.start(ctx);
		
		if(infos != null && infos.isPushEnabled()) {
			if(infos.getPushType() == MMPushType.MMPushTypeSNS) {
				notif = SNSManager.createNotification(ctx, intent);
			}
			else if(infos.getPushType() == MMPushType.MMPushTypeUAS) {
				notif = UASManager.createNotification(ctx, intent);
			}
			
			if(notif != null) {
				ArrayList<MMNotification> unread = getUnreadNotifications();
				unread.add(notif);
				
				updateNotifications(unread, getReadNotifications());
				
				int readCount = getReadNotificationsCount();
				int unreadCount = getUnreadNotificationsCount();
				
				for(MMPushObserver observer : _observers) {
					observer.onNotificationReceived(readCount, unreadCount);
				}
			}
		}
		

		return notif;
	}
	
	/**
	 * remove relies on equals, so a notification deserialized from an intent still matches the
	 * stored one by date and message. The read flag is set on the passed object before it joins
	 * the read list.
	 */
	public static synchronized void readNotification(MMNotification notif) {
		ArrayList<MMNotification> unread = getUnreadNotifications();
		ArrayList<MMNotification> read = getReadNotifications();
		
		unread.remove(notif);
		notif.setRead(true);
		read.add(notif);
		
		updateNotifications(unread, read);
		
		int readCount = getReadNotificationsCount();
		int unreadCount = getUnreadNotificationsCount();
		
		for(MMPushObserver observer : _observers) {
			observer.onNotificationRead(readCount, unreadCount);
		}
	}
	
	/**
	 * Indexes the unread list only, not the combined list used by getNotification; an index past
	 * the end does nothing.
	 */
	public static void readNotification(int notif) {
		ArrayList<MMNotification> unread = getUnreadNotifications();
		
		if(unread.size() > notif) {
			readNotification(unread.get(notif));
		}
	}
	
	public static String getToken() {
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		// Stays an empty string when settings are missing or the type is neither SNS nor UAS.
		String token = "";
		
		if(infos != null) {
			switch (infos.getPushType()) {
			case MMPushTypeSNS:
				token = SNSManager.getToken();
				break;
			case MMPushTypeUAS:
				token = UASManager.getToken();
				break;
			default:
				break;
			}
		}
		
		return token;
	}
	
	/**
	 * Does nothing when push is off or no center class is configured. FLAG_ACTIVITY_NEW_TASK lets
	 * the start succeed from a context that is not an activity.
	 */
	public static void showNotificationCenter(Context ctx) {
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		Class<?> notificationCenterClass = null;
		
		if(infos != null && infos.isPushEnabled()) {
			notificationCenterClass = infos.getNotificationCenterClass();
		}
		
		if(notificationCenterClass != null) {
			Intent intent = new Intent(ctx, notificationCenterClass);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}
	
	/**
	 * contains uses equals, so the same observer is never registered twice.
	 */
	public static void addObserver(MMPushObserver observer) {
		if(!_observers.contains(observer)) {
			_observers.add(observer);
		}
	}
	
	public static void removeObserver(MMPushObserver observer) {
		if(_observers.contains(observer)) {
			_observers.remove(observer);
		}
	}
	
	public static class MMNotification implements Serializable {
		
		private static final long serialVersionUID = -2812838733834933526L;
		
		private Long _date;
		private String _message;
		private boolean _read;
		private int _badge = 0;
		
		public MMNotification(Long date, String message, boolean read) {
			_date = date;
			_message = message;
			_read = read;
		}
		
		/**
		 * Builds the JSON by hand. The message is escaped through JSONObject.quote, while date,
		 * read and badge are written as quoted strings, for example "read":"true".
		 */
		public String asJSON() {
			return "{\"date\":\""+getFormattedDate()+"\",\"message\":"+JSONObject.quote(String.valueOf(getMessage()))+",\"read\":\""+isRead()+"\",\"badge\":\""+getBadge()+"\"}";
		}
		
		/**
		 * Two notifications are equal when their date and message match; the read flag and badge
		 * are ignored. A null field, a null argument or an argument of another type ends in the
		 * caught exception and gives false.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			try {
				if(_date.equals(((MMNotification)o).getDate()) && _message.equals(((MMNotification)o).getMessage())) {
					result = true;
				}
					
			}catch(Exception e) {}
			
			return result;
		}
		
		public String getFormattedDate() {
			// Creates a new formatter on each call, using the configured pattern and the device's
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat(MMApplication.getMMApplication().getPushInfos().getDateFormat(), Locale.getDefault());
			return sdf.format(getDate());
		}
		
		public int getBadge() {
			return _badge;
		}
		
		public Long getDate() {
			return _date;
		}
		
		public String getMessage() {
			return _message;
		}
		
		public boolean isRead() {
			return _read;
		}
		
		public void setRead(boolean read) {
			_read = read;
		}

		@Override
		public String toString() {
			return "MMNotification [_date=" + _date + ",_message=" + _message + ",_read=" + _read + ",_badge=" + _badge + "]\n";
		}
	}
	
	// Orders notifications newest first
	protected static class comparatorByTime implements Comparator<MMNotification> {
		
		@Override
		public int compare(MMNotification lhs, MMNotification rhs) {
			// The arguments are swapped to reverse the natural order: dates 100 and 200 compare so
			// that 200 sorts first.
			return rhs.getDate().compareTo(lhs.getDate());
		}
		
	}
	
	/**
	 * Callbacks run on the thread that added or read the notification, while that call still holds
	 * the class lock.
	 */
	public interface MMPushObserver {
		void onNotificationReceived(int readCount, int unreadCount);
		void onNotificationRead(int readCount, int unreadCount);
	}
}
