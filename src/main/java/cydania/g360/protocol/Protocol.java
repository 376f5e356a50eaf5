/*
 * Holds shared integer codes and string keys, plus one lookup that turns a numeric service
 * response code into display text. Every field is a public static final constant, so each value is
 * inlined wherever it is referenced, and changing one means recompiling its users. The integer
 * constants form families: request codes, form state modes, result codes, admin modes, close modes
 * and creation types. Their values overlap across families, so a bare number only has meaning with
 * its family. The string groups are bundle extra keys and option entry identifiers.
 * getResponseTextForCode is the only method.
 */
package cydania.g360.protocol;

import android.content.Context;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;

/**
 * all constants for result-codes, key-words, bundle-ids etc.
 */
public class Protocol
{
	/**
	 * Lower-case value, unlike most bundle keys below; string comparison is case-sensitive, so the
	 * exact spelling matters wherever this constant is matched.
	 */
	public final static String FROM_NOTIFICATION = "re_from_notify";

	/** all client-request-codes */
	public final static int REQUEST_MAP = 1;
	/**
	 * Request codes are pairwise distinct so that each identifies one request. The values 11, 14
	 * and 39 are skipped in this run. A new code should take an unused value, because a duplicate
	 * would make two requests indistinguishable.
	 */
	public final static int REQUEST_REPORT = 2;
	public final static int REQUEST_NAVI = 3;
	public final static int REQUEST_TASKEDIT = 4;
	public final static int REQUEST_CAMERACALL = 5;
	public final static int REQUEST_BARCODE_CALL = 6;
	public final static int REQUEST_BARCODE_INSTALL = 7;
	public final static int REQUEST_BARCODE_EXTERNAL = 8;
	public final static int REQUEST_NFCREAD_CALL = 9;
	public final static int REQUEST_NFCWRITE_CALL = 10;
	public final static int REQUEST_SENDMAIL = 12;
	public final static int REQUEST_ADDCONTACT = 13;
	public final static int REQUEST_FORM = 15;
	public final static int REQUEST_WEB = 16;
	public final static int REQUEST_APPSTORE_INSTALL = 17;
	public final static int REQUEST_SHOWFILE = 18;
	public final static int REQUEST_TASKPOOL = 19;
	public final static int REQUEST_SETTINGS = 20;
	public final static int REQUEST_STATE = 21;
	public final static int REQUEST_BLUETOOTH = 22;
	public final static int REQUEST_PHOTOEDIT = 23;
	public final static int REQUEST_CAMSCANNER = 24;
	public final static int REQUEST_DRIVER_BARCODE = 25;
	public final static int REQUEST_DRIVER_NFC = 26;
	public final static int REQUEST_BARCODE = 27;
	public final static int REQUEST_TOUR = 28;
	public final static int REQUEST_TOURONMAP = 29;
	/**
	 * Declared public static final rather than public final static; modifier order has no effect
	 * in Java, so these behave exactly like their neighbours.
	 */
	public static final int REQUEST_FORM_ONEXIT = 30;
	public static final int REQUEST_FORM_ONENTRY = 31;
	public final static int REQUEST_VIEW = 32;
	public final static int REQUEST_ARTICLEVIEW = 33;
	public final static int REQUEST_CHAT = 34;
	public final static int REQUEST_RESOURCE_BARCODE = 35;
	public final static int REQUEST_LOCATION_BARCODE = 36;
	public final static int REQUEST_UPDATE = 37;
	public final static int REQUEST_TASKS = 38;
	public final static int REQUEST_FORM_GEO = 40;
	public final static int REQUEST_TEST = 41;
	public final static int REQUEST_GAS_MEASUREMENT = 42;
	public final static int REQUEST_VIDEO_CAPTURE = 43;
	/**
	 * The highest value in this run is 44, while PROJECT_REQUEST_FORM sits apart at 155, so adding
	 * codes by simple increments stays clear of it for a long way.
	 */
	public final static int REQUEST_IMPORT_FILE = 44;
	
	//project
	public final static int PROJECT_REQUEST_FORM = 155;


