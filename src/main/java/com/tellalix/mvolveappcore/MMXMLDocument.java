/*
 * Fetches an XML file through MMASIHTTPManager, parses it into itself with MMXMLParser, and then
 * reports success or failure to its delegate. A null URL fails through a post to the main looper,
 * so the delegate is called after the constructor returns, never from within it.
 */
package com.tellalix.mvolveappcore;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * An XML file fetched asynchronously from a URL and parsed: the root node, whose only child is the
 * document element. Its delegate is called back on the main thread.
 */
public class MMXMLDocument extends MMXMLElement {

	private static final long serialVersionUID = -3367281960815316380L;

	public interface MMXMLDocumentDelegate {
		void MMXMLDocumentDidFinish(MMXMLDocument document);
		void MMXMLDocumentDidFail(MMXMLDocument document, Throwable t);
	}

	/**
	 * Transient, so a serialized document keeps its parsed elements but loses its delegate.
	 */
	protected transient MMXMLDocumentDelegate _delegate;

	public static MMXMLDocument createMMXMLDocument(String url, MMXMLDocumentDelegate delegate) {
		return new MMXMLDocument(url, delegate);
	}

	protected MMXMLDocument(String url, MMXMLDocumentDelegate delegate) {
		super("");
		_delegate = delegate;
		if (url == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() { _delegate.MMXMLDocumentDidFail(MMXMLDocument.this, new IllegalArgumentException("No URL")); }
			});
			return;
		}
		MMASIHTTPManager.get(url, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(String content) {
				// A parse error is reported as a failure and returns before the success call, so
				// the delegate hears only once on this path.
				try { MMXMLParser.parse(content, MMXMLDocument.this); }
				catch (Exception e) { _delegate.MMXMLDocumentDidFail(MMXMLDocument.this, e); return; }
				_delegate.MMXMLDocumentDidFinish(MMXMLDocument.this);
			}
			@Override public void onFailure(Throwable error, String content) {
				_delegate.MMXMLDocumentDidFail(MMXMLDocument.this, error);
			}
		});
	}
}
