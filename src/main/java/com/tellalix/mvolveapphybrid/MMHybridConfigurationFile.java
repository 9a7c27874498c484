/*
 * Reads the app's hybrid configuration XML and turns its "contents" element into typed settings,
 * each with a default. The no-argument constructor starts loading the document from the URL the
 * hybrid application supplies and registers this object as its delegate, so the result comes back
 * through MMXMLDocumentDidFinish or MMXMLDocumentDidFail. The other constructor wraps an element
 * that is already parsed. Every getter reaches the data through getContents, which caches the
 * contents element, and the tab and widget lists are cached on first use too. Most getters read
 * one element's text inside a try block and keep their default when the element is missing or does
 * not parse. Image URLs are resolved by trying names suffixed with screen size, orientation and
 * density, stepping down through densities.
 */
package com.tellalix.mvolveapphybrid;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.io.Serializable;
import java.util.HashMap;

public class MMHybridConfigurationFile implements Serializable, MMXMLDocument.MMXMLDocumentDelegate {
	private static final long serialVersionUID = -7495001077287481570L;
	/**
	 * Ordered from lowest to highest density, because getDensitySuffix indexes this array and
	 * steps downward by lowering the index.
	 */
	private static final String[]	suffix									= new String[] {"_ldpi", "_mdpi", "_hdpi", "_xhdpi"};
	private static final String		imagePortraitKey						= "_port";
	private static final String		imageLandscapeKey						= "_land";

	private static final String		imageSmallKey							= "_small";
	private static final String		imageNormalKey							= "_normal";
	private static final String		imageLargeKey							= "_large";
	private static final String		imageXLargeKey							= "_xlarge";

	private static final String		contentsKey								= "contents";
	private static final String		sessionKey								= "session";
	private static final String		refreshKey								= "refresh";
	private static final String		preloadKey								= "preload";

	private static final String		activityKey								= "activity";
	private static final String		activityViewKey							= "activityview";
	private static final String		positionKey								= "position";

	private static final String		noDataViewKey							= "nodataview";
	private static final String		noDataViewUrlKey						= "url";
	private static final String		noDataViewBackgroundKey					= "background";
	private static final String		noDataViewTextColorKey					= "color";

	private static final String		splashscreenKey							= "splashscreen";
	private static final String		splashscreenDurationKey					= "duration";
	private static final String		splashscreenUrlKey						= "url";
	private static final String		splashscreenTypeKey						= "type";
	private static final String		splashscreenBackgroundKey				= "background";
	private static final String		splashscreenBackgroundTypeKey			= "type";
	private static final String		splashscreenBackgroundColorKey			= "color";
	private static final String		splashscreenBackgroundStartColorKey		= "startcolor";
	private static final String		splashscreenBackgroundEndColorKey		= "endcolor";
	private static final String		splashscreenBackgroundAngleKey			= "angle";
	private static final String		splashscreenBackgroundUrlKey			= "url";

	private static final String		defaultKey								= "defaults";
	private static final String		expirationKey							= "expiration";
	private static final String		timeoutKey								= "timeout";

	private static final String		tabsKey									= "tabs";
	private static final String		tabKey									= "tab";

	private static final String		tabNameKey								= "name";
	private static final String		tabUrlKey								= "url";
	private static final String		tabIdKey								= "id";
	private static final String		tabIconUrlKey							= "icon_url";

	private static final String		tabbarVisibilityKey						= "tabbar";

	private static final String		widgetsKey								= "widgets";
	private static final String		widgetKey								= "widget";
	private static final String		widgetNameKey							= "name";

	private static final String		headersKey								= "headers";

	/**
	 * Set only by the no-argument constructor; with the element constructor it stays null, so
	 * toString then yields "null".
	 */
	protected MMXMLDocument					_xml							= null;
	/**
	 * Either set by the element constructor or filled lazily by getContents from _xml.
	 */
	protected MMXMLElement					_contents						= null;
	/**
	 * Caches filled on first successful lookup and never cleared; they stay null, and are looked
	 * up again, while the config has no tabs or widgets element.
	 */
	protected MMXMLElement.MMXMLElements	_tabs							= null;
	protected MMXMLElement.MMXMLElements	_widgets						= null;

