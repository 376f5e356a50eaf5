package dravaria.android.aMobis.util.kXML;

/**
 * Thrown by kXMLElement.parseString when the text is not well-formed XML. Unchecked, so callers
 * catch it only where they want to.
 */
public class kXMLParseException extends RuntimeException {

	public kXMLParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
