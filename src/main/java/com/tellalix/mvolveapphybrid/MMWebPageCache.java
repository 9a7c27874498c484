/*
 * Keeps web pages as files in a directory under the external cache, named by lowerMD5 of the URL
 * or by a given target. Two static maps are persisted through MMCache: one from URL to expiry time
 * in milliseconds, one from session URL to the key of HTML stored apart. The static initializer
 * creates the directory and loads or creates both maps. It then empties the session and purges
 * long-expired files, so each process starts with no session pages. Map changes are saved on
 * background threads; all state is static.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMEncoding;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MMWebPageCache {

	/**
	 * Cache lifetime in milliseconds: 7 days gives 7 * 86,400,000 = 604,800,000.
	 */
	private static long cacheDays = MMApplication.getMMApplication().getCacheDays() * 24 * 60 * 60 * 1000;

	/**
	 * Long.MAX_VALUE marks an entry that never expires.
	 */
	private static HashMap<String, Long> expirations;
	private static Context ctx = MMHybridApplication.getMMApplicationContext();
	private static String expirationsKey = "MMWebPageCacheExpiratons";

	/**
	 * Maps a session URL to the key under which its HTML is stored.
	 */
	private static HashMap<String, String> session;
	private static String sessionKey = "MMWebPageCacheSession";

	static {

		try {
			// Targets a "webcache" entry beside this class's directory; File.delete succeeds only
			// for a file or an empty directory.
			File f = new File(ctx.getExternalCacheDir() + "/webcache/");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		createDir();

		MMCache.removeForKey("expirationDates");

		expirations = (HashMap<String, Long>) MMCache.getPermanentObject(expirationsKey,expirationsKey);
		// When nothing is stored, start with an empty map and persist it.
		if (expirations == null) {
			expirations = new HashMap<String, Long>();
			saveExpirations();
		}

		session = (HashMap<String, String>) MMCache.getPermanentObject(sessionKey,sessionKey);
		if (session == null) {
			session = new HashMap<String, String>();
			saveSession();
		}

		// Must follow the loading: it deletes each stored session page and its HTML before
		// emptying the map.
		clearSession();

		removeOlderthanCacheDays();
	}

	protected MMWebPageCache() {
	}

	protected static void createDir() {
		try {
			File f = new File(getDir());
			f.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getDir() {
		return ctx.getExternalCacheDir() + "/"
				+ MMWebPageCache.class.getSimpleName() + "/";
	}

	public static String getLocalPath(String attName) {
		return getDir() + MMEncoding.lowerMD5(attName);
	}

	public static String getPath(String url) {
		return getDir() + MMEncoding.lowerMD5(url);
	}

	public static String getPath(String url, String target) {
		// An empty target falls back to the hashed name; otherwise the target is a path relative
		// to the cache directory.
		return MMString.isEmpty(target) ? getPath(url) : getDir() + target;
	}

	public static synchronized void clearExpirations() {
		expirations.clear();
		saveExpirations();
	}

	protected static synchronized void saveExpirations() {
		// Each save runs on a new thread so callers don't block on storage. It writes the map
		// under the class's lock, so that no change is made to it meanwhile; the map is taken
		// first, as a save started while the class is made waits there until it is ready.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Long> map = expirations;
				synchronized (MMWebPageCache.class) {
					MMCache.putPermanentObjectRemovingBefore(map,expirationsKey, expirationsKey);
				}
			}
		}).start();
	}

	protected static synchronized void setExpiration(String url, Long expiration) {
		// -1 is stored as Long.MAX_VALUE, so the entry never expires.
		expirations.put(url, (expiration.longValue() == -1 ? Long.MAX_VALUE
				: expiration));
		saveExpirations();
	}

	protected static synchronized void removeExpiration(String url) {
		expirations.remove(url);
		saveExpirations();
	}

	public static synchronized void setExpiration(String url, int delay) {
		// Session URLs keep the expiry addToSession gave them. Delay is in seconds: 0 removes the
		// expiry, -1 makes it permanent, and 60 at now = 1,000,000 ms stores 1,060,000.
		// Multiplying by 1000l keeps the product in long, so large delays don't overflow int.
		if (!session.containsKey(url)) {
			if (delay == 0) {
				MMLog.d("", "setExpiration(" + url + "," + delay
						+ ") will remove expiration");
				removeExpiration(url);
			} else {
				Long exp = System.currentTimeMillis() + delay * 1000l;
				MMLog.d("", "setExpiration(" + url + "," + delay
						+ ") will set expiration to  " + exp);
				setExpiration(url, (delay == -1 ? -1 : exp));
			}
		}
	}

	public static boolean contains(String link) {
		// True if the raw URL or its hashed path has an entry.
		return expirations.containsKey(link)
				|| expirations.containsKey(getPath(link));
	}

	public static boolean isExpired(String url) {
		boolean ret = true;
		// A URL not in the map counts as expired. If only its hashed path is present, get(url)
		// yields null, and the URL is still reported expired.
		if (contains(url)) {
			Long now = System.currentTimeMillis();
			Long expiration = expirations.get(url);
			ret = (expiration == null ? true : (now > expiration));
			MMLog.d("", "isExpired(" + url + ") = " + ret + "[now = " + now
					+ " ; expiration = " + expiration + "]");
		}
		return ret;
	}

	protected static String getSessionMMCacheKeyValue(String key) {
		// For example, key "home" gives "MMWebPageCacheSession_home".
		return sessionKey + "_" + key;
	}

	public static synchronized void clearSession() {
		try {
			// remove() leaves the session map as it is, so this loop does not change what it
			// iterates; the map is emptied afterwards.
			for (Map.Entry<String, String> ee : session.entrySet()) {
				remove(ee.getKey());
				MMCache.removePermanentForKey(getSessionMMCacheKeyValue(ee.getValue()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		session.clear();
		saveSession();
	}

	protected static synchronized void saveSession() {
		// Written as the expirations are
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> map = session;
				synchronized (MMWebPageCache.class) {
					MMCache.putPermanentObjectRemovingBefore(map, sessionKey, sessionKey);
				}
			}
		}).start();
	}

	/**
	 * Session pages never expire. Their HTML is stored separately under the prefixed key. The
	 * Long form sets the expiry, as the int form leaves the URLs of the session alone.
	 */
	public static synchronized void addToSession(String url, String key,String html) {
		session.put(url, key);
		saveSession();
		setExpiration(url, Long.valueOf(-1));
		String kv = getSessionMMCacheKeyValue(key);
		MMCache.putPermanentObjectRemovingBefore(html, kv, kv);
	}

	/**
	 * Null when the URL is not in the session or its HTML is not stored.
	 */
	public static synchronized String getFromSession(String url) {
		String ret = null;
		String key = session.get(url);
		if (key != null) {
			String kv = getSessionMMCacheKeyValue(key);
			ret = (String) MMCache.getPermanentObject(kv,kv);
		}
		return ret;
	}

	/**
	 * Removes every URL mapped to the key, from the cache and from the session. remove() leaves
	 * the session map unchanged, so the iterator alone takes entries out of it.
	 */
	public static synchronized void removeFromSession(String key) {
		for (Iterator<Map.Entry<String, String>> it = session.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> ee = it.next();
			String url = ee.getKey();
			String val = ee.getValue();
			if (val.equals(key)) {
				remove(url);
				MMCache.removePermanentForKey(getSessionMMCacheKeyValue(key));
				it.remove();
			}
		}
		saveSession();
	}

	public static void add(String url, String page) {
		// String.getBytes uses the platform default charset.
		add(url, page.getBytes());
	}

	public static void add(String url, String page, String target) {
		add(url, page.getBytes(), target);
	}

	public static void add(String url, byte[] responseData) {
		save(url, responseData, null);
	}

	public static void add(String url, byte[] responseData, String target) {
		save(url, responseData, target);
	}

	/**
	 * Marks the URL permanent without writing any file.
	 */
	public static void addFile(String url) {
		setExpiration(url, Long.MAX_VALUE);
	}

	public static void addStatic(String url, byte[] responseData) {
		// The file is named from url, but the permanent expiry is keyed on "/" + url.
		save(url, responseData, null);
		setExpiration("/" + url, Long.MAX_VALUE);
	}

	private synchronized static void save(String url, byte[] responseData,
			String target) {

		// Overwrites any file at the path. Errors are logged, not thrown.
		String path = getPath(url, target);

		try {
			File f = new File(path);
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
			try {
				fos.write(responseData);
			} catch (IOException e) {
				e.printStackTrace();
				// A page that is not written whole is not kept
				f.delete();
			} finally {
				// Closed in every case, including after a failed write.
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static synchronized void remove(String url) {
		// Expiries may be keyed by the URL or by the URL with the external cache path stripped, so
		// both are removed.
		removeExpiration(url);
		removeExpiration(url.replace(ctx.getExternalCacheDir().getAbsolutePath(), ""));

		// Handles a url that is a path relative to the cache directory; after the delete, emptied
		// parent folders are pruned.
		File f = new File(getDir() + url);
		if (f.exists()) {
			if( f.delete()){
			deleteFolderIfEmpty(f.getParentFile());
			}
		}
		// A page is stored under the MD5 of its URL
		new File(getPath(url)).delete();
	}

	public static synchronized void clear() {
		// Empties the session and the expirations, deletes the directory tree, then recreates the
		// empty directory so later saves have somewhere to write.
		clearSession();
		clearExpirations();
		try {
			File f = new File(getDir());
			deleteDirectory(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		createDir();
	}

	public static String getPage(String url) {
		String ret = null;
		String path = getPath(url);
		try {
			// A missing file gives null. available() supplies the file's remaining length, which
			// is read in a single call.
			FileInputStream f = new FileInputStream(path);
			try {
				int length = f.available();
				byte[] rep = new byte[length];
				f.read(rep);
				f.close();
				ret = new String(rep);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static void deleteFolderIfEmpty(File folder) {
		// Walks upward deleting folders while each is empty, stopping at the first non-empty
		// folder, a null listing or a failed delete.
		File parent = folder.getParentFile();
		if( folder.list() != null )
			if(folder.list().length == 0 ){
				if(folder.delete() ) {
					deleteFolderIfEmpty(parent);
				}
			}
	}

	private synchronized static void removeOlderthanCacheDays() {
		try {
			ArrayList<String> mustErase = new ArrayList<String>();
			// Victims are collected first because remove() changes expirations, which would break
			// this iteration.
			for (Map.Entry<String, Long> ee : expirations.entrySet()) {
				String url = ee.getKey();
				File f = getFile(url);
				// Only non-permanent, expired entries whose file was last modified more than
				// cacheDays ago are removed. With 7 days, a file touched 8 days ago goes and one
				// touched 6 days ago stays.
				if (f != null && ee.getValue() != Long.MAX_VALUE) {
					if (isExpired(url)) {
						long limitInMilliSec = System.currentTimeMillis()
								- cacheDays;
						long fileDateInMilliSec = f.lastModified();
						if (limitInMilliSec > fileDateInMilliSec)
							mustErase.add(url);
					}
				}

			}
			for (String s : mustErase)
				remove(s);
			mustErase.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getFile(String shortUrl) {
		// Null when there is no context or no external cache directory; the returned file need not
		// exist.
		File ret = null;
		if (ctx != null) {
			File dir = ctx.getExternalCacheDir();
			if (dir != null) {
				String path = getDir() + shortUrl;
				ret = new File(path);
			}
		}
		return ret;
	}

	private static boolean deleteDirectory(File path) {
		// Children are deleted depth-first so each directory is empty when its own delete runs. A
		// null listing returns true at once, without deleting the path.
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

}
