/*
 * Drives the startup of a web-based tabbed app from its splash screen. When the splash activity is
 * created, it loads the configuration from memory, the permanent cache or a bundled raw XML
 * resource, and then either creates an online version file or goes straight to the calls manager.
 * A configuration handed to configurationFileReceived is cached and starts preloads of tab icons
 * and widget media; the shared _preLoads counter holds back the next phase until every counted
 * download has reported. That phase starts the calls manager and fetches splash, no-data and
 * widget media in the background, then may load the first tab page, prefetch the other tabs and
 * build fragments in the main activity. Subclasses override URL classifiers, page hooks and
 * defaults, and incoming pushes become status bar notifications.
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMAbstractSplashScreen;
import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBitmap;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveappcore.MMXMLParser;
import com.tellalix.mvolveapppush.MMNotificationCenter;
import com.tellalix.mvolveapppush.MMPushManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.nodes.Element;

/**
 * Only getAvailableLocales is abstract; every other hook has a default that subclasses may
 * override.
 */
public abstract class MMHybridApplication extends MMApplication {
	/**
	 * Keys for the permanent cache; the configuration and version objects are stored with the same
	 * string as both key and value.
	 */
	protected static final String CONFIG_CACHE_KEY = "config";
	protected static final String CONFIG_RES_CACHE_KEY = "config_res";
	protected static final String NODATA_LANDSCAPE_CACHE_KEY = "nodata_landscape";
	protected static final String NODATA_PORTRAIT_CACHE_KEY = "nodata_portrait";
	protected static final String SPLASHSCREEN_LANDSCAPE_CACHE_KEY = "splashscreen_landscape";
	protected static final String SPLASHSCREEN_PORTRAIT_CACHE_KEY = "splashscreen_portrait";
	protected static final String SPLASHSCREEN_BACKGROUND_CACHE_KEY = "splashscreen_background";
	protected static final String VERSION_CACHE_KEY = "version";
	/**
	 * Prefix for tab icon keys: the tab index is appended, so the icon of tab 2 is stored under
	 * tab2.
	 */
	protected static final String TAB_CACHE_KEY = "tab";

	/**
	 * A URL equal to this, ignoring case, is treated as a relaunch request by isRelaunchUrl.
	 */
	protected static String RELAUNCH_URL = "tellalix://hybrid.relaunch";
	
	/**
	 * Set when the main activity is created; buildApp keeps polling this until it is non-null.
	 */
	protected MMHybridActivity _MMHybridActivity;
	/**
	 * Filled lazily by getMMHybridConfigurationFile, replaced by configurationFileReceived, and
	 * cleared by reset and configurationFileFailed.
	 */
	protected MMHybridConfigurationFile _MMHybridConfigurationFile;
	/**
	 * Created only when getVersionFileUrl returns non-null; its version is compared against the
	 * locally cached or bundled one.
	 */
	protected MMHybridVersionFile _MMHybridVersionFile;
	/**
	 * Held only while the notification center activity is alive, so that incoming notifications
	 * can refresh it.
	 */
	protected MMNotificationCenter _MMNotificationCenter;

	/**
	 * Number of counted downloads still pending. Each cache miss with preLoad true raises it
	 * before the download starts, and each callback lowers it. Example: with two tab icons missing
	 * from the cache it reaches 2, and the second callback brings it back to 0, which calls
	 * preLoadsFinished.
	 */
	protected int _preLoads = 0;
	
	public static MMHybridApplication getMMHybridApplication() {
		MMHybridApplication app = null;
		try {
			// Returns null instead of throwing when the running application is not a hybrid
			// application.
			app = (MMHybridApplication) MMApplication.getMMApplication();
		} catch (ClassCastException e) {
		}
		return app;
	}
	
	public MMHybridActivity getMMHybridActivity() {
		return _MMHybridActivity;
	}
	
	protected MMNotificationCenter getMMNotificationCenter() {
		return _MMNotificationCenter;
	}
	
	/* Activity Callbacks */
	
