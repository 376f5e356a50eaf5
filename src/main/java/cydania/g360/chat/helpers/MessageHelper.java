/*
 * Integer codes for a message's Type. XMLHelper checks GROUPMESSAGE, POSITION and TRAFFIC when it
 * builds message XML.
 */
package cydania.g360.chat.helpers;

public class MessageHelper {

    public static final int NORMALMESSAGE = 0;
    public static final int TRAFFIC = 2;
    public static final int POSITION = 3;
    public static final int GROUPMESSAGE = 4;
    public static final int COMMAND = 6;
    public static final int ACKNOWLEDGEMESSAGE = 100;
}
