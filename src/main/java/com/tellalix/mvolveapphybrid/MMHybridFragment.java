/*
 * Shows web pages inside a tab fragment, using two WebViews in a ViewSwitcher so a new page can be
 * loaded into the hidden one and swapped in with an animation. Links flow through webViewClient:
 * calls to the in-page library go to the calls manager, special URLs (actions, media, documents,
 * APKs, exits, external links) are handled by isUrlIntercepted, and the rest are fetched by
 * MMWebPageProvider through loadUrl, whose callback resp puts the HTML into a WebView.
 * onPageFinished then records each page and its animation in a history list, which goBack, forward
 * and refresh walk and which onSaveInstanceState stores for onCreate to restore. Downloads go
 * through DownloadManager or an HTTP client depending on the SDK level, and a no-data page is
 * built when a load fails.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBenchMark;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.nodes.Element;

@SuppressLint({"NewApi", "SetJavaScriptEnabled" }) public class MMHybridFragment extends Fragment{

	// URLs starting with this text, compared case-insensitively, are calls from the page to
	// _callMng; everything after the first colon is handed over.
	private static final String MMHYBRID_LIB_CALL_START = "MVolveAppCallsManager";

	//html template of the no data view
	private static final String RELAUNCH_HTMLP1 = "<html><head><style type=\"text/css\">body {background-color:%s} p,h2 {color:%s;text-align:center;}</style></head><body></p><p></p><p></br>";
	// Joined with RELAUNCH_HTMLP1 and an img tag before formatting, so its %s is the third format
	// argument, the reconnect message.
	private static final String RELAUNCH_HTMLP2 = "</br></br></br><h2>%s</h2></p><p></p></body></html>";
	// Drawable resource name used for the no-data image when no downloaded image can be measured.
	public static final String DEFAULT_NODATAVIEW = "nodata";
	
	public final static String ITEMID = "ITEMID";

	// Created in onCreate; both onLoadResource and shouldOverrideUrlLoading route library calls to
	// it.
	private MVolveAppCallsManager _callMng;
	// Base URL given to loadDataWithBaseURL so relative links in the loaded HTML resolve; each
	// finished request sets it to that request's URL.
	private String baseurl = "";
	private MMWebPageProvider _webPageProvider;
	private ViewSwitcher _switcher;
	private WebView _webview1;
	private WebView _webview2;
	// Always one of _webview1 and _webview2; getHidenWebView returns the other one.
	private WebView _visibleWebView;
	View currentweb;
	View newWeb;
	// Animation for the next page change; set by setAnimation and goBack, reset to a default after
	// every finished page.
	private MMHybridActivity.WebViewAnimation _currentAnim = new MMHybridActivity.WebViewAnimation();
	// URLs of downloads in progress; download ignores a URL already listed, so the same file is
	// not fetched twice at once.
	private ArrayList<String> _currentDLs = new ArrayList<String>(); 
	// Visited pages, each paired with the animation it came in with; _historyIndex points at the
	// current entry and is -1 while the list is empty.
	private ArrayList<Pair> _history = new ArrayList<Pair>();
	private int _historyIndex = -1;
	public static final String HISTORIC = "HISTORIC";
	public static final String HISTORICINDEX = "HISTORIC_IND";
	public static final String LASTHOME = "LAST_HOME";
	public static final String LASTHOMEINDEX = "LAST_HOME_IND";
	private final static String IS_MENU_HIDDEN_CONFIG = "ismenuhiddenbyconfigfile";
	private boolean _isMenuHiddenByConfigFile = false;
	private final static String IS_MENU_HIDDEN = "ismenuhidden";
	private RelativeLayout _layout = null;

	// True from startLoading until stopLoading; onPageFinished only appends to history and swaps
	// WebViews when it was set.
	private boolean _loading = false;  
	// Set when a load fails and the no-data page is shown; it makes canGoBack true and makes
	// goBack refresh at the start of history.
	private boolean _nodata = false;
	// Tab index this fragment belongs to; -1 makes goHome do nothing.
	private int _menuItemId = -1;
	// Start URL resolved in onCreate, loaded in onViewCreated and loaded again by relaunch URLs.
	private String _url = null;

	MMHybridActivity _activity;

	private WebView _webview = null;


	// Widgets by name; all are shown over the layout after each finished page and updated in
	// onResume.
	private HashMap<String,MMWidget> _widgets = new HashMap<String, MMWidget>();


	// False only while a load started by goBack is in flight; onPageFinished then steps the index
	// back instead of appending, and sets it to true again.
	private boolean isAForwardRequest = true;
	// Last loaded URL that equals a tab URL, with its tab index in lastHomeIndex; loadLastHome
	// uses the index to reload that tab.
	private String lastHome = null;



	// History entry: the page URL and the animation it was shown with; the list of these is stored
	// with putSerializable when state is saved.
	public static class Pair implements Serializable{
		private static final long serialVersionUID = -8567207646353322725L;

		public Pair(String elt, MMHybridActivity.WebViewAnimation animation) {
			this.first=elt;
			this.second=animation;
		}

		public final String first;
		public final MMHybridActivity.WebViewAnimation second;
	}
	private int lastHomeIndex = -1;
	

	private static final int APK_DOWNLOAD_BEGAN=453;
	private static final int APK_DOWNLOAD_FAILED=453;
	private static final int APK_DOWNLOAD_SUCCEED=453;

	// The tab index is kept for configuration lookups, goHome and the loading indicator type.
	public MMHybridFragment(int menuItemId)
	{
		super();
		this._menuItemId = menuItemId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Made before it is attached, and kept across a configuration change: its activity is
		// the one it is attached to
		_activity = (MMHybridActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retained across configuration changes, so the history, WebViews' owner state and
		// downloads list survive; the saved Bundle is only read when the fragment is created anew.
		setRetainInstance(true);

		_callMng = new MVolveAppCallsManager();
		
		// Must exist before createView runs, because createWebView reads its user agent.
		_webPageProvider = new MMWebPageProvider(getActivity());
		
		if (savedInstanceState != null) 
		{
			if (savedInstanceState.getSerializable(HISTORIC) != null) 
			{
				// The current entry is dropped and the index stepped back because its URL, saved
				// under OPEN_NEW_LINK, is loaded again and onPageFinished appends it anew.
				// Example: [A,B,C] at index 2 becomes [A,B] at index 1; reloading C gives [A,B,C]
				// at index 2 again.
				_history = (ArrayList<Pair>) savedInstanceState.getSerializable(HISTORIC);
				_historyIndex = savedInstanceState.getInt(HISTORICINDEX);
				_history.remove(_historyIndex);
				_historyIndex--;
				lastHome = savedInstanceState.getString(LASTHOME);
				lastHomeIndex = savedInstanceState.getInt(LASTHOMEINDEX);
				
				
				// Any exception from the cast or the call is ignored so restoring goes on.
				try {
					((MMHybridActivity) getActivity()).setIsMenuHidden(savedInstanceState.getBoolean(IS_MENU_HIDDEN));
				} catch (Exception e) {}
				_isMenuHiddenByConfigFile = savedInstanceState.getBoolean(IS_MENU_HIDDEN_CONFIG);
			}
		}
		
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();

		// gets the url for a new or restarted activity
		// order of resolution is home, first tab, intent action, arguments, bundle
		_url = app.getHomeUrl();
		baseurl = app.getBaseUrl();
		// Without a home URL the first tab's URL is used.
		if (_url == null) {
			_url = app.getMMHybridConfigurationFile().getTabUrl(0);
		}
		
		// if we start a new activity, the intent should be treated
		if (getActivity().getIntent().getAction() != null) {
			// An action made of the OPEN_NEW_LINK prefix followed by a URL opens that URL; the
			// prefix is cut off.
			if (getActivity().getIntent().getAction().startsWith(MMActivity.OPEN_NEW_LINK)) {
				_url = getActivity().getIntent().getAction().substring(MMActivity.OPEN_NEW_LINK.length());
			} 
		} 

		if (getArguments() != null) {
			if (getArguments().getString(MMActivity.OPEN_NEW_LINK) != null) {
				_url = getArguments().getString(MMActivity.OPEN_NEW_LINK);
			} 

		} 

		if (savedInstanceState != null ) {
			if (savedInstanceState.getString(MMActivity.OPEN_NEW_LINK) != null) {
				_url = savedInstanceState.getString(MMActivity.OPEN_NEW_LINK);
			} 
		}

		// A path starting with "/" gets the base URL in front, e.g. "/news" becomes base URL +
		// "/news"; a non-null URL from one of the sources above is required here.
		_url = (_url.startsWith("/") ? app.getBaseUrl() : "") + _url ;

		//hide the menu if the configuration file hides the tab bar
		_isMenuHiddenByConfigFile = !MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().isTabBarVisible(getMenuItemId());
		if (_isMenuHiddenByConfigFile == true) {
			try {
				((MMHybridActivity) getActivity()).setIsMenuHidden(true);
			} catch (Exception e) {}
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  
		return createView();
	}

	@Override public void onViewCreated(View view,Bundle savedInstanceState) {
		// The first page goes through the same shouldOverrideUrlLoading as clicked links, so
		// library calls and intercepted URLs are handled the same way before anything is fetched.
		webViewClient.shouldOverrideUrlLoading(getVisibleWebView(), _url);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		MMLog.e("","save");

		// Saves only when the index points at an existing entry; the current entry's URL goes
		// under OPEN_NEW_LINK so onCreate reloads it.
		if (!_history.isEmpty() && _history.size() > _historyIndex && _historyIndex > -1) {
			outState.putString(MMActivity.OPEN_NEW_LINK, _history.get(_historyIndex).first);
			outState.putSerializable(HISTORIC, _history);
			outState.putInt(HISTORICINDEX, _historyIndex);
			outState.putString(LASTHOME, lastHome);
			outState.putInt(LASTHOMEINDEX, lastHomeIndex);

			try {
				outState.putBoolean(IS_MENU_HIDDEN, ((MMHybridActivity) getActivity()).getIsMenuHidden());
			} catch (Exception e) {}
			
			outState.putBoolean(IS_MENU_HIDDEN_CONFIG, _isMenuHiddenByConfigFile);
		}
		super.onSaveInstanceState(outState);
	}  

	@Override
	public void onResume() {
		super.onResume();
		updateWidgets();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The loading indicator is drawn again for the new screen configuration.
		if (isLoading() && getRootView() != null) {
			MMHybridActivityView.reDrawLoading(getRootView());
		}
	}

	public MMHybridActivity getMMHybridActivity() {
		return (MMHybridActivity)getActivity();
	}

	public boolean isLoading() {
		return _loading;
	}

	public int getMenuItemId() {
		return _menuItemId;
	}

	/**
	 * Enables or disables the menu.
	 */
	public void disableMenu() {
		try {
			((MMHybridActivity) getActivity()).setIsMenuHidden(true);
		} catch (Exception e) {}
	}

	public void enableMenu() {
		try {
			((MMHybridActivity) getActivity()).setIsMenuHidden(false);
		} catch (Exception e) {}
	}

	// Returns false when the activity cast or the call throws.
	public boolean isMenuHidden() {
		try { return ((MMHybridActivity) getActivity()).getIsMenuHidden();				
		} catch (Exception e) { }
		return false;
	}

	public boolean isMenuHiddenByConfigFile() {
		return _isMenuHiddenByConfigFile;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		userSelectMenu(item.getItemId());
		// Every menu selection is consumed here.
		return true;
	}

	// Indices at or past the tab count are ignored. A fragment the activity already keeps for the
	// tab URL is shown; otherwise one is created and registered, and the application is then told
	// about the switch from this fragment to the target, which may be null when creation gave
	// nothing.
	public void userSelectMenu(int menuIndex) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();

		if (menuIndex < conf.getTabsCount()) {
			String link = conf.getTabUrl(menuIndex);
			MMHybridActivity act = (MMHybridActivity)getActivity();
			MMHybridFragment frag = act.getFragFromHashMap(link);
			if (frag == null ) {
				frag = app.createFragment(menuIndex, link);
				if (frag != null) {
					act.addFragtoHashMap(frag);
				}
			} else {
				act.showFrag(link, menuIndex);
			}
			app.userSelectMenu(menuIndex, this, frag);
		}
	}

	/**
	 * Selects the tab with the given id.
	 */
	public void userSelectMenu(String menuId) {
		MMHybridConfigurationFile conf = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile();
		int cb = conf.getTabsCount();
		// The first tab whose id equals menuId is selected; with no match nothing happens.
		for (int tt = 0 ; tt < cb ; tt++) {
			if (menuId.equals(conf.getTabId(tt))) {
				userSelectMenu(tt);
				break;
			}
		}
	}

	private WebView getHidenWebView() {
		return _visibleWebView == _webview1 ? _webview2 : _webview1;
	}

	// Builds the view tree: a RelativeLayout holding a ViewSwitcher with two full-size WebViews at
	// indices 0 and 1. The switcher shows one child at a time and showNext toggles between them,
	// which nextView and previousView rely on.
	protected View createView() {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();

		_layout = new RelativeLayout(getActivity());
		_switcher= new ViewSwitcher(getActivity());
		_switcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_switcher.setBackgroundColor(app.getHybridActivityBackgroundColor());


		_webview1 = createWebView();
		_webview2 = createWebView();
		// The switcher starts on its first child, so the visible pointer starts on _webview1 to
		// match.
		_visibleWebView = _webview1;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		_switcher.addView(_webview1,0, lp);
		_switcher.addView(_webview2,1,lp);   

		// fade the layout in
		Animation animation = new AlphaAnimation(0,1);
		animation.setDuration(app.getActivityViewFadePeriod());  
		_layout.setAnimation(animation);
		_layout.addView(_switcher,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		return _layout;
	}

	public WebView getVisibleWebView()
	{
		return _visibleWebView;
	}

	// Clears the no-data flag, shows the loading indicator unless a fresh cached copy exists,
	// records the last home and logs analytics when the URL equals a tab URL, then asks the
	// provider for the page; the result arrives in resp.
	public void loadUrl(String url, boolean useCache) {
		_nodata = false;
		startLoading(url, useCache);

		// Only absolute URLs starting with "http" replace the base; a relative "page2.html" keeps
		// the previous base.
		if (baseurl == null || url.startsWith("http")) {
			baseurl = url;
		}

		// Every tab is checked, so when several tabs share the URL the last match sets
		// lastHomeIndex.
		for (int i = 0; i < MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabsCount(); i++)
		{
			if (url.equals(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(i)) == true)
			{
				lastHome = url;
				lastHomeIndex = i;

				// Analytics is only called when configured; logEvent is invoked by reflection with
				// the tab name and a null map, and any failure is only logged.
				if (MMApplication.getMMApplication().getAnalyticsInfos() != null)
				{
					final Class<?>[] types = new Class<?>[]{String.class, HashMap.class};
					try
					{
						MMReflection.invoke("com.tellalix.mvolveappanalytics.MMAnalyticsManager", "logEvent", types, new Object[] {MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabName(i), null});
					}
					catch (Exception e)
					{
						MMLog.e(this.getClass().getName(), "Unable to log event", e);
					}
				}
			}
		}
		
		_webPageProvider.getPage(url,getActivity(),resp, useCache);
	}

	private void setAnimation(MMHybridActivity.WebViewAnimation type) 
	{
		_currentAnim = type;
	}


	// Cancels any pending request first. On the no-data page at the start of history the current
	// entry is refreshed; otherwise, when an earlier entry exists, the load is marked as backward
	// and uses the current entry's animation, which previousView plays with its back animations.
	// Example: at index 2 entry 1 is loaded, and onPageFinished moves the index to 1 without
	// appending.
	public void goBack() {

		_webPageProvider.cancelRequest();
		if (_nodata && _historyIndex <= 0) {
			refresh();
		} else {
			// load the previous element, remembering that we go back
			if (_historyIndex > 0) {
				this.isAForwardRequest = false;
				setAnimation(_history.get(_historyIndex).second);
				if (_historyIndex > 0)
				{
					loadUrl(_history.get(_historyIndex - 1).first, true);
				}
			}
		}
	}


	protected void cancelLoading()
	{
		MMLog.d("MMCachingHybridActivity", "cancelLoading");

		_webPageProvider.cancelRequest();



		stopLoading();
	}

	// True on the no-data page or when an entry exists before the current one.
	protected boolean canGoBack() {
		return _nodata || (_history.size() > 1 && _historyIndex > 0);
	}

	protected ViewGroup getRootView() {
		return _layout;
	}

	public MVolveAppCallsManager getCallMng() {
		return _callMng;
	}

	/**
	 * Builds the html of the no data view.
	 */
	public String getNoDataViewContent() {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();
		String backCol = conf.getNoDataViewBackgroundColor();
		String txtcolor = conf.getNoDataViewTextColor();

		int size = 0;
		String path = "";
		String url = "";
		String key = "";
		// Orientation chooses between the landscape and portrait image URL and their cache keys.
		if (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			url = conf.getNodataViewLandscapeUrl();
			key = app.getNodataViewLandscapeCacheKey();
		}
		else
		{
			url = conf.getNodataViewPortraitUrl();
			key = app.getNodataViewPortraitCacheKey();
		}

		// Only URLs containing "http" are fetched; the local path is derived from the URL through
		// MMWebPageCache.
		if (!MMString.isEmpty(url) && url.contains("http"))
		{
			path = MMWebPageCache.getLocalPath(MMWebPageCache.getPath(url));
			// The downloaded image is kept in the cache; the page shows it from a file
			MMCache.putImageToFile(path, key, url);

			try
			{
				// The image is decoded only to read its width; a failed decode, including a null
				// bitmap throwing on getWidth, is caught and leaves size at 0.
				Bitmap b = BitmapFactory.decodeFile(path);
				size = b.getWidth();
			}
			catch (Exception ex) {}
		}

		if (size == 0)
		{
			path = "/android_res/drawable/nodata.png";

			// The id is 0 when the resource is not found; decoding then fails and size stays 0.
			int id = this.getResources().getIdentifier(DEFAULT_NODATAVIEW, "drawable" ,MMHybridApplication.getMMApplicationPackageName() );
			try
			{
				Bitmap b = BitmapFactory.decodeResource(getResources(), id);
				size = b.getWidth();
			}
			catch (Exception ex) {}
		}


		// Density divided by 160 turns bitmap pixels into CSS pixels. Example: at 480 dpi the
		// ratio is 3, so a 600-pixel-wide image gets width=200px.
		double ratio = MMDevice.getScreenDensityValue() / 160;
		size = (int) (size/ratio);
		String imgcode = String.format("<img src =\"%s\" alt=\" \" width="+size+"px/>", "file://" + path, "");

		// The joined template is formatted with the background colour, text colour and reconnect
		// message, in that order.
		return  String.format(
				RELAUNCH_HTMLP1
				+ imgcode +			
				RELAUNCH_HTMLP2,backCol,txtcolor,app.getReconnectMessage());
	}

	// Forward swap: the switcher gets the current animation's in and out animations, shows the
	// other WebView, and the visible pointer follows it. resp loaded the new page into the hidden
	// view, so this brings it in.
	private void nextView() {
		_webview1.setDrawingCacheEnabled(true);
		_webview2.setDrawingCacheEnabled(true);
		_switcher.setInAnimation(_currentAnim.getInAnimation());
		_switcher.setOutAnimation(_currentAnim.getOutAnimation());

		_switcher.showNext();

		_visibleWebView = getHidenWebView();
	}

	// Same swap with the back animations; showNext is still used because with two children "next"
	// toggles either way.
	private void previousView() {
		_switcher.setInAnimation(_currentAnim.getInAnimationBack());
		_switcher.setOutAnimation(_currentAnim.getOutAnimationBack());
		_switcher.showNext();
		_visibleWebView = getHidenWebView();
	}

	// refresh the current history element
	public void refresh() {    	
		if (!_history.isEmpty() && _history.size() > _historyIndex) {
			// Example: [A,B] at index 1 becomes [A] at index 0; B is reloaded with useCache false,
			// so startLoading always shows the indicator, and onPageFinished appends B back at
			// index 1.
			loadUrl(_history.remove(_historyIndex).first, false);
			// the reloaded element is added back at this position
			_historyIndex--;	        			
		}
	}

	public void changeExpirationDelay(String delay)
	{    	
		// These delegating setters configure _webPageProvider, the provider loadUrl uses.
		_webPageProvider.changeCacheExpirationDelay(delay);

	}

	public void changeDefaultExpirationDelay(String newdelay) {    	
		_webPageProvider.changeDefaultCacheExpirationDelay(newdelay);
	}

	public void setTimeOut(int time)
	{    	
		_webPageProvider.setTimeOut(time);
	}

	public void setDefaultTimeOut(int time) {    	
		_webPageProvider.setDefaultTimeOut(time);
	}

	// Reloads this fragment's own tab URL from the configuration, allowing the cache.
	public void goHome() {    	

		int idx = getMenuItemId();

		if (idx > -1) {
			String url = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(idx);
			loadUrl(url, true);
		}

	}

	// Keeps only the current entry, at index 0. Example: [A,B,C] at index 1 becomes [B] at index
	// 0, dropping later entries too.
	public void clearHistory() {    	
		if (!_history.isEmpty()) {
			Pair current = _history.get(_historyIndex);
			_history.clear();
			_historyIndex = 0;
			_history.add(current);
		}
	}

	public boolean isCached(String link) {    	
		return _webPageProvider.isCacheContaining(link);
	}

	public void clearCache() {    	
		_webPageProvider.clearCache();
	}

	public void removeCache(String url) {
		_webPageProvider.removeCache(url);
	}

	public void addSession(String key, String html) {
		// The session is tied to the URL of the current history entry; nothing is stored while
		// history is empty.
		if (!_history.isEmpty() && _history.size() > _historyIndex) {
			String url = _history.get(_historyIndex).first;
			_webPageProvider.addSession(url,key,html);
		}    	
	}

	public void clearSession() {    	
		_webPageProvider.clearSession();
	}

	public void removeSession(String key) {    	

		_webPageProvider.removeSession(key);
	}

	
	// Fetches a URL without showing it. URLs ending in .mp4, .pdf, .doc or .png are copied by
	// BigFileDownloader to their cache path and registered with MMWebPageCache on success, and the
	// caller gets the URL with empty HTML; others go through a separate page provider with the
	// cache allowed. In both cases link parsing and preloading decisions come from the
	// application.
	@SuppressLint("NewApi")
	public void loadUrlAndNotDisplay(final String url, final MMWebPageProvider.MMWebPageRequestInterface mmWebPageRequestInterface) {
		// media links are downloaded as files into the cache
		if (url.endsWith(".mp4")
				|| url.endsWith(".pdf")
				|| url.endsWith(".doc")
				|| url.endsWith(".png")) {
			BigFileDownloader  loader = new BigFileDownloader(url,MMWebPageCache.getLocalPath(MMWebPageCache.getPath(url)),
					new MMWebPageProvider.MMWebPageRequestInterface(){


				@Override
				public void MMWebPageRequestDidFinish(String url,
						String html) {
					// add the file to cache
					MMWebPageCache.addFile(MMWebPageCache.getPath(url));
					mmWebPageRequestInterface.MMWebPageRequestDidFinish(url, html);
				}

				@Override
				public void MMWebPageRequestDidFail(String error) {
					mmWebPageRequestInterface.MMWebPageRequestDidFail(error);
				}


				@Override
				public boolean mustParseLinks() {
					return MMHybridApplication.getMMHybridApplication().mustParseLinks();
				}

				@Override
				public boolean mustPreloadLink(org.jsoup.nodes.Element e) {
					return MMHybridApplication.getMMHybridApplication().mustPreloadLink(e);
				}
			});
			// The argument is not read by doInBackground; execute runs the copy on the AsyncTask's
			// background thread.
			loader.execute(0);
		} else {
			(new MMWebPageProvider(getActivity())).getPage(url,getActivity(),new MMWebPageProvider.MMWebPageRequestInterface() {

				@Override
				public void MMWebPageRequestDidFinish(String url, String html) {
					mmWebPageRequestInterface.MMWebPageRequestDidFinish(url, html);					
				}

				@Override
				public void MMWebPageRequestDidFail(String error) {
					mmWebPageRequestInterface.MMWebPageRequestDidFail(error);
				}

				@Override
				public boolean mustParseLinks() {
					return MMHybridApplication.getMMHybridApplication().mustParseLinks();
				}

				@Override
				public boolean mustPreloadLink(org.jsoup.nodes.Element e) {
					return MMHybridApplication.getMMHybridApplication().mustPreloadLink(e);
				}
			},true);
		}
	}

	// The three strings are parsed with Integer.valueOf; a non-numeric one throws
	// NumberFormatException before anything loads. The animation is kept for this page change.
	public void loadUrlWithAnimation(String url, String anim,String duration, String curve) {
		setAnimation(new MMHybridActivity.WebViewAnimation(Integer.valueOf(anim),Integer.valueOf(duration),Integer.valueOf(curve)));
		loadUrl(url, true);
	}

	// Loads the next entry as a forward request, so onPageFinished removes everything after the
	// current entry and appends the loaded page. Example: [A,B,C] at index 0 gives [A,B] at index
	// 1; C is dropped.
	public void forward() {
		if (_historyIndex < _history.size() - 1) {
			loadUrl(_history.get(_historyIndex + 1).first, true);
		}
	}


	// History is cleared first; the last home tab's URL is looked up by its index when one was
	// recorded, otherwise the application's home URL is loaded.
	public void loadLastHome() {
		_historyIndex = -1;
		_history.clear();
		
		if (this.lastHome != null && this.lastHomeIndex != -1) {
			loadUrl(MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabUrl(this.lastHomeIndex), true);    		
		} else {
			loadUrl(MMHybridApplication.getMMHybridApplication().getHomeUrl(),true);
		}
	}


	// Returns true when the URL was handled here and must not be loaded as a page. Checks run in
	// order and the first match wins: action, audio, video, relaunch, exit, external link, .jpg,
	// .apk or .jad, then documents.
	protected boolean isUrlIntercepted(String url) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		boolean rc = true;
		if (app.isActionUrl(url)) {
			performAction(url);
			return rc;
		}

		if (app.isAudioUrl(url)) {
			downloadMusic(url);
			return rc;
		}

		if (app.isVideoUrl(url)) {
			openVideo(url);
			return rc;
		}

		// The start URL is loaded straight into the visible WebView, without going through the
		// page provider.
		if (app.isRelaunchUrl(url)) {
			getVisibleWebView().loadUrl(_url);
			return rc;
		}

		if (app.isExitUrl(url)) {
			app.exit();
			return rc;
		}

		// While a load is in progress an external URL is not sent to the browser; it falls through
		// to the extension checks below.
		if (!_loading && app.isExternalUrl(url)) {
			openBrowser(url);
			return rc;
		}
		
		if (url.endsWith(".jpg"))
		{
			downloadWallPaper(url);
			return rc;
		}
		else if (url.endsWith(".apk") || url.endsWith(".jad")) {
			downloadAPKFile(url);
			return rc;
		} else if (url.endsWith(".png") || url.endsWith(".doc") || url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".ppt") ) {
			
			// A document is first opened with whatever app accepts it; only when no activity can
			// be started is it downloaded and then opened.
			if (openBinaryFile(url) == false) {
				downloadDocFile(url);  	
			} 
			return rc;
		} else {
		return false;
	}
	}

	// Both WebViews get the same settings and clients, so either one can be the current page.
	@SuppressLint("SetJavaScriptEnabled")
	protected WebView createWebView() {
		WebView webview = new WebView(getActivity());
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// The WebView sends the same user agent the provider reports.
		webview.getSettings().setUserAgentString(_webPageProvider.getUserAgent());

		webview.setBackgroundColor(MMHybridApplication.getMMHybridApplication().getWebViewBackgroundColor());
		webview.setWebChromeClient(webChromeClient);
		webview.setWebViewClient(webViewClient);
		webview.setOnTouchListener(onTouchListener);
		return webview;
	}



	public void startLoading() {
		// With no URL and the cache not used, the indicator is always shown; the cache is never
		// asked.
		startLoading(null, false);
	}

	protected void startLoading(String url, boolean useCache)
	{
		// Set even when the indicator is skipped, so onPageFinished still treats the page as a
		// tracked load.
		_loading = true;

		// When useCache is false isExpired is not called, so a null URL is fine here.
		if (!useCache || _webPageProvider.isExpired(url)) {
			MMHybridActivityView.startActivityForViewGroup(getRootView(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridLoading","") , MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabActivityType(getMenuItemId()),getActivity());
		}
	}

	protected void stopLoading()
	{
		_loading = false;
		MMHybridActivityView.stopActivityForViewGroup(getRootView());
		
	}

	// Download callbacks; Suceed receives the local path the file was saved under.
	public static interface downloadInterface{
		public void Suceed(String filePath);
		public void Failed();
	}

	// Held in a field so the inner scanner client can call scanFile and disconnect on it; a later
	// wallpaper download replaces it.
	private MediaScannerConnection msc;



	private String getFileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	// Finds a free file name by adding "(n)" before the extension. An extension is only taken when
	// a dot is in the last 4 characters: "photo.jpg" has ".jpg", "photo.jpeg" has none, so "(n)"
	// goes at the end. Example: if photo.jpg and photo(1).jpg exist, the recursion returns
	// photo(2).jpg; if photo.jpg is absent it is returned unchanged.
	private String filePresentTest(String filePath, int id){
		String ext = "";
		if(filePath.substring(filePath.length()- 4).contains(".")){
			ext = filePath.substring(filePath.lastIndexOf("."));	
		}

		if(id == 0){
			if(new File(filePath).exists()){
				filePath = filePresentTest(filePath,id+1);
			}
		}else{
			if(new File(filePath.replace(ext, "") + "("+ id+ ")" +ext).exists()){
				filePath = filePresentTest(filePath,id+1);
			}else{
				filePath = filePath.replace(ext, "") + "("+ id+ ")" +ext;
			}
		}
		return filePath;
	}
	
	// Downloads a URL into a public folder under a free name and reports through delegate. From
	// GINGERBREAD on, DownloadManager does the work and a broadcast receiver reports the result;
	// below it a progress notification is posted and an HTTP client fetches the whole file into
	// memory before writing it.
	private void download(final Context ctx, final String url, final String environmentFolder, final downloadInterface delegate) {

		if(!this._currentDLs.contains(url)){
			this._currentDLs.add(url);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){


				final DownloadManager dm=(DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

				// The free name is chosen before queueing, so the path given to Suceed matches the
				// one given to setDestinationInExternalPublicDir.
				final String fileNameafterChecking = filePresentTest(Environment.getExternalStoragePublicDirectory(environmentFolder)+"/" + getFileName(url), 0);

				DownloadManager.Request r =	 new DownloadManager.Request(Uri.parse(url));

				r.setDestinationInExternalPublicDir(environmentFolder,getFileName(fileNameafterChecking));


				// The id of this download, once it is queued
				final long[] id = new long[1];

				// Registered before enqueue so the completion broadcast cannot be missed; the
				// one-element array lets the receiver read the id assigned after it was created.
				BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// 0 when the broadcast carries no id.
						long dlID=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
						// Another download has ended: this one waits on
						if (dlID != id[0]) return;
						// The receiver removes itself once its own download reports.
						ctx.unregisterReceiver(this);

						DownloadManager.Query query=new DownloadManager.Query();
						query.setFilterById(dlID);

						Cursor cursor=dm.query(query);

						if (cursor.moveToFirst()) {

							int columnIndex=cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);



							// Only success and failure call the delegate and clear the URL from
							// _currentDLs.
							switch(cursor.getInt(columnIndex)) {
							case DownloadManager.STATUS_SUCCESSFUL:
								_currentDLs.remove(url);
								delegate.Suceed(fileNameafterChecking);
								break;
							case DownloadManager.STATUS_FAILED:
								_currentDLs.remove(url);
								delegate.Failed();
								break;
							}
						}
						cursor.close();
					}
				};

				ctx.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

				id[0] = dm.enqueue(r);
				MMLog.d("","debut dl de " + id[0]);

			} else {
				final NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// All of this app's notifications are cleared before the progress notification is
				// posted.
				nm.cancelAll();

				Notification notif = new Notification(android.R.drawable.stat_sys_download,MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadinprogress",""), System.currentTimeMillis());
				PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				notif.setLatestEventInfo(getActivity(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadinprogress",""),MMApplication.getMMApplicationName(), contentIntent);

				nm.notify(APK_DOWNLOAD_BEGAN, notif);

				MMASIHTTPManager.get(url,  new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] response) {
						_currentDLs.remove(url);
						// Here the free name is chosen when the bytes arrive, not when the request
						// starts.
						final String fileNameafterChecking = filePresentTest(Environment.getExternalStoragePublicDirectory(environmentFolder)+"/" + getFileName(url), 0);
						File f = Environment.getExternalStoragePublicDirectory(environmentFolder);
						File txt = null;
						try {
							// mkdirs makes sure the public folder exists; a failure of
							// createNewFile is only printed, and a failure to open the stream
							// below reports Failed.
							f.mkdirs();
							txt = new File(f+"/"+getFileName(fileNameafterChecking) );
							txt.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();

						}

						FileOutputStream out = null;
						try {
							out = new FileOutputStream(txt); 
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							delegate.Failed();
							return;
						}

						try {
							out.write(response);
							out.close();
							// Clearing all notifications removes the progress notification once
							// the file is written.
							nm.cancelAll(); 
							delegate.Suceed(fileNameafterChecking);
						} catch (IOException e) {
							e.printStackTrace();
							delegate.Failed();
						}
					}
					@Override
					public void onFailure(Throwable e, byte[] response) {
						_currentDLs.remove(url);
						delegate.Failed();
					}

				});    		
			}
		}
	}

	// On success the package installer is asked to open the file through ACTION_VIEW with the APK
	// MIME type and a file URI.
	private void downloadAPKFile(final String url) {

		download(getActivity(), url, Environment.DIRECTORY_DOWNLOADS, new downloadInterface() {
			
			@Override
			public void Suceed(String filePath) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
				
				startActivity(intent);
			}
			
			@Override
			public void Failed() {
				showDownloadFailedNotif(getActivity());
			}
		});
	}

	// On success the original URL is opened again; openBinaryFile finds the file by the URL's file
	// name in the Downloads folder.
	private void downloadDocFile(final String url) {

		download(getActivity(), url, Environment.DIRECTORY_DOWNLOADS, new downloadInterface() {
			
			@Override
			public void Suceed(String filePath) {
				openBinaryFile(url);
			}
			
			@Override
			public void Failed() {
				showDownloadFailedNotif(getActivity());
			}
		});
		
	}

	// The URL is loaded in a new WebView that is never added to the layout and has no client of
	// its own.
	private void downloadMusic  (String url) {
		final WebView webview = new WebView(getActivity());
		webview.loadUrl(url);
	}

	// Saves the image to the Pictures folder, posts a completion notification that opens it as an
	// image, then runs a media scan: connect calls onMediaScannerConnected, which scans the file,
	// and onScanCompleted disconnects.
	private void downloadWallPaper (String url){

			download(getActivity(), url, Environment.DIRECTORY_PICTURES, new downloadInterface() {
				
				@SuppressLint("NewApi")
				@Override
				public void Suceed(final String filePath) {
					
					showDownloadCompletedNotif(getActivity(),filePath,"image/*");

					msc = new MediaScannerConnection(getActivity(),
							new MediaScannerConnection.MediaScannerConnectionClient() {
						public void onMediaScannerConnected() {
							msc.scanFile(filePath,null);
						}
						public void onScanCompleted(String path, Uri uri) {
							msc.disconnect();
						}
					});
					msc.connect();
				}
				
				@Override
				public void Failed() {
					showDownloadFailedNotif(getActivity());
				}
			});
		}

	
	protected void openAudio(String url) {
		openFile(url, "audio/*");
	}

	// Hands the URL to any app through ACTION_VIEW; a failure of startActivity is not caught here.
	protected void performAction(String url) {

		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	}

	protected boolean openBinaryFile(String url) {

		final String Mime = URLConnection.guessContentTypeFromName(url);

		MMLog.e("","MIMETYPE: " + Mime);
		String hostString = Uri.parse(url).getHost();

		String path = url.substring( url.indexOf(hostString) + hostString.length());

		if (new File(MMWebPageCache.getLocalPath(path)).exists()) {
			path = "file://" + MMWebPageCache.getLocalPath(path);
		}else if (new File(MMWebPageCache.getLocalPath(MMWebPageCache.getPath(url))).exists()) {
			path = "file://" + MMWebPageCache.getLocalPath(MMWebPageCache.getPath(url));
		}else if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getFileName(url)).exists()){
			path = "file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getFileName(url);
		} else {

			path = Uri.parse(url).toString();
		}
		try {  
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(path), Mime);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	
	public void openBrowser(String url)
	{
		String message = MMHybridApplication.getMMHybridApplication().getBrowserMessage();
		// A confirmation dialog is shown only when the application has a non-empty browser
		// message.
		openBrowser(url, !MMString.isEmpty(message));
	}

	public void openBrowser(final String url,boolean showDialog)
	{
		// Starting the browser is wrapped so a failure to start is ignored; with a dialog it runs
		// only when the user picks ok.
		Runnable launchnewBrowser = new Runnable() {
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					startActivity(i);
				}
				catch (Exception ex)
				{
				}
			}
		};

		if (showDialog)
		{
			String message = MMHybridApplication.getMMHybridApplication().getBrowserMessage();
			String ok = MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridOk","Ok");
			String cancel = MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridCancel","Cancel");


			MMDialogBuilder.createDialog(getActivity(), MMApplication.getMMApplicationName(), message, ok, launchnewBrowser, cancel);

		}	 
		else
		{
			launchnewBrowser.run();
		}
	}

	// Same location lookup as openBinaryFile but without the Downloads folder, and a failure of
	// startActivity is not caught.
	protected void openFile(String url, String type) {
		String hostString = Uri.parse(url).getHost();

		String path = url.substring( url.indexOf(hostString) + hostString.length());
		path = MMWebPageCache.getLocalPath(path);

		if (new File(path).exists()) {
			path = "file://" + path;
		} else {
			path = MMWebPageCache.getLocalPath(MMWebPageCache.getPath(url));
			if (new File(path).exists()) {
				path = "file://" + path;
			} else {
				path = Uri.parse(url).toString();
			}
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(path), type);
		startActivity(intent);

	}

	protected void openVideo(String url) {
		openFile(url, "video/*");
	}


	// Posts a notification that opens the file with the given type when tapped and goes away once
	// tapped.
	private void showDownloadCompletedNotif(Context ctx,String filePath, String DataType){
		//update the notification
		NotificationManager nm2 = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notif2 = new Notification(android.R.drawable.stat_sys_download_done,MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfinished",""), System.currentTimeMillis());

		notif2.flags|=Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), DataType);

		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);

		notif2.setLatestEventInfo(getActivity(), MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfinished",""),MMApplication.getMMApplicationName(), contentIntent);

		nm2.notify(APK_DOWNLOAD_SUCCEED, notif2);
	}

	private void showDownloadFailedNotif(Context ctx){
		NotificationManager nm2 = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Any notification under this id is cancelled before the failure notification is posted.
		nm2.cancel(APK_DOWNLOAD_FAILED);

		Notification notif2 = new Notification(android.R.drawable.stat_sys_download_done,MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfailed",""), System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

		notif2.setLatestEventInfo(getActivity(),  MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridDownloadfailed",""),MMApplication.getMMApplicationName(), contentIntent);

		notif2.flags|=Notification.FLAG_AUTO_CANCEL;

		nm2.notify(APK_DOWNLOAD_FAILED, notif2);
	}

	public void addWidget(String name, MMWidget widget) {
		_widgets.put(name, widget);
	}

	public void clearWidgets() {
		_widgets.clear();
	}

	// Removes by name only; the widget argument is not used.
	public void delWidget(String name, MMWidget widget) {
		_widgets.remove(name);
	}   

	public void hideWidget(String name)
	{
		ViewGroup view = getRootView();
		MMWidget widget = _widgets.get(name);

		if (widget != null && view != null)
		{
			widget.hide(view);
		}
	}	

	public void showWidget(String name)
	{
		ViewGroup view = getRootView();
		MMWidget widget = _widgets.get(name);

		if (widget != null && view != null)
		{
			widget.show(view);
		}
	}	

	public void updateWidget(String name) {

		ViewGroup view = getRootView();
		MMWidget widget = _widgets.get(name);

		if (widget != null && view != null) {
			widget.show(view);
		}
	} 

	// Runs on resume and when a notification arrives.
	public void updateWidgets() {
		for (MMWidget ww : _widgets.values()) {
			ww.update();
		}
	}

	public void onNotificationReceived(Context context, Intent intent,Class<?> classToOpen, String title, int icon) {
		updateWidgets();
	}

	// Receives pages fetched by loadUrl. With empty history the page goes into the visible
	// WebView, as nothing has been shown to swap from; with an animation it goes into the hidden
	// one, which onPageFinished then swaps in; without an animation the visible page is replaced
	// in place.
	private MMWebPageProvider.MMWebPageRequestInterface resp = new MMWebPageProvider.MMWebPageRequestInterface() {
		public void MMWebPageRequestDidFinish(final String url, final String html) {
			baseurl = url;
			WebView w;
			if (_history.isEmpty()) {
				w = getVisibleWebView();
			} else {
				if (!_currentAnim.isWithoutAnimation()) {
					w = getHidenWebView();
				} else {
					w = getVisibleWebView();
				}
			}

			String newHtml = null;
			try
			{
				final Class<?>[] types = new Class<?>[] { String.class, String.class, MMHybridActivity.class };
				MMApplication app = MMApplication.getMMApplication();
				// willShowHtml is an optional application hook found by reflection; a non-empty
				// result replaces the HTML, and a missing method or failure keeps the original.
				if(MMReflection.methodExists(app, "willShowHtml"))
				{
					newHtml = (String) MMReflection.invoke(app, "willShowHtml", types, url, html, _activity);
				}
			}
			catch (Exception ex) 
			{
				MMLog.d("MMHybridActivity","willShowHtml not found" ,ex);
			}

			try {

				final WebView webview = w;
				final String updatedHtml = MMString.isEmpty(newHtml) ? html : newHtml;
				// The WebView is only touched on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						webview.loadDataWithBaseURL(baseurl, updatedHtml, "text/html","UTF-8", null);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void MMWebPageRequestDidFail(String error) {
			MMLog.d("" ,"MMWebPageRequestDidFail: "  + error);
			// Marks the no-data state and resets the direction flag, then loads the no-data page
			// with an empty base URL into the WebView chosen by the same animation rule as a
			// successful load.
			isAForwardRequest = true;
			_nodata = true;

			final String nodata = getNoDataViewContent();
			MMLog.d("",nodata);

			WebView w;

			
			if (!_currentAnim.isWithoutAnimation()) {
				w = getHidenWebView();
			} else {
				w = getVisibleWebView();
			}
			try {

				final WebView view = w;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						view.loadDataWithBaseURL("", nodata, "text/html","UTF-8", "");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		@Override
		public boolean mustParseLinks() {
			return MMHybridApplication.getMMHybridApplication().mustParseLinks();
		}


		@Override
		public boolean mustPreloadLink(org.jsoup.nodes.Element e) {
			return MMHybridApplication.getMMHybridApplication().mustPreloadLink(e);
		}
	};

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		// On finger up the WebView gets focus and a click, and returning false lets the WebView
		// still handle the touch itself.
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				v.performClick();
			}
			return false;
		}
	};
	
	private  WebChromeClient webChromeClient = new WebChromeClient(){

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Console messages are logged with their source and line; returning true marks them
			// handled.
			MMLog.d("","onConsoleMessage: " + cm.message() + " [" + cm.sourceId() +"(" + cm.lineNumber()+")]");
			return true;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			MMLog.d("","onJsAlert: " + message);
			// The alert is only logged; the page's script goes on once it is answered
			result.confirm();
			return true;
		}
		
	};

	private  WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public void onLoadResource(WebView view, String url) {
			((MMHybridActivity)getActivity()).onLoadResource(view, url);
			if (url.toLowerCase(Locale.getDefault()).startsWith(MMHYBRID_LIB_CALL_START.toLowerCase(Locale.getDefault()))) {
				 _callMng.handleCall(url.substring(url.indexOf(":") +1), MMHybridFragment.this, view);
			 }

			 else
			{
			 	// local files, images, styles, scripts and analytics are never intercepted
				if ((url.startsWith("file:") || url.endsWith("png") || url.endsWith("jpg") || url.endsWith("css") || url.endsWith("js") || url.contains("google-analytics")) == false)
			 	{
			 		if (isUrlIntercepted(url) == true) 
			 		{
			 			view.stopLoading();
			 		}
			 	}
			}
		}
		
		public void onPageFinished(WebView view, final String url) {
			MMLog.e("","onPageFinished " +url);
			MMBenchMark.stopTracking("DisplayPage");

			// URLs for these media types are sent to isUrlIntercepted and left out of history.
			if (url.contains(".mp3") || url.contains(".dm")	|| url.contains(".jad") || url.contains(".apk") || url.contains(".jpg")) {
				isUrlIntercepted(url);
				return;
			}
			
			// Finished pages whose URL contains this text are ignored entirely.
			if (url.contains("media-store.example")) {
				return;
			}
			
			super.onPageFinished(view, url);
	
			// A forward load drops every entry after the current one and appends the page when a
			// load was in progress; a backward load only steps the index back to the page it
			// loaded.
			if (isAForwardRequest) {
				while(_history.size() > _historyIndex + 1) {
					_history.remove(_historyIndex + 1);
				}
				if (_loading) {
					_history.add(new Pair(url, _currentAnim));
					_historyIndex++;
				} 
			} else {
				_historyIndex--;
			}

			// _loading is copied before stopLoading clears it, so the swap only happens for loads
			// started through startLoading, with an animation and non-empty history.
			boolean l = _loading;
			stopLoading();
			if (l) {
				
				MVolveAppCallsManager.reset(_activity);
				_callMng.removeOrphansCallBacks(getVisibleWebView());
				if (!_currentAnim.isWithoutAnimation() && !_history.isEmpty()) {
					if (isAForwardRequest) {
						nextView();
					} else {
						previousView();
					}
				}
			} 

			isAForwardRequest = true;

			// The next load uses the default animation unless one is set again.
			_currentAnim = new MMHybridActivity.WebViewAnimation();

			try {
				// Widgets are shown again over the layout on the UI thread after each page.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						for (MMWidget ww : _widgets.values()) {
							if (ww != null) {
								ww.show(_layout);
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			((MMHybridActivity)getActivity()).onPageFinished(MMHybridFragment.this,view,url);
		} 

		// Marks the no-data state, appends an entry with an empty URL without moving the index,
		// notifies the activity and the application, and shows the no-data page in the visible
		// WebView.
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			MMLog.e("","onReceivedError [" + errorCode+"] " + description);
			((MMHybridActivity)getActivity()).onReceivedError(view, errorCode, description, failingUrl);
			_nodata = true;
			_history.add(new MMHybridFragment.Pair("", new MMHybridActivity.WebViewAnimation()));


			MMHybridApplication.getMMHybridApplication().onReceivedError(view,errorCode,description,failingUrl);

			getVisibleWebView().loadDataWithBaseURL("",getNoDataViewContent(),"text/html","UTF-8","");
		} 


		// The application may handle the URL first; otherwise it is a library call, an intercepted
		// URL, or a page fetched through loadUrl. Returning true always keeps the WebView from
		// loading the URL itself, so page content only arrives through loadDataWithBaseURL.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!MMHybridApplication.getMMHybridApplication().shouldOverrideUrlLoading(MMHybridFragment.this ,view , url)) {
				if (url.toLowerCase(Locale.getDefault()).startsWith(MMHybridFragment.MMHYBRID_LIB_CALL_START.toLowerCase(Locale.getDefault()))) {
					_callMng.handleCall(url.substring(url.indexOf(":") +1), MMHybridFragment.this, view);
				} else {
					if (!isUrlIntercepted(url)) {
						loadUrl(url, true);
					}
				}
			}
			return true;
		}
	};

	// downloads a file to a local path in the background
	public static class BigFileDownloader extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Message of the exception that stopped the copy; null when none was thrown or the
		 * exception had no message.
		 */
		private String _error;
		private String _url;
		private String _filePath;
		private MMWebPageProvider.MMWebPageRequestInterface _delegate;

		public BigFileDownloader(String url, String filePath, MMWebPageProvider.MMWebPageRequestInterface mmWebPageRequestInterface) {
			_url = url;
			_filePath = filePath;
			_delegate = mmWebPageRequestInterface;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				InputStream is = new URL(_url).openStream();
				File f = new File(_filePath);
				f.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(f);
				byte[] bytes = new byte[8192];
				int count;
				while ((count = is.read(bytes, 0, 8192)) != -1) {
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
				return true;
			} catch (Exception e) {
				_error = e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				_delegate.MMWebPageRequestDidFinish(_url, "");
			} else {
				_delegate.MMWebPageRequestDidFail(_error == null ? "Download failed" : _error);
			}
		}
	}

}
