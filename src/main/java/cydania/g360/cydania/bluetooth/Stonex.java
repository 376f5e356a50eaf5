/*
 * Turns the text a GNSS receiver sends over Bluetooth into positions and tilt data, and keeps
 * track of the receiver's replies to configuration commands. parse splits each incoming chunk into
 * sentences and routes each one by its first field to a parser object in sentenceParsers. The
 * GEPOSE and GEINS parsers rebuild the shared tiltData, and the GNSS parser fills the reused
 * gnssData and hands successful replies to readGNSSCommand. updatePosition runs under the
 * inherited lock. It shifts the inherited position by the tilt data, or replaces it with a fused
 * ground point, before calling sendPosition. ErrorDialog shows a message chosen by a numeric error
 * code.
 */
package cydania.g360.cydania.bluetooth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.bluetooth.stonex.GNSSData;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.cydania.bluetooth.stonex.StonexCommands;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltMessages;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

import org.proj4.PJException;

import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.ACC_OVER_RANGE;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.GNSS_LOST;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.GNSS_REJECT;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.GYR_OVER_RANGE;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.INACCURATE;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.MAG_ENV_CHANGE;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.NEED_MOVING;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.SHAKE;
import static cydania.g360.cydania.bluetooth.stonex.TiltMessages.TILT_REJECT;
import static cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode.TILT_ONLY;
import static cydania.g360.cydania.bluetooth.stonex.TiltStatus.STATUS_NOT_OK;
import static cydania.g360.cydania.bluetooth.stonex.TiltStatus.STATUS_OK;
import static cydania.g360.util.ParserHelper.parseDouble;
import static cydania.g360.util.ParserHelper.parseInt;

/**
 * Position provider for one receiver family. The tilt fields below are written by the parser inner
 * classes and read by updatePosition, so a new sentence type that touches tilt must go through the
 * same fields.
 */
public class Stonex extends AbstractBluetoothPositionProvider {

    /**
     * Public key strings for tilt settings. Nothing in this class reads them; they only give other
     * code shared spellings.
     */
    public static final String STONEX_TILT_RECORDING_MODE = "STONEX_TILT_RECORDING_MODE";
    public static final String STONEX_TILT_MAX_TILT_ANGLE = "TILT_ANGLE_MAX";
    public static final String STONEX_TILT_SHOW_BUBBLE = "TILT_SHOW_BUBBLE";
    public static final String STONEX_TILT_DATA_RECORDING_ENABLED= "TILT_DATA_ENABLED";

    private static final String TAG = Stonex.class.getSimpleName();


    /**
     * Two decimals with US symbols, so the decimal separator is always a dot whatever the device
     * locale is.
     */
    private static final DecimalFormat angleFormat = new DecimalFormat("#0.00",
            new DecimalFormatSymbols(Locale.US));

    private String sensorInfo; //Sensor model
    private StonexTypeMapper.StonexType stonexType;
    private TiltData tiltData;
    private GNSSData gnssData;
    private TiltStatus tiltStatus;
    private boolean showTiltBubble;
    /**
     * Set through setAntennaHeight and used by both tilt parsers and by the fused-altitude branch
     * of updatePosition.
     */
    private double antennaHeight;
    /**
     * Filled from the ANTENNA$H and ANTENNA$HL1 command replies in readGNSSCommand;
     * getAntennaOffset returns their sum.
     */
    private double antenneOffsetH;
    private double antenneOffsetL1;
    private String antennaType;
    /**
     * Taken from field 2 of the last GEYAW sentence; no other code here changes it.
     */
    private double mapRotation;
    /**
     * Receives the mount point list split on '|', or null when the receiver answers the mount
     * point request with a failure.
     */
    public interface MountPointCallback
    {
        void onMountPointsReceived(String[] mountPoints);
    }

    public void setMpCallback(MountPointCallback mpCallback) {
        this.mpCallback = mpCallback;
    }

    private MountPointCallback mpCallback;
    //Values required to make calculations to recalculate points
    private double maxTiltLevel;
    /**
     * Starts as TILT_ONLY until a caller sets another mode; this class only stores the value.
     */
    private TiltRecordingMode tiltRecordingMode = TILT_ONLY;

    private String deviceSerial; //Device GNSS Serial
    private boolean calculateTiltDataPosition;
    private String signalLevel;
    private NTRIP ntrip;
    /**
     * Memo of the last tilt shift: the unshifted base and the shifted result. If updatePosition
     * runs again while position still holds the shifted result, the shift starts from the base
     * again and is not applied twice.
     */
    private double tiltBaseLat;
    private double tiltBaseLon;
    private double tiltShiftedLat;
    private double tiltShiftedLon;
    private boolean tiltShiftApplied;

    /**
     * Always true for this provider, whatever tilt data has actually arrived.
     */
    public boolean hasTiltData() {
        return true;
    }

