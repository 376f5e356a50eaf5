/*
 * Collects the app's shared values in one abstract holder with no logic or state. It holds integer
 * codes that tag messages reporting database, web, Bluetooth, file, request and map results;
 * integer ids for dialogs; string ids for menu entries; and map, zoom, preference, property and
 * event-name values. The static final primitive and String fields are compile-time constants, so
 * Java copies their values into every class that reads them, and changing one means recompiling
 * those classes. MESSAGE_ and DIALOG_ codes are separate number sets that reuse the same numbers,
 * so a bare value does not tell which set it belongs to.
 */
package cydania.g360.protocol;

/**
 * <b>Beschreibung:&nbsp;</b> alle benötigten Konstanten der Applikation<br>
 */
public abstract class Constants {

    /**
     * Timeout falls etwas auf einen Callback der Datenbank/Web wartet
     */
    public static final int MESSAGE_TIMEOUT = 1000;

    /**
     * Message codes run from 0 to 87 with gaps, plus 100 and 112. Two numbers are used twice: 46
     * and 66. Java rejects duplicate case constants, so one switch cannot list both codes of such
     * a pair.
     */
    public static final int MESSAGE_SYNC_DONE = 0;

    /**
     * Message von der Datenbank wenn der Request nach dem Update des CurrentModels abgearbeitet ist
     */
    public static final int MESSAGE_MODELS_PROCESSED = 1;

    /**
     * Message von der Datenbank wenn der Request nach dem Löschen des CurrentModels abgearbeitet ist
     */
    public static final int MESSAGE_CURRENTMODEL_DELETE = 2;

    /**
     * Message von der Datenbank wenn der Request nach dem Update des CurrentModels abgearbeitet ist
     */
    public static final int MESSAGE_CURRENTMODEL_UPDATE = 3;

    /**
     * Codes 0 to 8 cover the database, map, GPS, state and task callbacks in order; the Bluetooth
     * block continues at 9.
     */
    public static final int MESSAGE_DATALOADED = 4;

    /**
     * Message if Map stuff is finished
     */
    public static final int MESSAGE_MAP_CALCULATED = 5;

    /**
     * Message if decoded gps-data are read
     */
    public static final int MESSAGE_GPSDECODED = 6;

    /**
     * Message if a new state is finished
     */
    public static final int MESSAGE_STATERELOADED = 7;

    /**
     * Message by a BCAction if loaded data are read
     */
    public static final int MESSAGE_TASKNEWDATALOADED = 8;

    /**
     * Bluetooth codes 9 to 17 are consecutive, while locator-connected, disconnected and
     * GNSS-parsed sit outside that run at 112, 65 and 66.
     */
    public static final int MESSAGE_BT_STATE_CHANGE = 9;

    public static final int MESSAGE_BT_READ = 10;

    public static final int MESSAGE_BT_WRITE = 11;

    public static final int MESSAGE_BT_DEVICE_CONNECTED = 12;

    /**
     * 112 is 100 above MESSAGE_BT_DEVICE_CONNECTED (12), and no other message uses it.
     */
    public static final int MESSAGE_BT_LOCATOR_DEVICE_CONNECTED = 112;

    public static final int MESSAGE_BT_CONNECTION_FAILED = 13;

    public static final int MESSAGE_BT_CONNECTION_LOST = 14;

    public static final int MESSAGE_BT_DISCOVERY_STARTED = 15;

    public static final int MESSAGE_BT_DISCOVERY_FINISHED = 16;

    public static final int MESSAGE_BT_DEVICE_FOUND = 17;

    public static final int MESSAGE_BT_DEVICE_DISCONNECTED = 65;

    /**
     * Same value, 66, as MESSAGE_FILELOAD_CANCELED, so a receiver handed 66 must tell the two
     * apart some other way, such as which component sent it.
     */
    public static final int MESSAGE_BT_GNSS_PARSED = 66;

    /**
     * Message if a foreground-task detects new models
     */
    public static final int MESSAGE_NEWMODELS_RECEIVED = 18;

