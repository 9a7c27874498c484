package com.tellalix.mvolveappcore;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;

/**
 * Parses XML text into elements under a root node whose only child is the document element, so
 * that callers ask the root for that element by its own name.
 */
public class MMXMLParser {

	//Told of nothing yet: parsing is synchronous
	public interface MMXMLParserDelegate {
	}

	protected String _xml;
	protected MMXMLElement _root;

	public static MMXMLParser createMMXMLParser(String xml, MMXMLParserDelegate delegate) {
		return new MMXMLParser(xml);
	}

	protected MMXMLParser(String xml) {
		_xml = xml;
	}

	public MMXMLParser parseSynchronously() throws Exception {
		_root = parse(_xml, new MMXMLElement(""));
		return this;
	}

	public MMXMLElement getRootElement() {
		return _root;
	}

	//Adds the elements of the text under the given root
	static MMXMLElement parse(String xml, MMXMLElement root) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		ArrayDeque<MMXMLElement> open = new ArrayDeque<MMXMLElement>();
		open.push(root);
		StringBuilder text = new StringBuilder();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				MMXMLElement element = new MMXMLElement(parser.getName());
				open.peek()._elements.add(element);
				open.push(element);
				text.setLength(0);
			}
			else if (event == XmlPullParser.TEXT) { text.append(parser.getText()); }
			else if (event == XmlPullParser.END_TAG) {
				MMXMLElement element = open.pop();
				if (element._elements.isEmpty()) { element._foundCharacters = text.toString().trim(); }
				text.setLength(0);
			}
		}
		return root;
	}
}
