/*
 * When the class loads, it parses the app's raw "resources" XML synchronously and keeps its
 * resources element, then starts a background thread that copies each listed bundled asset into
 * the web page cache. Assets are stored under their md5 value and cached under their URL, or under
 * their filename if no URL is given. getHeaders reports the embedded resource version.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMFile;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveappcore.MMXMLParser;

import java.io.InputStream;
import java.util.HashMap;

public class MMHybridResourcesFile {
	private static final String resourcesFile		= "resources";
	private static final String resourcesKey		= "resources";
	private static final String versionKey			= "version";
	private static final String resourceKey			= "resource";
	private static final String nameKey				= "filename";
	private static final String md5Key				= "md5";
	private static final String urlKey				= "url";
	private static MMXMLElement	_content			= null;

	static {
		try {
			MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
			// getIdentifier returns 0 when no such raw resource exists, leaving _content null so
			// the thread and getHeaders do nothing.
			int idRes = app.getResources().getIdentifier(resourcesFile, "raw", app.getPackageName());
			if (idRes != 0)
				_content = MMXMLParser.createMMXMLParser(MMString.streamToString(app.getResources().openRawResource(idRes)), null).parseSynchronously()
						.getRootElement()
						.getElementForKey(resourcesKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// copies the embedded assets into the web page cache in the background
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				MMApplication app = MMApplication.getMMApplication();
				MMXMLElement.MMXMLElements resources = _content == null ? null : _content.getElementsForKey(resourceKey);
				if (resources != null) {
					for (MMXMLElement rr : resources) {
						// Every resource needs md5 and url elements; the asset file is named by
						// the md5 value, and it is copied only when its cache entry has expired.
						String md5 = rr.getElementForKey(md5Key)._foundCharacters;
						String url = rr.getElementForKey(urlKey)._foundCharacters;
						if (MMString.isEmpty(url))
							url = rr.getElementForKey(nameKey)._foundCharacters;
						if (!MMString.isEmpty(md5) && !MMString.isEmpty(url) && MMWebPageCache.isExpired(url)) {
							try {
								InputStream is = app.getApplicationContext().getAssets().open(md5);
								MMWebPageCache.add(url, MMFile.asBytes(is), md5);
								// Marks the copied entry with expiration -1.
								MMWebPageCache.setExpiration(url, -1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Adds the version header only when the resources file was parsed.
	 */
	public static HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		if (_content != null) {
			headers.put("x-mvolveapp-embedres-version", _content.getElementForKey(versionKey)._foundCharacters);
		}
		return headers;
	}

}