    /**
     * Message if a background-task finished processing new config
     */
    public static final int MESSAGE_CONFIG_PROCESSED = 19;

    /**
     * Message from config-Loader that a new config is under process
     */
    public static final int MESSAGE_CONFIG_UPDATE = 20;

    /**
     * Message from forms-Loader that the new forms are processed
     */
    public static final int MESSAGE_FORMS_PROCESSED = 21;

    /**
     * Message that new Forms are available
     */
    public static final int MESSAGE_FORMS_NEWFORMS = 22;

    /**
     * No GPS data available if camera is started
     */
    public static final int MESSAGE_GPS_NODATA = 23;

    /**
     * Message that the MOBIS Engine is connected
     */
    public static final int MESSAGE_MOBIS_CONNECTED = 24;

    /**
     * File codes 25 to 27 are consecutive, but canceled, requested and failed use 66, 67 and 40.
     */
    public static final int MESSAGE_FILERECEIVED = 25;

    public static final int MESSAGE_FILELOAD_STARTED = 26;

    public static final int MESSAGE_FILELOAD_DATAREAD = 27;

    /**
     * Shares 66 with MESSAGE_BT_GNSS_PARSED.
     */
    public static final int MESSAGE_FILELOAD_CANCELED = 66;

    public static final int MESSAGE_FILELOAD_REQUESTED = 67;

    /**
     * Most success and failure pairs sit side by side with OK one below FAILED, here 28 and 29,
     * and likewise 32/33, 69/70 and 86/87. This value is also the base of three DIALOG_ ids below.
     */
    public static final int MESSAGE_REPORTREQUEST_OK = 28;

    public static final int MESSAGE_REPORTREQUEST_FAILED = 29;

    public static final int MESSAGE_FILE_SHOWMENU = 30;

    public static final int MESSAGE_FILE_SAVE = 31;

    public static final int MESSAGE_VEHICLEREQUEST_OK = 32;

    public static final int MESSAGE_VEHICLEREQUEST_FAILED = 33;

    public static final int MESSAGE_OPENSTATEINFO_OK = 34;

    public static final int MESSAGE_OPENSTATEINFO_FAILED = 35;

    public static final int MESSAGE_CLOSESTATE_OK = 36;

    public static final int MESSAGE_CLOSESTATE_FAILED = 37;

    public static final int MESSAGE_IDENTIFIER_OK = 38;

    public static final int MESSAGE_IDENTIFIER_NOK = 39;

    public static final int MESSAGE_FILELOAD_FAILED = 40;

    public static final int MESSAGE_GEOCODING_FAILED = 41;

    /**
     * 46 is also MESSAGE_RESINFO_REQUEST_OK, and its failure code 41 is not adjacent, unlike the
     * other OK/FAILED pairs.
     */
    public static final int MESSAGE_GEOCODING_OK = 46;

    public static final int MESSAGE_GPSPOSITION = 42;

    public static final int MESSAGE_RESPOS_REQUEST_RESFOUND = 43;

    public static final int MESSAGE_RESPOS_REQUEST_NOK = 44;

    public static final int MESSAGE_RESPOS_REQUEST_NOPOS = 45;

    /**
     * Shares 46 with MESSAGE_GEOCODING_OK.
     */
    public static final int MESSAGE_RESINFO_REQUEST_OK = 46;

    public static final int MESSAGE_RESINFO_REQUEST_FAILED = 47;

    public static final int MESSAGE_CUSTOMERS_LOADED = 48;

    public static final int MESSAGE_GEOOBJECTS_LOADED = 49;

    public static final int MESSAGE_DRAWING_FINISHED = 50;

    public static final int MESSAGE_PLACES_LOADED = 51;

    public static final int MESSAGE_DO_REFRESH = 52;

    public static final int MESSAGE_UPDATE_FOOTER = 53;

    public static final int MESSAGE_UPDATE_BAR = 54;

    public static final int MESSAGE_BEFORE_CLUSTER_RENDERED = 55;

    public static final int MESSAGE_ON_CLUSTER_RENDERED = 56;

