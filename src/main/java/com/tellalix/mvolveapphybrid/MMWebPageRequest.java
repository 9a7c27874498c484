package com.tellalix.mvolveapphybrid;

import org.jsoup.nodes.Document;

/**
 * One page request of an MMWebPageProvider: its URL, its delegate, the parsed page once it has
 * arrived, and whether it was cancelled. It is shared by the threads that fetch the page.
 */
public class MMWebPageRequest {

	private final String _url;
	private volatile MMWebPageProvider.MMWebPageRequestInterface _delegate;
	private volatile Document _document;
	private volatile boolean _cancelled;

	public MMWebPageRequest(String url) {
		_url = url;
	}

	public String getUrl() {
		return _url;
	}

	public void setDelegate(MMWebPageProvider.MMWebPageRequestInterface delegate) {
		_delegate = delegate;
	}

	public MMWebPageProvider.MMWebPageRequestInterface getDelegate() {
		return _delegate;
	}

	public void setDocument(Document document) {
		_document = document;
	}

	public Document getDocument() {
		return _document;
	}

	public void cancel() {
		_cancelled = true;
	}

	public boolean isCancelled() {
		return _cancelled;
	}
}