	/** constants for the call of a form */
	public final static int STATEMODE_ONENTRY = 1;
	/**
	 * Form state modes run 1 to 3 with no 0, so an int read with a default of 0, such as
	 * Bundle.getInt on a missing key, matches none of them.
	 */
	public final static int STATEMODE_INSTATE = 2;
	public final static int STATEMODE_ONEXIT = 3;

	/** all result-codes */
	public final static int RESULT_EXIT = 0;
	/**
	 * Result codes run 0 to 21 without gaps. Android's Activity.RESULT_CANCELED is also 0, so
	 * RESULT_EXIT and a cancelled activity carry the same number when compared against one result
	 * value.
	 */
	public final static int RESULT_LOGOUT = 1;
	public final static int RESULT_NEXT = 2;
	public final static int RESULT_LAST = 3;
	public final static int RESULT_VALUES = 4;
	public final static int RESULT_CANCELSESSION = 5;
	public final static int RESULT_BACKTOSTATE = 6;
	/**
	 * This RESULT_OK is 7, not the framework's Activity.RESULT_OK of -1, so the two are not
	 * interchangeable.
	 */
	public final static int RESULT_OK = 7;
	public final static int RESULT_SHOWTASK = 8;
	public final static int RESULT_SHOWACTION = 9;
	public static final int RESULT_SHOWMAP = 10;
	public static final int RESULT_CANCLETASK = 11;
	public static final int RESULT_SHOWPOSONMAP = 12;
	public static final int RESULT_SHOWCALENDAR = 13;
	public static final int RESULT_SHOWALLPOSONMAP = 14;
	public static final int RESULT_SHWOTASKDETAILS = 15;
	public static final int RESULT_STARTNAVI = 16;
	public static final int RESULT_CANCLEONEXIT = 17;
	public static final int RESULT_SHOWREPORT = 18;
	public static final int RESULT_EDITTASK = 19;
	public static final int RESULT_CLEARDATA = 20;
	public static final int RESULT_UPDATE = 21;

