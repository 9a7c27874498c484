/*
 * Maps navigation and cache calls from a web page onto the hosting fragment: back, forward, home,
 * go, load, refresh, history clearing, cache checks, and expiration and timeout settings.
 * handleCall picks one method by name and returns its boolean, which is true for back, forward,
 * refresh, clearHistory, isCached, load and the two timeout setters, and false for go, home, the
 * two expiration setters and unknown names.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;

import org.jsoup.nodes.Element;

public class MVolveAppCallsWeb extends MVolveAppCallsHandler {

	private static String BACK = "back";
	private static String CLEAR_HISTORY = "clearHistory";
	private static String FORWARD = "forward";
	private static String HOME = "home";
	private static String GO = "go";
	private static String IS_CACHED = "isCached";
	private static String LOAD = "load";
	private static String REFRESH = "refresh";
	private static String SET_EXPIRATION = "setExpiration";
	private static String SET_DEFAULT_EXPIRATION = "setDefaultExpiration";
	private static String SET_TIMEOUT = "setTimeout";
	private static String SET_DEFAULT_TIMEOUT = "setDefaultTimeout";
	
	@Override
	public void reset(Context context) 
	{
	}

	@Override
	public boolean handleCall(String method, String callback, String[] params, final MMHybridFragment webActvity, WebView webView)
	{
		boolean pop = false;
		if(method.equals(BACK))
			pop = back(webActvity);
		else if (method.equals(CLEAR_HISTORY))
			pop = clearHistory(webActvity);
		else if (method.equals(FORWARD))
			pop = forward(webActvity);
		else if (method.equals(GO))
			pop = go(params, callback, webActvity);
		else if (method.equals(HOME))
			pop = home(webActvity);
		else if (method.equals(IS_CACHED))
			pop = isCached(webActvity, params[0], callback);
		else if (method.equals(LOAD))
			pop = load(params[0], callback, webActvity);
		else if (method.equals(REFRESH))
			pop = refresh(webActvity);
		else if (method.equals(SET_EXPIRATION))
			pop = setExpiration(webActvity, params[0]);
		else if (method.equals(SET_DEFAULT_EXPIRATION))
			pop = setDefaultExpiration(webActvity, params[0]);
		else if (method.equals(SET_TIMEOUT))
			pop = setTimeout(webActvity, params[0]);
		else if (method.equals(SET_DEFAULT_TIMEOUT))
			pop = setDefaultTimeout(webActvity, params[0]);
		return pop;
	}

	private boolean isCached(final MMHybridFragment webActvity, final String link, final String callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Answers "1" when the fragment has the link cached, else "0".
				callBack(webActvity, callback, IS_CACHED, webActvity.isCached(link) ? "1" : "0");
			}
		}).start();
		return true;
	}

	private boolean setDefaultTimeout(MMHybridFragment webActvity, String string) 
	{
		try
		{
			// A non-numeric value is logged and ignored; true is returned either way, as in
			// setTimeout.
			webActvity.setDefaultTimeOut(Integer.parseInt(string));
		}
		catch(Exception e)
		{
			MMLog.e(getClass().getName(), SET_DEFAULT_TIMEOUT, e);
		}
		return true;
	}

	private boolean setTimeout(MMHybridFragment webActvity, String string) 
	{
		try
		{
			webActvity.setTimeOut(Integer.parseInt(string));
		}
		catch(Exception e)	
		{
			MMLog.e(getClass().getName(), SET_TIMEOUT, e);
		}
		return true;
	}

	private boolean setExpiration(MMHybridFragment webActvity, String params)
	{
		webActvity.changeExpirationDelay(params);
		return false;
	}

	private boolean setDefaultExpiration(MMHybridFragment webActvity, String params)
	{
		webActvity.changeDefaultExpirationDelay(params);
		return false;
	}

	private boolean load(String params, final String callback, final MMHybridFragment webActvity)
	{
		// Loads the page without showing it; the page learns the outcome through its callback:
		// "0,'Success'" on finish or "1,'<escaped error>'" on failure.
		webActvity.loadUrlAndNotDisplay(params,  new MMWebPageProvider.MMWebPageRequestInterface()
		{
			@Override
			public void MMWebPageRequestDidFinish(String url, String content) 
			{
				callBack(webActvity, callback, LOAD, "0,'Success'");
			}

			@Override
			public void MMWebPageRequestDidFail(String error) 
			{
				callBack(webActvity, callback, LOAD, "1,'"+MMString.jsString(error)+"'");
			}

			@Override
			public boolean mustParseLinks() {
				// Link parsing and preloading decisions come from the application.
				return MMHybridApplication.getMMHybridApplication().mustParseLinks();
			}

			@Override
			public boolean mustPreloadLink(Element e) {
				return MMHybridApplication.getMMHybridApplication().mustPreloadLink(e);
			}
		});
		return true;
	}

	private boolean go(final String[] params, final String callback, final MMHybridFragment webActvity)
	{
		// Needs at least four parameters, passed in order to loadUrlWithAnimation.
		webActvity.loadUrlWithAnimation(params[0], params[1], params[2], params[3]);
		return false;
	}

	private boolean home(MMHybridFragment webActvity)
	{
		webActvity.goHome();
		return false;
	}

	private boolean refresh(MMHybridFragment webActvity)
	{
		webActvity.refresh();
		return true;
	}

	private boolean back(MMHybridFragment webActvity)
	{
		webActvity.goBack();
		return true;
	}

	private boolean forward(MMHybridFragment webActvity) 
	{
		webActvity.forward();
		return true;
	}

	private boolean clearHistory(final MMHybridFragment frag)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs off the calling thread, so true is returned before clearing finishes.
				frag.clearHistory();		
			}
		}).start();
		return true;
	}

}
