/*
 * Serves push-notification calls from web pages: token and notification queries, read marking, the
 * notification center, topic subscriptions, and watching for changes. Token and count queries run
 * on a new thread and answer through callBack with the method name and a value. startWatch keeps a
 * list of fragment and callback pairs and registers one observer with the push manager for the
 * first watcher; each later received or read notification is reported to every watcher as
 * "read,unread" counts. stopWatch empties the list and removes the observer.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveapppush.MMPushManager;
import com.tellalix.mvolveapppush.SNSManager;

import java.util.ArrayList;

public class MVolveAppCallsPush extends MVolveAppCallsHandler {

	private static final String START_WATCH = "startWatch";
	private static final String STOP_WATCH = "stopWatch";
	private static final String GET_TOKEN = "getToken";
	private static final String GET_NOTIFICATION = "getNotification";
	private static final String GET_NOTIFICATIONS = "getNotifications";
	private static final String GET_READ = "getRead";
	private static final String GET_UNREAD = "getUnread";
	private static final String SET_READ = "setRead";
	private static final String SHOW_CENTER = "showCenter";
	private static final String SUBSCRIBE = "subscribeSNSTopic";
	private static final String UNSUBSCRIBE = "unsubscribeSNSTopic";
	private static final String UNSUBSCRIBE_ALL = "unsubscribeSNSTopics";
	
	/**
	 * Pairs a fragment with the callback id that must be called when notification counts change.
	 */
	private class PushWatcher
	{
		private String _callback;
		private MMHybridFragment _fragment;
		
		public PushWatcher(MMHybridFragment fragment, String callback)
		{
			_callback = callback;
			_fragment = fragment;
		}
		
		public String getCallback()
		{
			return _callback;
		}
		
		public MMHybridFragment getFragment()
		{
			return _fragment;
		}
		
	}

	/**
	 * The observer is added when this list goes from empty to one watcher and removed when
	 * stopWatch clears it.
	 */
	private ArrayList<PushWatcher> _watchers = new ArrayList<MVolveAppCallsPush.PushWatcher>();
	
	@Override
	public void reset(Context context) 
	{
	}

	@Override
	public boolean handleCall(final String method, final String callback, final String[] params, final MMHybridFragment webActvity, WebView webView)
	{
		// Each method name is tested in turn; at most one can match, and the result is false
		// whatever ran.
		if (method.equals(GET_TOKEN))
			getToken(webActvity, callback);
		if (method.equals(GET_NOTIFICATION))
			getNotification(webActvity, callback, params);		
		if (method.equals(GET_NOTIFICATIONS))
			getNotifications(webActvity, callback);
		if (method.equals(GET_READ))
			getRead(webActvity, callback);		
		if (method.equals(GET_UNREAD))
			getUnread(webActvity, callback);
		if (method.equals(SET_READ))
			setRead(webActvity, callback, params);
		if (method.equals(SHOW_CENTER))
			showCenter(webActvity, callback, params);
		if (method.equals(START_WATCH))
			startWatch(webActvity, webView, callback);
		// From here on the tests form an else-if chain, so the subscription methods are reached
		// only when the method is not stopWatch.
		if (method.equals(STOP_WATCH))
			stopWatch();
		else if (method.equals(SUBSCRIBE))
			subscribe(webActvity, params);
		else if (method.equals(UNSUBSCRIBE))
			unsubscribe(webActvity, params);
		else if (method.equals(UNSUBSCRIBE_ALL))
			unsubscribeAll(webActvity);
		return false;
	}

	// API
	
	private void getToken(final MMHybridFragment frag, final String callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// The token is wrapped in quotes so the page receives it as a JavaScript string.
				callBack(frag, callback, GET_TOKEN, "'"+MMPushManager.getToken() +"'");
			}
		}).start();
	}

	private void getNotification(final MMHybridFragment frag, final String callback, final String[] params)
	{
		if (params.length == 0)
		{
			MMLog.e(getClass().getName(), "getNotification: no notification specified");
		}
		else
		{
			new Thread(new Runnable() {
				@Override
				public void run() 
				{				
					try{
						// The first parameter is a zero-based index into the stored notifications;
						// an index outside the list gives no callback, and a non-numeric one is
						// printed and dropped.
						int nn = Integer.parseInt(params[0]);
						ArrayList<MMPushManager.MMNotification> notifs = MMPushManager.getNotifications();
						if( nn< notifs.size())
						{
							callBack(frag, callback, GET_NOTIFICATION, "'" + MMString.jsString(notifs.get(nn).asJSON())+"'");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void getNotifications(final MMHybridFragment frag, final String callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// The page receives the count as a plain number, as with the read and unread
				// counts below.
				callBack(frag, callback, GET_NOTIFICATIONS, String.valueOf(MMPushManager.getNotificationsCount()));
			}
		}).start();
	}
	
	private void getRead(final MMHybridFragment frag, final String callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				callBack(frag, callback, GET_READ, String.valueOf(MMPushManager.getReadNotificationsCount()));
			}
		}).start();
	}
	
	private void getUnread(final MMHybridFragment frag, final String callback) 
	{	
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				callBack(frag, callback, GET_UNREAD, String.valueOf(MMPushManager.getUnreadNotificationsCount()));
			}
		}
		).start();
	}

	private void setRead(MMHybridFragment frag, final String callback, final String[] params)
	{
		if (params.length == 0)
		{
			MMLog.e(getClass().getName(), "setRead: no notification specified");
		}
		else
		{
			new Thread(new Runnable() {
				@Override
				public void run() 
				{				
					try{
						// Marks the notification at the given index as read; no callback is sent.
						MMPushManager.readNotification(Integer.valueOf(params[0]).intValue());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void showCenter(MMHybridFragment frag, String callback, String[] params)
	{
		// The callback and parameters are not used.
		MMPushManager.showNotificationCenter(frag.getActivity());
	}

	private void startWatch(MMHybridFragment frag, WebView webview, String callback) 
	{
		if (frag == null || MMString.isEmpty(callback))
			return;
		
		// Only the first watcher adds the observer, so one registration serves all watchers.
		if (_watchers.size() == 0)
			MMPushManager.addObserver(_observer);
		
		_watchers.add(new PushWatcher(frag, callback));
		
		// Recorded in the fragment's call manager under startWatch, so the manager can list these
		// ids and drop them per web view.
		frag.getCallMng().registerCallback(this, webview, START_WATCH, callback);

		// The page gets the current counts at once, e.g. "2,5" for 2 read and 5 unread.
		callBack(frag,  callback, START_WATCH, MMPushManager.getReadNotificationsCount()+","+MMPushManager.getUnreadNotificationsCount());

	}
	
	private void stopWatch() 
	{
		// Drops every watcher, not only the caller's.
		_watchers.clear();	
		MMPushManager.removeObserver(_observer);
	}

	private void subscribe(MMHybridFragment frag, final String[] params) 
	{
		if (params.length == 0)
		{
			MMLog.e(getClass().getName(), "subscribeSNSTopic: no topic specified");
		}
		else
		{
			SNSManager.subscribe(params[0]);
		}
	}

	private void unsubscribe(MMHybridFragment frag, String[] params)
	{
		if (params.length == 0)
		{
			MMLog.e(getClass().getName(), "unsubscribeSNSTopic: no topic specified");
		}
		else
		{
			SNSManager.unsubscribe(params[0]);
		}
	}
	
	private void unsubscribeAll(MMHybridFragment frag) 
	{
		SNSManager.unsubscribeAll();
	}
	
	private MMPushManager.MMPushObserver _observer = new MMPushManager.MMPushObserver()
	{
		@Override
		public void onNotificationReceived(int read, int unread) 
		{
			for(PushWatcher ww : _watchers)
			{
				// The counts passed in are not used; both are read again from the push manager.
				callBack(ww.getFragment(), ww.getCallback(), START_WATCH, MMPushManager.getReadNotificationsCount()+","+MMPushManager.getUnreadNotificationsCount());				
			}
		}

		@Override
		public void onNotificationRead(int read, int unread) 
		{
			// A read change is reported the same way as a new notification.
			onNotificationReceived(read, unread);
		}
	};


}