	/**
	 * The parsed result is not read here; the document reports back through the delegate callbacks
	 * below.
	 */
	public MMHybridConfigurationFile() {
		String configurationUrl = MMHybridApplication.getMMHybridApplication().getConfigurationFileUrl();
		this._xml = MMXMLDocument.createMMXMLDocument(configurationUrl, this);
		MMLog.d("", "Loading configuration " + configurationUrl);
	}
	/**
	 * Keeps only the "contents" child of the given element, so localConfigurationFile must not be
	 * null.
	 */
	public MMHybridConfigurationFile(MMXMLElement localConfigurationFile) {
		this._contents = localConfigurationFile.getElementForKey(contentsKey);
	}

	/**
	 * Maps the screen density to an index (0 to 3, unknown densities counting as hdpi, index 2),
	 * adds delta and clamps at 0. For example, xhdpi with delta -2 gives index 1, "_mdpi", and
	 * ldpi with delta -3 gives max(0, -3) = 0, "_ldpi". Callers pass 0 or negative deltas only.
	 */
	protected static String getDensitySuffix(int delta) {
		int index = 2;
		MMDevice.Density d = MMDevice.getScreenDensity(MMApplication.getMMApplicationContext());
		if (d == MMDevice.Density.ldpi)
			index = 0;
		else if (d == MMDevice.Density.mdpi)
			index = 1;
		else if (d == MMDevice.Density.hdpi)
			index = 2;
		else if (d == MMDevice.Density.xhdpi)
			index = 3;
		index = Math.max(0, index + delta);
		return suffix[index];
	}

	/**
	 * Accepts an absolute pixel value or a percentage of dim. For example, "50%" with dim 1080
	 * gives 50 * 1080 / 100 = 540, and "200" gives 200. A null or unparsable value falls back to
	 * dim / 2.
	 */
	protected int getCoordinateFromString(String coord, int dim) {
		int coordinate;
		try {
			if (coord.endsWith("%"))
				coordinate = Integer.valueOf(coord.substring(0, coord.length() - 1)).intValue() * dim / 100;
			else
				coordinate = Integer.valueOf(coord).intValue();
		} catch (Exception e) {
			e.printStackTrace();
			coordinate = dim / 2;
		}
		return coordinate;
	}

	/**
	 * Expects "x,y", each part absolute or a percentage. On a 720x1280 screen, "25%,100" gives
	 * (180, 100). A bad single coordinate centres only that axis, because getCoordinateFromString
	 * catches its own errors. A null string or a missing second part centres both axes here.
	 */
	protected Point getPositionFromString(String croppedPosition) {
		int x, y;
		int width = MMDevice.getScreenPixelWidth(), height = MMDevice.getScreenPixelHeight();
		try {
			String[] cropped = MMString.split(croppedPosition, ",");
			x = getCoordinateFromString(cropped[0], width);
			y = getCoordinateFromString(cropped[1], height);
		} catch (Exception e) {
			e.printStackTrace();
			x = width / 2;
			y = height / 2;
		}
		return new Point(x, y);
	}

	/**
	 * Resolves the activity's current orientation and delegates to the overload below.
	 */
	public static String getImageValue(MMXMLElement parentElement, String elementName, Activity forActivity) {
		return getImageValue(parentElement, elementName, MMDevice.getScreenOrientation(forActivity));
	}

	/**
	 * Builds elementName plus a screen size suffix plus an orientation suffix, then tries density
	 * suffixes from the device's density downward. For example, on a normal portrait xhdpi screen,
	 * "url" tries url_normal_port_xhdpi, then _hdpi, _mdpi and _ldpi. If none exists, it repeats
	 * with the bare name plus density. It returns null if nothing matches or parentElement is
	 * null.
	 */
	public static String getImageValue(MMXMLElement parentElement, String elementName, int orientation) {
		MMXMLElement element = null;
		int delta = 0;
		String fullElementName = elementName;
		// Masks out the size bits; an undefined size adds no size suffix.
		int size = MMApplication.getMMApplication().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				fullElementName += imageSmallKey;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				fullElementName += imageNormalKey;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				fullElementName += imageLargeKey;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				fullElementName += imageXLargeKey;
				break;
		}

