package dravaria.android.aMobis.util.kXML;

import android.util.Xml;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * One element of an XML tree: tag name, attributes ("properties"), text contents and child
 * elements. parseString reads a document into this element (the root); toString writes it back.
 * The get_kXMLNode... lookups search the descendants level by level, so a direct child is found
 * before a deeper one; the element itself is never a match.
 */
public class kXMLElement {

	private String tagName;
	private String contents = "";
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	private Vector<kXMLElement> children = new Vector<kXMLElement>();

	public kXMLElement() {
	}

	/**
	 * Replaces tag, properties, contents and children of this element with the root element of the
	 * given document.
	 */
	public void parseString(String string) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(string));
			if (parser.nextTag() != XmlPullParser.START_TAG)
				throw new kXMLParseException("No root element", null);
			properties.clear();
			children.clear();
			read(parser);
		} catch (kXMLParseException e) {
			throw e;
		} catch (Exception e) {
			throw new kXMLParseException(e.getMessage(), e);
		}
	}

	// The parser stands on this element's start tag; returns on its end tag.
	private void read(XmlPullParser parser) throws Exception {
		tagName = parser.getName();
		for (int i = 0; i < parser.getAttributeCount(); i++)
			properties.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				kXMLElement child = new kXMLElement();
				child.read(parser);
				children.addElement(child);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		// Whitespace between child elements is layout, not contents.
		contents = (children.size() > 0 && text.toString().trim().length() == 0) ? "" : text.toString();
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getContents() {
		return contents;
	}

	public void setContent(String content) {
		this.contents = content;
	}

	public void addProperty(String key, Object value) {
		properties.put(key, value.toString());
	}

	/** Returns the attribute's value, or null when it is absent. */
	public String getProperty(String key) {
		return properties.get(key);
	}

	public String getProperty(String key, String defaultValue) {
		String value = properties.get(key);
		return value == null ? defaultValue : value;
	}

	public int getProperty(String key, int defaultValue) {
		String value = properties.get(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public Hashtable<String, String> getAllProperties() {
		return properties;
	}

	public void addChild(kXMLElement child) {
		children.addElement(child);
	}

	public void removeChild(kXMLElement child) {
		children.removeElement(child);
	}

	public int countChildren() {
		return children.size();
	}

	public Enumeration<kXMLElement> enumerateChildren() {
		return children.elements();
	}

	/** A copy of the child list: changing it does not change this element. */
	public Vector<kXMLElement> getChildren() {
		return new Vector<kXMLElement>(children);
	}

	/** The contents of the first direct child with that tag, or null when there is none. */
	public String get_childContent(String tag) {
		for (kXMLElement child : children) {
			if (tag.equals(child.tagName))
				return child.contents;
		}
		return null;
	}

	public kXMLElement get_kXMLNode(String tag) {
		return find(tag, null, null);
	}

	public kXMLElement get_kXMLNode(kXMLElement root, String tag) {
		return root.get_kXMLNode(tag);
	}

	/** The contents of the first element with that tag below root, or null when there is none. */
	public String get_kXMLNodeValue(kXMLElement root, String tag) {
		kXMLElement node = root.get_kXMLNode(tag);
		return node == null ? null : node.contents;
	}

	/** Sets the contents of the first element with that tag below root; does nothing when absent. */
	public void set_kXMLNodeValue(kXMLElement root, String tag, String value) {
		kXMLElement node = root.get_kXMLNode(tag);
		if (node != null)
			node.contents = value;
	}

	public kXMLElement get_kXMLNodeByProperty(String key, String value) {
		return find(null, key, value);
	}

	public kXMLElement get_kXMLNodeByTagAndProperty(String tag, String key, String value) {
		return find(tag, key, value);
	}

	/** Every element with that tag below this one, in document order. */
	public Vector<kXMLElement> get_AllkXMLNodes(String tag) {
		Vector<kXMLElement> result = new Vector<kXMLElement>();
		collect(tag, null, null, result);
		return result;
	}

	/** Every element below this one whose attribute key has that value, in document order. */
	public Vector<kXMLElement> get_AllkXMLNodeByProperty(String key, String value) {
		Vector<kXMLElement> result = new Vector<kXMLElement>();
		collect(null, key, value, result);
		return result;
	}

	private boolean matches(String tag, String key, String value) {
		return (tag == null || tag.equals(tagName)) && (key == null || value.equals(properties.get(key)));
	}

	// Breadth-first: the shallowest match wins, and among equals the first in document order.
	private kXMLElement find(String tag, String key, String value) {
		Vector<kXMLElement> level = children;
		while (!level.isEmpty()) {
			Vector<kXMLElement> next = new Vector<kXMLElement>();
			for (kXMLElement e : level) {
				if (e.matches(tag, key, value))
					return e;
				next.addAll(e.children);
			}
			level = next;
		}
		return null;
	}

	private void collect(String tag, String key, String value, Vector<kXMLElement> result) {
		for (kXMLElement child : children) {
			if (child.matches(tag, key, value))
				result.addElement(child);
			child.collect(tag, key, value, result);
		}
	}

	/** The element as XML text, which parseString reads back. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(tagName);
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			sb.append(' ').append(key).append("=\"").append(escape(properties.get(key))).append('"');
		}
		sb.append('>');
		if (contents != null)
			sb.append(escape(contents));
		for (kXMLElement child : children)
			child.write(sb);
		sb.append("</").append(tagName).append('>');
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
