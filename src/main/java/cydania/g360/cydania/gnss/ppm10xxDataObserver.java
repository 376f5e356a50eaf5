/*
 * Watches content URIs that carry receiver data and, on each change notification, reads the first
 * row of the matching table and copies its fields into one shared ppm10xxData object. onChange
 * picks a handler by comparing the URI with each contract's CONTENT_URI; the handler queries
 * through the activity's content resolver, converts columns (radians to degrees, three-decimal
 * rounding, text codes to enums) and calls one setter on the shared object. After every
 * notification with a non-null URI, even one that matches nothing or fails, the listener receives
 * that same object. Nested enums map the provider's text codes to constants and string resources.
 */
package cydania.g360.cydania.gnss;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Observer for the receiver's data tables; the Handler passed to super decides which thread
 * onChange, and so every query below, runs on.
 */
public class ppm10xxDataObserver extends ContentObserver {
    private FragmentActivity activity;
    private Context context;
    /**
     * Created once in the constructor and never replaced, so every listener call hands over the
     * same instance, holding the latest values of each section that has been read at least once.
     */
    private ppm10xxData data;
    /**
     * May be null; onChange then still parses and stores data but notifies no one.
     */
    private OnPPMDataReceivedListener listener;


    // Initialize data in the constructor
    public ppm10xxDataObserver(Handler handler, FragmentActivity activity, OnPPMDataReceivedListener listener) {
        super(handler);
        this.activity = activity;
        // The activity doubles as the Context used for every content resolver query.
        this.context = activity;
        this.data = new ppm10xxData();
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A null URI cannot be matched against the contract URIs, so the method returns early and,
        // unlike every other path, does not notify the listener.
        if (uri == null) {
            Log.d("onChange", "URI is null");
            return;
        }
        // URIs are compared by equals against each contract's CONTENT_URI; a URI that matches none
        // of them changes nothing, but the listener is still called below.
        try {
            if (uri.equals(ppm10xxDataContract.DataGGA.CONTENT_URI)) {
                handleGGAChange(uri);
            } else if (uri.equals(ppm10xxDataContract.DataGSA.CONTENT_URI)) {
                handleGSAChange(uri);
            } else if (uri.equals(ppm10xxDataContract.DataGST.CONTENT_URI)) {
                handleGSTChange(uri);
            } else if (uri.equals(ppm10xxDataContract.DataPTL.CONTENT_URI)) {
                handlePTLChange(uri);
            } else if (uri.equals(ppm10xxDataContract.DataRMC.CONTENT_URI)) {
                handleRMCChange(uri);
            } else if (uri.equals(ppm10xxDataContract.DataPPMS4.CONTENT_URI)) {
                handlePPMS4Change(uri);
            } else if (uri.equals(ppm10xxDataContract.DataStatus.CONTENT_URI)) {
                handleStatusChange(uri);
            }
        } catch (Exception e) {
            // Any failure while parsing (missing column, unknown enum text, empty string for a
            // char field) is logged here. Each handler calls its setter only after reading all
            // columns, so a failed row leaves that section's previous values in data.
            Log.e("onChange", "Exception handling URI: " + uri, e);
        }
        // Now call onPPMDataReceived with the data, regardless of which URI changed
        if (listener != null) {
            listener.onPPMDataReceived(data);
        }
    }

