package com.tellalix.mvolveappcore;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Asynchronous HTTP requests through one shared client. The handler answers on the looper of the
 * thread that created it, or on the worker thread when that thread has none.
 */
public class MMASIHTTPManager {

	protected static AsyncHttpClient _client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler handler) {
		_client.get(url, handler);
	}

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		_client.get(context, url, handler);
	}

	//The user agent of the system's HTTP stack, or one in its form where the system gives none
	public static String getSystemUserAgent() {
		return System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
	}

}