    /**
     * Set at 100, well apart from the related cluster codes 55 and 56.
     */
    public static final int MESSAGE_ON_CLUSTER_ITEM_RENDERED = 100;

    public static final int MESSAGE_RESGROUPINFO_REQUEST_OK = 57;

    public static final int MESSAGE_RESGROUPINFO_REQUEST_FAILED = 58;

    public static final int MESSAGE_FILE_DELETE = 60;

    public static final int MESSAGE_INVOICEREQUEST_OK = 69;

    public static final int MESSAGE_INVOICEREQUEST_FAILED = 70;

    public static final int MESSAGE_BT_DEVICE_PAIRED = 71;

    public static final int MESSAGE_DATA_PRINTED = 72;

    public static final int MESSAGE_PWCHANGEREQUEST_OK = 73;

    public static final int MESSAGE_PWCHANGEREQUEST_FAILED = 74;

    public static final int MESSAGE_PRINTER_STATE_READ = 75;

    public static final int MESSAGE_UNKNOWN_PRINTER = 76;

    /**
     * 80 and 81 follow the usual pattern of a code with its failure code one above.
     */
    public static final int MESSAGE_SYNC_NEEDED = 80;

    public static final int MESSAGE_SYNC_NEEDED_REQUEST_FAILED = 81;

    public static final int MESSAGE_CULTURESTRING_REQUEST_NEW = 82;

    public static final int MESSAGE_CULTURESTRING_REQUEST_PROCESSED = 83;

    public static final int MESSAGE_GEOPROJECTASSIGNMENT_REQUEST_OK = 84;

    public static final int MESSAGE_GEOPROJECTASSIGNMENT_REQUEST_FAILED = 85;

    public static final int MESSAGE_CLOUDSTORAGE_REQUEST_OK = 86;

    public static final int MESSAGE_CLOUDSTORAGE_REQUEST_FAILED = 87;

    /**
     * Dialog ids reuse message numbers (45 here equals MESSAGE_RESPOS_REQUEST_NOPOS). Within the
     * DIALOG_ set, every value, including the computed ones, is distinct.
     */
    public static final int DIALOG_ACTENTRIES = 45;

    public static final int DIALOG_ALLENTRIES = 77;

    public static final int DIALOG_NEWENTRY = 46;

    public static final int DIALOG_EDITENTRY = 47;

    /**
     * Input dialog ids 16 to 24 are consecutive; 25 is skipped before DIALOG_CONSTRAINT at 26.
     */
    public static final int DIALOG_BOOL = 16;

    public static final int DIALOG_STRING = 17;

    public static final int DIALOG_DATETIME = 18;

    public static final int DIALOG_LIST = 19;

    public static final int DIALOG_CHECKBOX = 20;

    public static final int DIALOG_INTEGER = 21;

    public static final int DIALOG_DECIMAL = 22;

    public static final int DIALOG_DURATION = 23;

    public static final int DIALOG_SIGNATURE = 24;

    public static final int DIALOG_CONSTRAINT = 26;

    public static final int DIALOG_TEXTBLOCKS = 27;

    public static final int DIALOG_REFDETAILS = 29;

    public static final int DIALOG_CHANGESIGNNAME = 28;

    public static final int DIALOG_BARCODE = 62;

    /**
     * Derived from a message code: 28 + 16 = 44. Changing MESSAGE_REPORTREQUEST_OK moves this id
     * and the two others built on it.
     */
    public static final int DIALOG_TASKACTIVITIES = MESSAGE_REPORTREQUEST_OK + 16;

    /**
     * 28 + 89 = 117.
     */
    public static final int DIALOG_PHOTO = MESSAGE_REPORTREQUEST_OK + 89;

    public static final int DIALOG_AUDIO = 110;

    /**
     * 28 + 90 = 118, one above DIALOG_PHOTO.
     */
    public static final int DIALOG_PHONE = MESSAGE_REPORTREQUEST_OK + 90;

    /**
     * Dialog for printer selection and other print options
     */
    public static final int DIALOG_PRINT = 99;

