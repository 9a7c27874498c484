package com.tellalix.mvolveappcore;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * Asynchronous HTTP requests through one shared client. The handler answers on the looper of the
 * thread that created it, or on the worker thread when that thread has none.
 */
public class MMASIHTTPManager {

	protected static AsyncHttpClient _client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler handler) {
		_client.get(url, relay(handler));
	}

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		_client.get(context, url, relay(handler));
	}

	//The library reports an unknown host or a time-out with a text, which a binary handler would
	//cast to bytes; a binary handler gets its answers through one that reports them as bytes
	private static AsyncHttpResponseHandler relay(final AsyncHttpResponseHandler handler) {
		if (!(handler instanceof BinaryHttpResponseHandler)) { return handler; }
		final BinaryHttpResponseHandler binary = (BinaryHttpResponseHandler)handler;
		return new BinaryHttpResponseHandler() {
			@Override protected void sendFailureMessage(Throwable e, String message) { sendFailureMessage(e, message == null ? null : message.getBytes()); }
			@Override public void onStart() { binary.onStart(); }
			@Override public void onFinish() { binary.onFinish(); }
			@Override public void onSuccess(int statusCode, byte[] data) { binary.onSuccess(statusCode, data); }
			@Override public void onFailure(Throwable e, byte[] data) { binary.onFailure(e, data); }
		};
	}

	//The user agent of the system's HTTP stack, or one in its form where the system gives none
	public static String getSystemUserAgent() {
		return System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
	}

}
