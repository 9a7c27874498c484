/*
 * Handles script calls from a hybrid web page for application-level features: settings, locale,
 * tab bar, screen orientation, opening another activity, and exit. handleCall matches the function
 * name against fixed strings and forwards to a private method. Results go back to the page through
 * the inherited callBack, which loads a script into the fragment's visible web view. Several names
 * map to empty methods and have no effect. Orientation watching registers a listener that answers
 * on every change, not just once.
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMString;

public class MVolveAppCallsApplication extends MVolveAppCallsHandler {

	private static String GET_SETTING = "getSetting";
	private static String SET_SETTING = "setSetting";

	private static String GET_STATE = "getState";
	private static String START_STATE = "startStateWatch";
	private static String STOP_STATE = "stopStateWatch";

	private static String SHOW_ALERT = "showAlert";
	private static String SHOW_CONFIRMATION = "showConfirmation";
	private static String SHOW_ERROR = "showError";
	private static String SHOW_INFORMATION = "showInformation";

	private static String START_ACTIVITY = "startActivity";
	private static String STOP_ACTIVITY = "stopActivity";

	private static String GET_LOCALE = "getLocale";
	private static String GET_LOCALES = "getLocales";
	private static String SET_LOCALE = "setLocale";
	private static String GO = "go";

	private static String HIDE_TABBAR = "hideTabBar";
	private static String IS_TABBAR = "isTabBar";
	private static String IS_TABBAR_HIDDEN = "isTabBarHidden";
	private static String SHOW_TABBAR = "showTabBar";
	
	private static String GET_TAB = "getTab";
	private static String GET_TABS = "getTabs";
	private static String SET_TAB = "setTab";

	private static String GET_ORIENTATION = "getOrientation";
	private static String START_ORIENTATION = "startOrientationWatch";
	private static String STOP_ORIENTATION = "stopOrientationWatch";
	
	private static String EXIT_APPLICATION = "exit";

	@Override
	public boolean handleCall(String fname,String callback,String[] params,MMHybridFragment webActvity,WebView webView) {
		if (fname.equals(GET_SETTING)) {
			getSetting(webActvity,params,callback);
		} else if (fname.equals(SET_SETTING)) {
			setSetting(webActvity,params);
		} else if (fname.equals(GET_STATE)) {
			getState(callback);
		} else if (fname.equals(START_STATE)) {
			startStateWatch(callback);
		} else if (fname.equals(STOP_STATE)) {
			stopStateWatch(callback);
		} else if (fname.equals(SHOW_ALERT)) {
			showAlert(params);
		} else if (fname.equals(SHOW_CONFIRMATION)) {
			showConfirmation(params);
		} else if (fname.equals(SHOW_ERROR)) {
			showError(params);
		} else if (fname.equals(SHOW_INFORMATION)) {
			showInformation(params);
		} else if (fname.equals(START_ACTIVITY)) {
			startActivity(params);
		} else if (fname.equals(STOP_ACTIVITY)) {
			stopActivity();
		} else if (fname.equals(GET_LOCALE)) {
			getLocale(webActvity,callback);
		} else if (fname.equals(GET_LOCALES)) {
			getLocales(webActvity,callback);
		} else if (fname.equals(SET_LOCALE)) {
			setLocale(params,webActvity);
		} else if (fname.equals(GO)) {
			go(webActvity,params);
		} else if (fname.equals(HIDE_TABBAR)) {
			hideTabBar(webActvity);
		} else if (fname.equals(IS_TABBAR)) {
			isTabBar(webActvity,callback);
		} else if (fname.equals(IS_TABBAR_HIDDEN)) {
			isTabBarHidden(webActvity,callback);
		} else if (fname.equals(SHOW_TABBAR)) {
			showTabBar(webActvity);
		} else if (fname.equals(GET_TAB)) {
			getTab(webActvity,params,callback);
		} else if (fname.equals(GET_TABS)) {
			getTabs(webActvity,params,callback);
		} else if (fname.equals(SET_TAB)) {
			setTab(webActvity,params);
		} else if (fname.equals(GET_ORIENTATION)) {
			getOrientation(webActvity,callback);
		} else if (fname.equals(START_ORIENTATION)) {
			startOrientationWatch(webActvity,callback);
		} else if (fname.equals(STOP_ORIENTATION)) {
			stopOrientationWatch(webActvity,callback);
		} else if (fname.equals(EXIT_APPLICATION)) {
			exitApplication();
		}
		return false;
	}

	@Override
	public void reset(Context context) {
	  
	}

  /**
   * The first parameter is first read as a menu index, so "2" selects index 2. Any exception, such
   * as a NumberFormatException for "home", makes it retry by passing the raw string to the
   * name-based overload.
   */
  private void setTab(MMHybridFragment webActvity,String[] params) {
    try {
      webActvity.userSelectMenu(Integer.parseInt(params[0]));
    } catch (Exception e) {
      // not a number: select the menu by name
      webActvity.userSelectMenu(params[0]);
    }
  }
  
  private void getTabs(final MMHybridFragment webActvity,String[] params,final String callback) {
    // The tab count is read on a new thread, and the callback is sent from that thread with the
    // count as a bare number, for example 3.
    new Thread(new Runnable() {
      public void run() {
        Integer cnt = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount();
        callBack(webActvity,callback,GET_TABS,String.valueOf(cnt));
      }
    }).start();
  }

  private void getTab(MMHybridFragment webActvity,String[] params,String callback) {
    callBack(webActvity,callback,GET_TAB,String.valueOf(webActvity.getMenuItemId()));  
  }
  
  private void showTabBar(MMHybridFragment webActvity) {
    webActvity.enableMenu();
  }

  private void isTabBarHidden(MMHybridFragment webActvity,String callback) {
    callBack(webActvity,callback,IS_TABBAR_HIDDEN,String.valueOf(webActvity.isMenuHidden()));    
  }
  
  private void isTabBar(final MMHybridFragment webActvity,final String callback) {
    new Thread(new Runnable() {
      public void run() {
        // True only with two or more tabs; a single tab reports false.
        boolean b = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount() > 1;
        callBack(webActvity,callback,IS_TABBAR,String.valueOf(b));
      }
    }).start();
  }
  
  private void hideTabBar(MMHybridFragment webActvity) {
    webActvity.disableMenu();
  }
	
  private void setLocale(String[] params,MMHybridFragment webActvity) {
    // The application is reset only when MMDevice.setLocale returns true, but the fragment is
    // refreshed either way.
    if (MMDevice.setLocale(webActvity.getActivity(),params[0])) {
      MMHybridApplication.getMMHybridApplication().reset();
    }
    webActvity.refresh();    
  }
  
	private void go(MMHybridFragment webActvity,String[] params) {
		try {
			// The first parameter must be a fully qualified activity class name. An unknown name
			// is only logged through printStackTrace, and nothing starts.
			Intent intent = new Intent(webActvity.getActivity(),Class.forName(params[0]));
			webActvity.startActivity(intent);	
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void getLocales(MMHybridFragment webActvity,String callback) {
	  String[] langs = MMHybridApplication.getMMHybridApplication().getAvailableLocales();
	  String result = "";
	  // Each locale is escaped, quoted and followed by a comma, which builds a JavaScript array
	  // literal. For {"en","fr"} the loop yields 'en','fr', and once the last comma is dropped the
	  // callback receives ['en','fr']. An empty list gives [].
	  for (int i=0;i<langs.length;i++) {
	    result += "'" + MMString.jsString(langs[i]) + "',";
	  }
	  int cb = result.length();
	  // drop the trailing comma
	  callBack(webActvity,callback,GET_LOCALES,"[" + (cb > 0 ? result.substring(0,cb-1) : "") + "]");
	}
	
	private void getLocale(MMHybridFragment webActvity,String callback) {
	  String value = webActvity.getResources().getConfiguration().locale.toString();
	  // The locale comes from the fragment's resource configuration and is sent as a quoted
	  // string, for example 'en_US'.
	  callBack(webActvity,callback,GET_LOCALE,"'" + MMString.jsString(value) + "'");
	}
	
	private void stopActivity() {
	}
	
	private void startActivity(String[] params) {
	}
	
	private void showInformation(String[] params) {
	}
	
	private void showError(String[] params) {
	}
	
	private void showConfirmation(String[] params) {
	}
	
	private void showAlert(String[] params) {
	}
	
	private void stopStateWatch(String callback) {
	}
	
	private void startStateWatch(String callback) {
	}
	
	private void getState(String callback) {
	}
	
	private void setSetting(MMHybridFragment webActvity,String[] params) {
		// With fewer than two parameters the call is ignored; otherwise params[0] is the key and
		// params[1] the value.
		if (params.length >= 2) {
			MMApplication.setStringSetting(params[0],params[1]);
		}
	}
		
	private void getSetting(MMHybridFragment webActvity,String[] params,String callback) {
		if (params.length >= 1) {
			// A missing setting comes back as an empty string, so the page sees '' and cannot tell
			// it from a stored empty value. With no key parameter, no callback is sent.
			String sv = MMApplication.getStringSetting(params[0],"");
			callBack(webActvity,callback,GET_SETTING,"'" + MMString.jsString(sv) + "'");
		}
	}
	
	/**
	 * Maps the platform orientation constant to a code sent to the page: 1 portrait, 2 reverse
	 * portrait, 3 landscape, 4 reverse landscape, and 0 for any other value.
	 */
	private String getOrientation(Activity webActvity) {
		String retval = "0";
		switch (MMDevice.getScreenOrientation(webActvity)) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			retval = "1";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			retval = "2";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			retval = "3";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			retval = "4";
			break;
		}
		return retval;
	}
	
	private void getOrientation(MMHybridFragment webActvity,String callback) {
		String value = getOrientation(webActvity.getActivity());
		callBack(webActvity,callback,GET_ORIENTATION,value);
	}
	
	private void startOrientationWatch(final MMHybridFragment webActvity,final String callback) {
		// Each change sends the newly computed code under the startOrientationWatch name, so the
		// page's callback fires every time rather than once.
		MMDevice.setOrientationListener(webActvity.getActivity(),new MMDevice.OrientationListener() {
	      @Override
	      public void orientationChanged() {
	    	  if (webActvity != null) {
	    		  String value = getOrientation(webActvity.getActivity());
	    		  callBack(webActvity,callback,START_ORIENTATION,value);	
	    	  }
	      }
	    });
	}
	
	private void stopOrientationWatch(MMHybridFragment webActvity,String callback) {
	    // Calls MMDevice.unregisterReceiver on the hosting activity; the callback argument is not
	    // used.
	    MMDevice.unregisterReceiver(webActvity.getActivity());
	}
	
	private void exitApplication() {
	MMApplication.exitApplication();		
	}
	
}
