package com.tellalix.mvolveappcore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XML element: its name, its trimmed text ("" when it has none) and its child elements.
 * Serializable, so that parsed files can be kept in the cache.
 */
public class MMXMLElement implements Serializable {

	private static final long serialVersionUID = 4172630541922711745L;

	public static class MMXMLElements extends ArrayList<MMXMLElement> {
		private static final long serialVersionUID = -1544097853307474816L;
	}

	protected String _name;
	public String _foundCharacters = "";
	protected MMXMLElements _elements = new MMXMLElements();

	public MMXMLElement(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getFoundCharacters() {
		return _foundCharacters;
	}

	//The first child element with that name, or null
	public MMXMLElement getElementForKey(String name) {
		for (MMXMLElement element : _elements) { if (element._name.equals(name)) { return element; } }
		return null;
	}

	//The element at the end of a path of child names such as "a/b", or null
	public MMXMLElement getElementForKeyPath(String path) {
		MMXMLElement element = this;
		for (String name : MMString.split(path, "/")) {
			element = element.getElementForKey(name);
			if (element == null) { return null; }
		}
		return element;
	}

	//All child elements with that name
	public MMXMLElements getElementsForKey(String name) {
		MMXMLElements elements = new MMXMLElements();
		for (MMXMLElement element : _elements) { if (element._name.equals(name)) { elements.add(element); } }
		return elements;
	}

	public int getElementsCount() {
		return _elements.size();
	}

	public MMXMLElement getElement(int i) {
		return _elements.get(i);
	}

	@Override public String toString() {
		StringBuilder xml = new StringBuilder("<" + _name + ">" + _foundCharacters);
		for (MMXMLElement element : _elements) { xml.append(element); }
		return xml.append("</").append(_name).append(">").toString();
	}
}