    /**
     * The device type stays unknown and the name stays generic until setStonexType runs. The tilt
     * status starts as NOT_INITIALIZED, so the first GEINS sentence always counts as a status
     * change.
     */
    public Stonex(boolean addGiod) {
        this.name = "Stonex";
        gnssData = new GNSSData();
        ntrip = new NTRIP();
        this.addGeoid = addGiod;
        this.stonexType = StonexTypeMapper.StonexType.STONEX_UNKNOWN;
        this.tiltStatus = TiltStatus.NOT_INITIALIZED;
        initSentenceParser();
    }

    /**
     * Keys are the first comma field of a sentence after '$' and '@' are removed. Several keys
     * share one parser instance (for example the three RMC variants), so those sentences update
     * the same parser state. "GNSS" routes command replies, not position fixes.
     */
    private void initSentenceParser() {
        sentenceParsers.put("GPGGA", new GPGGA());
        //Stonex produces (according to NMEA) $GPGGL sentences
        sentenceParsers.put("GPGGL", new GPGGL());
        GPRMC gprmc = new GPRMC();
        sentenceParsers.put("GPRMC", gprmc);
        //Stonex produces (according to NMEA) $GLRMC and $GNRMC sentences
        sentenceParsers.put("GLRMC", gprmc);
        sentenceParsers.put("GNRMC", gprmc);
        GPGSA gpgsa = new GPGSA();
        sentenceParsers.put("GPGSA", gpgsa);
        //Stonex produces also $GNGSA
        sentenceParsers.put("GNGSA", gpgsa);
        GNGST gngst = new GNGST();
        sentenceParsers.put("GNGST", gngst);
        sentenceParsers.put("GPGST", gngst);
        sentenceParsers.put("GNSS", new GNSSParser());
        //tilt and orientation data
        sentenceParsers.put("GEPOSE", new GEPOSEParser());
        sentenceParsers.put("GEYAW", new GEYAWParser());
        sentenceParsers.put("GEINS", new GEINSParser());
        sentenceParsers.put("GPGSV", new GPGSV());
        //Stonex produces (according to NMEA) $GPVTG and $GNVTG sentences
        GPVTG gpvtg = new GPVTG();
        sentenceParsers.put("GPVTG", gpvtg);
        sentenceParsers.put("GNVTG", gpvtg);
    }


    public void setCalculateTiltDataPosition(boolean calculateTiltDataPosition) {
        this.calculateTiltDataPosition = calculateTiltDataPosition;
    }


    public void setTiltBubbleDisplay(boolean showTiltBubble) {
        this.setShowTiltBubble(showTiltBubble);
    }

    /**
     * Compares against the status kept from the previous GEINS sentence, not against the current
     * tiltData.
     */
    public boolean isTiltStatusChanged(TiltStatus currentTiltStatus) {
        if(this.tiltStatus==currentTiltStatus) return false;
        else return true;
    }

    /**
     * Keeps the height locally and also sends it to the receiver, scaled by 1000 and truncated to
     * an int. For example 1.8005 is sent as 1800.
     */
    public void setAntennaHeight(double antennaHeight) {
        this.antennaHeight =  antennaHeight;
        BluetoothDataHandler.getInstance().writeBluetooth(
                "SET,"+StonexCommands.COMMAND_DICTIONARY.DEVICE$ANT_HEIGHT.command()
                +","+ (int) (antennaHeight*1000));
    }

    private TiltData getTiltData() {
        return tiltData;
    }

    private GNSSData getGnssData() {
        return gnssData;
    }

    public double getMapRotation(){
        return mapRotation;
    }

    public double getAntennaOffset(){
        return antenneOffsetH + antenneOffsetL1;
    }

