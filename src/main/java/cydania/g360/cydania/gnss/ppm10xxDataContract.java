/*
 * Defines how receiver data is requested from a content provider: a base URI built from one
 * authority, then per message group a nested class with a MIME type, a URI with its own path
 * segment, column name constants, declared text values for some columns, and a PROJECTION array
 * naming the columns to request. The PROJECTION order is not always the declaration order, so
 * reading by position must follow PROJECTION. Several column names, such as latitude, height and
 * ntrip_connected, occur in more than one group and are told apart only by the URI queried.
 */
package cydania.g360.cydania.gnss;

import android.net.Uri;

public class ppm10xxDataContract
{

    //content provider
    public static final String AUTHORITY   = "de.pilablu.provider.gnssdata";
    public static final Uri CONTENT_URI    = Uri.parse("content://" + AUTHORITY);


    /**
     * NMEA GGA metadata
     */
    public static final class DataGGA {

        // MIME type for the content providers
        public static final String CONTENT_TYPE  = "vnd.android.cursor.item/de.pilablu.gga";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI =  Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI,"gga") ;

        /**
         * Quality
         */
        public static final String GPS_QUALITY = "gps_quality";

        /**
         * Text values declared for the gps_quality column; they are plain strings, so a reader has
         * to compare the column text to them itself.
         */
        public static final String GPS_QUALITY_UNDEFINED   = "UNDEFINED";
        public static final String GPS_QUALITY_NO_FIX      = "NO_FIX";
        public static final String GPS_QUALITY_GPS_FIX     = "GPS_FIX";
        public static final String GPS_QUALITY_DGPS_FIX    = "DGPS_FIX";
        public static final String GPS_QUALITY_PPS_FIX     = "PPS_FIX";
        public static final String GPS_QUALITY_RTK_FIXED   = "RTK_FIXED";
        public static final String GPS_QUALITY_RTK_FLOAT   = "RTK_FLOAT";
        public static final String GPS_QUALITY_ESTIMATED   = "ESTIMATED";
        public static final String GPS_QUALITY_MANUALMODE  = "MANUALMODE";
        public static final String GPS_QUALITY_SIMULATION  = "SIMULATION";
        public static final String GPS_QUALITY_ALMANAC     = "ALMANAC";
        /**
         * GPS coordinates
         */
        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

        public static final String HEIGHT = "height";

        public static final String TRACKED_SATS = "tracked_sats";

        public static final String DGPS_AGE = "dgps_age";

        public static final String DGPS_STATION = "dgps_station";

        /**
         * Same column name as DataGSA.HDOP; the two are distinguished only by the gga or gsa URI.
         */
        public static final String HDOP = "hdop";

        public static final String GEOID_HEIGHT = "geoid_height";

