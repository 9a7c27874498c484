/*
 * Handles diagnostic script calls: writing log lines at a chosen level and managing the fragment's
 * cache and session entries. Missing parameters are reported with an error log instead of
 * throwing. handleCall answers true for any name.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;

public class MVolveAppCallsDebug extends MVolveAppCallsHandler {

	private static String LOG = "log";
	private static String CLEAR_CACHE = "clearCache";
	private static String REMOVE_CACHE = "removeCache";
	private static String ADD_SESSION = "addSession";
	private static String CLEAR_SESSION = "clearSession";
	private static String REMOVE_SESSION = "removeSession";
	
	@Override
	public boolean handleCall(String fname,String callback,String[] params,MMHybridFragment webActvity,WebView webView) {
		if (fname.equals(LOG)) {
			log(params);
		} else if (fname.equals(CLEAR_CACHE)) {
			clearCache(webActvity);
		} else if (fname.equals(REMOVE_CACHE)) {
			removeCache(webActvity,params);
		} else if (fname.equals(ADD_SESSION)) {
			addSession(webActvity,params);
		} else if (fname.equals(CLEAR_SESSION)) {
			clearSession(webActvity);
		} else if (fname.equals(REMOVE_SESSION)) {
			removeSession(webActvity,params);
		}
		return true;
	}

	@Override
	public void reset(Context context) {
	  
	}

	private void clearCache(MMHybridFragment webActvity) {
		webActvity.clearCache();
	}
	
	private void removeCache(MMHybridFragment webActvity,String[] params) {
		// params[0] is passed to the fragment as the URL to remove; with no parameters only an
		// error is logged.
		if (params.length == 0) {
			MMLog.e(getClass().getName(),"removeCache: url not specified");
		} else {
			webActvity.removeCache(params[0]);
		}		
	}
	
	private void addSession(MMHybridFragment webActvity,String[] params) {
		// The call needs both a key (params[0]) and HTML (params[1]). Each missing one gets its
		// own error message, and nothing is added.
		if (params.length == 0) {
			MMLog.e(getClass().getName(),"addSession: key not specified");
		} else if (params.length == 1) {
			MMLog.e(getClass().getName(),"addSession: html not specified");
		} else {
			webActvity.addSession(params[0],params[1]);
		}
	}
	
	private void clearSession(MMHybridFragment webActvity) {
		webActvity.clearSession();
	}
	
	private void removeSession(MMHybridFragment webActvity,String[] params) {
		if (params.length == 0) {
			MMLog.e(getClass().getName(),"removeSession: key not specified");
		} else {
			webActvity.removeSession(params[0]);
		}		
	}

	private void log(String[] params) {
		if (params.length == 0) {
			MMLog.e(getClass().getName(),"log: Level not specified");
		} else if (params.length == 1) {
			MMLog.e(getClass().getName(),"log: Message not specified");
		} else {
			int level;
			// The level must be a decimal integer. Text such as "warn" is logged as an error and
			// the message is dropped.
			try {
				level = Integer.parseInt(params[0]);
			} catch (NumberFormatException e) {
				MMLog.e(getClass().getName(),"log: Level is not a number");
				return;
			}
			String mess = params[1];
			// The level picks the log call and tag: 2 info, 3 warning, 4 error, 5 wtf, and 0, 1, 6
			// or any other value debug. For params {"3","disk low"}, the message goes to MMLog.w
			// under the Warn tag.
			switch (level) {
			case 0:
				MMLog.d("MMHybridLibCallsNone",mess);
				break;
			case 1:
				MMLog.d("MMHybridLibCallsDebug",mess);
				break;
			case 2:
				MMLog.i("MMHybridLibCallsInfo",mess);
				break;
			case 3:
				MMLog.w("MMHybridLibCallsWarn",mess);
				break;
			case 4:
				MMLog.e("MMHybridLibCallsError",mess);
				break;
			case 5:
				MMLog.wtf("MMHybridLibCallsFatal",mess);
				break;
			case 6:
				MMLog.d("MMHybridLibCallsAll",mess);
				break;
			default:
				MMLog.d("MMHybridLibCallsDefault",mess);
			}
		}
	}
	
}