    /**
     * Handles the short tilt sentence, which carries only tilt angle (field 4) and tilt
     * orientation (field 5). tiltData is replaced before the length check, so even a rejected
     * sentence discards the previous tilt data. A 12-field sentence marks firmware version 1 and a
     * shorter one version 0; longer sentences leave the version unset.
     */
    private class GEPOSEParser implements NMEAParser {
        @Override
        public boolean parse(String[] elem) {
            tiltData = new TiltData();
            if (elem.length<6)
                return false; //check for minimum sentence length
            if (elem.length==12){
                tiltData.setFirmwareVersion(1);
            }
            if (elem.length<12) {
                tiltData.setFirmwareVersion(0);
            }
            tiltData.setTiltAngle(parseDouble(elem[4]));
            tiltData.setTiltOrientation(parseDouble(elem[5]));
            tiltData.calculateDxDyDz(antennaHeight);
            updatePosition();
            return true;
        }
    }
    /**
     * Fields are not counted here; a sentence shorter than three fields throws, and parse catches
     * the exception.
     */
    private class GEYAWParser implements NMEAParser {
        @Override
        public boolean parse(String[] elem) {
            mapRotation = parseDouble(elem[2]);
            return true;
        }
    }
    /**
     * Handles the fused inertial sentence. Fields 2 to 4 hold the ground point, 8 to 10 hold
     * pitch, roll and yaw in degrees, 11 to 13 and 17 to 19 hold standard deviations, and field 20
     * holds the status word. A sentence with fewer than 21 fields throws, and parse catches the
     * exception.
     */
    private class GEINSParser implements NMEAParser {
        @Override
        public boolean parse(String[] elem) {
            tiltData = new TiltData();
            tiltData.TiltStatusInfo = EnumSet.noneOf(TiltMessages.class); // initialize as empty set

            double pitch = parseDouble(elem[8]);
            double roll = parseDouble(elem[9]);
            double yaw = parseDouble(elem[10]);

            double pitchRad = Math.toRadians(pitch);
            double rollRad = Math.toRadians(roll);
            double yawRad = Math.toRadians(yaw);
            // calculate angle considering pitch and roll
            double tiltAngle = Math.toDegrees(Math.sqrt(pitchRad * pitchRad + rollRad * rollRad));
            tiltData.setTiltAngle(tiltAngle);

            // calculate orientation in relation to pitch and roll
            double y = -Math.sin(Math.toRadians(pitch));
            double x = Math.sin(Math.toRadians(roll));
            double tiltOrientation = Math.toDegrees(calculateAngleDifference(0, 0, x, y)) + yaw;
            // The remainder keeps the sign of the sum, so the result is in (-360, 360); the two
            // branches then fold it into [-180, 180].
            tiltOrientation = tiltOrientation % 360; // keep within one full turn
            if (tiltOrientation < -180) {
                tiltOrientation += 360;
            } else if (tiltOrientation > 180) {
                tiltOrientation -= 360;
            }
            tiltData.setTiltOrientation(tiltOrientation);

            int istatus = parseInt(elem[20]);

            // Rounded to two decimals for display and logging, for example 1.236 becomes 1.24. The
            // unrounded values above feed the angle calculations.
            tiltData.setPitch(Math.round(parseDouble(elem[8]) * 100.0) / 100.0);
            tiltData.setRoll(Math.round(parseDouble(elem[9]) * 100.0) / 100.0);
            tiltData.setYaw(Math.round(parseDouble(elem[10]) * 100.0) / 100.0);
            tiltData.setGndLat(parseDouble(elem[2]));
            tiltData.setGndLon(parseDouble(elem[3]));
            tiltData.setGndHeight(parseDouble(elem[4]));
            tiltData.setGndLatStdDev(parseDouble(elem[11]));
            tiltData.setGndLonStdDev(parseDouble(elem[12]));
            tiltData.setGndHeightStdDev(parseDouble(elem[13]));
            tiltData.setPitchStdDev(parseDouble(elem[17]));
            tiltData.setYawStdDev(parseDouble(elem[18]));
            tiltData.setRollStdDev(parseDouble(elem[19]));
            // Uses the standard deviations and the antenna height set above, so those setters must
            // run before this call.
            tiltData.calculateDxDyDzSensorFusion(antennaHeight);

            Log.d(TAG,"pitch: "+tiltData.getPitch()+"  roll: "+tiltData.getRoll()+"  yaw: "+tiltData.getYaw());

            // Bits 15 down to 0 of the status word go to standard output, most significant first.
            // For example a status of 5 prints 0000000000000101.
            String toParse = "";
            for (int i = 15; i >= 0; i--) {
                int bit = (istatus >> i) & 1;
                System.out.print(bit);
                toParse += bit;
            }

            //parse status information
            tiltData.setShake(getBit(istatus, 0));
            tiltData.setReady(getBit(istatus, 1));
            tiltData.setInaccurate(getBit(istatus, 2));
            tiltData.setTiltReject(getBit(istatus, 3));
            tiltData.setGnssReject(getBit(istatus, 4));
            tiltData.setGyrOverRange(getBit(istatus, 5));
            tiltData.setNeedMoving(getBit(istatus, 6));
            tiltData.setGnssLost(getBit(istatus, 7));
            tiltData.setAccOverRange(getBit(istatus, 8));
            tiltData.setMagEnvChange(getBit(istatus, 10));

            // Readable texts for the flags, joined by commas into the tilt status message. The
            // ready and magnetic-change bits have no text.
            List<String> stonexStatus = new ArrayList<>();

            if (tiltData.getInaccurate()==1) stonexStatus.add("Tilt Inaccurate");
            if (tiltData.getGnssReject()==1) stonexStatus.add("GNSS Inaccurate");
            if (tiltData.getGnssLost()==1) stonexStatus.add("GNSS Lost");
            if (tiltData.getNeedMoving()==1) stonexStatus.add("Need Moving");
            if (tiltData.getShake()==1) stonexStatus.add("Need Shaking");
            if (tiltData.getAccOverRange()==1) stonexStatus.add("Moving too fast!");
            if (tiltData.getGyrOverRange()==1) stonexStatus.add("Shake slower!");
            if (tiltData.getTiltReject()==1) stonexStatus.add("Tilt angle too high!");


            // Holds the same flags as the enum set that was started empty above, so each sentence
            // gets only its own flags.
            if (getBit(istatus, 0) == 1) tiltData.TiltStatusInfo.add(SHAKE);
            // Bit 1 is Ready

            if (getBit(istatus, 2) == 1) tiltData.TiltStatusInfo.add(INACCURATE);
            if (getBit(istatus, 3) == 1) tiltData.TiltStatusInfo.add(TILT_REJECT);
            if (getBit(istatus, 4) == 1) tiltData.TiltStatusInfo.add(GNSS_REJECT);
            if (getBit(istatus, 5) == 1)
                tiltData.TiltStatusInfo.add(GYR_OVER_RANGE);

            if (getBit(istatus, 6) == 1) {
                tiltData.TiltStatusInfo.add(NEED_MOVING);
            }

            if (getBit(istatus, 7) == 1) tiltData.TiltStatusInfo.add(GNSS_LOST);
            if (getBit(istatus, 8) == 1) tiltData.TiltStatusInfo.add(ACC_OVER_RANGE);
            if (getBit(istatus, 10) == 1) tiltData.TiltStatusInfo.add(MAG_ENV_CHANGE);
            // The ready bit alone decides OK or not OK; the warning flags do not change the
            // status.
            tiltData.setTiltStatus(tiltData.getReady() == 1 ? STATUS_OK : STATUS_NOT_OK);
            TiltStatus currentTiltStatus = tiltData.getTiltStatus();

            // The info message is sent only on a transition, so repeated sentences with the same
            // status stay silent.
            if (isTiltStatusChanged(currentTiltStatus)) {
                switch(currentTiltStatus){
                    case STATUS_OK: listener.onOutputInfoMessage("Tilt corrected");break;
                    default: listener.onOutputInfoMessage("Tilt Off");break;
                }
            }

            // Stored after the comparison so that the next sentence compares against this one.
            tiltStatus = tiltData.getReady() == 1 ? STATUS_OK : STATUS_NOT_OK;

            String stonexStatusMessage = String.join(",", stonexStatus);
            tiltData.setTiltStatusMessage(stonexStatusMessage);
            // parse calls updatePosition again after the whole chunk, so one tilt sentence can
            // cause more than one update. The tilt-shift memo keeps the second update from
            // shifting twice.
            updatePosition();
            return true;
        }
    }