        /**
         * The GGA PROJECTION that follows requests all ten declared columns, gps_quality first and
         * longitude before latitude, so reading by position has to follow that order.
         */
        public static final String UTC_TIME = "utc_time";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                GPS_QUALITY,
                LONGITUDE,
                LATITUDE,
                HEIGHT,
                TRACKED_SATS,
                DGPS_AGE,
                DGPS_STATION,
                HDOP,
                GEOID_HEIGHT,
                UTC_TIME
        };
    }

    /**
     * NMEA GSA metadata
     */
    public static final class DataGSA {

        // MIME type for the content providers
        public static final String CONTENT_TYPE  = "vnd.android.cursor.item/de.pilablu.gsa";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI =  Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI,"gsa") ;

        /**
         * DOP values
         */
        public static final String PDOP = "pdop";

        /**
         * The GSA PROJECTION lists pdop, hdop, vdop, while ppm10xxData.setGSAData takes hdop,
         * vdop, pdop, so values must be passed by name, not copied in column order.
         */
        public static final String HDOP = "hdop";

        public static final String VDOP = "vdop";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                PDOP,
                HDOP,
                VDOP
        };
    }

    /**
     * NMEA GST metadata
     */
    public static final class DataGST {

        // MIME type for the content providers
        public static final String CONTENT_TYPE  = "vnd.android.cursor.item/de.pilablu.gst";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI =  Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI,"gst") ;

        /**
         * standard deviation of position
         */
        public static final String DEVIATION_POS = "dev_pos";

        /**
         * standard deviation of elevation
         */
        public static final String DEVIATION_ALT = "dev_alt";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                DEVIATION_POS,
                DEVIATION_ALT
        };
    }

    /**
     * NMEA RMC metadata
     */
    public static final class DataRMC {

        // MIME type for the content providers
        public static final String CONTENT_TYPE  = "vnd.android.cursor.item/de.pilablu.rmc";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI =  Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI,"rmc") ;

        /**
         * GPS coordinates
         */
        public static final String LATITUDE = "latitude";

        /**
         * Same names as the GGA columns; ppm10xxData keeps RMC positions in separate rmc fields.
         */
        public static final String LONGITUDE = "longitude";

        public static final String UTC_TIME = "utc_time";

        public static final String NAV_STATUS = "nav_status";

        public static final String SPEED = "speed";

        public static final String COURSE = "course";

        /**
         * The RMC PROJECTION order, time, status, latitude, longitude, speed, course, variation,
         * matches the parameter order of ppm10xxData.setRMCData.
         */
        public static final String VARIATION = "variation";

        /**
         * Table structure
         */
        public static final String[] PROJECTION= {
                UTC_TIME,
                NAV_STATUS,
                LATITUDE,
                LONGITUDE,
                SPEED,
                COURSE,
                VARIATION
        };
    }

    /**
     * PTL metadata
     */
    public static final class DataPTL {

        // MIME type for the content providers
        public static final String CONTENT_TYPE  = "vnd.android.cursor.item/de.pilablu.ptl";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI =  Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI,"ptl") ;

        /**
         * Coordinates
         */
        public static final String EASTING = "easting";

        public static final String NORTHING = "northing";

        /**
         * Height is in the PTL PROJECTION, but ppm10xxData.setPTLData takes no height, so that
         * value has no field there.
         */
        public static final String HEIGHT = "height";

        /**
         * RTCM correction
         */
        public static final String RTCM_FIX_OFF =   "FIX_OFF";
        /**
         * Text values declared for the rtcm_fix column, which RTCM_FIX below names.
         */
        public static final String RTCM_FIX_SYS =   "FIX_SYS";
        public static final String RTCM_FIX_XY =    "FIX_XY";
        public static final String RTCM_FIX_XYZ =   "FIX_XYZ";
        public static final String RTCM_FIX_Z =     "FIX_Z";

        public static final String RTCM_FIX = "rtcm_fix";

        public static final String TRANS_ERROR = "trans_error";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                EASTING,
                NORTHING,
                HEIGHT,
                RTCM_FIX,
                TRANS_ERROR
        };
    }

    /**
     * NTRIP RTCM metadata
     */
    @Deprecated
    public static final class DataRTCM
    {
        // MIME type for the content providers
        public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.rtcm";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI, "rtcm");

        /**
         * Corrections
         */
        public static final String NTRIP_CONNECTED = "ntrip_connected";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                NTRIP_CONNECTED
        };
    }

    /**
     * Device connection state; its ntrip_connected column has the same name as the one in the
     * deprecated DataRTCM, so a reader moving off DataRTCM keeps the column name and changes only
     * the URI.
     */
    public static final class DataStatus
    {
        // MIME type for the content providers
        public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.status";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI, "status");

        /**
         * GPS input types
         */
        public static final String GPS_ONBOARD =    "GPS_ONBOARD";
        /**
         * Text values declared for the input_type column.
         */
        public static final String GPS_USB =        "GPS_USB";
        public static final String GPS_BLUETOOTH =  "GPS_BLUETOOTH";
        public static final String GPS_SIMULATION = "GPS_SIMULATION";
        public static final String GPS_OFFLINE =    "GPS_OFFLINE";

        /**
         * DataPPMS4 names its input column input rather than input_type, so the two groups need
         * different column names for the input source.
         */
        public static final String INPUT_TYPE = "input_type";

        /**
         * Connections
         */
        public static final String DEV_CONNECTED = "dev_connected";
        /**
         * The status PROJECTION order, input type, device, NTRIP, RTCM processing, matches the
         * parameter order of ppm10xxData.setDeviceStatusData, whose second position is the
         * available byte; the three flag parameters there are bytes treated as true only when
         * equal to 1.
         */
        public static final String NTRIP_CONNECTED = "ntrip_connected";
        public static final String PROCESSING_RTCM = "processing_rtcm";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                INPUT_TYPE,
                DEV_CONNECTED,
                NTRIP_CONNECTED,
                PROCESSING_RTCM
        };
    }


    /**
     * Receiver hardware and software state; its PROJECTION order matches the parameter order of
     * ppm10xxData.setPPMS4Data, from available through fw_version.
     */
    public static final class DataPPMS4
    {

        // MIME type for the content providers
        public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.ppms4";

        // URI for the content-provider queries
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ppm10xxDataContract.CONTENT_URI, "ppms4");

        /**
         * Software
         */
        public static final String VERSION = "version";
        public static final String FW_VERSION = "fw_version";

        /**
         * Hardware
         */
        public static final String HW_VERSION = "hw_version";
        public static final String CPU_LOAD = "cpu_load";
        public static final String TEMPERATURE = "temperature";
        public static final String AVAILABLE = "available";

        /**
         * Tilt sensor
         */
        public static final String TLS_OFF = "OFF";
        /**
         * Text values declared for the tilt_status column.
         */
        public static final String TLS_POWERON = "POWERON";
        public static final String TLS_INITIALIZE = "INITIALIZE";
        public static final String TLS_ACTIVE = "ACTIVE";
        /**
         * TLS_INVALID and PWS_INVALID share the text "INVALID", so that value alone does not tell
         * tilt from power supply; the column name does.
         */
        public static final String TLS_INVALID = "INVALID";

        public static final String TILT_STATUS = "tilt_status";

        /**
         * Power supply
         */
        public static final String PWS_BATTERY = "BATTERY";
        /**
         * Text values declared for the power_supply column.
         */
        public static final String PWS_USB = "USB";
        public static final String PWS_ETHERNET = "ETHERNET";
        public static final String PWS_EXTERN = "EXTERN";
        public static final String PWS_INVALID = "INVALID";

        public static final String POWER_SUPPLY = "power_supply";
        public static final String BATTERY_CAPA = "battery_capa";


        /**
         * GPS input types
         */
        public static final String INPUT = "input";

        /**
         * Table structure
         */
        public static final String[] PROJECTION = {
                AVAILABLE,
                VERSION,
                INPUT,
                CPU_LOAD,
                TEMPERATURE,
                BATTERY_CAPA,
                POWER_SUPPLY,
                TILT_STATUS,
                HW_VERSION,
                FW_VERSION
        };
    }

}
