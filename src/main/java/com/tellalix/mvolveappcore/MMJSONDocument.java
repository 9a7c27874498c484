package com.tellalix.mvolveappcore;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read from a string, or fetched asynchronously from a URL. A fetch calls its
 * delegate back on the looper of the calling thread. On an HTTP error the failure's message is the
 * body the server answered.
 */
public class MMJSONDocument {

	public interface MMJSONDocumentDelegate {
		void didFinish(MMJSONDocument document);
		void didFail(MMJSONDocument document, Throwable throwable);
	}

	protected JSONObject _json = new JSONObject();

	public static MMJSONDocument createMMJSONDocument(String url, MMJSONDocumentDelegate delegate) {
		return new MMJSONDocument(url, delegate);
	}

	public MMJSONDocument(String json) throws JSONException {
		_json = new JSONObject(json);
	}

	public MMJSONDocument(String url, final MMJSONDocumentDelegate delegate) {
		MMASIHTTPManager.get(url, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(String content) {
				try { _json = new JSONObject(content); }
				catch (JSONException e) { delegate.didFail(MMJSONDocument.this, e); return; }
				delegate.didFinish(MMJSONDocument.this);
			}
			@Override public void onFailure(Throwable error, String content) {
				delegate.didFail(MMJSONDocument.this, (content == null) ? error : new Exception(content, error));
			}
		});
	}

	//The value as text, "" when absent or null, never null
	public String getString(String key) {
		Object value = _json.opt(key);
		return (value == null || value == JSONObject.NULL) ? "" : value.toString();
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		return _json.getJSONObject(key);
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		return _json.getJSONArray(key);
	}

}
