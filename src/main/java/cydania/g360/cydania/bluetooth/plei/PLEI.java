/*
 * Parses one "$PLEIR" text sentence into a private position record. parse removes whitespace and
 * line breaks, splits on commas, checks the header and hands the fields to parseForMsgID, which
 * dispatches on the message type and accepts only "POS". parsePOS builds a fresh PleiPosition,
 * reading date and time together and turning the flag, state and format codes into text through
 * the lookup methods below.
 */
package cydania.g360.cydania.bluetooth.plei;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.AbstractBluetoothPositionProvider;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

public class PLEI extends AbstractBluetoothPositionProvider {

    /**
     * Replaced by a new record on each accepted POS sentence; a sentence rejected by a length or
     * header check leaves the previous record in place.
     */
    private PleiPosition position;

    public PLEI() {
        name = "PLEI";
    }

    /**
     * Returns true only for a POS sentence with at least eleven fields. String.split without a
     * limit drops trailing empty fields, so a sentence ending in empty values can fall short of
     * that count.
     */
    @Override
    public boolean parse(String rawData) {
        /* e.g.:
         * $PLEIR,POS,122305.00,070218,02,01,B12345,0,0,0,7
         * element 0 = msg_id
         * element 1 = message type
         * element 2 = time (hhmmss.ss)
         * element 3 = date (ddmmyy)
         * element 4 = latency
         * element 5 = dynamics
         * element 6 = confidence_indicator
         * element 7 = solution_flag
         * element 8 = ext_aiding_flag
         * element 9 = state
         * element 10 = pos_format
         */

        String[] splitPacket = rawData.replaceAll("[\\s\r\n]", "").split("[,]");
        if(splitPacket.length < 4)return false;
        if(!splitPacket[0].equals("$PLEIR")) return false;
        return parseForMsgID(splitPacket);
    }

    private boolean parseForMsgID(String[] splitPacket) {
        // Any type other than "POS" returns false without touching the stored position.
        switch (splitPacket[1]) {
            case "POS":   return parsePOS(splitPacket);
            default:      return false;
        }
    }

    private boolean parsePOS(String[] splitPacket) {
        if(splitPacket.length < 11) return false;
        position = new PleiPosition();
        // The time field must contain a '.', and fractional seconds are dropped: time 122305.00
        // and date 070218 build "070218:122305", matching "ddMMyy:HHmmss".
        String dateTime = splitPacket[3] + ":" + splitPacket[2].substring(0,splitPacket[2].indexOf('.'));
        position.dateTime = DateHelpers.parseUTCDateString(dateTime,"ddMMyy:HHmmss");
        position.latency = ParserHelper.parseInt(splitPacket[4]);
        position.dynamics = ParserHelper.parseInt(splitPacket[5]);
        position.confidenceIndicator = ParserHelper.parseInt(splitPacket[6]);
        position.solutionFlag = getSolutionForFlag(ParserHelper.parseInt(splitPacket[7]));
        position.extAidingFlag = getExternalAiding(ParserHelper.parseInt(splitPacket[8]));
        position.state = getState(ParserHelper.parseInt(splitPacket[9]));
        position.posFormat = ParserHelper.parseInt(splitPacket[10]);
        position.posFormatString = getPosFormatString(position.posFormat);
        return true;
    }

    /**
     * Only state 0 maps to "OK"; every other value, including negatives, is "Bad".
     */
    private String getState(int i) {
        if(i == 0) return"OK";
        else return "Bad";
    }

    private String getExternalAiding(int i) {
        // The default branch is written first but still only catches values outside 1 to 3, so 0
        // gives "None".
        switch(i){
            default: return "None";
            case 1: return "Height fixed";
            case 2: return "Position fixed";
            case 3: return "Position and Height fixed";
        }
    }

    private String getPosFormatString(int i) {
        // Codes 5 to 9 repeat the names of 0 to 4 with Qxx elements added; anything outside 0 to 9
        // is "Not valid".
        switch(i){
            default: return "Not valid";
            case 0: return "WGS Geodetic";
            case 1: return "Local Grid";
            case 2: return "WGS Cartesian";
            case 3: return "Local Cartesian";
            case 4: return "Local Geodetic";
            case 5: return "WGS Geodetic with Qxx elements";
            case 6: return "Local Grid with Qxx elements";
            case 7: return "WGS Cartesian with Qxx elements";
            case 8: return "Local Cartesian with Qxx elements";
            case 9: return "Local Geodetic with Qxx elements";

        }
    }

    private String getSolutionForFlag(int i) {
        // Any unlisted code, such as 8 to 250 or 255, falls to the default label.
        switch (i){
            default : return "Non-differential, predicted";
            case 0 : return "computed, not yet available";
            case 1 : return "differential code";
            case 2 : return "differential phase";
            case 3 : return "non-differential";
            case 4 : return "reserved";
            case 5 : return "xRTK differential phase";
            case 6 : return "PPP converging";
            case 7 : return "PPP";
            case 251 : return "reserved";
            case 252 : return "xRTK predicted";
            case 253 : return "differential code, predicted";
            case 254 : return "differential phase, predicted";
        }
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return null;
    }

    /**
     * Non-static inner class holding one POS sentence, with its flag fields already turned into
     * text.
     */
    private class PleiPosition {
        long dateTime;
        int latency;
        int dynamics;
        int confidenceIndicator;
        String solutionFlag;
        String extAidingFlag;
        String state;
        int posFormat;
        String posFormatString;
        int datumId;
    }
}