    public static final int DIALOG_FILTERSINGLETASK = 9;

    public static final int DIALOG_FILTERALLTASKS = 8;

    public static final int DIALOG_NFC = 69;

    public static final int DIALOG_NO_GPS = 81;

    public static final int DIALOG_PLACEFOUND = 122;

    public static final int DIALOG_NFC_SHOWINPUT = 80;

    public static final int DIALOG_NFCWRONGDATA = 87;

    public static final int DIALOG_TASKSEARCH = 51;

    public static final int DIALOG_NEWACTIVITY = 76;

    public static final int DIALOG_FILTERQUERYALL = 52;

    public static final int DIALOG_CHECKLISTINFO = 75;

    public static final int DIALOG_CHECKLISTADDITEM = 90;

    public static final int DIALOG_CHECKLISTCANCEL = 85;

    public static final int DIALOG_CHECKLISTVIEW = 98;

    public static final int DIALOG_CHECKLISTOPTIONS = 92;

    public static final int DIALOG_CHECKLISTREMOVE = 91;

    public static final int DIALOG_CHECKLISTMEASURE = 84;

    /**
     * Menu ids are the strings "0" to "15" rather than ints, so they are matched as strings, for
     * example with equals, not as numbers.
     */
    public static final String MENU_BACK = "0";
    public static final String MENU_GPS = "1";
    public static final String MENU_MANUAL = "2";
    public static final String MENU_DELETE = "3";
    public static final String MENU_NEW_OBJECT_ON_POINT = "4";
    public static final String MENU_NEW_POINT = "5";
    public static final String MENU_REOPEN = "6";
    public static final String MENU_NEW = "7";
    public static final String MENU_INFO = "8";
    public static final String MENU_EDIT = "9";
    public static final String MENU_X = "10";
    public static final String MENU_Y = "11";
    public static final String MENU_DELETE_POINT = "12";
    public static final String MENU_MAP = "13";
    public static final String MENU_MOVE_POINT = "14";
    public static final String MENU_LINK = "15";

    /**
     * Erdradius in Metern
     */
    public static final int EARTH_RADIUS = 6378137;

    /**
     * Zoom level used to display a single point
     */
    public static final float INITIAL_ZOOM_LEVEL_SINGLE_POINT = 15.0f;

    /**
     * Preference key for the initial zoom level.
     */
    public static final String PREF_INITIAL_ZOOM = "initial_zoom";

    /**
     * 130 and 131 match no DIALOG_ id.
     */
    public static final int MAP_CENTER_AND_ZOOM_IN = 130;
    public static final int MAP_CENTER_AND_ZOOM_OUT = 131;

    /**
     * Map dialogs use 200 to 203, above every other dialog id; the next highest is
     * DIALOG_PLACEFOUND at 122.
     */
    public static final int DIALOG_MAPFILTER = 200;

    public static final int DIALOG_WAIT = 202;
    public static final int DIALOG_TASKDETAILS = 201;
    public static final int DIALOG_MAPITEMMENU = 203;

    /**
     * name of the property inside MoBIS that contains the current basemap publication name
     */
    public static final String MOBIS_PROPERTY_BASEMAP_PUB = "GeoBaseMapPublicationName";

    public static final float BUTTON_DIP = 10.0f;

    /**
     * Unlike the fields above, these event names are static but not final, so they are not
     * compile-time constants. Each read fetches the current value, and any class can reassign one,
     * changing what every later reader sees.
     */
    public static String LOGIN_EVENT = "login";
    public static String MOSYS_SYNC_EVENT = "mosys_sync";
    public static String CREATE_FEATURE_EVENT = "create_feature";
    public static String CREATE_PHOTO_EVENT = "create_photo";
    public static String COMPLETE_FORM_EVENT = "complete_form";
    public static String COMPLETE_TASK_EVENT = "complete_task";

    /**
     * package of the printer sharing app PrinterShare
     */
    public static final String PRINTER_SHARE_PACKAGE = "com.dynamixsoftware.printershare";

}