	/** extras in a bundle */
	public final static String BUNDLE_MODE = "MODE";
	/**
	 * Field names do not always equal their values: BUNDLE_POS is "POSBUNDLE" and BUNDLE_PHOTO is
	 * "PHOTOBYTES". Go through the constant rather than typing the literal.
	 */
	public final static String BUNDLE_NEXTSTATE = "NEXTSTATE";
	public final static String BUNDLE_RESOLUTION = "RESOLUTION";
	public final static String BUNDLE_PLACE = "PLACE";
	public final static String BUNDLE_PROJECT = "PROJECT";
	public final static String BUNDLE_VEHICLE = "VEHICLE";
	public final static String BUNDLE_DATE = "DATE";
	public final static String BUNDLE_MODELID = "MODELID";
	public final static String BUNDLE_RESID = "RESID";
	public final static String BUNDLE_CONFIG_CHANGED = "CONFIG";
	public final static String BUNDLE_CONFIG_ACTIONBAR = "ACTIONBAR";
	public final static String BUNDLE_CONFIG_ROTATION = "ROTATION";
	public final static String BUNDLE_POS = "POSBUNDLE";
	public final static String BUNDLE_RES_POS_LINK = "RESOURCEPOSITIONLINK";
	public final static String BUNDLE_TASKQUICKMODE = "TASKQUICKMODE";
	public final static String BUNDLE_COMMENT = "COMMENT";
	public final static String BUNDLE_VALUE = "VALUE";
	public final static String BUNDLE_VALUEDESC = "VALUEDESCRIPTION";
	public final static String BUNDLE_EDITMODE = "EDITMODE";
	public final static String BUNDLE_NEWDATA = "NEWDATA";
	public static final String BUNDLE_PHOTO = "PHOTOBYTES";
	public static final String BUNDLE_CHECKLIST = "CHECKLIST";
	public static final String BUNDLE_GUID = "SINGLEGUID";
	public static final String BUNDLE_PHOTO_ID = "PHOTOID";
	public static final String BUNDLE_GPSSPEED = "GPSSPEED";
	public static final String BUNDLE_USER = "USER";
	/**
	 * The value "SHOWFINISHED" differs from the field name, so searching for "TOURMODE" as a
	 * literal finds nothing.
	 */
	public static final String BUNDLE_TOURMODE = "SHOWFINISHED";
	public static final String BUNDLE_MANDATORY = "MANDATORY";
	/**
	 * BUNDLE_STRUCT ("STRUCTVALUE") and BUNDLE_STRUCT_VALUE ("STRUCT_VALUE") differ only by an
	 * underscore and are two separate keys; a value stored under one is not found under the other.
	 */
	public static final String BUNDLE_STRUCT = "STRUCTVALUE";
	public static final String BUNDLE_STRUCT_VALUE = "STRUCT_VALUE";
	public static final String BUNDLE_ADDRESS = "ADDRESS";
	public static final String BUNDLE_MAP_LAT = "MAPLAT";
	public static final String BUNDLE_MAP_LONG = "MAPLONG";
	/**
	 * Named for GPS accuracy, but its value is "MAPACCURACY", in line with the map keys.
	 */
	public static final String BUNDLE_GPSACCURACY = "MAPACCURACY";
	public static final String BUNDLE_MAPMARKER = "MAPMARKER";
	public static final String BUNDLE_ENTITYBLOB = "ENTITYBLOB";
	public static final String BUNDLE_DOUBLE = "ADOUBLE";
	public static final String BUNDLE_MAPZOOM = "MAPZOOM";
	public static final String BUNDLE_MAPMODE = "MAPMODE";
	public static final String BUNDLE_MAPLOCKED = "MAPLOCKED";
	public static final String BUNDLE_INPUTMODE = "INPUTMODE";
	public static final String BUNDLE_ISONEXIT = "ISEXIT";
	public static final String BUNDLE_FORMS = "FORMS";
	public static final String BUNDLE_GUID_LIST = "GUIDLIST";
	public static final String BUNDLE_TEMP_VALUE = "TEMP_VAL";
	public static final String BUNDLE_PROJECT_FORM = "BUNDLE_PROJECT_FORM";
	public static final String BUNDLE_TASKID = "TASKID";
	/**
	 * These keys and CALLED_FOR_RESULT use lower-case values, unlike the upper-case style above.
	 * Every key in this group is still distinct.
	 */
	public static final String BUNDLE_RTK_REQUESTED = "rtk_requested";
	public static final String BUNDLE_MULTIPLE_LOGINS = "multi_logins";
	public static final String CALLED_FOR_RESULT = "called_4_result";

	/**
	 * Admin modes 0 to 4 share values with the close modes, result codes and creation types, so a
	 * stored int must be read back knowing which family it belongs to.
	 */
	public static final int ADMINMODE_NFC = 0;
	public static final int ADMINMODE_CLOSE = 1;
	public static final int ADMINMODE_MENU = 2;
	public static final int ADMINMODE_TIME = 3;
	public static final int ADMINMODE_SUPERUSER = 4;

	/**
	 * Close modes start at 0, so an uninitialised int field or a zero default equals
	 * CLOSE_MODE_CLOSE.
	 */
	public static final int CLOSE_MODE_CLOSE = 0;
	public static final int CLOSE_MODE_LOGOUT = 1;
	public static final int CLOSE_MODE_CHOOSE = 2;


