/*
 * Reads values from DOM trees, turns a DOM node back into markup text, and writes kXMLElement
 * trees to an XmlPull serializer. Lookups take the first descendant element with the given tag
 * name in document order. ElementToString wraps the recursive getStringFromNode, which escapes
 * text and attribute values through StringHelpers.toXmlString. SerializeKXml walks a kXML tree in
 * the same depth-first way but lets the serializer do the escaping and formatting.
 */
package dravaria.android.aMobis.util;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlHelper {
	private static final String TAG = "mobis_" + XmlHelper.class.getSimpleName();

	/**
	 * Returns the value of the first child of the first descendant element named nodeName, so for
	 * <a><b>x</b></a> asking for "b" gives "x"; it returns null when there is no match, when that
	 * element is empty, or after an exception, which is logged with its stack trace.
	 */
	public static String GetValue(Element node, String nodeName) {
		try {
			NodeList nodeList = node.getElementsByTagName(nodeName);
			String nodeValue = null;
			if (nodeList != null && nodeList.getLength() > 0) {
				Element valueElement = (Element) nodeList.item(0);
				if (valueElement.getFirstChild() != null) {
					// Only the first child is read; if that child is an element rather than text,
					// DOM gives null as its node value.
					nodeValue = valueElement.getFirstChild().getNodeValue();
				}
			}
			return nodeValue;
		} catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		return null;
	}

	/**
	 * getElementsByTagName searches all descendants, so the match may be nested at any depth; null
	 * when nothing matches.
	 */
	public static Element GetNode(Document xmlNode, String nodeName) {
		NodeList nodeList = xmlNode.getElementsByTagName(nodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			return (Element) nodeList.item(0);
		}

		return null;
	}

	/**
	 * Same lookup starting from an element; only its descendants are searched, never the element
	 * itself.
	 */
	public static Element GetNode(Element xmlNode, String nodeName) {
		NodeList nodeList = xmlNode.getElementsByTagName(nodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			return (Element) nodeList.item(0);
		}

		return null;
	}

	public static String ElementToString(Element node) {
		try {
			// Any exception yields null.
			return getStringFromNode(node);
		} catch (Exception ex) {
			return null;
		}
	}

	private static String getStringFromNode(Node node) throws java.io.IOException {
		StringBuilder result = new StringBuilder();
		// Text and CDATA are both written as escaped plain text, so a CDATA section loses its
		// wrapper.
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			result.append(StringHelpers.toXmlString(node.getNodeValue()));
		} else if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
			// A document node emits no tag of its own, only its children. Other node kinds, such
			// as comments, emit nothing.
			if (node.getNodeType() != Node.DOCUMENT_NODE) {
				StringBuffer attrs = new StringBuffer();
				for (int x = 0; x < node.getAttributes().getLength(); x++) {
					attrs.append(" ").append(node.getAttributes().item(x).getNodeName()).append("=\"")
							.append(StringHelpers.toXmlString(node.getAttributes().item(x).getNodeValue())).append("\" ");
				}
				// Example: element a with attribute b="1" and text x<y becomes <a  b="1"
				// >x&lt;y</a>, with the extra spaces coming from the separator and the attribute
				// padding.
				result.append("<");
				result.append(node.getNodeName());
				result.append(" ");
				result.append(attrs);
				result.append(">");
			}

			// Children are written recursively in order, so the tree depth is bounded by the call
			// stack.
			NodeList nl = node.getChildNodes();
			for (int i = 0, size = nl.getLength(); i < size; i++) {
				result.append(getStringFromNode(nl.item(i)));
			}

			if (node.getNodeType() != Node.DOCUMENT_NODE) {
				result.append("</");
				result.append(node.getNodeName());
				result.append(">");
			}
		}

		return result.toString();
	}

	/**
	 * Writes a start tag with an empty namespace, each property as an attribute, then the children
	 * recursively or the text contents, then the matching end tag. Attribute order follows
	 * Hashtable enumeration, which is not defined. The serializer must already have its output
	 * set, as XmlPull requires before startTag.
	 */
	public static void SerializeKXml(XmlSerializer serializer, kXMLElement element) throws IllegalArgumentException, IllegalStateException, IOException {
		String tagName = element.getTagName();
		serializer.startTag("", tagName);

		Hashtable<String, String> properties = element.getAllProperties();
		if (properties != null) {
			Enumeration<String> keys = properties.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				serializer.attribute("", key, properties.get(key));
			}
		}

		Vector<kXMLElement> children = element.getChildren();
		// Text contents are written only when the element has no children, so an element with both
		// keeps just its children.
		if (children != null && children.size() > 0) {
			for (kXMLElement child : children) {
				SerializeKXml(serializer, child);
			}
		} else {
			String content = element.getContents();
			if (content != null) {
				serializer.text(content);
			}
		}

		serializer.endTag("", tagName);
	}
}
