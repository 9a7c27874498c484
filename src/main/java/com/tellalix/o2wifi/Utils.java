package com.tellalix.o2wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMEncoding;
import com.tellalix.mvolveappcore.MMFile;
import com.tellalix.o2wifi.analytic.TaggingRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.o2.android.wifi.R;

/**
 * The app's helpers: its preferences, fonts, tags, distances, countries, signed URLs and info
 * pages.
 */
@SuppressWarnings("deprecation")
public class Utils {

	private static final String PREFS = "prefO2";
	private static final String O2_SSID = "O2 Wifi";
	// Shared with the API: the signature is the MD5 of the query before "&sig=" followed by it
	private static final String SIGNATURE_SECRET = "o2wifi-signature";
	private static final double METERS_PER_MILE = 1609.344;

	// Name with the dialling prefix after "+", and the API's numeric country code
	private static final String[][] COUNTRIES = {
		{ "France +33", "75" },
		{ "Germany +49", "82" },
		{ "Ireland +353", "105" },
		{ "Spain +34", "199" },
		{ "United Kingdom +44", "183" },
		{ "United States +1", "228" },
	};

	private static Typeface _font, _boldFont;
	private static TaggingRequest _tagging;
	private static final ExecutorService _taggingThread = Executors.newSingleThreadExecutor();
	private static final HashSet<String> _failedDownloads = new HashSet<String>();

	public static String getString(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveString(Context ctx, String key, String value) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static int getInteger(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void saveInteger(Context ctx, String key, int value) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void setFruTigerFont(TextView view) {
		setFruTigerFont(view, false);
	}

	public static void setFruTigerFont(TextView view, boolean bold) {
		if (view == null) { return; }
		if (_font == null) {
			_font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Frutiger.ttf");
			_boldFont = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Frutiger-Bold.ttf");
		}
		view.setTypeface(bold ? _boldFont : _font);
	}

	public static void coreMetricsFirePageView(final Context ctx, final String pageId, final String category) {
		fireTag(ctx, new Runnable() {
			@Override public void run() { _tagging.firePageview(encode(pageId), encode(category)); }
		});
	}

	public static void coreMetricsFireElement(final Context ctx, final String elementId, final String category) {
		fireTag(ctx, new Runnable() {
			@Override public void run() { _tagging.fireElement(encode(elementId), encode(category)); }
		});
	}

	//Tags go out one at a time off the main thread, through one tagging session
	private static void fireTag(final Context ctx, final Runnable tag) {
		final Context app = ctx.getApplicationContext();
		_taggingThread.execute(new Runnable() {
			@Override public void run() {
				try {
					if (_tagging == null) {
						TaggingRequest tagging = new TaggingRequest(app);
						tagging.createCMDatabase();
						_tagging = tagging;
					}
					tag.run();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		});
	}

	private static String encode(String s) {
		try { return URLEncoder.encode(s, "UTF-8"); }
		catch (IOException e) { return s; }
	}

	public static boolean hasMenuKey(Context ctx) {
		return ViewConfiguration.get(ctx).hasPermanentMenuKey();
	}

	public static String convertDistanceInMilesORKm(double meters, boolean miles) {
		return miles ? String.format(Locale.UK, "%.1f miles", meters / METERS_PER_MILE) : String.format(Locale.UK, "%.1f km", meters / 1000);
	}

	//In the unit chosen in the settings (Account1Activity)
	public static String convertDistanceInUsedUnit(Context ctx, double meters) {
		return convertDistanceInMilesORKm(meters, ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("distance_unit", 0) == 0);
	}

	public static String[][] getCountryList(Context ctx) {
		return COUNTRIES;
	}

	public static int getGBIndex() {
		for (int i = 0; i < COUNTRIES.length; i++) { if (COUNTRIES[i][1].equals("183")) { return i; } }
		return 0;
	}

	public static int getTitleIndex(Context ctx, String title) {
		return Math.max(0, Arrays.asList(ctx.getResources().getStringArray(R.array.Sex)).indexOf(title));
	}

	//Fills the SIGVALUE placeholder; a URL without it stays as it is
	public static String getO2MD5SignedUrl(String url) {
		int sig = url.indexOf("&sig=SIGVALUE");
		if (sig < 0) { return url; }
		String query = url.substring(url.indexOf('?') + 1, sig);
		return url.replace("SIGVALUE", MMEncoding.lowerMD5(query + SIGNATURE_SECRET));
	}

	//Adds the open O2 Wifi network to the configured ones, once
	public static void addO2SSID(Context ctx) {
		try {
			WifiManager wifi = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String ssid = "\"" + O2_SSID + "\"";
			for (WifiConfiguration config : wifi.getConfiguredNetworks()) { if (ssid.equals(config.SSID)) { return; } }
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifi.addNetwork(config);
			wifi.saveConfiguration();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	//Downloads a page and caches it for delay days; the listener, if any, is called back on this thread's looper
	public static void getHTMLFile(Context ctx, final String url, final InfoActivity.HTMLPageDownloader listener, final int delay) {
		MMASIHTTPManager.get(url, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(String html) {
				_failedDownloads.remove(url);
				MMCache.putPermanentObjectRemovingBefore(new String[] { String.valueOf(System.currentTimeMillis() + delay * 86400000L), html }, cacheKey(url), cacheKey(url));
				if (listener != null) { listener.pageDownloaded(url, html); }
			}
			@Override public void onFailure(Throwable error, String content) {
				String[] cached = (String[])MMCache.getPermanentObject(cacheKey(url), cacheKey(url));
				if (listener == null) { return; }
				if (cached != null) { listener.pageDownloaded(url, cached[1]); }
				// A page is reported failed once until it is opened anew, so a listener that asks
				// again on each failure does not loop
				else if (_failedDownloads.add(url)) { listener.pageFailed(url); }
			}
		});
	}

	//The cached page while it is fresh, else a download, else the stale page, else pageFailed(url)
	public static void getCachedHTMLFile(Context ctx, String url, InfoActivity.HTMLPageDownloader listener, int delay) {
		_failedDownloads.remove(url);
		String[] cached = (String[])MMCache.getPermanentObject(cacheKey(url), cacheKey(url));
		if (cached != null && Long.parseLong(cached[0]) > System.currentTimeMillis()) { listener.pageDownloaded(url, cached[1]); }
		else { getHTMLFile(ctx, url, listener, delay); }
	}

	private static String cacheKey(String url) {
		return "html" + MMEncoding.lowerMD5(url);
	}

	public static String convertInputStreamToString(InputStream input) throws IOException {
		return MMFile.asString(input);
	}
}