		// Any other orientation value, such as the 0 passed for tab icons, adds no orientation
		// suffix.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			fullElementName += imagePortraitKey;
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			fullElementName += imageLandscapeKey;

		// Delta runs from 0 to -3, so there are four lookups; at low densities the clamp repeats
		// "_ldpi" (mdpi tries indexes 1, 0, 0, 0).
		while (parentElement != null && element == null && delta > -4)
			element = parentElement.getElementForKey(fullElementName + getDensitySuffix(delta--));
		String imageUrl = null;
		if (element == null) {
			// fall back to the name without screen size and orientation suffixes
			delta = 0;
			// The bare name without any density suffix is never tried here; getSplashscreenUrl and
			// getNoDataViewUrl cover that case for their callers.
			while (parentElement != null && element == null && delta > -4)
				element = parentElement.getElementForKey(elementName + getDensitySuffix(delta--));
			if (element != null)
				imageUrl = element._foundCharacters;
		} else
			imageUrl = element._foundCharacters;
		return imageUrl;
	}

	/**
	 * Callback is called by xml document when it failed.
	 */
	@Override
	public void MMXMLDocumentDidFail(MMXMLDocument document, Throwable t) {
		// Loading or parsing failed; the application decides how to proceed.
		MMHybridApplication.getMMHybridApplication().configurationFileFailed();
	}

	/**
	 * Callback is called by xml document when it finished parsing
	 */
	@Override
	public void MMXMLDocumentDidFinish(MMXMLDocument document) {
		// Hands this object to the application once the document is parsed.
		MMLog.d("", "Configuration received :" + this._xml.toString());
		MMHybridApplication.getMMHybridApplication().configurationFileReceived(this);
	}

	/**
	 * Looks up contents on each call until it is found, so a document that is not ready yet can
	 * still supply it later.
	 */
	public MMXMLElement getContents() {
		if (this._contents == null && this._xml != null)
			this._contents = this._xml.getElementForKey(contentsKey);
		return (this._contents);
	}

	/**
	 * Reads defaults/expiration, or 60 if it is missing or not an integer; the catch also absorbs
	 * a null contents element.
	 */
	public int getCacheExpirationDelay() {
		int exp = 60;
		try {
			exp = Integer.parseInt(getContents().getElementForKeyPath(defaultKey + "/" + expirationKey)._foundCharacters);
		} catch (Exception e) {
		}
		;
		return exp;
	}

	/**
	 * Reads defaults/session, or 28800 if it is absent or invalid.
	 */
	public int getSessionCacheDelay() {
		int exp = 28800;
		try {
			exp = Integer.parseInt(getContents().getElementForKeyPath(defaultKey + "/" + sessionKey)._foundCharacters);
		} catch (Exception e) {
		}
		;
		return exp;
	}

	/**
	 * Reads defaults/timeout, or 15 if it is absent or invalid.
	 */
	public int getTimeOutDelay() {
		int exp = 15;
		try {
			exp = Integer.parseInt(getContents().getElementForKeyPath(defaultKey + "/" + timeoutKey)._foundCharacters);
		} catch (Exception e) {
		}
		;
		return exp;
	}

	/**
	 * Defaults to the screen centre; activityview/position overrides it through
	 * getPositionFromString.
	 */
	public Point getActivityPosition() {
		Point position = new Point(MMDevice.getScreenPixelWidth() / 2, MMDevice.getScreenPixelHeight() / 2);
		MMXMLElement activityView = getContents().getElementForKey(activityViewKey);
		try {
			position = getPositionFromString(activityView.getElementForKey(positionKey)._foundCharacters);
		} catch (Exception exception) {

		}
		return position;
	}

	/**
	 * Returns the text of activityview/activity unparsed, or "1" when it is absent.
	 */
	public String getActivityType() {
		String activity = "1";
		MMXMLElement activityView = getContents().getElementForKey(activityViewKey);
		try {
			activity = activityView.getElementForKey(activityKey)._foundCharacters;
		} catch (Exception exception) {

		}
		return activity;
	}

	/**
	 * Reads splashscreen/type as an integer, or 0 if it is absent or invalid.
	 */
	protected int getSplashscreenType() {
		int type = 0;
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		try {
			type = Integer.parseInt(splashscreen.getElementForKey(splashscreenTypeKey)._foundCharacters);
		} catch (Exception exception) {

		}
		return type;
	}

	private String getSplashscreenUrl() {
		String url = null;
		// Reads the plain "url" element with no size, orientation or density suffix, if there is
		// a splashscreen element.
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		MMXMLElement urlElement = (splashscreen == null) ? null : splashscreen.getElementForKey(splashscreenUrlKey);
		if (urlElement != null)
			url = urlElement._foundCharacters;
		return url;
	}

	/**
	 * Tries the landscape, size and density variants first, then the plain splashscreen url.
	 */
	public String getSplashscreenLandscapeUrl() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		String url = getImageValue(splashscreen, splashscreenUrlKey, Configuration.ORIENTATION_LANDSCAPE);
		if (url == null)
			url = getSplashscreenUrl();
		return url;
	}

	public String getSplashscreenPortraitUrl() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		String url = getImageValue(splashscreen, splashscreenUrlKey, Configuration.ORIENTATION_PORTRAIT);
		if (url == null)
			url = getSplashscreenUrl();
		return url;
	}

	/**
	 * Reads splashscreen/duration, or 3 if it is absent or invalid.
	 */
	public long getSplashscreenDuration() {
		long duration = 3;
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		try {
			duration = Long.parseLong(splashscreen.getElementForKey(splashscreenDurationKey)._foundCharacters);
		} catch (Exception e) {
		}
		;
		return duration;
	}

	/**
	 * Defaults to the screen centre; splashscreen/position overrides it.
	 */
	public Point getSplashscreenActivityPosition() {
		Point position = new Point(MMDevice.getScreenPixelWidth() / 2, MMDevice.getScreenPixelHeight() / 2);
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		try {
			position = getPositionFromString(splashscreen.getElementForKey(positionKey)._foundCharacters);
		} catch (Exception exception) {

		}
		return position;
	}

	/**
	 * Falls back to the general activity type, which itself falls back to "1".
	 */
	public String getSplashscreenActivityType() {
		String activity = getActivityType();
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		try {
			activity = splashscreen.getElementForKey(activityKey)._foundCharacters;
		} catch (Exception exception) {

		}
		return activity;
	}

	/**
	 * Reads splashscreen/background/type, or 0 if it is absent or invalid.
	 */
	public int getSplashscreenBackgroundType() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		int backgroundType = 0;
		try {
			backgroundType = Integer.parseInt(splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundTypeKey)._foundCharacters);
		} catch (Exception e) {
		}
		;
		return backgroundType;
	}

	/**
	 * Adds a missing "#", so "FF0000" becomes "#FF0000"; the default is white.
	 */
	public String getSplashscreenBackgroundColor() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		String backgroundColor = "#FFFFFF";
		try {
			backgroundColor = splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundColorKey)._foundCharacters;
			if (!backgroundColor.startsWith("#"))
				backgroundColor = "#" + backgroundColor;
		} catch (Exception e) {
		}
		;
		return backgroundColor;
	}

	/**
	 * Start and end colours are read in order, so if only the end colour is missing, the start
	 * colour is kept and the end stays white.
	 */
	public String[] getSplashscreenBackgroundGradientColors() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		String[] backgroundColors = new String[] {"#FFFFFF", "#FFFFFF"};
		try {
			backgroundColors[0] = splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundStartColorKey)._foundCharacters;
			if (!backgroundColors[0].startsWith("#"))
				backgroundColors[0] = "#" + backgroundColors[0];
			backgroundColors[1] = splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundEndColorKey)._foundCharacters;
			if (!backgroundColors[1].startsWith("#"))
				backgroundColors[1] = "#" + backgroundColors[1];
		} catch (Exception e) {
		}
		;
		return backgroundColors;
	}

	/**
	 * Reads splashscreen/background/angle, or 0 if it is absent or invalid.
	 */
	public int getSplashscreenBackgroundGradientAngle() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		int splashscreenBackgroundGradientAngle = 0;
		try {
			splashscreenBackgroundGradientAngle = Integer.parseInt(splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundAngleKey)
					._foundCharacters);
		} catch (Exception e) {
		}
		;
		return splashscreenBackgroundGradientAngle;
	}

	/**
	 * Reads splashscreen/background/url, or null when it is absent.
	 */
	public String getSplashscreenBackgroundImageUrl() {
		MMXMLElement splashscreen = getContents().getElementForKey(splashscreenKey);
		String splashscreenBackgroundImageUrl = null;
		try {
			splashscreenBackgroundImageUrl = splashscreen.getElementForKeyPath(splashscreenBackgroundKey + "/" + splashscreenBackgroundUrlKey)._foundCharacters;
		} catch (Exception e) {
		}
		;
		return splashscreenBackgroundImageUrl;
	}

	protected MMXMLElement.MMXMLElements getTabs() {
		MMXMLElement contents = getContents();
		if (this._tabs == null && contents != null) {
			MMXMLElement tabs = contents.getElementForKey(tabsKey);
			if (tabs != null)
				this._tabs = tabs.getElementsForKey(tabKey);
		}
		return (this._tabs);
	}

	/**
	 * Returns null when there are no tabs or tabIndex is at or past the end.
	 */
	protected MMXMLElement getTab(int tabIndex) {
		MMXMLElement tab = null;
		MMXMLElement.MMXMLElements tabs = getTabs();
		if (tabs != null && tabIndex < tabs.size())
			tab = tabs.get(tabIndex);
		return tab;
	}

	/**
	 * Needs a tabs list and a name element on every tab, since it calls getTabName for each index.
	 */
	public String[] getTabsNames() {
		MMXMLElement.MMXMLElements tabs = getTabs();
		String[] tabNames = new String[tabs.size()];
		for (int i = 0; i < tabs.size(); i++)
			tabNames[i] = getTabName(i);
		return tabNames;
	}

	/**
	 * Returns 0 when the config has no tabs element.
	 */
	public int getTabsCount() {
		MMXMLElement.MMXMLElements tabs = getTabs();
		return tabs != null ? tabs.size() : 0;
	}

	/**
	 * Middle level of the activity type fallback: a tab's own value, then tabs/activity, then
	 * activityview/activity, then "1".
	 */
	protected String getTabsActivityType() {
		String activity = getActivityType();
		MMXMLElement contents = getContents();
		if (contents != null) {
			MMXMLElement tabs = contents.getElementForKey(tabsKey);
			try {
				activity = tabs.getElementForKey(activityKey)._foundCharacters;
			} catch (Exception exception) {

			}
		}
		return activity;
	}

	/**
	 * The default for every tab is tabs/preload, or 1 when that is absent or invalid.
	 */
	protected int getTabsPreload() {
		int preload = 1;
		MMXMLElement contents = getContents();
		if (contents != null) {
			MMXMLElement tabs = contents.getElementForKey(tabsKey);
			try {
				preload = Integer.parseInt(tabs.getElementForKey(preloadKey)._foundCharacters);
			} catch (Exception exception) {

			}
		}
		return preload;
	}

	/**
	 * The default for every tab is tabs/refresh, or 0 when that is absent or invalid.
	 */
	protected int getTabsRefresh() {
		int refresh = 0;
		MMXMLElement contents = getContents();
		if (contents != null) {
			MMXMLElement tabs = contents.getElementForKey(tabsKey);
			try {
				refresh = Integer.parseInt(tabs.getElementForKey(refreshKey)._foundCharacters);
			} catch (Exception exception) {
			}
		}
		return refresh;
	}

	/**
	 * Passes orientation 0, so only size and density suffixes are tried; any error yields null.
	 */
	public String getTabIconUrl(int tabIndex) {
		String iconUrl = null;
		MMXMLElement.MMXMLElements tabs = getTabs();
		try {
			iconUrl = getImageValue(tabs.get(tabIndex), tabIconUrlKey, 0);
		} catch (Exception exception) {

		}
		return iconUrl;
	}

	/**
	 * A tab bar is visible unless the tab's tabbar text is exactly "0"; indexes outside the tab
	 * range report visible.
	 */
	public boolean isTabBarVisible(int tabIndex) {
		boolean tabbarVisible = true;
		if (tabIndex >= 0 && tabIndex < getTabsCount()) {
			MMXMLElement.MMXMLElements tabs = getTabs();
			if (tabs.get(tabIndex).getElementForKey(tabbarVisibilityKey) != null) {
				tabbarVisible = !tabs.get(tabIndex).getElementForKey(tabbarVisibilityKey)._foundCharacters.equals("0");
			}
		}
		return tabbarVisible;
	}

	/**
	 * Uses the tab name when the id element is missing or empty.
	 */
	public String getTabId(int tabIndex) {
		MMXMLElement element = getTab(tabIndex).getElementForKey(tabIdKey);
		String id = element == null ? null : element._foundCharacters;
		if (MMString.isEmpty(id)) {
			id = getTabName(tabIndex);
		}
		return id;
	}

	/**
	 * Has no default: the tab and its name element must exist.
	 */
	public String getTabName(int tabIndex) {
		MMXMLElement.MMXMLElements tabs = getTabs();
		return tabs.get(tabIndex).getElementForKey(tabNameKey)._foundCharacters;
	}

	public String getTabUrl(int tabIndex) {
		MMXMLElement.MMXMLElements tabs = getTabs();
		return tabs.get(tabIndex).getElementForKey(tabUrlKey)._foundCharacters;
	}

	/**
	 * Uses the tab's own activity element if present, otherwise the fallback chain of
	 * getTabsActivityType.
	 */
	public String getTabActivityType(int tabIndex) {
		String activity = getTabsActivityType();
		MMXMLElement.MMXMLElements tabs = getTabs();
		try {
			activity = tabs.get(tabIndex).getElementForKey(activityKey)._foundCharacters;
		} catch (Exception exception) {

		}
		return activity;
	}

	/**
	 * Uses the per-tab preload if present and numeric, otherwise the tabs-level value.
	 */
	public int getTabPreload(int tabIndex) {
		int preload = getTabsPreload();
		MMXMLElement.MMXMLElements tabs = getTabs();
		try {
			preload = Integer.parseInt(tabs.get(tabIndex).getElementForKey(preloadKey)._foundCharacters);
		} catch (Exception exception) {

		}
		return preload;
	}

	/**
	 * Uses the per-tab refresh if present and numeric, otherwise the tabs-level value.
	 */
	public int getTabRefresh(int tabIndex) {
		int refresh = getTabsRefresh();
		MMXMLElement.MMXMLElements tabs = getTabs();
		try {
			refresh = Integer.parseInt(tabs.get(tabIndex).getElementForKey(refreshKey)._foundCharacters);
		} catch (Exception exception) {

		}
		return refresh;
	}

	/**
	 * Reads nodataview/background and adds a missing "#"; the default is white.
	 */
	public String getNoDataViewBackgroundColor() {
		MMXMLElement noDataView = getContents().getElementForKey(noDataViewKey);
		String color = "#FFFFFF";
		try {
			color = noDataView.getElementForKey(noDataViewBackgroundKey)._foundCharacters;
			if (!color.startsWith("#"))
				color = "#" + color;
		} catch (Exception e) {
		}
		;
		return (color);
	}

	/**
	 * Reads nodataview/color and adds a missing "#"; the default is black.
	 */
	public String getNoDataViewTextColor() {
		MMXMLElement noDataView = getContents().getElementForKey(noDataViewKey);
		String color = "#000000";
		try {
			color = noDataView.getElementForKey(noDataViewTextColorKey)._foundCharacters;
			if (!color.startsWith("#"))
				color = "#" + color;
		} catch (Exception e) {
		}
		;
		return (color);
	}

	/**
	 * Reads the bare nodataview url, used as the fallback for both orientation getters below.
	 */
	private String getNoDataViewUrl() {
		MMXMLElement noDataView = getContents().getElementForKey(noDataViewKey);
		String url = null;
		try {
			url = noDataView.getElementForKey(noDataViewUrlKey)._foundCharacters;
		} catch (Exception e) {
		}
		;
		return (url);
	}

	public String getNodataViewLandscapeUrl() {
		MMXMLElement noDataView = getContents().getElementForKey(noDataViewKey);
		String url = getNoDataViewUrl();
		// A suffixed url found by getImageValue replaces the plain url, which is kept otherwise.
		try {
			String imageUrl = getImageValue(noDataView, noDataViewUrlKey, Configuration.ORIENTATION_LANDSCAPE);
			if (imageUrl != null)
				url = imageUrl;
		} catch (Exception e) {
		}
		;
		return (url);
	}

	public String getNodataViewPortraitUrl() {
		MMXMLElement noDataView = getContents().getElementForKey(noDataViewKey);
		String url = getNoDataViewUrl();
		try {
			String imageUrl = getImageValue(noDataView, noDataViewUrlKey, Configuration.ORIENTATION_PORTRAIT);
			if (imageUrl != null)
				url = imageUrl;
		} catch (Exception e) {
		}
		;
		return (url);
	}

	/**
	 * Cached the same way as getTabs.
	 */
	protected MMXMLElement.MMXMLElements getWidgets() {
		MMXMLElement contents = getContents();
		if (this._widgets == null && contents != null) {
			MMXMLElement widgets = contents.getElementForKey(widgetsKey);
			if (widgets != null)
				this._widgets = widgets.getElementsForKey(widgetKey);
		}
		return (this._widgets);
	}

	/**
	 * Returns null when there are no widgets or widgetIndex is at or past the end.
	 */
	protected MMXMLElement getWidget(int widgetIndex) {
		MMXMLElement widget = null;
		MMXMLElement.MMXMLElements widgets = getWidgets();
		if (widgets != null && widgetIndex < widgets.size())
			widget = widgets.get(widgetIndex);
		return widget;
	}

	public MMXMLElement getWidget(String widgetName) {
		MMXMLElement.MMXMLElements widgets = getWidgets();
		// Returns the first widget whose name matches exactly, or null without any widgets. Every
		// widget must have a name element.
		if (widgets == null)
			return (null);
		for (MMXMLElement widget : widgets) {
			if (widget.getElementForKey(widgetNameKey)._foundCharacters.equals(widgetName)) {
				return (widget);
			}
		}
		return (null);
	}

	public int getWidgetsCount() {
		MMXMLElement.MMXMLElements widgets = getWidgets();
		return widgets != null ? widgets.size() : 0;
	}

	/**
	 * Reads contents/strings/<key>; returns null if any level is missing.
	 */
	public String getString(String key) {
		String res = null;
		try {
			res = getContents().getElementForKey("strings").getElementForKey(key)._foundCharacters;
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * The two fixed headers are always present. Each child of the headers element then adds its
	 * name and text, and because HashMap.put overwrites, a configured header with the same name
	 * replaces a fixed one, and the later of two duplicates wins.
	 */
	public HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("x-mvolveapp", "1");
		headers.put("x-mvolveapp-cachedir", MMWebPageCache.getDir());

		MMXMLElement headerListElem = getContents().getElementForKey(headersKey);
		if (headerListElem != null) {
			for (int i = 0; i < headerListElem.getElementsCount(); i++) {
				MMXMLElement elem = headerListElem.getElement(i);
				headers.put(elem.getName(), elem.getFoundCharacters());
			}
			return (headers);
		}
		else {
			return (headers);
		}
	}

	/**
	 * Describes the loaded document; this is "null" for an instance built from a local element.
	 */
	@Override
	public String toString() {
		return String.valueOf(this._xml);
	}
}
