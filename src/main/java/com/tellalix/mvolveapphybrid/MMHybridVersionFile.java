/*
 * Holds the version number of the hybrid content. The no-argument constructor starts loading XML
 * from the application's version URL, with itself as delegate. On success it keeps the "version"
 * element and tells the application; on failure it reports the file as not received. The element
 * constructor reads from an already parsed document instead, and getVersion gives 0 when no
 * element is held.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.io.Serializable;

public class MMHybridVersionFile implements Serializable,
		MMXMLDocument.MMXMLDocumentDelegate {

	private static final long serialVersionUID = 6305664574700164998L;

	final private static String versionKey = "version";

	private MMXMLDocument _xml = null;
	protected MMXMLElement _version = null;

	public MMHybridVersionFile() {
		String url = MMHybridApplication.getMMHybridApplication().getVersionFileUrl();
		_xml = MMXMLDocument.createMMXMLDocument(url, this);
		MMLog.d("", "Loading version " + url );
	}

	public MMHybridVersionFile(MMXMLElement doc) {
		_version = doc.getElementForKey(versionKey);
	}

	@Override
	public void MMXMLDocumentDidFail(MMXMLDocument document,Throwable e) {
		MMHybridApplication.getMMHybridApplication().onlineVersionFileNOTReceived();
	}

	@Override
	public void MMXMLDocumentDidFinish(MMXMLDocument document) {
		MMLog.d("", "Version received :" + _xml.toString());
		if (document != null)
			_version = document.getElementForKey(versionKey);

		MMHybridApplication.getMMHybridApplication().onlineVersionFileReceived();

	}

	public int getVersion() {
		// Text that is not an integer makes Integer.parseInt throw NumberFormatException.
		return _version == null ? 0 : Integer.parseInt(_version
				.getFoundCharacters());
	}

	@Override
	public String toString() {
		// Gives "null" when built from an element, since no document was loaded.
		return String.valueOf(_xml);
	}

}