	/** keys to identify the invoked options entries */
	public static final String ID_ABOUT = "id:about";
	/**
	 * Option identifiers share the "id:" prefix and are all distinct within this group. A new
	 * entry needs a new suffix, since equal strings could not be told apart by equals.
	 */
	public static final String ID_HELP_URL = "id:helpurl";
	public static final String ID_ABOUT_CAMERA_MEDIA = "id:aboutcameramedia";
	public static final String ID_SUGGEST_FEATURE_URL = "id:suggestfeatureurl";
	public static final String ID_ABOUT_LOCATION = "id:aboutlocation";
	public static final String ID_SYNC = "id:sync";
	public static final String ID_COLOR = "id:color";
	public static final String ID_RECORD = "id:record";
	public static final String ID_NMEA = "id:nmea";
	public static final String ID_NTRIP_PROFILES = "id:profiles";
	public static final String ID_MBTILES = "id:mbtiles";
	public static final String ID_MY_RES = "id:myres";
	public static final String ID_CALENDAR = "id:cal";
	public static final String ID_SORT_TIME = "id:time";
	public static final String ID_SORT_PRIO = "id:prio";
	public static final String ID_SORT_CHANGE = "id:change";
	public static final String ID_COMMENT = "id:comment";
	public static final String ID_INVOICE_REQ = "id:invoicereq";
	public static final String ID_INVOICE_REQ_STORNO = "id:invoicereqstorno";
	public static final String ID_CIRCLE = "id:circle";
	public static final String ID_LOCATION = "id:loc";
	/**
	 * These identifiers nest a second level, "id:dc:" then device then action, so the GPS and
	 * locator pairs differ only in their last segment.
	 */
	public static final String ID_DEVICE_CONNECTIVITY_GPS_CONNECT = "id:dc:GPS:connect";
	public static final String ID_DEVICE_CONNECTIVITY_GPS_DISCONNECT = "id:dc:GPS:disconnect";
	public static final String ID_DEVICE_CONNECTIVITY_LOCATOR_CONNECT = "id:dc:locator:connect";
	public static final String ID_DEVICE_CONNECTIVITY_LOCATOR_DISCONNECT = "id:dc:locator:disconnect";
	public static final String ID_SEARCH = "id:search";
	public static final String ID_FILTER = "id:filter";
	public static final String ID_POOL = "id:pool";
	public static final String ID_PHOTO = "id:photo";
	public static final String ID_VIDEO_IMPORT = "id:newvid";
	public static final String ID_VIDEO_REC = "id:videorec";
	public static final String ID_EDIT = "id:edit";
	public static final String ID_EDIT_BOK = "id:editbok";
	public static final String ID_ENTRY_HIST = "id:ehist";
	public static final String ID_REMOVE = "id:remove";
	public static final String ID_DETAILS = "id:details";
	public static final String ID_SHOW = "id:show";
	public static final String ID_SET = "id:set";
	public static final String ID_DAY = "id:day";
	public static final String ID_WEEK = "id:week";
	public static final String ID_MONTH = "id:month";
	public static final String ID_OPTIONS = "id:options";
	public static final String ID_ADMINMODUL = "id:adminmodul";
	public static final String ID_ADMIN = "id:admin";
	public static final String ID_BALANCE = "id:balance";
	public static final String ID_DOCS = "id:docs";
	public static final String ID_DOWNLOAD = "id:download";
	public static final String ID_UPDATE = "id:updt";
	public static final String ID_DOCS_ADD = "id:docsadd";
	public static final String ID_EMAIL = "id:email";
	public static final String ID_TEL_ADD = "id:telladd";
	public static final String ID_TESTS = "id:tests";
	public static final String ID_BARCODE = "id:barcode";
	public static final String ID_STRUCT_DELETE = "id:sdelete";
	public static final String ID_REPORT = "id:report";
	public static final String ID_CLOSE = "id:close";
	public static final String ID_MORE_DETAILS = "id:moredet";
	public static final String ID_MARK = "id:mark";
	public static final String ID_MOTO = "id:moto";
	public static final String ID_CHOOSE_PLACE = "id:chooseplace";
	public static final String ID_CHOOSE_EMPLOYEE = "id:choosema";
	public static final String ID_BLUETOOTH = "id:bluetooth";
	public static final String ID_BT_SETTINGS = "id:btsettings";
	public static final String ID_PRINT = "id:print";
	public static final String ID_BT_CONNECT = "id:btconnect";
	public static final String ID_LOGOUT = "id:logout";
	public static final String ID_NAVI = "id:navi";
	public static final String ID_NEW = "id:new";
	public static final String ID_CLEAR_APPDATA = "id:cappdata";
	public static final String ID_DUMP_DB = "id:dbdump";
	public static final String ID_CONNECT = "id:connect";
	public static final String ID_BACK = "id:back";
	public static final String ID_FORMS = "id:forms";
	public static final String ID_LIST = "id:list";
	/**
	 * The field name says NFC write, but the value is just "id:nfc".
	 */
	public static final String ID_NFC_WRITE = "id:nfc";
	public static final String ID_BT_CHECK = "id:btcheck";
	public static final String ID_CHANGE_PW = "id:changepw";
	public static final String ID_LABEL = "id:label";
	public static final String ID_TERMINAL = "id:terminal";
	public static final String ID_HAS_RECORD = "id:hasrec";
	public static final String ID_TASK_ACTION = "id:taskaction";
	/**
	 * The only identifier with an upper-case suffix; because equality is case-sensitive,
	 * "id:mosysinfo" would not match it.
	 */
	public static final String ID_MOSYSINFO = "id:MOSYSINFO";
	public static final String ID_TASK_CHANGE = "id:taskdur";
	public static final String ID_TASK_CANCEL = "id:taskcancel";
	public static final String ID_TASK_DELETE = "id:taskdel";
	public static final String ID_REPORT_REQ = "id:reqreport";
	public static final String ID_TASK_MOVE = "id:taskmove";
	public static final String ID_TASK_NEW = "id:tasknew";
	public static final String ID_TASK_EDIT = "id:taskedit";
	public static final String ID_PRINT_INVOICE = "id:invoiceprint";
	public static final String ID_FINISH_INVOICE = "id:invoicefinish";
	public static final String ID_TASK_FOLLOW = "id:taskfollow";
	public static final String ID_LATER ="id:later";
	public static final String ID_FINISH = "id:finish";
	public static final String ID_REPORT_AND_ISSUE = "id:reportandissue";
	public static final String ID_TASK_FIX = "id:taskfix";
	public static final String ID_GET_NEWS = "id:getnews";
	public static final String ID_CHAT = "id:chat";
	public static final String ID_PROJECT = "id:project";
	public static final String ID_RECORD_DATA = "id:recdata";
	public static final String ID_STOP = "id:stop";
	public static final String ID_CAM = "id:cam";
	public static final String ID_TASK_RUNNING = "id:taskrun";
	public static final String ID_INFO = "id:info";
	/**
	 * Its value has an underscore after "id" instead of the colon every other identifier here
	 * uses, so a test for the "id:" prefix does not match it.
	 */
	public static final String ID_TOURS = "id_tours";
	public static final String ID_POLICY = "id:policy";

