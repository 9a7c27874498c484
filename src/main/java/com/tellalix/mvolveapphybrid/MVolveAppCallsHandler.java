/*
 * Base for script-call handlers: subclasses dispatch calls by function name and reset their own
 * state. The shared callBack code returns results to the page by loading a javascript: URL into
 * the fragment's visible web view.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;

import java.util.ArrayList;

abstract public class MVolveAppCallsHandler {

  private final String scriptheader = "javascript:MVolveAppCallsManager.callback(";
  
	public abstract boolean handleCall(String fname,String callback,String[] params,MMHybridFragment webActvity,WebView webView);
	
	public boolean callBack(MMHybridFragment webActvity,String fname,String value) {
	  return callBack(webActvity,null,fname,value);
	}
	
	// without an explicit callback, every callback registered for this handler and method is invoked
	@SuppressWarnings("static-method")
  public boolean callBack(MMHybridFragment webActvity,String callback,String fname,String value) {
		MMLog.d("","callBack " + getClass().getSimpleName() + ":" + fname + ":" + callback + ":" + value);
    if (callback != null) {
      // The value is inserted as raw script text inside an array, so callers must quote strings
      // themselves. For example, callback cb1 with value 'en' loads
      // javascript:MVolveAppCallsManager.callback(cb1,['en']);.
      webActvity.getVisibleWebView().loadUrl(scriptheader + callback + ",[" + value + "]);");
    } else {
      ArrayList<String> callbacks = webActvity.getCallMng().getCallBackList(this,fname);
      for (int i=0;i<callbacks.size();i++) {
        webActvity.getVisibleWebView().loadUrl(scriptheader + callbacks.get(i) + ",[" + value + "]);");
      }
    }
	  return true;
	}
	
	public abstract void reset(Context context);
	
}
