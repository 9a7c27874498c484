/*
 * Lets a web page hide or show a named widget in its fragment, taking the first parameter as the
 * widget name and logging an error when none is given; handleCall returns false whatever the
 * perform methods return.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;

public class MVolveAppCallsWidgets  extends MVolveAppCallsHandler{

	private static final String HIDE = "hide";
	private static final String SHOW = "show";
	
	@Override
	public void reset(Context context) 
	{
	}

	@Override
	public boolean handleCall(String method, String callback, String[] params, MMHybridFragment fragment, WebView webView)
	{
		if (method.equals(HIDE))
			performHide(fragment, params);
		if (method.equals(SHOW))
			performShow(fragment, params);
		return false;
	}

	private boolean performHide(MMHybridFragment fragment, String[] params)
	{
		if(params.length == 0)
		{
			MMLog.e("", "No widget specified");
		}
		else
		{
			fragment.hideWidget(params[0]);
		}
		return true;
	}

	private boolean performShow(MMHybridFragment fragment, String[] params)
	{
		if(params.length == 0)
		{
			MMLog.e("", "No widget specified");
		}
		else
		{
			fragment.showWidget(params[0]);
		}
		return true;
	}
}
