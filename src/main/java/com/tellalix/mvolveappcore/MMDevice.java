/*
 * Static helpers that read device facts from Android (screen rotation and size, density, model, OS
 * version, identifiers, phone number and Wi-Fi networks) and that apply and persist an app locale.
 * Orientation callbacks go through configuration-change receivers held in one static list, so
 * setOrientationListener and unregisterReceiver share that list and are meant to be paired. The
 * locale is stored as a "lang_country" string in MMApplication settings. setLocale(ctx, lang,
 * country) writes it, and setLocale(ctx) reads it back through getLocale to apply it again.
 */
package com.tellalix.mvolveappcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MMDevice {

	/**
	 * Each call registers a new receiver, so two calls give two callbacks per change until
	 * unregisterReceiver runs. The configuration-changed broadcast fires for any configuration
	 * change, such as locale, not only rotation. The listener should therefore re-check the
	 * orientation itself, for example with getScreenOrientation.
	 */
	public static void setOrientationListener(Context ctx, final OrientationListener listener) {
		BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.orientationChanged();
			}
		};

		ctx.registerReceiver(configurationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));

		MMLog.e("", "setOrientationListener: " + ctx);
		_broadcastReceivers.add(configurationReceiver);
	}

	/**
	 * Unregisters every receiver in the shared list through the given context, then empties the
	 * list. The list does not record which context registered each receiver, so this should be the
	 * context used for registering. Android throws IllegalArgumentException for a receiver that
	 * was not registered there, and the list is then left uncleared.
	 */
	public static void unregisterReceiver(Context context) {
		MMLog.e("", "setOrientationListener: " + context);
		for (int i = 0; i < _broadcastReceivers.size(); i++) {
			context.unregisterReceiver(_broadcastReceivers.get(i));
		}
		_broadcastReceivers.clear();
	}

	/**
	 * Infers the natural orientation by checking whether the current width and height agree with
	 * the rotation. For example, a phone at ROTATION_90 reporting 1920x1080 counts as naturally
	 * portrait, so it returns LANDSCAPE. A tablet at ROTATION_0 reporting 1280x800 takes the else
	 * branch and also returns LANDSCAPE.
	 */
	public static int getScreenOrientation(Activity actvity) {
		int rotation = actvity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		actvity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// Also reached when width equals height, because neither strict comparison holds.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
		}

		return orientation;
	}

	public interface OrientationListener {
		void orientationChanged();
	}

	/**
	 * Static, so it is shared by all callers and contexts for the life of the process.
	 */
	private static ArrayList<BroadcastReceiver> _broadcastReceivers = new ArrayList<BroadcastReceiver>();

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	private static String LOCALE = "MMDevice_locale";

	public static String getLocale() {
		return MMApplication.getStringSetting(LOCALE, null);
	}

	public static void setLocale(Context ctx) {
		String lang = getLocale();
		if (!MMString.isEmpty(lang)) {
			setLocale(ctx, lang);
		}
	}

	/**
	 * Splits at the first underscore, so "fr_CA" gives "fr" and "CA". Without an underscore the
	 * string serves as both parts, so "fr" becomes Locale("fr", "fr") and is stored as "fr_fr".
	 */
	public static boolean setLocale(Context ctx, String lang) {
		int sep = lang.indexOf("_");
		if (sep > -1) {
			return setLocale(ctx, lang.substring(0, sep), lang.substring(sep + 1));
		}
		else {
			return setLocale(ctx, lang, lang);
		}
	}

	/**
	 * Sets the JVM default locale on every call. The configuration update and the saved setting
	 * happen only when the locale differs, and only then is true returned.
	 */
	public static boolean setLocale(Context ctx, String lang, String country) {
		boolean changed = false;
		Configuration config = ctx.getResources().getConfiguration();
		Locale mLocale = new Locale(lang, country);
		Locale.setDefault(mLocale);
		if (!config.locale.equals(mLocale)) {
			config.locale = mLocale;
			ctx.getResources().updateConfiguration(config, null);
			MMApplication.setStringSetting(LOCALE, lang + "_" + country);
			changed = true;
		}

		return changed;
	}

	@SuppressLint("NewApi")
	public static String getDeviceId(Context ctx) {
		String UniqueID;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			UniqueID = android.os.Build.SERIAL;
		}
		else {
			UniqueID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return UniqueID;
	}

	public static String getWifiMacAdress(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		String mac = wm.getConnectionInfo().getMacAddress();
		return mac;
	}

	/**
	 * An empty number is turned into null, so callers need only a null check.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		if (phoneNumber == null || phoneNumber.equals("")) {
			phoneNumber = null;
		}
		return phoneNumber;
	}

	public static String getAndroidVersionCodeName() {
		return Build.VERSION.RELEASE;
	}

	public static int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	public enum Density {
		ldpi, mdpi, hdpi, xhdpi, undefined
	}

	/**
	 * Reads the density from the MMApplication resources, not from ctx. DENSITY_XHIGH is checked
	 * after the switch and only from Gingerbread on. Any other value gives undefined.
	 */
	public static Density getScreenDensity(Context ctx) {
		Density resp;
		int density = MMApplication.getMMApplication().getResources().getDisplayMetrics().densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			resp = Density.ldpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			resp = Density.mdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			resp = Density.hdpi;
			break;
		default:
			resp = Density.undefined;
			break;
		}
		if (getAndroidVersionCode() >= Build.VERSION_CODES.GINGERBREAD && density == DisplayMetrics.DENSITY_XHIGH) {
			resp = Density.xhdpi;
		}
		return resp;
	}

	public static int getScreenDensityValue() {
		int density = MMApplication.getMMApplication().getResources().getDisplayMetrics().densityDpi;
		// A zero density is reported as DENSITY_LOW, so callers never get 0.
		if (density == 0) {
			density = DisplayMetrics.DENSITY_LOW;
		}
		return density;
	}

	public static int getScreenPixelWidth() {
		return MMApplication.getMMApplication().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenPixelHeight() {
		return MMApplication.getMMApplication().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Skips empty SSIDs and removes every double quote, not only surrounding ones. Returns an
	 * empty list, never null, when the manager or the results are missing.
	 */
	public static ArrayList<String> getAvailableWifis(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (manager != null) {
			List<ScanResult> available = manager.getScanResults();
			if (available != null) {
				for (int aa = 0; aa < available.size(); aa++) {
					String ssid = available.get(aa).SSID;
					if (!MMString.isEmpty(ssid)) {
						result.add(ssid.replace("\"", ""));
					}
				}
			}
		}
		return result;
	}

	public static ArrayList<String> getConfiguredWifis(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (manager != null) {
			List<WifiConfiguration> configured = manager.getConfiguredNetworks();
			if (configured != null) {
				for (int cc = 0; cc < configured.size(); cc++) {
					String ssid = configured.get(cc).SSID;
					if (!MMString.isEmpty(ssid)) {
						result.add(ssid.replace("\"", ""));
					}
				}
			}
		}
		return result;
	}

	public static String getCurrentWifi(Context ctx) {
		WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (manager != null) {
			WifiInfo info = manager.getConnectionInfo();
			if (info != null) {
				// Surrounding quotes are stripped from the SSID. Null is returned when there is no
				// Wi-Fi manager, connection info or SSID.
				String ssid = info.getSSID();
				return (ssid == null) ? null : ssid.replace("\"", "");
			}
		}
		return null;
	}
	
	/**
	 * Divides by the system display scale and truncates: at density 2.0, 301 px gives 150.5,
	 * returned as 150.
	 */
	public static int pixelsToDps(int pixels) {
		return (int)(pixels / Resources.getSystem().getDisplayMetrics().density);
	}
}