    /**
     * Elements include the checksum, because parse also splits on '*'. For example
     * "GNSS,SET,X,1*hh" has 5 elements, so success is read from element 3. gnssData is reused, so
     * fields that a reply does not carry keep the values from earlier replies.
     */
    private class GNSSParser implements NMEAParser {
        /**
         * Parses command replies: cmd, what, followed by the fields of the given command.
         */
        @Override
        public boolean parse(String[] elem) {

            int elemCount = elem.length;
            //avoid index out of bounds
            if (elemCount < 2) return false;

            // Only the length check above guards the field access. A LOG or GET reply with too few
            // fields throws, and parse catches the exception.
            gnssData.setCmd(elem[1]);
            //special treatment for UNLOGALL command
            if (gnssData.getCmd().equals(StonexCommands.COMMAND_DICTIONARY.UNLOGALL.name())) {
                gnssData.setWhat(elem[1]);
                gnssData.setSuccessful(elem[2]);

            } else {
                gnssData.setWhat(elem[2]);

                switch (gnssData.getCmd()) {
                    case "LOG":
                        gnssData.setTrigger(elem[3]);
                        gnssData.setValue(elem[4]);
                        gnssData.setSuccessful(elem[5]);
                        break;
                    case "SET":
                        if (5 == elemCount) {
                            //$PASHR,SET,what,1
                            gnssData.setSuccessful(elem[3]);
                        } else {
                            //$PASHR,SET,what,value,1 or $PASHR,SET,about,0,topTIClog, toptidebug
                            gnssData.setSuccessful(elem[4]);
                            gnssData.setValue(elem[3]);
                        }
                        break;
                    case "GET":
                        gnssData.setSuccessful(elem[3]);
                        gnssData.setValue(elem[4]);
                        break;
                }
            }

            // Successful replies update local state. A failed mount point request still calls the
            // callback, with null, so whoever waits on the list gets an answer either way.
            if (gnssData.wasSuccessful())
                readGNSSCommand(getGnssData());
            else {
                String lastCommand = String.format("%s,%s", getGnssData().getCmd(), getGnssData().getWhat());
                Log.w(TAG, String.format("Error on last command [%s]: %s", lastCommand, getGnssData().getValue()));
                if (getGnssData().getWhat().equals(
                        StonexCommands.COMMAND_DICTIONARY.NETWORK$MOUNTPOINTLIST.command())) {
                    if(mpCallback != null) mpCallback.onMountPointsReceived(null);
                }
                if(listener!=null) {
                    listener.onGNSSCmdError(getGnssData().getCmd(),getGnssData().getWhat(),getGnssData().getValue());
                }
            }

            return true;
        }
    }

