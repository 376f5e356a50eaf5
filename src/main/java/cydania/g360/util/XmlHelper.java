/*
 * Reads named properties from a kXMLElement as text and turns them into booleans or ints through
 * ParserHelper. getStringProperty is the only method that touches the node.
 */
package cydania.g360.util;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public final class XmlHelper {
    /**
     * false is passed as the fallback value, and unlike getIntProperty there is no overload that
     * accepts another default.
     */
    public static boolean getBoolProperty(kXMLElement node, String propertyId) {
        String text = getStringProperty(node, propertyId);
        return ParserHelper.parseBoolean(text, false);
    }

    public static int getIntProperty(kXMLElement node, String propertyId, int defaultValue) {
        String text = getStringProperty(node, propertyId);
        return ParserHelper.parseInt(text, defaultValue);
    }
    public static int getIntProperty(kXMLElement node, String propertyId) {
        return getIntProperty(node, propertyId, 0);
    }
    public static String getStringProperty(kXMLElement node, String propertyId) {
        return node.getProperty(propertyId);
    }
}
