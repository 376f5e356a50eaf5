/*
 * Turns comma-split NMEA sentences into one static Position shared by every provider instance,
 * then publishes it as an android Location. Each inner parser handles one sentence type. It
 * returns false when there are too few fields and otherwise writes its fields under the static
 * lock, adding its tag to the position's protocol list. Successive sentences therefore merge into
 * the same position, and a later sentence overwrites fields an earlier one set. sendPosition reads
 * the merged state under the same lock, builds the Location and its extras, notifies the listener
 * and clears the protocol list.
 */
package cydania.g360.cydania.bluetooth;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBluetoothPositionProvider extends AbstractBluetoothGeoDevice {
    /**
     * Receives the fields of one sentence split on commas, with the sentence id at index 0. It
     * returns true when the fields were applied to the shared position.
     */
    interface NMEAParser {
        boolean parse(String[] nmeaData);
    }

    /**
     * Static, so one monitor guards the shared position across all instances and threads that
     * parse or publish.
     */
    protected static final Object lock = new Object();

    /**
     * The static block only creates this map empty.
     */
    protected static final Map<String, NMEAParser> sentenceParsers;
    protected BluetoothDeviceStateListener.OnBTLocationChangedListener listener;

    /**
     * A single static object, so every provider subclass writes into and reads from the same
     * position state.
     */
    protected static final Position position = new Position();

    static {
        sentenceParsers = new HashMap<String, NMEAParser>();
    }

    /**
     * Fields 3 to 6 are latitude and longitude with their hemispheres, 7 is speed in knots and 8
     * is course. Speed is scaled by 0.514, so 10 knots gives 5.14 m/s.
     */
    class GPRMC implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 9)
                return false;
            synchronized (lock) {
                position.setLat(latitude2Decimal(parts[3], parts[4]));
                position.setLon(longitude2Decimal(parts[5], parts[6]));
                // knots to m/s
                position.setVelocity(ParserHelper.parseDouble(parts[7]) * 0.514F);
                position.setDir(ParserHelper.parseDouble(parts[8]));
                position.addToProtocols("GPRMC");
            }
            return true;
        }
    }

    /**
     * Uses the same field layout and conversions as GPRMC; only the recorded protocol tag differs.
     */
    class GNRMC implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 9)
                return false;
            synchronized (lock) {
                position.setLat(latitude2Decimal(parts[3], parts[4]));
                position.setLon(longitude2Decimal(parts[5], parts[6]));
                position.setVelocity(ParserHelper.parseDouble(parts[7]) * 0.514F);
                position.setDir(ParserHelper.parseDouble(parts[8]));
                position.addToProtocols("GNRMC");
            }
            return true;
        }
    }

    /**
     * Fields used are 1 time, 2 to 5 position, 6 quality, 7 satellites, 8 HDOP, 9 altitude, 11
     * geoid separation and the optional 13 differential age. At least 12 fields are required.
     */
    class GPGGA implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 12)
                return false;
            synchronized (lock) {
                if (!TextUtils.isEmpty(parts[1])) {
                    String time = parts[1];
                    // Fractional seconds are cut off before conversion, so "123519.00" becomes
                    // "123519".
                    if (time.contains("."))
                        time = time.substring(0, time.lastIndexOf('.'));
                    position.setTime(DateHelpers.getLocalTimeFromUTCTime(time));
                }
                position.setLat(latitude2Decimal(parts[2], parts[3]));
                position.setLon(longitude2Decimal(parts[4], parts[5]));
                position.setQuality(ParserHelper.parseInt(parts[6]));
                position.setGeoid(ParserHelper.parseDouble(parts[11]));
                position.setHdop(ParserHelper.parseFloat(parts[8]));
                // -1 when no differential age is given
                String diffAge = parts.length > 13 ? parts[13] : "";
                double age = !diffAge.isEmpty() ? ParserHelper.parseDouble(diffAge) : -1.0;
                position.setDiffAge((float) age);
                double rawAlt = ParserHelper.parseDouble(parts[9]);
                position.setRawAltitude(rawAlt);
                // The altitude has the device height offset subtracted and the geoid added only
                // when addGeoid is set. For example, raw 100.0, offset 2.0 and geoid 47.5 give
                // 145.5 with addGeoid and 98.0 without it.
                double d = rawAlt - getDeviceHeightOffset();
                if (addGeoid) d += position.getGeoid();
                position.setGeoidAdded(addGeoid);
                position.setAltitude(d);
                position.setSatellites(ParserHelper.parseInt(parts[7]));
                position.addToProtocols("GPGGA");
            }
            return true;
        }
    }

    /**
     * Same as GPGGA except that HDOP and differential age are not set, so they keep whatever an
     * earlier sentence stored.
     */
    class GNGGA implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 12)
                return false;
            synchronized (lock) {
                if (!TextUtils.isEmpty(parts[1])) {
                    String time = parts[1];
                    if (time.contains("."))
                        time = time.substring(0, time.lastIndexOf('.'));
                    position.setTime(DateHelpers.getLocalTimeFromUTCTime(time));
                }
                position.setLat(latitude2Decimal(parts[2], parts[3]));
                position.setLon(longitude2Decimal(parts[4], parts[5]));
                position.setQuality(ParserHelper.parseInt(parts[6]));
                position.setGeoid(ParserHelper.parseDouble(parts[11]));
                double rawAlt = ParserHelper.parseDouble(parts[9]);
                position.setRawAltitude(rawAlt);
                double d = rawAlt - getDeviceHeightOffset();
                if (addGeoid) d += position.getGeoid();
                position.setGeoidAdded(addGeoid);
                position.setAltitude(d);
                position.setSatellites(ParserHelper.parseInt(parts[7]));
                position.addToProtocols("GNGGA");
            }
            return true;
        }
    }

    /**
     * Fields 6 to 8 are the latitude, longitude and height error deviations, parsed with -1 as the
     * fallback for empty or bad values.
     */
    class GNGST implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 9)
                return false;
            synchronized (lock) {
                float rmsLat = ParserHelper.parseFloat(parts[6], -1);
                float rmsLon = ParserHelper.parseFloat(parts[7], -1);
                float rmsHeight = ParserHelper.parseFloat(parts[8], -1);
                if (rmsLat != -1 && rmsLon != -1) {
                    // Horizontal accuracy combines both horizontal deviations. For example, 0.03
                    // and 0.04 give 0.05.
                    position.setAccuracy((float) Math.sqrt(rmsLat * rmsLat + rmsLon * rmsLon));
                    position.setHrms((float) Math.sqrt(rmsLat * rmsLat + rmsLon * rmsLon));
                    if (rmsHeight != -1) {
                        // Height accuracy also folds in the height deviation. For example, 0.03,
                        // 0.04 and 0.12 give sqrt(0.0169) = 0.13.
                        position.setHeightAccuracy((float) Math.sqrt(rmsLat * rmsLat + rmsLon * rmsLon + rmsHeight * rmsHeight));
                        position.setVrms(rmsHeight);
                    } else {
                        position.setHeightAccuracy(-1);
                    }
                } else {
                    // An accuracy of -1 makes sendPosition skip publishing until a GST sentence
                    // arrives with both horizontal values.
                    position.setAccuracy(-1);
                    position.setHeightAccuracy(-1);
                    position.addToProtocols("GNGST");
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Field 3 is the total number of satellites in view, and it overwrites the count a GGA
     * sentence stored.
     */
    class GNGSV implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 4)
                return false;
            synchronized (lock) {
                position.setSatellites(ParserHelper.parseInt(parts[3]));
                position.addToProtocols("GNGSV");
            }
            return true;
        }
    }

    /**
     * Only records that the sentence was seen; no position field changes.
     */
    class GPGSV implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 3)
                return false;
            synchronized (lock) {
                position.addToProtocols("GPGSV");
            }
            return true;
        }
    }

    /**
     * Fields 15 to 17 are PDOP, HDOP and VDOP, so at least 18 fields are needed. HDOP here
     * overwrites the value from GPGGA.
     */
    class GNGSA implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 18)
                return false;
            synchronized (lock) {
                position.setHdop(ParserHelper.parseFloat(parts[16]));
                position.setVdop(ParserHelper.parseFloat(parts[17]));
                position.setPdop(ParserHelper.parseFloat(parts[15]));
                position.addToProtocols("GNGSA");
            }
            return true;
        }
    }

    class GPGSA implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 18)
                return false;
            synchronized (lock) {
                position.setHdop(ParserHelper.parseFloat(parts[16]));
                position.setVdop(ParserHelper.parseFloat(parts[17]));
                position.setPdop(ParserHelper.parseFloat(parts[15]));
                position.addToProtocols("GPGSA");
            }
            return true;
        }
    }

    /**
     * Fields 1 to 4 carry latitude and longitude with hemispheres; no time, altitude or quality is
     * updated.
     */
    class GPGGL implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 6)
                return false;
            synchronized (lock) {
                position.setLat(latitude2Decimal(parts[1], parts[2]));
                position.setLon(longitude2Decimal(parts[3], parts[4]));
                position.addToProtocols("GPGGL");
            }
            return true;
        }
    }

    class GPVTG implements NMEAParser {
        public boolean parse(String[] parts) {
            if (parts.length < 9)
                return false;
            synchronized (lock) {
                // Velocity is taken from field 5, which is in knots, and scaled by 0.514 to metres
                // per second.
                double vel = ParserHelper.parseDouble(parts[7]);
                double vel2 = ParserHelper.parseDouble(parts[5]);
                position.setVelocity(vel2 * 0.514F);
                position.addToProtocols("GPVTG");
            }
            return true;
        }
    }

    /**
     * The first two characters are degrees and the rest are minutes, so "4807.038","N" gives 48 +
     * 7.038/60 = 48.1173, and "S" makes it negative. Null or empty input gives 0.0. Non-numeric
     * text throws NumberFormatException, and text shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    static double latitude2Decimal(String v1, String pol) {
        // input ddmmmmmm
        if (StringHelpers.IsNullOrEmpty(v1)) {
            return 0.0;
        }
        double d = Double.parseDouble(v1.substring(2)) / 60.0 + Double.parseDouble(v1.substring(0, 2));
        if (pol.startsWith("S")) {
            return -d;
        }
        return d;
    }

    /**
     * The first three characters are degrees, so "01131.000","E" gives 11 + 31/60 = 11.5167, and
     * "W" makes it negative. Empty input gives 0.0, and malformed input throws just as it does for
     * latitude.
     */
    static double longitude2Decimal(String v1, String pol) {
        // input dddmmmmmm
        if (StringHelpers.IsNullOrEmpty((v1))) {
            return 0.0;
        }
        double d = Double.parseDouble(v1.substring(3)) / 60.0 + Double.parseDouble(v1.substring(0, 3));
        if (pol.startsWith("W")) {
            return -d;
        }
        return d;
    }

    /**
     * Set a OnBTLocationChangedListener.
     *
     * @param locationListener OnBTLocationChangedListener.
     */
    public void setListener(BluetoothDeviceStateListener.OnBTLocationChangedListener locationListener) {
        this.listener = locationListener;
    }

    /**
     * Subtracted from the raw altitude by both GGA parsers; subclasses override it to apply a
     * device-specific offset.
     */
    protected double getDeviceHeightOffset() {
        return 0;
    }

    /**
     * Read by the GGA parsers at parse time, so a change takes effect with the next GGA sentence.
     * The chosen value is also stored on the position as geoidAdded.
     */
    boolean addGeoid;

    public void setAddGeoid(boolean addGeoid) {
        this.addGeoid = addGeoid;
    }

    /**
     * DOP and RMS entries are added only when position.isValueInit accepts their value, so
     * consumers must check whether those keys are present.
     */
    protected Bundle getPositionExtras() {
        Bundle extras = new Bundle();
        extras.putString("name", getName());
        extras.putString("gnssSerial", position.getGnssSerial());
        extras.putInt("satellites", position.getSatellites());
        extras.putInt("quality", position.getQuality());
        extras.putDouble("diffAge", position.getDiffAge());
        extras.putDouble("heightAcc", position.getHeightAccuracy());
        extras.putDouble("rawAlt", position.getRawAltitude());
        extras.putDouble("rawLatitude", position.getRawLat());
        extras.putDouble("rawLongitude", position.getRawLon());
        extras.putBoolean("geoidAdded", position.isGeoidAdded());
        extras.putDouble("geoid", position.getGeoid());
        extras.putDouble("velocity", position.getVelocity());
        extras.putDouble("dir", position.getDir());
        extras.putString("protocols", position.getProtocols());
        extras.putBoolean("tiltCorrected", position.isTiltCorrected());

        if (position.isValueInit(position.getVdop()))
            extras.putDouble("vdop", position.getVdop());
        if (position.isValueInit(position.getHdop()))
            extras.putDouble("hdop", position.getHdop());
        if (position.isValueInit(position.getPdop()))
            extras.putDouble("pdop", position.getPdop());
        if (position.isValueInit(position.getHrms()))
            extras.putDouble("hrms", position.getHrms());
        if (position.isValueInit(position.getVrms()))
            extras.putDouble("vrms", position.getVrms());
        return extras;
    }

    /**
     * Send the current position to the listener.
     */
    void sendPosition() {

        synchronized (lock) {
            // Publishing needs a fix quality other than INVALID, an accuracy other than -1 from
            // GST, and a listener; otherwise the merged state stays as it is.
            if (position.getQuality() != NTRIP.FIX_QUALITY.INVALID.ordinal()
                    && position.getAccuracy() != -1
                    && listener != null) {
                String locName = "rover";
                if (getType() != null) {
                    locName = getType().name();
                }
                Location newLoc = new Location(locName);
                newLoc.setLatitude(position.getLat());
                newLoc.setLongitude(position.getLon());
                newLoc.setAltitude(
                        position.getAltitude() - position.getTiltOffsetZ()
                );
                newLoc.setSpeed((float) position.getVelocity());
                newLoc.setTime(position.getTime());

                // TPS devices get no accuracy on the Location, so hasAccuracy stays false for
                // them.
                if (getType() != Type.TPS) {
                    newLoc.setAccuracy(position.getAccuracy());
                }

                // add all remaining values to the extras property
                Bundle extras = getPositionExtras();
                if (extras != null)
                    newLoc.setExtras(extras);

                listener.onBTLocationChanged(newLoc);
                // Reset for new value merge
                position.setProtocols(null);
            }
        }
    }

}