	/**
	 * Codes 1, 2 and 3 each pass a string resource id with the given context to
	 * ActMoment.getCustomString. Every other value, including 0 and negatives, returns the fixed
	 * English literal "Unknown Code", which is not taken from resources. Example: 3 yields the
	 * SERVICE_EMPTY_CONTENT text, 4 yields "Unknown Code".
	 */
	public static String getResponseTextForCode(int responseCode, Context context)
	{
		// The branches test 2, then 1, then 3; the values are mutually exclusive, so this order
		// does not change any result.
		if (responseCode == 2)
		{
			return ActMoment.getCustomString(context, R.string.SERVICE_RESPONSE_ERROR);
		}
		else if (responseCode == 1)
		{
			// Code 1 uses the SERVICE_RESPONSE_UNKNOWN resource, which is separate from the
			// literal fallback for unlisted codes, so the two "unknown" cases can show different
			// text.
			return ActMoment.getCustomString(context, R.string.SERVICE_RESPONSE_UNKNOWN);
		}
		else if (responseCode == 3)
		{
			return ActMoment.getCustomString(context, R.string.SERVICE_EMPTY_CONTENT);
		}
		else
			return "Unknown Code";
	}

	/**
	 * Creation types run 0 to 2 and start at 0, so a zero value reads as CREATIONTYPE_WEB.
	 */
	public static final int CREATIONTYPE_WEB = 0;
	public static final int CREATIONTYPE_CIENT = 1;
	public static final int CREATIONTYPE_INTERFACE = 2;

}