	@Override
	public void onActivityCreated(Activity activity) {
		// In the splash branch the order matters: the main activity is started first, locale and
		// cookies are set up before any page loads, and the configuration is read before the
		// version step.
		super.onActivityCreated(activity);
		// Activities are matched by exact class, so a subclass of the splash or main class matches
		// only if the getter returns that subclass.
		if (activity.getClass() == getSplashScreenActivityClass()) {
			startMainActivity();
			String lang = MMDevice.getLocale();
			if (lang != null) {
				MMDevice.setLocale(this, lang);
			}
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().setAcceptCookie(true);
			// Called only for its side effect of loading and holding the configuration in the
			// field.
			getMMHybridConfigurationFile();
			MMAbstractSplashScreen splash = getSplashScreenActivity();
			if (splash != null) {
				// Startup progress steps are 0.25 here, 0.5 after the version step or when
				// preloads begin, 0.75 when scripts are done and 1 when the home page is handled.
				splash.setProgress(0.25F);
			}
			try {
				// Loads the resources file class by name; a failure is only logged, so startup
				// goes on.
				MMReflection.load("com.tellalix.mvolveapphybrid.MMHybridResourcesFile");
			} catch (Exception e) {
				MMLog.e(MMApplication.class.getName(), "Resources initialization failed", e);
			}
			// Without a version file URL there is no online check, and the calls manager starts at
			// once with registration enabled. With a URL, a version file object is created
			// instead.
			if (getVersionFileUrl() != null) {
				_MMHybridVersionFile = new MMHybridVersionFile();
			} else {
				skipConfigurationUpdate(MMHybridApplication.this, true);
			}
		} else if (activity.getClass() == getMainActivityClass()) {
			_MMHybridActivity = (MMHybridActivity) activity;
		} else {
			// Push infos may be null; in that case the class is null and no activity matches it.
			MMPushInfos infos = getPushInfos();
			Class<?> notificationCenterClass = infos == null ? null : infos.getNotificationCenterClass();
			if (activity.getClass() == notificationCenterClass) {
				_MMNotificationCenter = (MMNotificationCenter) activity;
			}
		}
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
		super.onActivityDestroyed(activity);
		
		/* Handle push */
		MMPushInfos infos = getPushInfos();
		Class<?> notificationCenterClass = infos == null ? null : infos.getNotificationCenterClass();
		// When the notification center closes and no other activity is left, the splash screen is
		// started so the app runs its startup again.
		if (activity.getClass() == notificationCenterClass) {
			_MMNotificationCenter = null;
			if (getActivitiesCount() == 0) {
				startActivity(getSplashScreenActivityClass());
			}
		}
	}
	
	public Class<?> getMainActivityClass() {
		return MMHybridActivity.class;
	}
	
	public void didDismissSplashScreen() {
		// The base dismissal runs only while no main activity exists; once it exists, the splash
		// is hidden through prepareApp or onPageFinished instead.
		if (getMMHybridActivity() == null) {
			super.didDismissSplashScreen();
		}
	}

    //local enum
    public enum TextPosition {
        TEXT_BOTTOM, TEXT_LEFT, TEXT_TOP, TEXT_RIGHT;
    }

    public String getSplashScreenText() {
		// Looks in the configuration strings first, then in the base localization, and uses the
		// default text last.
		return getLocalizedString("mvolveapphybridLoading", "Loading...");
	}

	public boolean isSplashScreenProgressBar() {
		return true;
	}
	public Class<?> getSplashScreenActivityClass() {
		return MMHybridSplashScreen.class;
	}

    public Point getSplashScreenActivityPosition(){
        // This and the next two getters read the configuration, so a configuration must already be
        // loadable from the cache or the raw resource.
        return getMMHybridConfigurationFile().getSplashscreenActivityPosition();
    }

	public int getSplashScreenTimeout() {
		// The configured duration is truncated to an int.
		return (int) getMMHybridConfigurationFile().getSplashscreenDuration();
	}

	public Point getActivityPosition() {
		return getMMHybridConfigurationFile().getActivityPosition();
	}

	public String getBaseUrl() {
		// Null by default, which makes isExternalUrl treat every URL as internal.
		return null;
	}

	public String getConfigurationFileName() {
		// Name of the raw resource that holds the bundled configuration XML, used when the cache
		// has none.
		return "config";
	}
	
	public String getConfigurationFileUrl() {
		return null;
	}
	
	public String getVersionFileUrl() {
		// Null by default, which skips the online version check entirely.
		return null;
	}
    public abstract String[] getAvailableLocales();

	public boolean isActionUrl(String url) {
		// Lowercases first. Any URL starting with tel: or with mailto, with or without a colon,
		// counts as an action URL, and buildApp skips such tabs.
		url = url.toLowerCase(Locale.getDefault());
		if (url.startsWith("tel:")) {
			return true;
		}
		if (url.startsWith("mailto")) {
			return true;
		}
		return false;
	}
	
	public boolean isAudioUrl(String url) {
		url = url.toLowerCase(Locale.getDefault());
		// Only the very end of the URL is checked, so for song.mp3?x=1 the result is false.
		if (url.endsWith(".mp3") || url.endsWith(".dm")) {
			return true;
		}
		return false;
	}
	
	public boolean isExitUrl(String url) {
		// Case-sensitive substring test anywhere in the URL.
		return url.contains("doExit");
	}

