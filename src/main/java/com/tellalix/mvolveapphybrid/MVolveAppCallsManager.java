/*
 * Loads the call handlers listed in the application's configuration, keeps each handler's script
 * file current, and routes calls coming from web pages to the matching handler. start reads the
 * configuration, copies bundled scripts that were never saved, creates handlers by reflection and
 * starts downloads for newer script versions; the delegate's scriptsDownloaded runs once no
 * download is pending. Script versions live in shared preferences and script files in a folder
 * under the external cache directory. Per instance, a nested map records which callback ids each
 * handler must notify for a web view and method, so a hidden web view's entries can be dropped.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMFile;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MVolveAppCallsManager{

	private static final String LIB_CALL_MNG = "MVolveAppCallsManager";
	private static final String URL = "url";
	private static final String HANDLER = "handlers";
	private static final String CALL_MNG_PREFS = "MVolveAppCallsManager";

	private static Context _context = MMHybridApplication.getMMApplicationContext();
	/**
	 * Keyed by the configuration element name, which is also the simple class name used to create
	 * the handler.
	 */
	private static HashMap<String, Object> _handlers = new HashMap<String, Object>();
	private static MMHybridApplication _delegate;
	/**
	 * Names of scripts whose download has started but not finished; the delegate is notified when
	 * this list becomes empty.
	 */
	private static ArrayList<String> _javascripts = new ArrayList<String>();
	/**
	 * Base address for script downloads, read from the configuration's url element.
	 */
	private static String _url;
	
	// map that informs for an url and a given call back action, what is the list
	// of callbacks corresponding to that url : map<handler, map<webview, map<action,list<calbacks>>>
	private HashMap<MVolveAppCallsHandler,HashMap<WebView, HashMap<String, ArrayList<String>>>> _callbacks = new HashMap<MVolveAppCallsHandler, HashMap<WebView,HashMap<String,ArrayList<String>>>>();
	
	
	/**
	 * Creates the script folder when the class loads, so later writes in saveJavaScript have a
	 * folder to go into.
	 */
	static
	{
		try
		{
			File f = new File(getDir());
			f.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*****************************************************************	
	 * App initialization
	 ****************************************************************/

	private static String getDir() 
	{
		// With the class name as folder, a script named X is stored at <external
		// cache>/MVolveAppCallsManager/X.js.
		return _context.getExternalCacheDir()+"/"+MVolveAppCallsManager.class.getSimpleName() +"/";
	}
	
	/**
	 * 
	 * To set for a standard configuration
	 */
	public static void start(MMHybridApplication mmHybridApplication, boolean mustDownload) 
	{
		start(mmHybridApplication, mustDownload, null);
	}
	
	/**
	 * 
	 * 
	 * To set for a non-standard configuration
	 */
	public static void start(MMHybridApplication mmHybridApplication, boolean mustDownload, MMHybridConfigurationFile configfile) 
	{
		_delegate = mmHybridApplication;
		MMXMLElement config;
		MMXMLElement manager;
		if(true)
		{
			// The configuration is read from the running application's configuration file.
			config = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getContents(); 
		}
		else
		{
			config = configfile.getContents();
		}
		manager = config.getElementForKey(LIB_CALL_MNG);
		if (manager != null || _delegate == null) //if no call manage manager configuration, no js to download
		{
			_url = manager.getElementForKey(URL).getFoundCharacters();
			MMXMLElement handler = manager.getElementForKey(HANDLER);
			for (int i =0; i < handler.getElementsCount(); i++)
			{
				MMXMLElement elem = handler.getElement(i);
				// The element's name is the handler and script name, and its text is the version
				// that script must reach.
				int version = Integer
						.parseInt(elem.getFoundCharacters());
				String name = elem.getName();
				if (version > 0) // 0 means no download required
				{
					try {
						// Stored version 0 means no script was ever saved, so a bundled asset
						// <name>.js, when present, is copied in as version 1.
						if (getJavaScriptVersion(name) == 0) {
							String path = getJavaSriptPath(name);
							File file = new File(path);
							if (!file.exists()) 
							{
								try {
									InputStream is = _context.getAssets().open(name+".js");
									String js = MMFile.asString(is);
									saveJavaScript(name, js, 1);
									is.close();
								} catch (Exception e) {
									// If no default in asset, nothing to do
								}
							}
						}
						// instantiate handlers
						Class<?> c = Class.forName("com.tellalix.mvolveapphybrid." + name);
						Object o = c.newInstance();
						_handlers.put(name, o);
						// Example: configured version 3 with stored version 1 starts a download
						// that stores version 3 on success; with mustDownload false the stored
						// script is kept as is.
						if(version > getJavaScriptVersion(name) && mustDownload) 
						{	
							downloadJavaScript(name, version);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// When no download was started, the delegate is told right away, since no request
			// callback will do it.
			if (_javascripts.isEmpty() && _delegate != null)
				_delegate.scriptsDownloaded();
		}
		else
		{
			_delegate.scriptsDownloaded();
		}
	}
	
	/*****************************************************************	
	 * Reset
	 ****************************************************************/

	public static void reset(Context context)
	{
		if (_handlers == null)
		{
			start(null, false);
		}
		// Only handlers created in start are present; each is asked to reset itself.
		for (String s : _handlers.keySet())
		{
			if (!s.equals(LIB_CALL_MNG))
			{
				MVolveAppCallsHandler o = (MVolveAppCallsHandler) _handlers.get(s);
				o.reset(context);
			}
		}
	}

	/*****************************************************************	
	 * JavaScript
	 ****************************************************************/
	public static ArrayList<String> getJSNames()
	{
		ArrayList<String> ls = new ArrayList<String>();
		if (_handlers != null)
		{
			for (String s : _handlers.keySet())
			{
				ls.add(s);
			}
			return ls;
		}
		return ls;
	}

	private static int getJavaScriptVersion(String JSName) 
	{
		// The key is the script name followed by "version"; 0 comes back when nothing was stored.
		return MMHybridApplication.getMMHybridApplication()
				.getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE)
				.getInt(JSName+"version", 0);
	}

	private static void setJavaScriptVersion(String JSName, int versionNb)
	{
		MMHybridApplication.getMMHybridApplication()
				.getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE)
				.edit().putInt(JSName+"version", versionNb).commit();
	}

	public static void clearJavaScriptVersionNumber() 
	{
		// Clears every stored version, so the next start treats all scripts as never saved.
		MMHybridApplication.getMMHybridApplication()
				.getSharedPreferences(CALL_MNG_PREFS, Context.MODE_PRIVATE)
				.edit().clear().commit();
	}

	public static String getJavaSriptPath(String JSName) 
	{
		return getDir() + JSName + ".js";
	}

	public static String getJavaSriptUrl(String JSName) 
	{
		// Example: a base of <base> and the name MVolveAppCallsPush give
		// <base>/MVolveAppCallsPush.js.
		return _url + "/" + JSName + ".js";
	}
	
	private static void saveJavaScript(String name, String js, int version) {
		try {
			// The version is stored only after the file is written; if writing fails, the stack
			// trace is printed and the previous version is kept.
			File f = new File(getJavaSriptPath(name));
			FileOutputStream os = new FileOutputStream(f);
			os.write(js.getBytes());
			os.close();
			setJavaScriptVersion(name, version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void downloadJavaScript(final String name, final int version) {
		// The name stays pending until the success or failure callback removes it.
		_javascripts.add(name);
		MMASIHTTPManager.get(getJavaSriptUrl(name), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) 
			{
				javaScriptRequestFinished(name, version, response);
			}

			@Override
			public void onFailure(Throwable e, String response)
			{
				e.printStackTrace();
				// A failed download keeps the old file and version, so a later start with
				// mustDownload asks for it again.
				javaScriptRequestFailed(name);
			}
		});
	}

	private static void javaScriptRequestFinished(String name, int version, String jsScript) 
	{
		// Saving before removing the name means the delegate hears of completion only after the
		// file and version are stored.
		saveJavaScript(name, jsScript, version);
		_javascripts.remove(name);
		if (_javascripts.isEmpty() && _delegate != null)
			_delegate.scriptsDownloaded();
	}

	private static void javaScriptRequestFailed(String name) 
	{
		_javascripts.remove(name);
		if (_javascripts.isEmpty() && _delegate != null)
			_delegate.scriptsDownloaded();
	}
	
	/**************************************************************************
	 * handling
	 *************************************************************************/
	public boolean handleCall(String call, MMHybridFragment webActvity, WebView webView) 
	{
		MMLog.d("", "handleCall " + call);
		boolean ok = false;
		// Example: "MVolveAppCallsWeb.load:3:%5B%22page%22%5D" gives category MVolveAppCallsWeb,
		// method load, callback "3" and params ["page"].
		String category = extractCategory(call);
		String method = extractMethod(call);
		String callback = extractCallback(call);
		String[] params = extractParams(call);
		if(! MMString.isEmpty(category) && _handlers.containsKey(category)) 
		{
			MVolveAppCallsHandler handler = (MVolveAppCallsHandler) _handlers.get(category);
			if (handler != null)
			{
				ok = handler.handleCall(method, callback, params, webActvity, webView);				
			}
		}
		// False when the category is empty or names no loaded handler; otherwise the handler's own
		// result.
		return ok;
	}

	
	/*****************************************************************
	 * Register Screen
	 * 
	 ****************************************************************/
	
	public void registerCallback(MVolveAppCallsHandler handler, WebView webView, String method, String callback) 
	{
		// Only positive numeric callback ids are recorded; the nested maps are created on demand,
		// and an id already listed for the same handler, web view and method is not added twice.
		if(Integer.parseInt(callback)>0)
		{
			if(! _callbacks.containsKey(handler))
			{
				_callbacks.put(handler, new HashMap<WebView,HashMap<String,ArrayList<String>>>());
			}
			if (! _callbacks.get(handler).containsKey(webView))
			{
				_callbacks.get(handler).put(webView, new HashMap<String,ArrayList<String>>());
			}
			if (! _callbacks.get(handler).get(webView).containsKey(method))
			{
				_callbacks.get(handler).get(webView).put(method, new ArrayList<String>());
			}
			if (! _callbacks.get(handler).get(webView).get(method).contains(callback))
			{
				_callbacks.get(handler).get(webView).get(method).add(callback);
			}
		}
	}
	
	public ArrayList<String> getCallBackList(MVolveAppCallsHandler handler, String method)
	{
		// Merges the ids registered for this method across all web views of the handler; a handler
		// with no registrations raises an exception that is swallowed, giving an empty list.
		ArrayList<String> ls = new ArrayList<String>();
		try
		{
			for (WebView w : _callbacks.get(handler).keySet())
			{
				// A web view may hold callbacks for other methods only
				ArrayList<String> callbacks = _callbacks.get(handler).get(w).get(method);
				if (callbacks != null)
					ls.addAll(callbacks);
			}
		}
		catch (Exception e)
		{
			
		}
		return ls;
	}

	// used when a web view is being hidden. purpose is to remove event handlers attached to removed objects
	public void removeOrphansCallBacks(WebView hidenWebView) 
	{
		
		for(MVolveAppCallsHandler handler : _callbacks.keySet())
		{
			// The handler entries stay in place even when their web view maps become empty.
			_callbacks.get(handler).remove(hidenWebView);
		}
	}
	
	/**
	 * Extracting api names, methods and parameters from url
	 */
	private String extractCategory(String call) 
	{
		// The category is the text before the first '.', taken within the part before the first
		// ':'.
		String service = call.substring(0, call.indexOf(":"));
		return service.substring(0, call.indexOf("."));
	}

	private String extractMethod(String call)
	{
		String service = call.substring(0, call.indexOf(":"));
		// The method is the text between the first '.' and the first ':'.
		return service.substring(call.indexOf(".") + 1);
	}
	
	private String extractCallback(String call)
	{
		// The callback id is the second ':'-separated field.
		String callback = call.split(":")[1];
		return callback;
	}
	
	private String[] extractParams(String call) 
	{
		// Parameters that can't be read count as none
		String[] params = new String[0];
		try 
		{
			// The third field is a URL-encoded JSON array; each element is read as a string, so
			// [1,"a"] gives {"1","a"}.
			JSONArray jsonobj = new JSONArray(URLDecoder.decode(call.split(":")[2], "UTF-8"));
			params = new String[jsonobj.length()];
			for (int i =0; i< jsonobj.length(); i++)
			{
				params[i] = jsonobj.getString(i); 
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
}
