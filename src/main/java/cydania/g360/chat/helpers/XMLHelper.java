/*
 * Reads single values out of message XML with a pull parser and builds format templates for
 * outgoing messages. getString looks for a closing tag named key and returns the last text seen
 * before it; getInt and getDouble convert that string with ParserHelper. buildXmlPattern returns a
 * template whose placeholders depend on the message type, and callers must supply the arguments in
 * that order.
 */
package cydania.g360.chat.helpers;

import cydania.g360.chat.data.ChatUser;
import cydania.g360.util.ParserHelper;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLHelper {
    public static String getString(String xml, String key) {
        // Holds the text of the last TEXT event, so for "<A>5</A>" the closing A tag yields "5".
        String currChar = "";
        String result = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));

            int evt = xpp.getEventType();

            while (evt != XmlPullParser.END_DOCUMENT) {
                if (evt == XmlPullParser.END_TAG) {

                    String name = xpp.getName();

                    if (name.equals(key)) {
                        // Receiver collects every match, each followed by ";": receivers 7 and 9
                        // give "7;9;". Any other key returns at its first closing tag.
                        if (key.equals("Receiver")) {
                            result += currChar + ";";
                        } else {
                            return currChar;
                        }
                    }
                } else if (evt == XmlPullParser.TEXT) {
                    currChar = xpp.getText();
                }

                evt = xpp.next();

            }

        } catch (Exception ex) {

            // On a parse error, returns the Receiver values gathered so far, or the empty string
            // for other keys.
            ex.printStackTrace();

            return result;

        }

        // Reached when the key never closes, or for Receiver after the whole document has been
        // read.
        return result;
    }

    public static int getInt(String xml, String key) {
        return ParserHelper.parseInt(getString(xml, key));
    }

    public static double getDouble(String xml, String key) {
        return ParserHelper.parseDouble(getString(xml, key));
    }

    public static String buildXmlPattern(int msgType, List<ChatUser> receivers) {
        //check if group msg and append receivers
        String pattern = "";
        // Receiver ids are written straight into the template, not as placeholders. Only
        // GROUPMESSAGE with a non-null list gets a Receivers block.
        if (msgType == MessageHelper.GROUPMESSAGE && receivers != null) {
            String pattern_receiver = "";
            for (ChatUser user : receivers) {
                pattern_receiver += "<Receiver>" + user.getId() + "</Receiver>";
            }
            pattern = "<Message><Version>%d</Version><Type>%d</Type><ForeignID>%s</ForeignID><TimeStamp>%s</TimeStamp><Receivers>" + pattern_receiver + "</Receivers>";
        } else {
            // Placeholder order is Version %d, Type %d, ForeignID %s and TimeStamp %s, then any
            // Position or Traffic fields, then Content %s. A POSITION message takes 4+3+1 = 8
            // arguments and a normal one takes 5.
            pattern = "<Message><Version>%d</Version><Type>%d</Type><ForeignID>%s</ForeignID><TimeStamp>%s</TimeStamp>";
        }
        //check if pos msg
        if (msgType == MessageHelper.POSITION) {
            pattern += "<Position><Lat>%f</Lat><Lon>%f</Lon><Address><![CDATA[%s]]></Address></Position>";
        }

        // check if traffic msg
        if (msgType == MessageHelper.TRAFFIC) {
            pattern += "<Traffic><Category>%s</Category><Location><![CDATA[%s]]></Location><Description><![CDATA[%s]]></Description></Traffic>";
        }

        // CDATA lets markup characters in the message text pass without escaping, as in the address,
        // location and description above.
        pattern += "<Content><![CDATA[%s]]></Content></Message>";

        return pattern;
    }
}