    /**
     * All '$' and '@' characters are removed, wherever they appear. The text is split into
     * sentences on CRLF, and each sentence is split on commas and '*'. Unknown sentence types are
     * skipped. An exception in any sentence stops the rest of the chunk and returns false. The
     * timing log measures from the start of the whole call.
     */
    @Override
    public boolean parse(final String sentenceNMEA) {
        try {
            final long before = System.currentTimeMillis();
            final String nmea2parse;
            nmea2parse = sentenceNMEA.replaceAll("[@$]", "");
            final String[] sentences = nmea2parse.split("\r\n");
            for (String sNMEA : sentences) {
                final String[] elements = sNMEA.split("[,\\*]");
                final String stype = elements[0];
                if (sentenceParsers.containsKey(stype)) {
                    final AbstractBluetoothPositionProvider.NMEAParser parser = sentenceParsers.get(stype);
                    final boolean valid = parser.parse(elements);
                    Logger.info(valid + " | parsing lasts for " + (System.currentTimeMillis() - before) + " ms");
                }
                //notify outside with GPGGA sentence
                if ("GPGGA".equals(stype)) {
                    // The '$' removed above is added back, and the sentence is forwarded whether
                    // or not its parser accepted it.
                    this.listener.onSentenceGPGGAReceived("$" + sNMEA);
                }
            }
            updatePosition();
            return true;

        } catch (Exception e) {
            Logger.warning("Parsing Bluetooth-NMEA Error", e);
            return false;
        }
    }