    /**
     * Reads only the first row of the GGA table; an empty or null cursor leaves data untouched.
     */
    private void handleGGAChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataGGA.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // Uses valueOf on the upper-cased text rather than fromString, so lower-case text
                // such as "rtk_fixed" still resolves. A null string fails at toUpperCase, and an
                // unknown name throws IllegalArgumentException; onChange catches both.
                GPSQuality gpsQuality = GPSQuality.valueOf(cursor.getString(getColumnIndexOrThrow(cursor, "gps_quality")).toUpperCase());
                // The stored angle is treated as radians and converted to degrees: a stored value
                // of PI/2 gives (PI/2 / PI) * 180 = 90.0.
                double latitude = (cursor.getDouble(getColumnIndexOrThrow(cursor, "latitude") )/ Math.PI) * 180.0;
                double longitude = 180.0 * (cursor.getDouble(getColumnIndexOrThrow(cursor, "longitude")) / Math.PI);
                double height = cursor.getDouble(getColumnIndexOrThrow(cursor, "height"));
                short trackedSats = cursor.getShort(getColumnIndexOrThrow(cursor, "tracked_sats"));
                double dgpsAge = cursor.getDouble(getColumnIndexOrThrow(cursor, "dgps_age"));
                short dgpsStation = cursor.getShort(getColumnIndexOrThrow(cursor, "dgps_station"));
                float geoidHeight = cursor.getFloat(getColumnIndexOrThrow(cursor, "geoid_height"));
                String utcTime = cursor.getString(getColumnIndexOrThrow(cursor, "utc_time"));
                // The setter is the last step, so data only changes once every column above has
                // been read.
                data.setGGAData(gpsQuality, latitude, longitude, height, trackedSats, dgpsAge, dgpsStation, geoidHeight, utcTime);
                Log.d("PPM", "Parse GGA: " + utcTime + " " + System.currentTimeMillis() + " ms");
            } finally {
                // The finally block closes the cursor even when a column lookup or conversion
                // throws; the else branch closes a cursor that had no first row.
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    /**
     * Parses a number written in the given locale's notation, so "1,235" under a comma-decimal
     * locale yields 1.235. NumberFormat.parse throws ParseException when the text does not start
     * with a number.
     */
    public static double parseDouble(String value, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getInstance(locale);
        Number number = format.parse(value);
        return number.doubleValue();
    }

    private void handleGSAChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataGSA.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // Read as float and widened to double, so the value carries float precision before
                // rounding.
                double hdop = cursor.getFloat(getColumnIndexOrThrow(cursor, "hdop"));
                double vdop = cursor.getFloat(getColumnIndexOrThrow(cursor, "vdop"));
                double pdop = cursor.getFloat(getColumnIndexOrThrow(cursor, "pdop"));
                Locale locale = Locale.getDefault();

                // Formatting to three decimals and parsing back with the same locale rounds each
                // value: 1.23456 becomes "1.235" and then 1.235.
                String hDOPstr = String.format(locale, "%.3f", hdop);
                String vDOPstr = String.format(locale, "%.3f", vdop);
                String pDOPstr = String.format(locale, "%.3f", pdop);

                try{
                    hdop = parseDouble(hDOPstr, locale);
                    vdop = parseDouble(vDOPstr, locale);
                    pdop = parseDouble(pDOPstr, locale);
                }catch (Exception e){
                    Log.e("Error: ", e.getMessage());
                }

                data.setGSAData(hdop, vdop, pdop);
                Log.d("PPM", "Parse GSA: " + System.currentTimeMillis() + " ms");
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    private void handleGSTChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataGST.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                double devPos = cursor.getFloat(getColumnIndexOrThrow(cursor, "dev_pos"));
                double devAlt = cursor.getFloat(getColumnIndexOrThrow(cursor, "dev_alt"));
                // These strings are formatted without an explicit locale and parsed with
                // Locale.getDefault(); as in the GSA handler, the round trip rounds to three
                // decimals, for example 0.01249 to 0.012.
                String devPosStr = String.format("%.3f", devPos);
                String devAltStr = String.format("%.3f", devAlt);
                Locale locale = Locale.getDefault();
                try{
                    devPos = parseDouble(devPosStr, locale);
                    devAlt = parseDouble(devAltStr, locale);
                }catch (Exception e){
                    Log.e("Error: ", e.getMessage());
                }

                data.setGSTData(devPos, devAlt);
                Log.d("PPM", "Parse GST: " + System.currentTimeMillis() + " ms");
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    private void handlePTLChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataPTL.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                double easting = cursor.getDouble(getColumnIndexOrThrow(cursor, "easting"));
                double northing = cursor.getDouble(getColumnIndexOrThrow(cursor, "northing"));
                // RTCMFixMode.fromString throws on null or unknown text, so an unrecognized fix
                // mode aborts this PTL update.
                RTCMFixMode rtcmFixMode = RTCMFixMode.fromString(cursor.getString(getColumnIndexOrThrow(cursor, "rtcm_fix")));
                int transError = cursor.getInt(getColumnIndexOrThrow(cursor, "trans_error"));

                data.setPTLData(easting, northing, rtcmFixMode, transError);
                Log.d("PPM", "Parse PTL: " + System.currentTimeMillis() + " ms");
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown column name; turning that into an exception
     * with the column name makes a projection mismatch fail loudly instead of reading column -1.
     */
    private int getColumnIndexOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new IllegalArgumentException("Column not found: " + columnName);
        }
        return columnIndex;
    }

    private void handleRMCChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataRMC.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String utcTime = cursor.getString(getColumnIndexOrThrow(cursor, "utc_time"));
                // Narrowing the int to byte keeps its low 8 bits, so values from 0 to 127 pass
                // unchanged.
                byte navStatus = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "nav_status"));
                double latitude = (cursor.getDouble(getColumnIndexOrThrow(cursor, "latitude")) / Math.PI) * 180.0;
                double longitude = 180.0 * (cursor.getDouble(getColumnIndexOrThrow(cursor, "longitude")) / Math.PI);
                float speed = cursor.getFloat(getColumnIndexOrThrow(cursor, "speed"));
                float course = cursor.getFloat(getColumnIndexOrThrow(cursor, "course"));
                float variation = cursor.getFloat(getColumnIndexOrThrow(cursor, "variation"));

                data.setRMCData(utcTime, navStatus, latitude, longitude, speed, course, variation);
                Log.d("PPM", "Parse RMC: " + System.currentTimeMillis() + " ms");
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    private void handlePPMS4Change(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataPPMS4.PROJECTION, null, null, null);
        // Logged as soon as the query returns, before the cursor is checked, so this appears even
        // when no row is found.
        Log.d("PPM", "Parse PPM-S4: " + System.currentTimeMillis() + " ms");
        if (cursor != null && cursor.moveToFirst()) {
            try {
                boolean available = cursor.getInt(getColumnIndexOrThrow(cursor, "available")) > 0;
                // Only the first character is kept; a null string throws NullPointerException and
                // an empty one StringIndexOutOfBoundsException, and onChange catches both.
                char version = cursor.getString(getColumnIndexOrThrow(cursor, "version")).charAt(0);
                // Unlike GPSQuality and RTCMFixMode, these three fromString methods return null
                // for unknown text, so the row is still stored with a null field.
                GPSInputType input = GPSInputType.fromString(cursor.getString(getColumnIndexOrThrow(cursor, "input")));
                // Values above 127 wrap when narrowed to byte: 200 becomes -56.
                byte cpuLoad = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "cpu_load"));
                float temperature = cursor.getFloat(getColumnIndexOrThrow(cursor, "temperature"));
                byte batteryCapa = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "battery_capa"));
                PowerSupply powerSupply = PowerSupply.fromString(cursor.getString(getColumnIndexOrThrow(cursor, "power_supply")));
                TiltStatus tiltStatus = TiltStatus.fromString(cursor.getString(getColumnIndexOrThrow(cursor, "tilt_status")));
                char hwVersion = cursor.getString(getColumnIndexOrThrow(cursor, "hw_version")).charAt(0);
                String fwVersion = cursor.getString(getColumnIndexOrThrow(cursor, "fw_version"));

                data.setPPMS4Data(available, version, input, cpuLoad, temperature, batteryCapa, powerSupply, tiltStatus, hwVersion, fwVersion);
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }

    private void handleStatusChange(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, ppm10xxDataContract.DataStatus.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // A null inputType here means the text matched no GPSInputType constant.
                GPSInputType inputType = GPSInputType.fromString(cursor.getString(getColumnIndexOrThrow(cursor, "input_type")));
                // Each flag is narrowed from int to byte, so only its low 8 bits reach the setter.
                byte devConnected = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "dev_connected"));
                byte ntripConnected = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "ntrip_connected"));
                byte processingRTCM = (byte) cursor.getInt(getColumnIndexOrThrow(cursor, "processing_rtcm"));

                data.setDeviceStatusData(inputType, devConnected, ntripConnected, processingRTCM);
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (cursor != null) cursor.close();
    }


    /**
     * Called from onChange on the observer's thread after every notification with a non-null URI,
     * always with the observer's single data instance.
     */
    public interface OnPPMDataReceivedListener {
        void onPPMDataReceived(ppm10xxData data);
    }

    public enum GPSQuality {
        UNDEFINED("UNDEFINED"),
        NO_FIX("NO_FIX"),
        GPS_FIX("GPS_FIX"),
        DGPS_FIX("DGPS_FIX"),
        PPS_FIX("PPS_FIX"),
        RTK_FIXED("RTK_FIXED"),
        RTK_FLOAT("RTK_FLOAT"),
        ESTIMATED("ESTIMATED"),
        MANUALMODE("MANUALMODE"),
        SIMULATION("SIMULATION"),
        ALMANAC("ALMANAC");


        private final String value;
        GPSQuality(String value) { this.value = value; }
        public String getValue() { return value; }

        /**
         * Case-insensitive lookup that throws for null or unknown text. It is not used in this
         * class; handleGGAChange resolves quality with valueOf instead.
         */
        public static GPSQuality fromString(String text) {
            if (text != null) {
                for (GPSQuality b : GPSQuality.values()) {
                    if (text.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    public enum RTCMFixMode {
        FIX_OFF("FIX_OFF"),
        FIX_SYS("FIX_SYS"),
        FIX_XYZ("FIX_XYZ"),
        FIX_XY("FIX_XY"),
        FIX_Z("FIX_Z");

        private final String value;
        RTCMFixMode(String value) { this.value = value; }
        public String getValue() { return value; }

        /**
         * Case-insensitive lookup; null or unmatched text throws IllegalArgumentException rather
         * than returning null.
         */
        public static RTCMFixMode fromString(String text) {
            if (text != null) {
                for (RTCMFixMode b : RTCMFixMode.values()) {
                    if (text.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }


    /**
     * Each constant pairs the provider's text code with a string resource for display.
     */
    public enum GPSInputType {
        GPS_OFFLINE("GPS_OFFLINE", R.string.GPS_INPUT_TYPE_OFFLINE),
        GPS_SIMULATION("GPS_SIMULATION", R.string.GPS_INPUT_TYPE_SIMULATION),
        GPS_ONBOARD("GPS_ONBOARD", R.string.GPS_INPUT_TYPE_ONBOARD),
        GPS_USB("GPS_USB", R.string.GPS_INPUT_TYPE_USB),
        GPS_BLUETOOTH("GPS_BLUETOOTH", R.string.GPS_INPUT_TYPE_BLUETOOTH),
        GPS_SERIAL("GPS_SERIAL", R.string.GPS_INPUT_TYPE_SERIAL),
        GPS_TCPIP("GPS_TCPIP", R.string.GPS_INPUT_TYPE_TCPIP);

        private final String value;
        private final int resId;

        GPSInputType(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        public String getValue() {
            return value;
        }

        /**
         * Calling equalsIgnoreCase on the constant's value makes a null argument compare false, so
         * null and unknown text both return null without throwing.
         */
        public static GPSInputType fromString(String text) {
            for (GPSInputType b : GPSInputType.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null; // return null if no match is found
        }

        /**
         * Resolves the display label through the given Context, so the text follows that context's
         * current locale configuration.
         */
        public String getLocalizedValue(Context context) {
            return context.getString(resId);
        }
    }

    public enum PowerSupply {
        INVALID("INVALID", R.string.POWER_SUPPLY_INVALID),
        BATTERY("BATTERY", R.string.POWER_SUPPLY_BATTERY),
        USB("USB", R.string.POWER_SUPPLY_USB),
        ETHERNET("ETHERNET", R.string.POWER_SUPPLY_ETHERNET),
        EXTERN("EXTERN", R.string.POWER_SUPPLY_EXTERN);

        private final String value;
        private final int resId;

        PowerSupply(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        public String getValue() {
            return value;
        }

        public int getResId() {
            return resId;
        }

        /**
         * As with GPSInputType, null or unknown text returns null instead of throwing.
         */
        public static PowerSupply fromString(String text) {
            for (PowerSupply b : PowerSupply.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null; // return null if no match is found
        }

        /**
         * Returns the label for this power source from the string resources of the given Context.
         */
        public String getLocalizedValue(Context context) {
            return context.getString(resId);
        }
    }

    public enum TiltStatus {
        INVALID("INVALID", R.string.TILT_STATUS_INVALID),
        OFF("OFF", R.string.TILT_STATUS_OFF),
        POWERON("POWERON", R.string.TILT_STATUS_POWERON),
        INITIALIZE("INITIALIZE", R.string.TILT_STATUS_INITIALIZE),
        ACTIVE("ACTIVE", R.string.TILT_STATUS_ACTIVE);

        private final String value;
        private final int resId;

        TiltStatus(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        public String getValue() {
            return value;
        }

        /**
         * Null or unknown text returns null, so callers must check for null before using the
         * status.
         */
        public static TiltStatus fromString(String text) {
            for (TiltStatus b : TiltStatus.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null; // return null if no match is found
        }

        /**
         * Returns the tilt status label from the string resources of the given Context.
         */
        public String getLocalizedValue(Context context) {
            return context.getString(resId);
        }
    }


}