	public boolean isExternalUrl(String url) {
		// Collects the host of each tab URL, skipping any that are malformed. A URL counts as
		// internal, and the method returns false, when it starts with http and its lowercased text
		// contains any non-empty host. Example: with a tab host h, a URL starting with https that
		// contains h gives false, while one starting with ftp gives true.
		if (getBaseUrl() == null) {
			return false;
		}
		ArrayList<String> bases = new ArrayList<String>();
		for (int i=0; i<getMMHybridConfigurationFile().getTabsCount(); ++i) {
			try {
				URL ur = new URL(getMMHybridConfigurationFile().getTabUrl(i));
				bases.add(ur.getHost());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		boolean ok = false;
		for (int i=0;i<bases.size();++i) {
			if (!MMString.isEmpty(bases.get(i))) {
				// The host may match anywhere in the URL text, not only in its host part; the http
				// prefix test runs on the original case while the host test uses the lowercased
				// URL.
				if (url.toLowerCase(Locale.getDefault()).contains(bases.get(i)) && url.startsWith("http")) {
					ok = true;
				}
			}
		}
		
		return !ok;
	}

	public boolean isRelaunchUrl(String url) {
		// Whole-string comparison that ignores case.
		return MMString.compareToIgnoreCase(url, RELAUNCH_URL) == 0;
	}
	
	public boolean isVideoUrl(String url) {
		url = url.toLowerCase(Locale.getDefault());
		// rtsp must be the prefix, but .3gp and .mp4 may appear anywhere, so URLs with query
		// strings still match.
		if (url.startsWith("rtsp") || url.indexOf(".3gp") != -1 || url.indexOf(".mp4") != -1) {
			return true;
		}
		return false;
	}

	public MMHybridVersionFile getMMHybridVersionFile() {
		return _MMHybridVersionFile;
	}
	
	public MMHybridConfigurationFile getMMHybridConfigurationFile() {
		// Tries the field, then the permanent cache, then the bundled raw XML named by
		// getConfigurationFileName. Every failure is swallowed, so the result is null if all three
		// fail.
		if(_MMHybridConfigurationFile==null) {
			// Starts the cache with the application context before reading from it.
			MMCache.start(MMApplication.getMMApplicationContext());
			try {
				_MMHybridConfigurationFile = (MMHybridConfigurationFile) MMCache.getPermanentObject(CONFIG_CACHE_KEY, CONFIG_CACHE_KEY);
			} catch (Exception e) {
			}
            if(_MMHybridConfigurationFile==null){
                try {
                    // Reads the raw resource into a string, parses it synchronously and wraps its
                    // root element.
                    _MMHybridConfigurationFile = new MMHybridConfigurationFile(MMXMLParser.createMMXMLParser(
                            MMString.streamToString(getResources().openRawResource(
                                    getResources().getIdentifier(getConfigurationFileName(), "raw", getPackageName()))),
                            null).parseSynchronously().getRootElement());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
		return _MMHybridConfigurationFile;
	}

	public int getHybridActivityBackgroundColor() {
		return Color.BLACK;
	}

	public void onlineVersionFileReceived(){
		// Only a strictly greater online version builds a new configuration file object. An equal
		// or lower one keeps the current configuration and starts the calls manager with
		// registration off.
		if(getMMHybridVersionFile().getVersion()>getCurrentLocalVersion()){

			new MMHybridConfigurationFile();
		}else{

			skipConfigurationUpdate(MMHybridApplication.this, false);
		}
	}
	public void onlineVersionFileNOTReceived(){
		// A missing online version also keeps the current configuration and moves on with
		// registration off.
		skipConfigurationUpdate(MMHybridApplication.this, false);
	}
	private int getCurrentLocalVersion(){
		// Prefers the version file saved by configurationFileReceived and falls back to the
		// bundled raw resource named version. The result is 0 if neither can be read, so any
		// positive online version then counts as newer.
		MMHybridVersionFile localeVersionFile = (MMHybridVersionFile) MMCache.getPermanentObject(VERSION_CACHE_KEY, VERSION_CACHE_KEY);

		if(localeVersionFile==null) {
            try {
                localeVersionFile = new MMHybridVersionFile(MMXMLParser.createMMXMLParser(
                        MMString.streamToString(getResources().openRawResource(
                                getResources().getIdentifier("version", "raw", getPackageName()))),
                        null).parseSynchronously().getRootElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return localeVersionFile == null ? 0 : localeVersionFile.getVersion() ;
	}

	public void configurationFileReceived(MMHybridConfigurationFile downloadedconfigFile) {
		// Caches both the new configuration and the current version file, so the next start
		// compares against this version, then begins the preloads.
		_MMHybridConfigurationFile = downloadedconfigFile;
		MMCache.putPermanentObjectRemovingBefore(_MMHybridConfigurationFile, CONFIG_CACHE_KEY, CONFIG_CACHE_KEY);
		MMCache.putPermanentObjectRemovingBefore(_MMHybridVersionFile, VERSION_CACHE_KEY, VERSION_CACHE_KEY);

		performPreLoads(downloadedconfigFile);

	}

	public void configurationFileFailed() {
		// Clears the field so that the lookup falls back to the cache or the bundled XML. If that
		// also gives nothing, the preloads are skipped and startup goes on with scriptsDownloaded.
		_MMHybridConfigurationFile = null;
		MMHybridConfigurationFile _MMHybridConfigurationFile = getMMHybridConfigurationFile();
		if(_MMHybridConfigurationFile!=null) {
			performPreLoads(_MMHybridConfigurationFile);
		} else {
			scriptsDownloaded();
		}
	}

	private void performPreLoads(MMHybridConfigurationFile downloadedconfigFile) {
		// Sets progress to 0.5, then queues each uncached tab icon and each widget's preload
		// pictures and videos; every one of these is counted in _preLoads.
		MMAbstractSplashScreen splash = getSplashScreenActivity();
    	if (splash != null) {
    		splash.setProgress(0.5F);
    	}
    	for (int i=0; i<downloadedconfigFile.getTabsCount(); ++i) {
    		String url = downloadedconfigFile.getTabIconUrl(i);
    		if (!MMString.isEmpty(url)) {
	    		downloadPicture(url, TAB_CACHE_KEY + i, downloadedconfigFile, true);
    		}
    	}
        MMXMLElement.MMXMLElements widgets = downloadedconfigFile.getWidgets();
        if (widgets != null) {
            for (MMXMLElement widget : widgets) {
                // Each widget element is built against the splash activity only to get its preload
                // list; a null instance or a null list is skipped.
                MMWidget widgetPlaceholder = MMWidget.newInstance(widget, getSplashScreenActivity());
                MMWidget.MMWidgetDownloadItems preLoads = null;
                if (widgetPlaceholder != null) {
                    preLoads = widgetPlaceholder.getPreLoads();
                }
                if(preLoads!=null) {
                    for (Integer i = 0; i < preLoads.getItemsCount(); ++i) {
                        MMWidget.MMWidgetDownloadItem item = preLoads.getItem(i);
                        if (item != null) {
                            if (item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture) {
                                downloadPicture(item.getUrl(), item.getKey(), downloadedconfigFile, true);
                            } else if (item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo) {
                                downloadVideo(item.getUrl(), item.getKey(), downloadedconfigFile, true);
                            }
                        }
                    }
                }
            }
        }
    	// The counter is still 0 when nothing had to be downloaded, so the next phase starts here
    	// at once; otherwise the last download callback starts it.
    	if (_preLoads == 0) {
    		preLoadsFinished(downloadedconfigFile);
    	}
	}
	
	private void downloadPicture(String url, final String key, final MMHybridConfigurationFile downloadedconfigFile, final boolean preLoad) {
		// Downloads only when the cache holds no image for this key and URL, and a cached image
		// leaves the counter untouched. Success stores the bitmap; success and failure both count
		// the preload as done, so a failing URL never blocks startup.
		if (MMCache.getPermanentImage(key, url) == null) {
    		if (preLoad) {
    			++_preLoads;
    		}
			MMBitmap.getBitmapFromURL(url, new MMBitmap.MMBitmapDocumentInterface() {
				@Override
				public void onSucess(Bitmap img, byte[] imgData, String url) {
					MMLog.d("MMHybridApplication", url + "download succeded");
					MMCache.putPermanentImageRemovingBefore(img, key, url);	
		    		if (preLoad) {
		    			preLoadFinished(downloadedconfigFile);
		    		}
				}
				@Override
				public void onFailure(String error, String url) {
					MMLog.d("MMHybridApplication", url + "download failed:" + error);
		    		if (preLoad) {
		    			preLoadFinished(downloadedconfigFile);
		    		}
				}
			});
    	}
	}
	
	@SuppressWarnings("deprecation")
	private void downloadVideo(final String url, final String key, final MMHybridConfigurationFile downloadedconfigFile, final boolean preLoad) {
		if (MMCache.getPermanentFile(key, url) == null) {
    		if (preLoad) {
    			++_preLoads;
    		}
			MMASIHTTPManager.get(url, new BinaryHttpResponseHandler(MMWebPageProvider.FILE_TYPES) {
					@Override
					public void onSuccess(byte[] data) {
						try {
							MMLog.d("MMHybridApplication", url + "download succeded");
							MMCache.putPermanentFile(data, key, url);
				    		if (preLoad) {
				    			preLoadFinished(downloadedconfigFile);
				    		}
						} catch (Exception e) {
							// An exception while storing is routed to onFailure, so the preload is
							// still counted down.
							onFailure(e, data);
						}
					}
					
					@Override
					public void onFailure(Throwable e, byte[] data) {
						MMLog.d("MMHybridApplication", url + "download failed:" + e);
			    		if (preLoad) {
			    			preLoadFinished(downloadedconfigFile);
			    		}
					}
			});
    	}
	}

	private void preLoadFinished(MMHybridConfigurationFile downloadedconfigFile) {
		// Example: with 3 downloads pending, the third callback brings the count to 0 and calls
		// preLoadsFinished.
		--_preLoads;
		if (_preLoads == 0) {
    		preLoadsFinished(downloadedconfigFile);
    	}
	}
	
	private void preLoadsFinished(MMHybridConfigurationFile downloadedconfigFile) {
		// Reads the configuration again through the getter rather than using the argument, starts
		// the calls manager with it, and then launches downloads with preLoad false, which are not
		// counted and so do not hold up startup.
		MMHybridConfigurationFile _MMHybridConfigurationFile = getMMHybridConfigurationFile();
    	{
			MVolveAppCallsManager.start(this, true, _MMHybridConfigurationFile);
    	}
        {
        	String url;

        	// Splash type 0 fetches the splash media as pictures; any other value fetches them as
        	// videos under the same keys.
        	if (_MMHybridConfigurationFile.getSplashscreenType() == 0) {
	        	url = _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
	        	if (!MMString.isEmpty(url)) {
		    		downloadPicture(url, SPLASHSCREEN_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile, false);
	        	}
	        	url = _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
	        	if (!MMString.isEmpty(url)) {
		    		downloadPicture(url, SPLASHSCREEN_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile, false);
	        	}
        	} else {
	        	url = _MMHybridConfigurationFile.getSplashscreenLandscapeUrl();
	        	if (!MMString.isEmpty(url)) {
		    		downloadVideo(url, SPLASHSCREEN_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile, false);
	        	}
	        	url = _MMHybridConfigurationFile.getSplashscreenPortraitUrl();
	        	if (!MMString.isEmpty(url)) {
		    		downloadVideo(url, SPLASHSCREEN_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile, false);
	        	}
        		
        	}
        	// The background image is fetched only when the background type equals 3.
        	if (_MMHybridConfigurationFile.getSplashscreenBackgroundType() == 3) {
            	url = _MMHybridConfigurationFile.getSplashscreenBackgroundImageUrl();
            	if (!MMString.isEmpty(url)) {
    	    		downloadPicture(url, SPLASHSCREEN_BACKGROUND_CACHE_KEY, _MMHybridConfigurationFile, false);
            	}
        	}
        	url = _MMHybridConfigurationFile.getNodataViewLandscapeUrl();
        	if (!MMString.isEmpty(url)) {
	    		downloadPicture(url, NODATA_LANDSCAPE_CACHE_KEY, _MMHybridConfigurationFile, false);
        	}
        	url = _MMHybridConfigurationFile.getNodataViewPortraitUrl();
        	if (!MMString.isEmpty(url)) {
	    		downloadPicture(url, NODATA_PORTRAIT_CACHE_KEY, _MMHybridConfigurationFile, false);
        	}
            MMXMLElement.MMXMLElements widgets = _MMHybridConfigurationFile.getWidgets();
            if (widgets != null) {
                for (MMXMLElement widget : widgets) {
                    // Each widget is built again, this time to ask for its postload list; these
                    // downloads also run uncounted.
                    MMWidget widgetPlaceholder = MMWidget.newInstance(widget, getSplashScreenActivity());
                    MMWidget.MMWidgetDownloadItems postLoads = null;
                    if (widgetPlaceholder != null) {
                        postLoads = widgetPlaceholder.getPostLoads();
                    }
                    if(postLoads!=null) {
                        for (Integer i = 0; i < postLoads.getItemsCount(); ++i) {
                            MMWidget.MMWidgetDownloadItem item = postLoads.getItem(i);
                            if (item != null) {
                                if (item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture) {
                                    downloadPicture(item.getUrl(), item.getKey(), _MMHybridConfigurationFile, false);
                                } else if (item.getType() == MMWidget.MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo) {
                                    downloadVideo(item.getUrl(), item.getKey(), _MMHybridConfigurationFile, false);
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	public Drawable[] getItemsIcons() {
		// Gives one slot per tab: the cached downloaded icon if there is one, otherwise a drawable
		// resource named icon plus the index in the app package. A slot stays null if neither
		// exists.
		MMHybridConfigurationFile config = getMMHybridConfigurationFile();
		Drawable[] iconsDrawable = new Drawable[config.getTabsCount()];
		for (int i=0; i<config.getTabsCount(); ++i) {
			Bitmap bmp = MMCache.getPermanentImage(TAB_CACHE_KEY + i, config.getTabIconUrl(i));
			if (bmp != null) {
				iconsDrawable[i] = new BitmapDrawable(getResources(), bmp);
			} else {
				try {
					iconsDrawable[i] = getResources().getDrawable(getResources().getIdentifier("icon" + i, "drawable", getMMApplicationPackageName()));
				} catch (Exception e) {
					MMLog.d("MMHybridApplication", "Unable to get menu icon " + i, e);
				}
			}

		}
		return iconsDrawable;
	}

	public Bitmap getSplashScreenImage() {
		// Null when no configuration can be loaded; otherwise the cached image for the current
		// orientation.
		if(!IsConfigFilePresent())
			return null;
		String type = null;
		String url = null;
		MMHybridConfigurationFile config = getMMHybridConfigurationFile();
		int orientation = MMApplication.getMMApplication().getResources().getConfiguration().orientation;
        // For an orientation other than landscape or portrait, both key and URL stay null, and the
        // cache is queried with those nulls.
        switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
        	type = SPLASHSCREEN_LANDSCAPE_CACHE_KEY;
        	url = config.getSplashscreenLandscapeUrl();
        	break;
        case Configuration.ORIENTATION_PORTRAIT:
        	type = SPLASHSCREEN_PORTRAIT_CACHE_KEY;
        	url = config.getSplashscreenPortraitUrl();
        	break;
		}
		return MMCache.getPermanentImage(type, url);
	}
	private boolean IsConfigFilePresent() {
		if(getMMHybridConfigurationFile()!=null)
			return true;
		return false;
	}
	public void scriptsDownloaded() {
		// Sets progress to 0.75. With no tabs, or a first tab whose preload flag is 0, it goes on
		// at once; otherwise it loads the first tab page and goes on from the splash UI thread
		// whether the load succeeds or fails.
		final MMAbstractSplashScreen splash = getSplashScreenActivity();
		MMHybridConfigurationFile config = getMMHybridConfigurationFile();
		if (splash != null) {
    		splash.setProgress(0.75F);
    	}
		if (config.getTabsCount()==0 || config.getTabPreload(0) == 0) {
			homeDownloaded();
		} else {
			final Runnable run = new Runnable() {
				@Override
				public void run() {
					homeDownloaded();
				}
			};
			// Assumes the splash activity is still present, since the provider and both callbacks
			// use it.
			MMWebPageProvider act = new MMWebPageProvider(splash);
			act.getPage(config.getTabUrl(0), splash, new MMWebPageProvider.MMWebPageRequestInterface() {
				@Override
				public void MMWebPageRequestDidFinish(String url, String html) {
					splash.runOnUiThread(run);
				}

				@Override
				public void MMWebPageRequestDidFail(String str) {
					splash.runOnUiThread(run);
				}

				@Override
				public boolean mustPreloadLink(Element el) {
					return getMMHybridApplication().mustPreloadLink(el);
				}

				@Override
				public boolean mustParseLinks() {
					return getMMHybridApplication().mustParseLinks();
				}
			}, true);
		}
	}

	private void skipConfigurationUpdate(MMHybridApplication mmHybridApplication, boolean startRegister) {
		
		MMAbstractSplashScreen splash = getSplashScreenActivity();
		if (splash != null) {
			splash.setProgress(0.5F);
    	}
		MVolveAppCallsManager.start(mmHybridApplication, startRegister);
	}

	public void homeDownloaded() {
		// Sets progress to 1, prefetches tabs after the first, and then either builds fragments or
		// hides the splash, depending on isAutoBuild.
		MMAbstractSplashScreen splash = getSplashScreenActivity();
		if (splash != null) {
			splash.setProgress(1F);
    	}
        final MMHybridConfigurationFile config = getMMHybridConfigurationFile();
		int section = config.getTabsCount();
        // Index 0 is skipped because scriptsDownloaded already handled the first tab; only tabs
        // whose preload flag is 1 are prefetched, and their results are ignored.
        int i = 1;
        if (section > i) {
            for (int total=section;i<total;i++) {
                //preFetch pages, each with a provider of its own
                if (config.getTabPreload(i) == 1) {
                    new MMWebPageProvider(splash).getPage(config.getTabUrl(i), splash, new MMWebPageProvider.MMWebPageRequestInterface() {
                        @Override public void MMWebPageRequestDidFinish(String url, String html) {}
                        @Override public void MMWebPageRequestDidFail(String str) {}
                        @Override
                        public boolean mustPreloadLink(Element el) {
                            return getMMHybridApplication().mustPreloadLink(el);
                        }

                        @Override
                        public boolean mustParseLinks() {
                            return getMMHybridApplication().mustParseLinks();
                        }
                    }, true);
                }
            }
        }
		if (isAutoBuild()) {
    		buildApp();
		} else {
			prepareApp();
		}
	}
	
	protected void buildApp() {
		// Retries each second on a handler of the calling thread until the main activity exists,
		// and then adds one fragment per qualifying tab.
		final MMHybridActivity act = getMMHybridActivity();
		
    	if (act == null) {
    		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					buildApp();
				}
			}, 1000);
    	} else {
            MMHybridConfigurationFile config = getMMHybridConfigurationFile();
	    	
	    	// Tabs are visited from the last index to the first, so fragments go into the map in
	    	// reverse tab order.
	    	for (int i=config.getTabsCount()-1; i>=0; --i) {
	    		String url = config.getTabUrl(i);
	    		// A tab gets a fragment only if no classifier marks it as action, audio, video,
	    		// relaunch, exit or external, and it does not end in a listed file extension; this
	    		// extension test is case-sensitive.
	    		if (!isActionUrl(url) && !isAudioUrl(url) && !isVideoUrl(url) && !isRelaunchUrl(url) 
	    				&& !isExitUrl(url) && !isExternalUrl(url) &&
	    				!(url.endsWith(".jpg") || url.endsWith(".apk") || url.endsWith(".jad") || url.endsWith(".png") || url.endsWith(".doc") || url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".ppt"))) {
	    			MMHybridFragment frag = createFragment(i, url);
	    			if (frag != null) {
	    				act.addFragtoHashMap(frag);
	    			}
	    		}
	    	}

    	}
    	
	}
	
	protected void prepareApp() {
		// Used when auto build is off; assumes the splash is an MMHybridSplashScreen and is still
		// present.
		MMHybridSplashScreen splash = (MMHybridSplashScreen) getSplashScreenActivity();
		splash.hide();
	}
	
	protected boolean isAutoBuild() {
		return true;
	}

	public String getHomeUrl() {
		return null;
	}

	public String getReconnectMessage() {
        // Gives an empty string when neither the configuration nor the base localization has a
        // message.
        return getMMHybridApplication().getLocalizedString("mvolveapphybridNodata", "");
	}

	public String getReconnectTitle() {
		return null;
	}

	public String getBrowserMessage() {
		// Reads the string straight from the configuration, with no fallback text.
		return getMMHybridApplication().getMMHybridConfigurationFile().getString("mvolveapphybridExternal");
	}
	
	/**
	 * Colour for WebViews when they are loading.
	 * Defaults to white
	 * @return The background colour for WebViews
	 */
	public int getWebViewBackgroundColor() {
		return Color.WHITE;
	}
	
	public void reset() {
		// Drops the in-memory and cached configuration and version, so the next lookup reads the
		// bundled XML, and recreates the version file object when a version URL is set.
		_MMHybridConfigurationFile = null;
		MMCache.removePermanentForKey(CONFIG_CACHE_KEY);
		MMCache.removePermanentForKey(VERSION_CACHE_KEY);
		if (getVersionFileUrl() != null) {
			_MMHybridVersionFile = new MMHybridVersionFile();
		}
	}

    @Override
    public String getLocalizedString(String key, String alt) {
        // Configuration strings take precedence; the base lookup with its default is used only
        // when the configured value is empty.
        String str = getMMHybridConfigurationFile().getString(key);
        if (MMString.isEmpty(str)) {
            str = super.getLocalizedString(key, alt);
        }
        return str;
    }

    public MMHybridSplashScreen.TextPosition getSplashScreenTextPosition() {
		return MMHybridSplashScreen.TextPosition.TEXT_BOTTOM;
    }

	public MMHybridSplashScreen.ProgressPosition getSplashScreenProgressPosition() {return MMHybridSplashScreen.ProgressPosition.PROGRESS_BOTTOM; }

	public boolean shouldOverrideUrlLoading(final MMHybridFragment sender, WebView view, String url) {
		// Default of false; a subclass returns true to claim the URL.
		return false;
	}

	public void userSelectMenu(int itemId, MMHybridFragment closingFrag,
			MMHybridFragment openingFrag) {
	}

	/* Image cache access */
	
	String getNodataViewLandscapeCacheValue() {
		// The accessors below pair each fixed cache key with the URL from the current
		// configuration and look the image up with both.
		return getMMHybridConfigurationFile().getNodataViewLandscapeUrl();
	}
	String getNodataViewLandscapeCacheKey() {
		return NODATA_LANDSCAPE_CACHE_KEY;
	}
	Bitmap getNodataViewLandscapeImage() {
		return MMCache.getImage(getNodataViewLandscapeCacheKey(), getNodataViewLandscapeCacheValue());
	}
	String getNodataViewPortraitCacheValue() {
		return getMMHybridConfigurationFile().getNodataViewPortraitUrl();
	}
	String getNodataViewPortraitCacheKey() {
		return NODATA_PORTRAIT_CACHE_KEY;
	}
	Bitmap getNodataViewPortraitImage() {
		return MMCache.getImage(getNodataViewPortraitCacheKey(), getNodataViewPortraitCacheValue());
	}
	String getSplashscreenLandscapeCacheValue() {
		return getMMHybridConfigurationFile().getSplashscreenLandscapeUrl();
	}
	String getSplashscreenLandscapeCacheKey() {
		return SPLASHSCREEN_LANDSCAPE_CACHE_KEY;
	}
	Bitmap getSplashscreenLandscapeImage() {
		return MMCache.getImage(getSplashscreenLandscapeCacheKey(), getSplashscreenLandscapeCacheValue());
	}
	String getSplashscreenPortraitCacheValue() {
		return getMMHybridConfigurationFile().getSplashscreenPortraitUrl();
	}
	String getSplashscreenPortraitCacheKey() {
		return SPLASHSCREEN_PORTRAIT_CACHE_KEY;
	}
	Bitmap getSplashscreenPortraitImage() {
		return MMCache.getImage(getSplashscreenPortraitCacheKey(), getSplashscreenPortraitCacheValue());
	}

	public HashMap<String, String> getHeaders() {
		// Null means no extra headers are added.
		return null;
	}
	public Boolean isCookiesEnabled(){return true;}


	public void onPageFinished(final MMHybridFragment frag, WebView view, String url) {
		
		MMAbstractSplashScreen splash = getSplashScreenActivity();
		if (frag.getMenuItemId() == 0 && splash != null) {
			((MMHybridSplashScreen) splash).hide();
		}
		
	}

	/* Loading callbacks */

	public void onLoadResource(WebView view, String url) {
	}
	
	/* WebView callbacks */
	
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}

	/* WebPage transformations */

	public String willLoadUrl(String url, MMHybridActivity act) {
		// Returns the URL unchanged by default.
		return url;
	}
	
	public String willSaveHtml(String url, String html, MMHybridActivity act) {
		// Returns null by default, as does willShowHtml below.
		return null;
	}
	
	public String willShowHtml(String url, String html, MMHybridActivity act) {
		return null;
	}

	/* Parsing */

	/**
	 * Used by the MMWebPageProvider parseLink callback
	 * @return True if Links should be parsed and customised, false otherwise
	 */
	public boolean mustParseLinks() {
		return false;
	}

	/**
	 * Used by the MMWebPageProvider parseLink callback
	 * @param el the link element
	 * @return True if Link should be preloaded, false otherwise
	 */
	public boolean mustPreloadLink(Element el) {
		return false;
	}

	/* Fragment custom implementation */
	
	public MMHybridFragment createFragment(int tag, String url) {
		// Passes the URL as the OPEN_NEW_LINK argument and uses the tab index as the fragment tag,
		// as buildApp supplies it.
		final Bundle args = new Bundle();
		args.putString(MMActivity.OPEN_NEW_LINK, url);
		MMHybridFragment frag = new MMHybridFragment(tag);
		frag.setArguments(args);
		return frag;
    }


    @Override
    public void onNotificationReceived(Context context, Intent intent) {
        // Records the notification. When one is returned, it posts a status bar notification whose
        // tap opens the configured status bar activity, or the notification center by default,
        // with the custominfo extra as the link; then it informs the main activity and the
        // notification center if they exist.
        super.onNotificationReceived(context, intent);
        MMPushManager.MMNotification notification = MMPushManager.addNotification(context, intent);
        if (notification != null) {
            MMPushInfos infos = getPushInfos();
            // Assumes push infos are present here, unlike the activity callbacks, which allow
            // null.
            Class<?> notificationActivityClass = infos.getNotificationStatusBarClass();
            if (notificationActivityClass == null) {
                notificationActivityClass = MMNotificationCenter.class;
            }
            int icon = infos.getPushIcon();
            String notificationTitle = infos.getPushTitle();
            String notificationText = notification.getMessage();
            String targetLink = intent.getExtras().getString("custominfo");
            long when = System.currentTimeMillis();
            Intent notificationIntent = new Intent(context, notificationActivityClass);
            notificationIntent.putExtra(MMActivity.OPEN_NEW_LINK, targetLink);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, and
            // notify id 0 replaces the previous notification, so only the latest push is shown.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            android.support.v4.app.NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle();
            // Moves events into the expanded layout
            style.bigText(notificationText);
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = new NotificationCompat.Builder(context).setSmallIcon(icon).setWhen(when)
                    .setContentText(notificationText).setContentIntent(contentIntent).setContentTitle(notificationTitle)
                    .setStyle(style).setAutoCancel(true).build();

            mNotificationManager.notify(0, notif);
            if (getMMHybridActivity() != null) {
                getMMHybridActivity()
                        .onNotificationReceived(context, intent, notificationActivityClass, notificationTitle, icon);
            }
            if (getMMNotificationCenter() != null) {
                getMMNotificationCenter().onNotificationReceived();
            }

        }

    }

}