    /**
     * Four outcomes, all under the inherited lock, and each ends with one sendPosition. First,
     * position is sent unchanged when tilt calculation is off, no tilt data exists, or no dx was
     * computed. Second, position is sent unshifted but marked not corrected when tilt is not OK.
     * Third, the fused ground point replaces position when its latitude is nonzero. Otherwise
     * position is shifted in projected metres.
     */
    private void updatePosition() {
        synchronized (lock) {
            if (calculateTiltDataPosition && tiltData != null && tiltData.getDx() != null) {
                position.setTiltCorrected(tiltData.getTiltStatus() == STATUS_OK);
                //In case tilt is not correct sendPosition back the original position
                if (tiltData.getTiltStatus() == STATUS_NOT_OK) {
                    sendPosition();
                    return;
                }

                double[] offsets = calculateOffsets(position.getLat(), position.getLon(), tiltData.getGndLat(), tiltData.getGndLon());
                double gndLong = offsets[0];
                double gndLat = offsets[1];

                //GND Offsets are calculated
                //Make conversion of the Elevation
                double gndHeight = tiltData.getGndHeight();
                double devHeight = position.getAltitude();
                double dX = getTiltData().getDx();
                double dY = getTiltData().getDy();
                double dZ = getTiltData().getDz();

                // Fused branch: the ground point comes from the receiver, so the altitude is set
                // back to the antenna level and no Z offset stays pending.
                if (tiltData.getGndLat() != 0) {
                    position.setLat(tiltData.getGndLat());
                    position.setLon(tiltData.getGndLon());
                    position.setAltitude(tiltData.getGndHeight() + antennaHeight);
                    position.setTiltOffsetZ(0);
                    position.addToProtocols("GEPOSE");
                    position.addToProtocols("GEINS");
                    Logger.info("Updated Lat/Lon: " + position.getLat() + "/" + position.getLon());
                    sendPosition();
                } else {
                    Logger.info(String.format("dX [%f] dY [%f] dZ [%f]", getTiltData().getDx(), getTiltData().getDy(), getTiltData().getDz()));
                    // set Lat/Lon as default values, using the unshifted position if this one was already shifted
                    double baseLat = position.getLat();
                    double baseLon = position.getLon();
                    // Compares with exact double equality. Any new fix changes position, and the
                    // memo then no longer matches. Example: base (48.0, 11.0) shifted to
                    // (48.00001, 11.00002). A second call before a new fix finds the shifted
                    // values and starts from (48.0, 11.0) again.
                    if (tiltShiftApplied && baseLat == tiltShiftedLat && baseLon == tiltShiftedLon) {
                        baseLat = tiltBaseLat;
                        baseLon = tiltBaseLon;
                    }
                    double lat = baseLat;
                    double lon = baseLon;
                    Coordinate coord = new Coordinate(0, 0);
                    String epsg;
                    // Project to meters, apply the tilt offsets and convert back to Lat/Lon
                    try {
                        // A project without an EPSG code passes null to the forward
                        // transformation.
                        if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null)
                            epsg = GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString();
                        else
                            epsg = null;

                        coord = Projection.Transformation(epsg, baseLat, baseLon, position.getAltitude());

                        // dx is added to the projected X (easting) and dy to Y (northing), both in
                        // the project's units.
                        double x = coord.X + getTiltData().getDx();
                        double y = coord.Y + getTiltData().getDy();

                        coord = new Coordinate(x, y);

                        coord = Projection.latLongFromProj(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), coord);

                        // latLongFromProj returns latitude in Y and longitude in X.
                        lat = coord.Y;
                        lon = coord.X;
                        tiltBaseLat = baseLat;
                        tiltBaseLon = baseLon;
                        tiltShiftedLat = lat;
                        tiltShiftedLon = lon;
                        tiltShiftApplied = true;
                    } catch (PJException e) {
                        Logger.info("Error transforming: " + position.getLat() + "/" + position.getLon());
                        position.setTiltCorrected(false);
                        dZ = 0;
                    }

                    position.setLat(lat);
                    position.setLon(lon);

                    position.setTiltOffsetZ(dZ);
                    position.addToProtocols("GEPOSE");
                    position.addToProtocols("GEINS");
                    Logger.info("Updated Lat/Lon: " + position.getLat() + "/" + position.getLon());
                    sendPosition();
                }
            } else {
                sendPosition();
            }
        }
    }

    /**
     * Tilt data rides along with each position only while tilt calculation is on.
     */
    @Override
    protected Bundle getPositionExtras() {
        Bundle extras = super.getPositionExtras();
        if (calculateTiltDataPosition && this.getTiltData() != null) {
            extras.putParcelable("tiltData", this.getTiltData());
        }

        return extras;
    }

    /**
     * The offset depends on stonexType, which stays unknown until setStonexType maps a device
     * name.
     */
    @Override
    protected double getDeviceHeightOffset(){
        StonexTypeMapper stonexTypeMapper= new StonexTypeMapper();
        return stonexTypeMapper.getHeightOffset(stonexType);
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        ExtendedSensorRecord rec = new ExtendedSensorRecord(AbstractSensorRecord.Type.Rover);
        rec.deviceName = this.getName();
        rec.deviceHeightOffset = this.getDeviceHeightOffset();
        return rec;
    }


    public double getMaxTiltLevel() {
        return maxTiltLevel;
    }

    public void setMaxTiltLevel(double maxTiltLevel) {
        this.maxTiltLevel = maxTiltLevel;
    }

    public boolean ShowTiltBubble() {
        return showTiltBubble;
    }

    public void setShowTiltBubble(boolean showTiltBubble) {
        this.showTiltBubble = showTiltBubble;
    }

    public TiltRecordingMode getTiltRecordingMode() {
        return tiltRecordingMode;
    }

    public void setTiltRecordingMode(TiltRecordingMode tiltRecordingMode) {
        this.tiltRecordingMode = tiltRecordingMode;
    }

    /**
     * Planar bearing from the first point to the second, returned in radians clockwise from the
     * lat axis. For example (0,0,1,0) gives π/2 and (0,0,0,-1) gives π. The dLat == 0 branch
     * returns the same values as the formula, except that two identical points give 0 instead of
     * π/2.
     */
    public static double calculateAngleDifference(double lat1, double lon1, double lat2, double lon2) {
        double dLat = lat2 - lat1;
        double dLon = lon2 - lon1;

        if (dLat == 0) {
            return dLon < 0 ? Math.PI : 0.0;
        }

        // Calculate the raw angle
        double angle = Math.atan2(dLon, dLat);

        return normalizeAngle(angle);
    }
    /**
     * Geodesic distance in metres on the WGS84 ellipsoid, from the GeographicLib inverse solution.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        GeodesicData g = Geodesic.WGS84.Inverse(lat1, lon1, lat2, lon2);
        double distanceInMeters = g.s12;
        return distanceInMeters;
    }
    /**
     * Splits the geodesic from point 1 to point 2 into east and north metres, using the azimuth at
     * point 1 (degrees clockwise from north). The result is [east, north]. For example 100 m at
     * azimuth 90 gives about [100, 0].
     */
    public static double[] calculateOffsets(double lat1, double lon1, double lat2, double lon2) {
        GeodesicData g = Geodesic.WGS84.Inverse(lat1, lon1, lat2, lon2);

        // Extract azimuth and distance
        double directionDeg = g.azi1;
        double distance = g.s12;

        // covert to radians
        double dirRad = Math.toRadians(directionDeg);

        // calculate offsets
        double eastOffset = distance * Math.sin(dirRad);
        double northOffset = distance * Math.cos(dirRad);

        return new double[]{eastOffset,  northOffset};
    }
    /**
     * Normalize an angle to the range [0, 2*PI].
     *
     * @param angle The angle in radians to normalize.
     * @return The normalized angle in radians [2xPI clockwise].
     */
    public static double normalizeAngle(double angle) {
        // Rotate the result to make 0 degrees represent north
        angle = Math.PI / 2 - angle;

        // Normalize the angle to [0, 2*PI]
        if (angle < 0) {
            angle += 2 * Math.PI;
        } else if (angle > 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }

    /**
     * Shifts bit bitNum down and masks it. For example input 5 (binary 101) gives 1 for bit 2 and
     * 0 for bit 1.
     */
    int getBit(int inputWord, int bitNum) {
        return (inputWord >> bitNum) & 1;
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.STONEX;
    }

    /**
     * Matches the reply's "what" field against the command dictionary. The checks before
     * NETWORK$ERRORCODE are independent ifs; from there on it is one else-if chain, so only one of
     * those last branches runs.
     */
    private void readGNSSCommand(GNSSData gnssData) {

        String command = gnssData.getWhat();
        //MODEL
        if (command.equals(StonexCommands.COMMAND_DICTIONARY.DEVICE$INFO$MODEL.command())) {
            String message = "Connected to Stonex ";
            // The reported model becomes the provider name. A later setStonexType call with an
            // empty name maps this value.
            name = gnssData.getValue();
            message += name;
            listener.onOutputInfoMessage(message);

        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.ANTENNA$TYPE.command())) {
            antennaType = gnssData.getValue();

        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.ANTENNA$H.command())) {
            // The reported value is parsed as a double, and getAntennaOffset adds it to the L1
            // offset.
            antenneOffsetH = parseDouble(gnssData.getValue());
        }
        if (command.equals(StonexCommands.COMMAND_DICTIONARY.ANTENNA$HL1.command())) {
            antenneOffsetL1 = parseDouble(gnssData.getValue());
        }
        if (command.equals(StonexCommands.COMMAND_DICTIONARY.SENSOR$INFO$MODEL.command())) {
            sensorInfo = gnssData.getValue();

        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.DEVICE$STATUS.command())) {
            Logger.info(gnssData.getValue()); //TODO: Parse the status

        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.NETWORK$STATUS.command())) {
            Logger.info(gnssData.getValue());
        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.DEVICE$INFO$SERIAL.command())) {
            deviceSerial = gnssData.getValue();
            // The serial is also copied onto the shared position, so positions sent later carry
            // it.
            position.setGnssSerial(deviceSerial);
        }

        if (command.equals(StonexCommands.COMMAND_DICTIONARY.NETWORK$ERRORCODE.command())){
            Logger.info(gnssData.getValue());
        } else  if(command.equals(StonexCommands.COMMAND_DICTIONARY.DEVICE$POWER_LEVEL.command())) {
           if(listener!=null) {
               String batteryLevel = gnssData.getValue();
               listener.onBatteryLevelReceived(batteryLevel);
           }
        }  else if(command.equals(StonexCommands.COMMAND_DICTIONARY.NETWORK$SIGNAL_LEVEL.command())) {
            if(listener!=null){
                signalLevel = gnssData.getValue();
                listener.onSignalLevelReceived(signalLevel);
            }
        }
        else if(command.equals(StonexCommands.COMMAND_DICTIONARY.NETWORK$MOUNTPOINTLIST.command())) {
            String mountPoints = gnssData.getValue();

            // An empty list produces no callback at all, unlike a failed request, which passes
            // null.
            if(!TextUtils.isEmpty(mountPoints)) {
                if(this.mpCallback!=null) this.mpCallback.onMountPointsReceived(mountPoints.split("[|]"));
            }
        }
    }

    public NTRIP getNtrip() {
        return ntrip;
    }

    /**
     * An empty argument falls back to the current name, for example the model stored by
     * readGNSSCommand. Each recognised type sets both stonexType, which getDeviceHeightOffset
     * uses, and a short display name. Anything unmatched resets the type to unknown and the name
     * to "Stonex".
     */
    public void setStonexType(String deviceName) {

        if(TextUtils.isEmpty(deviceName)) deviceName = this.name;

        StonexTypeMapper stonexTypeMapper = new StonexTypeMapper();
        StonexTypeMapper.StonexType stonexTypeFound = stonexTypeMapper.getStonexTypeFromDeviceName(deviceName);
        switch (stonexTypeFound) {
            case STONEX_S900PLUS:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900PLUS;
                name = "S900+";
                break;
            case STONEX_S850PLUS:
                stonexType = StonexTypeMapper.StonexType.STONEX_S850PLUS;
                name = "S850+";
                break;
            case STONEX_S800:
                stonexType = StonexTypeMapper.StonexType.STONEX_S800;
                name = "S800";
                break;
            case STONEX_S900A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900A;
                name = "S900A";
                break;
            case STONEX_S800A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S800A;
                name = "S800A";
                break;
            case STONEX_S850A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S850A;
                name = "S850A";
                break;
            case STONEX_S700A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S700A;
                name = "S700A";
                break;
            case STONEX_S990A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S990A;
                name = "S990A";
                break;
            case STONEX_S900V2:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900V2;
                name = "S900V2";
                break;
            case STONEX_S900AV2:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900AV2;
                name = "S900AV2";
                break;
            case STONEX_S900T:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900T;
                name = "S900T";
                break;
            case STONEX_S900:
                stonexType = StonexTypeMapper.StonexType.STONEX_S900;
                name = "S900";
                break;
            case STONEX_S9LLLPLUS:
                stonexType = StonexTypeMapper.StonexType.STONEX_S9LLLPLUS;
                name = "S9lll+";
                break;
            case STONEX_S9LLL:
                stonexType = StonexTypeMapper.StonexType.STONEX_S9LLL;
                name = "S9lll";
                break;
            case STONEX_S9I:
                stonexType = StonexTypeMapper.StonexType.STONEX_S9I;
                name = "S9I";
                break;
            case STONEX_S10A:
                stonexType = StonexTypeMapper.StonexType.STONEX_S10A;
                name = "S10A";
                break;
            case STONEX_S8PLUS:
                stonexType = StonexTypeMapper.StonexType.STONEX_S8PLUS;
                name = "S8+";
                break;
            case STONEX_S8:
                stonexType = StonexTypeMapper.StonexType.STONEX_S8;
                name = "S8";
                break;
            case STONEX_S9:
                stonexType = StonexTypeMapper.StonexType.STONEX_S9;
                name = "S9";
                break;
            case STONEX_S10:
                stonexType = StonexTypeMapper.StonexType.STONEX_S10;
                name = "S10";
                break;
            default:
                stonexType = StonexTypeMapper.StonexType.STONEX_UNKNOWN;
                name = "Stonex";
                break;
        }
    }

    /**
     * errorCode and errorMessage are kept in plain fields set by newInstance and are also stored in
     * the fragment arguments.
     */
    public static class ErrorDialog extends MomentDialogFragment implements ViewHelpers.DialogButtonListener {
        private String errorMessage = null;
        private int errorCode;

        /**
         * The values go both into fields and into the arguments bundle. Android restores the
         * arguments when it recreates a fragment, and onCreateView reads them back.
         */
        public static ErrorDialog newInstance(int errorCode, String errorMessage) {
            ErrorDialog dialog = new ErrorDialog();
            dialog.errorCode = errorCode;
            dialog.errorMessage = errorMessage;
            Bundle args = new Bundle();
            args.putInt("errorCode", errorCode);
            args.putString("errorMessage", errorMessage);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The current field values serve as defaults, so a bundle that lacks a key keeps the
            // value set by newInstance.
            if (getArguments() != null) {
                errorCode = getArguments().getInt("errorCode", errorCode);
                errorMessage = getArguments().getString("errorMessage", errorMessage);
            }
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(inflater.getContext(), getCustomString(R.string.ERROR), R.drawable.ic_alert_white_48dp);
            LinearLayout info = ViewHelpers.createInfoView(inflater.getContext(), getTextForErrorCode());
            LinearLayout buttons = ViewHelpers.createDialogButtons(inflater.getContext(), this, R.string.Menu_Accept, R.drawable.ic_check_circle_blue_48dp);

            // The last argument passes !getShowsDialog(), so the layout can differ when the
            // fragment is embedded rather than shown as a dialog.
            return ViewHelpers.generateDialogLayout(inflater.getContext(), header, buttons, info, !getShowsDialog());
        }

        @Override
        public void onLeftButtonClicked(View view) {
            // Only the accept button is created, so this handler is the dialog's only way to close
            // itself.
            dismiss();
        }

        @Override
        public void onRightButtonClicked(View view) {

        }

        /**
         * Known codes map to fixed texts. Any other code gets the generic text, then the error
         * message if it is not empty, then the code. For example code 500 with message "timeout"
         * becomes "<generic text>: timeout. Error code: 500".
         */
        private String getTextForErrorCode() {
            String message;
            switch (errorCode) {
                case 404:
                    message = "Network error";
                    break;
                case 413:
                    message = "Network not ready";
                    break;
                case 403:
                    message = "SIM Card not ready!";
                    break;
                case 407:
                    message = getCustomString(R.string.ERROR_RUN_CMD);
                    break;
                case 410:
                    message = getCustomString(R.string.ERROR_CON_SERVER);
                    break;
                case 411:
                    message = getCustomString(R.string.ERROR_CON_TIMEOUT);
                    break;
                case 420:
                    message = "NTRIP not authorized. Check with your provider";
                    break;
                case 421:
                    message = "Mountpoint not accepted";
                    break;
                case 422:
                    message = "Roaming not allowed";
                    break;
                default:
                    message = getCustomString(R.string.ERROR_STONEX_UNKNOWN);
                    if (errorMessage != null && !errorMessage.isEmpty()) message += ": " + errorMessage;
                    message += ". Error code: " + errorCode;

                    break;

            }


            return message;
        }
    }
}
