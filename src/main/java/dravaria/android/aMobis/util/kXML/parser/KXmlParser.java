package dravaria.android.aMobis.util.kXML.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser over the XmlPullParser that Android has, with toNextTag to step over text and
 * comments and a require that reports through this package's XmlPullParserException.
 */
public class KXmlParser {

	public static final int START_TAG = XmlPullParser.START_TAG;
	public static final int END_TAG = XmlPullParser.END_TAG;
	public static final int TEXT = XmlPullParser.TEXT;

	private final XmlPullParser parser = Xml.newPullParser();

	public void setInput(InputStream in, String encoding) throws org.xmlpull.v1.XmlPullParserException {
		// Names are read as written, prefixes included, and attributes have the empty namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, encoding);
	}

	public int next() throws org.xmlpull.v1.XmlPullParserException, IOException {
		return parser.next();
	}

	/** Moves on to the next start tag, end tag or the end of the document and returns its type. */
	public int toNextTag() throws org.xmlpull.v1.XmlPullParserException, IOException {
		int event;
		do {
			event = parser.next();
		} while (event != START_TAG && event != END_TAG && event != XmlPullParser.END_DOCUMENT);
		return event;
	}

	public int getEventType() throws org.xmlpull.v1.XmlPullParserException {
		return parser.getEventType();
	}

	public String getName() {
		return parser.getName();
	}

	public String getText() {
		return parser.getText();
	}

	public String getAttributeValue(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	/**
	 * Checks event type, namespace and name of the current event; a null namespace or name
	 * matches any.
	 */
	public void require(int type, String namespace, String name) throws org.xmlpull.v1.XmlPullParserException, XmlPullParserException {
		if (type != parser.getEventType()
				|| (namespace != null && !namespace.equals(parser.getNamespace()))
				|| (name != null && !name.equals(parser.getName())))
			throw new XmlPullParserException("expected " + XmlPullParser.TYPES[type] + " " + name + " but found " + parser.getPositionDescription());
	}
}
