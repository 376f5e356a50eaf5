package dravaria.android.aMobis.util.kXML.parser;

/**
 * Thrown by KXmlParser.require when the parser does not stand where the caller expects it.
 */
public class XmlPullParserException extends Exception {

	public XmlPullParserException(String message) {
		super(message);
	}
}
