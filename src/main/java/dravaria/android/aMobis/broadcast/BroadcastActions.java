/*
 * Holds the vocabulary shared by MobisIntentSender and AppReceiver: the action strings the
 * receiver branches on, the keys for the data bundle, sender codes in the 100s and state codes
 * from 3 up. The state codes are private and reached through nested classes, one per kind of
 * event, so a handler writes names like BroadcastActions.Login.OK. Several groups reuse the same
 * numbers, so a state only has meaning together with its action. getStateName turns a code into a
 * label for logging.
 */
package dravaria.android.aMobis.broadcast;

public class BroadcastActions
{
	/**
	 * AppReceiver compares these with equals, so both sides must use exactly the same string;
	 * MobisIntentSender sets one of them on each intent it sends, and an intent with any other
	 * action reaches no handler.
	 */
	public static final String INTENT_GPS = "dravaria.intent.action.GPS";
	public static final String INTENT_BATTERY = "dravaria.intent.action.BATTERY";
	public static final String INTENT_SYNC = "dravaria.intent.action.SYNC";
	public static final String INTENT_MOBIS_SERVICE = "dravaria.intent.action.MOBISS";
	public static final String INTENT_LOGIN = "dravaria.intent.action.LOGIN";
	public static final String INTENT_LOGOUT = "dravaria.intent.action.LOGOUT";
	public static final String INTENT_LOGOUT_LOCAL = "dravaria.intent.action.LOGOUT_LOCAL";
	public static final String INTENT_TIME = "dravaria.intent.action.TIME";
	public static final String INTENT_PUSH = "dravaria.intent.action.PUSH";
	public static final String INTENT_PWCHANGE = "dravaria.intent.action.PWCHANGE";
	
	/**
	 * Keys for the data bundle. MobisIntentSender merges that bundle into the intent after writing
	 * "state" and "sState", so a data key equal to either of those would replace the state the
	 * receiver reads.
	 */
	public static final String EXTRA_SENDER = "SenderName";

	/**
	 * Keys for details a sender may attach to a state; AppReceiver doesn't read them itself but
	 * passes them on inside the extras bundle.
	 */
	public static final String EXTRA_WAS_INITIAL_SYNC = "WasInitialSync";
	public static final String EXTRA_ERRORCODE = "ErrorCode";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REQUIRED = "required";
	
	/**
	 * Further sync detail keys; like the others they only name entries in the bundle, and the type
	 * stored under each is whatever the sender put there.
	 */
	public static final String EXTRA_IS_CONTACT = "IsContact";
	public static final String EXTRA_SYNC_URL = "SyncUrl";
	public static final String EXTRA_SYNC_DURATION = "SyncDurationInSeconds";
	public static final String EXTRA_SYNC_PUBLICATION = "SyncPublication";
	
	/*
	 * Sender
	 */
	public static final int SYNC_MOSYS = 101;
	// 1xx
	public static final int SYNC_GPS = 102;
	/**
	 * Sender codes run from 101 to 108 and never overlap the state codes below, which stop at 62,
	 * so getStateName can label both kinds from one switch.
	 */
	public static final int SYNC_APPDATA = 103;
	public static final int LOGIN = 104;
	public static final int MOBIS_SERVICE = 105;
	public static final int GPS = 106;
	public static final int LOGOUT = 107;
	public static final int BATTERY = 108;
	
	// Global success and error codes
	private static final int GLOBAL_SYNC_OK = 3;
	/**
	 * State codes 3 to 62 stay private and are read through the nested group classes. Each is a
	 * compile-time constant, so the Java compiler copies the number into every class that uses it;
	 * a change here only takes effect once those classes are recompiled. This also lets handlers
	 * use the values as switch case labels.
	 */
	private static final int GLOBAL_SYNC_ERROR = 4;
	private static final int GLOBAL_SYNC_REQUIRED = 5;
	private static final int GLOBAL_SYNC_NEW_DATA_AVAILABLE = 6;
	private static final int GLOBAL_GPS_AVAILABLE = 7;
	private static final int GLOBAL_HTTP_ERROR = 8;
	private static final int GLOBAL_HTTP_TIMEOUT = 9;
	private static final int GLOBAL_HTTP_OK = 10;
	private static final int GLOBAL_LOGIN_OK = 11;
	private static final int GLOBAL_LOGIN_UPDATE = 12;
	private static final int GLOBAL_LOGIN_ERROR = 13;
	private static final int GLOBAL_HTTP_REQUEST_STARTED = 14; 
	private static final int GLOBAL_LOGIN_WRONG = 15;
	private static final int GLOBAL_GPS_TEMPORARY_UNAVAILABLE = 16;
	private static final int GLOBAL_GPS_DEACTIVATED = 17;
	private static final int GLOBAL_LOGIN_LOCAL_OK = 18;
	private static final int GLOBAL_SYNC_STARTED = 19;
	private static final int GLOBAL_LOGOUT_OK = 20;
	private static final int GLOBAL_LOGOUT_ERROR = 21;
	private static final int GLOBAL_PUSH_CONNECTED = 22;
	private static final int GLOBAL_PUSH_LOGGEDIN = 23;
	private static final int GLOBAL_PUSH_NEWMESSAGE = 24;
	private static final int GLOBAL_PUSH_ERROR = 25;
	private static final int GLOBAL_PUSH_LOGGEDOUT = 26;
	private static final int GLOBAL_PUSH_DISCONNECTED = 27;
	private static final int GLOBAL_BATTERY_LOW = 28;
	private static final int GLOBAL_BATTERY_FULL = 29;
	private static final int GLOBAL_BATTERY_1 = 30;  // notify if the battery level is below 80 percent of the maximum
	private static final int GLOBAL_BATTERY_2 = 31;  // notify if the battery level is below 60 percent of the maximum
	private static final int GLOBAL_BATTERY_3 = 32;  // notify if the battery level is below 40 percent of the max
	private static final int GLOBAL_GPS_NEWPOSITION = 33;
	private static final int GLOBAL_SYNC_TIMEOUT = 34;
	/**
	 * Codes 36 to 38 are the network availability states that MobisService exposes as
	 * HTTP_NOT_AVAILABLE, HTTP_AVAILABLE and HTTP_AIRPLANE_MODE.
	 */
	private static final int GLOBAL_HTTP_NOT_AVAILABLE = 36;
	private static final int GLOBAL_HTTP_AVAILABLE = 37;
	private static final int GLOBAL_HTTP_AIRPLANE_MODE = 38;
	private static final int GLOBAL_BATTERY_CHARGING = 39;
	private static final int GLOBAL_BATTERY_EMPTY = 40;
	private static final int GLOBAL_SYNC_INACTIVE = 41;
	private static final int GLOBAL_SYNC_PREPARE_UPLOAD_STARTED = 42;
	private static final int GLOBAL_SYNC_PREPARE_UPLOAD_FINISHED = 43;
	private static final int GLOBAL_SYNC_APPLY_DOWNLOAD_STARTED = 44;
	private static final int GLOBAL_SYNC_APPLY_DOWNLOAD_FINISHED = 45;
	private static final int GLOBAL_SYNC_ABORTED = 46;
	private static final int GLOBAL_LOGIN_FORCE_LOGOUT = 47;
	private static final int GLOBAL_TIME_DELTA_EXCEEDED = 48;
	private static final int GLOBAL_LOGIN_PASSWORD_EXPIRED = 49;
	private static final int GLOBAL_SYNC_REINIT = 50;
    /**
     * A new code needs a number that no other GLOBAL_ constant uses, and its own case in
     * getStateName; otherwise it is logged as "error not defined".
     */
    private static final int GLOBAL_DB_ENCRYPTION_STARTED = 51;
    private static final int GLOBAL_DB_ENCRYPTION_COMPLETED = 52;

    private static final int GLOBAL_LOGIN_UP_TO_DATE = 53;
    private static final int GLOBAL_LOGIN_FORCE_UPDATE = 54;

    private static final int GLOBAL_DEVICE_RESET = 55;

    private static final int GLOBAL_PWCHANGE_OK = 56;
    private static final int GLOBAL_PWCHANGE_NOK = 57;
    private static final int GLOBAL_PWCHANGE_ERROR = 58;

    private static final int GLOBAL_HTTP_PROTOCOL_ERROR = 59;

    /**
     * Exposed through SyncMosys as NEW_CONFIGURATION and MOREDATA, next to TABLECHANGED (62).
     */
    private static final int GLOBAL_SYNC_NEW_CONFIGURATION = 60;
    private static final int GLOBAL_SYNC_MOREDATA = 61;

    private static final int GLOBAL_SYNC_TABLECHANGED = 62;

    /**
     * Each nested group copies the private codes for one kind of event, so a handler names its
     * states through the group; for example, Gps.NEWPOSITION is 33. The groups are inner classes,
     * but they hold only static constants, so no instance is needed to read them.
     */
    public class Gps
	{
		public static final int NEWPOSITION = BroadcastActions.GLOBAL_GPS_NEWPOSITION;
		public static final int AVAILABLE = BroadcastActions.GLOBAL_GPS_AVAILABLE;
		public static final int DEACTIVATED = BroadcastActions.GLOBAL_GPS_DEACTIVATED;
		public static final int TEMPORARY_UNAVAILABLE = BroadcastActions.GLOBAL_GPS_TEMPORARY_UNAVAILABLE;
	}
	
	/**
	 * States for the service action: mostly HTTP outcomes, plus DEVICE_RESET with the value 55.
	 */
	public class MobisService
	{
		public static final int HTTP_OK = BroadcastActions.GLOBAL_HTTP_OK;
		public static final int HTTP_REQUEST_STARTED = BroadcastActions.GLOBAL_HTTP_REQUEST_STARTED;
		public static final int HTTP_TIMEOUT = BroadcastActions.GLOBAL_HTTP_TIMEOUT;
		public static final int HTTP_ERROR = BroadcastActions.GLOBAL_HTTP_ERROR;
		public static final int HTTP_NOT_AVAILABLE = BroadcastActions.GLOBAL_HTTP_NOT_AVAILABLE;
		public static final int HTTP_AVAILABLE = BroadcastActions.GLOBAL_HTTP_AVAILABLE;
		public static final int HTTP_AIRPLANE_MODE = BroadcastActions.GLOBAL_HTTP_AIRPLANE_MODE;
		public static final int HTTP_PROTOCOL_ERROR = BroadcastActions.GLOBAL_HTTP_PROTOCOL_ERROR;
		public static final int DEVICE_RESET = BroadcastActions.GLOBAL_DEVICE_RESET;
	}

	/**
	 * The widest sync group. STARTED, OK, ERROR and REQUIRED (19, 3, 4, 5) share their numbers
	 * with SyncAppData, SyncGps and Sync, so a sync state alone doesn't show which group it
	 * belongs to; AppReceiver also hands actionSync the sState extra.
	 */
	public class SyncMosys
	{
		public static final int STARTED = BroadcastActions.GLOBAL_SYNC_STARTED;
		public static final int OK = BroadcastActions.GLOBAL_SYNC_OK;
		public static final int ERROR = BroadcastActions.GLOBAL_SYNC_ERROR;
		public static final int REQUIRED = BroadcastActions.GLOBAL_SYNC_REQUIRED;
		public static final int NEWDATA = BroadcastActions.GLOBAL_SYNC_NEW_DATA_AVAILABLE;
		public static final int INACTIVE = BroadcastActions.GLOBAL_SYNC_INACTIVE;
		public static final int PREPARE_UPLOAD_STARTED = BroadcastActions.GLOBAL_SYNC_PREPARE_UPLOAD_STARTED;
		public static final int PREPARE_UPLOAD_FINISHED = BroadcastActions.GLOBAL_SYNC_PREPARE_UPLOAD_FINISHED;
		public static final int APPLY_DOWNLOAD_STARTED = BroadcastActions.GLOBAL_SYNC_APPLY_DOWNLOAD_STARTED;
		public static final int APPLY_DOWNLOAD_FINISHED = BroadcastActions.GLOBAL_SYNC_APPLY_DOWNLOAD_FINISHED;
		public static final int ABORTED = BroadcastActions.GLOBAL_SYNC_ABORTED;
		public static final int REINIT = BroadcastActions.GLOBAL_SYNC_REINIT;
		public static final int DB_ENCRYPTION_STARTED = BroadcastActions.GLOBAL_DB_ENCRYPTION_STARTED;
		public static final int DB_ENCRYPTION_COMPLETED = BroadcastActions.GLOBAL_DB_ENCRYPTION_COMPLETED;
		public static final int NEW_CONFIGURATION = BroadcastActions.GLOBAL_SYNC_NEW_CONFIGURATION;
        public static final int MOREDATA = BroadcastActions.GLOBAL_SYNC_MOREDATA;
        public static final int TABLECHANGED = BroadcastActions.GLOBAL_SYNC_TABLECHANGED;
    }

    // the AppData Sync
	public class SyncAppData
	{
		/**
		 * Unlike SyncMosys, this group has TIMEOUT (34), and it names the new-data state
		 * NEW_DATA_AVAILABLE instead of NEWDATA, though both are 6.
		 */
		public static final int STARTED = BroadcastActions.GLOBAL_SYNC_STARTED;
		public static final int OK = BroadcastActions.GLOBAL_SYNC_OK;
		public static final int ERROR = BroadcastActions.GLOBAL_SYNC_ERROR;
		public static final int REQUIRED = BroadcastActions.GLOBAL_SYNC_REQUIRED;
		public static final int NEW_DATA_AVAILABLE = BroadcastActions.GLOBAL_SYNC_NEW_DATA_AVAILABLE;
		public static final int TIMEOUT = BroadcastActions.GLOBAL_SYNC_TIMEOUT;
	}

	// Sync of the gps data
	public class SyncGps
	{
		/**
		 * Only the four codes that every sync group shares: 19, 3, 4 and 5.
		 */
		public static final int STARTED = BroadcastActions.GLOBAL_SYNC_STARTED;
		public static final int OK = BroadcastActions.GLOBAL_SYNC_OK;
		public static final int ERROR = BroadcastActions.GLOBAL_SYNC_ERROR;
		public static final int REQUIRED = BroadcastActions.GLOBAL_SYNC_REQUIRED;
	}

	/**
	 * The values here equal the like-named ones in SyncAppData; for example, Sync.OK,
	 * SyncAppData.OK and SyncGps.OK are all 3.
	 */
	public class Sync
	{
		public static final int STARTED = BroadcastActions.GLOBAL_SYNC_STARTED;
		public static final int OK = BroadcastActions.GLOBAL_SYNC_OK;
		public static final int ERROR = BroadcastActions.GLOBAL_SYNC_ERROR;
		public static final int REQUIRED = BroadcastActions.GLOBAL_SYNC_REQUIRED;
		public static final int TIMEOUT = BroadcastActions.GLOBAL_SYNC_TIMEOUT;
	}

	public class Battery
	{
		/**
		 * BATTERY_20, BATTERY_80, BATTERY_60 and BATTERY_40 map to 28, 30, 31 and 32, so
		 * getStateName logs them as BATTERY_LOW, BATTERY_1, BATTERY_2 and BATTERY_3 rather than by
		 * these names.
		 */
		public static final int BATTERY_20 = GLOBAL_BATTERY_LOW;  // notify if the battery level is below 20 percent of the max.
		public static final int BATTERY_FULL = BroadcastActions.GLOBAL_BATTERY_FULL;
		public static final int BATTERY_80 = GLOBAL_BATTERY_1;  // notify if the battery level is below 80 percent of the maximum
		public static final int BATTERY_60 = GLOBAL_BATTERY_2;  // notify if the battery level is below 60 percent of the maximum
		public static final int BATTERY_40 = GLOBAL_BATTERY_3;  // notify if the battery level is below 40 percent of the max
		public static final int BATTERY_CHARGING = GLOBAL_BATTERY_CHARGING;
		public static final int BATTERY_EMPTY = GLOBAL_BATTERY_EMPTY;
	}
	
	
	public class Logout
	{
		/**
		 * Logout results are 20 and 21; getStateName labels them LOGOUT_OK and LOGOUT_ERROR.
		 */
		public static final int OK = GLOBAL_LOGOUT_OK;
		public static final int ERROR = GLOBAL_LOGOUT_ERROR;
	}

	/**
	 * FORCE_LOGOUT (47) is logged by getStateName as "FORCE_LOGOUT", without the LOGIN_ prefix
	 * that the other login labels carry.
	 */
	public class Login
	{
		public static final int OK = GLOBAL_LOGIN_OK;
		public static final int LOCAL_OK = BroadcastActions.GLOBAL_LOGIN_LOCAL_OK;
		public static final int UPDATE = BroadcastActions.GLOBAL_LOGIN_UPDATE;
		public static final int ERROR = BroadcastActions.GLOBAL_LOGIN_ERROR;
		public static final int WRONG = BroadcastActions.GLOBAL_LOGIN_WRONG;
		public static final int FORCE_LOGOUT = BroadcastActions.GLOBAL_LOGIN_FORCE_LOGOUT;
		public static final int PASSWORD_EXPIRED = BroadcastActions.GLOBAL_LOGIN_PASSWORD_EXPIRED;
        public static final int UP_TO_DATE = BroadcastActions.GLOBAL_LOGIN_UP_TO_DATE;
        public static final int FORCE_UPDATE = BroadcastActions.GLOBAL_LOGIN_FORCE_UPDATE;
    }

	public class Push
	{
		/**
		 * Push states are the consecutive codes 22 to 27, from CONNECTED to DISCONNECTED.
		 */
		public static final int CONNECTED = BroadcastActions.GLOBAL_PUSH_CONNECTED;
		public static final int LOGGEDIN = BroadcastActions.GLOBAL_PUSH_LOGGEDIN;
		public static final int NEWMESSAGE = BroadcastActions.GLOBAL_PUSH_NEWMESSAGE;
		public static final int ERROR = BroadcastActions.GLOBAL_PUSH_ERROR;
		public static final int LOGGEDOUT = BroadcastActions.GLOBAL_PUSH_LOGGEDOUT;
		public static final int DISCONNECTED = BroadcastActions.GLOBAL_PUSH_DISCONNECTED;
	}

	public class TimeEvent
	{
		/**
		 * The only state defined for the time action, code 48, logged as TIME_DELTA_EXCEEDED.
		 */
		public static final int DELTA_EXCEEDED = BroadcastActions.GLOBAL_TIME_DELTA_EXCEEDED;
	}

    public class PWChange
    {
        /**
         * Password change states 56 to 58, logged as PWCHANGE_OK, PWCHANGE_NOK and PWCHANGE_ERROR.
         */
        public static final int PW_OK = BroadcastActions.GLOBAL_PWCHANGE_OK;
        public static final int PW_NOK = BroadcastActions.GLOBAL_PWCHANGE_NOK;
        public static final int PW_ERROR = BroadcastActions.GLOBAL_PWCHANGE_ERROR;
    }

	/**
	 * Maps a sender or state code to a label for logs. Labels mostly follow the GLOBAL_ constant
	 * name without that prefix, not the nested group names; for example, getStateName(30) returns
	 * "BATTERY_1". Any value without a case, such as -1 (AppReceiver's missing-state marker) or 0,
	 * gives "error not defined", so the result is never null.
	 */
	public static String getStateName(int state)
	{
		// This start value is always overwritten, because every case and the default assign s.
		String s = "";
		switch (state)
		{
			case SYNC_APPDATA:
				s = "SYNC_APPDATA";
				break;
			case SYNC_GPS:
				s = "SYNC_GPS";
				break;
			case SYNC_MOSYS:
			case LOGIN:
			case MOBIS_SERVICE:
			case GPS:
				s = "SYNC_MOSYS";
				break;
			// The private constants serve as case labels, so this switch compiles only while every
			// GLOBAL_ value stays distinct; Java rejects duplicate case labels.
			case GLOBAL_SYNC_OK:
				s = "SYNC_OK";
				break;
			case GLOBAL_SYNC_ERROR:
				s = "SYNC_ERROR";
				break;
			case GLOBAL_SYNC_REQUIRED:
				s = "SYNC_REQUIRED";
				break;
			case GLOBAL_SYNC_NEW_DATA_AVAILABLE:
				s = "SYNC_NEW_DATA_AVAILABLE";
				break;
			case GLOBAL_GPS_AVAILABLE:
				s = "GPS_AVAILABLE";
				break;
			case GLOBAL_HTTP_ERROR:
				s = "HTTP_ERROR";
				break;
			case GLOBAL_HTTP_TIMEOUT:
				s = "HTTP_TIMEOUT";
				break;
			case GLOBAL_HTTP_OK:
				s = "HTTP_OK";
				break;
			case GLOBAL_LOGIN_OK:
				s = "LOGIN_OK";
				break;
			case GLOBAL_LOGIN_UPDATE:
				s = "LOGIN_UPDATE";
				break;
			case GLOBAL_LOGIN_ERROR:
				s = "LOGIN_ERROR";
				break;
			case GLOBAL_HTTP_REQUEST_STARTED:
				s = "HTTP_REQUEST_STARTED";
				break;
			case GLOBAL_LOGIN_WRONG:
				s = "LOGIN_WRONG";
				break;
			case GLOBAL_GPS_TEMPORARY_UNAVAILABLE:
				s = "GPS_TEMPORARY_UNAVAILABLE";
				break;
			case GLOBAL_GPS_DEACTIVATED:
				s = "GPS_DEACTIVATED";
				break;
			case GLOBAL_LOGIN_LOCAL_OK:
				s = "LOGIN_LOCAL_OK";
				break;
			case GLOBAL_SYNC_STARTED:
				s = "SYNC_STARTED";
				break;
			case GLOBAL_LOGOUT_OK:
				s = "LOGOUT_OK";
				break;
			case GLOBAL_LOGOUT_ERROR:
				s = "LOGOUT_ERROR";
				break;
			case GLOBAL_PUSH_CONNECTED:
				s = "PUSH_CONNECTED";
				break;
			case GLOBAL_PUSH_LOGGEDIN:
				s = "PUSH_LOGGEDIN";
				break;
			case GLOBAL_PUSH_NEWMESSAGE:
				s = "PUSH_NEWMESSAGE";
				break;
			case GLOBAL_PUSH_ERROR:
				s = "PUSH_ERROR";
				break;
			case GLOBAL_PUSH_LOGGEDOUT:
				s = "PUSH_LOGGEDOUT";
				break;
			case GLOBAL_PUSH_DISCONNECTED:
				s = "PUSH_DISCONNECTED";
				break;
			case GLOBAL_BATTERY_LOW:
				s = "BATTERY_LOW";
				break;
			case GLOBAL_BATTERY_FULL:
				s = "BATTERY_FULL";
				break;
			case GLOBAL_BATTERY_1:
				s = "BATTERY_1";
				break;
			case GLOBAL_BATTERY_2:
				s = "BATTERY_2";
				break;
			case GLOBAL_BATTERY_3:
				s = "BATTERY_3";
				break;
			case GLOBAL_GPS_NEWPOSITION:
				s = "GPS_NEWPOSITION";
				break;
			case GLOBAL_SYNC_TIMEOUT:
				s = "SYNC_TIMEOUT";
				break;
			case GLOBAL_HTTP_NOT_AVAILABLE:
				s = "HTTP_NOT_AVAILABLE";
				break;
			case GLOBAL_HTTP_AVAILABLE:
				s = "HTTP_AVAILABLE";
				break;
			case GLOBAL_HTTP_AIRPLANE_MODE:
				s = "HTTP_AIRPLANE_MODE";
				break;
			case GLOBAL_BATTERY_CHARGING:
				s = "BATTERY_CHARGING";
				break;
			case GLOBAL_BATTERY_EMPTY:
				s = "BATTERY_EMPTY";
				break;
			case GLOBAL_SYNC_INACTIVE:
				s = "SYNC_INACTIVE";
				break;
			case GLOBAL_SYNC_PREPARE_UPLOAD_STARTED:
				s = "PREPARE_UPLOAD_STARTED";
				break;
			case GLOBAL_SYNC_PREPARE_UPLOAD_FINISHED:
				s = "PREPARE_UPLOAD_FINISHED";
				break;
			case GLOBAL_SYNC_APPLY_DOWNLOAD_STARTED:
				s = "APPLY_DOWNLOAD_STARTED";
				break;
			case GLOBAL_SYNC_APPLY_DOWNLOAD_FINISHED:
				s = "APPLY_DOWNLOAD_FINISHED";
				break;
			case GLOBAL_SYNC_ABORTED:
				s = "SYNC_ABORTED";
				break;
			case GLOBAL_LOGIN_FORCE_LOGOUT:
				s = "FORCE_LOGOUT";
				break;
			case GLOBAL_TIME_DELTA_EXCEEDED:
				s = "TIME_DELTA_EXCEEDED";
				break;
			case GLOBAL_LOGIN_PASSWORD_EXPIRED:
				s = "LOGIN_PASSWORD_EXPIRED";
				break;
			case GLOBAL_SYNC_REINIT:
				s = "SYNC_REINIT";
				break;
			case GLOBAL_DB_ENCRYPTION_STARTED:
				s = "DB_ENCRYPTION_STARTED";
				break;
			case GLOBAL_DB_ENCRYPTION_COMPLETED:
				s = "DB_ENCRYPTION_COMPLETED";
				break;
			case GLOBAL_LOGIN_UP_TO_DATE:
				s = "LOGIN_UP_TO_DATE";
				break;
			case GLOBAL_LOGIN_FORCE_UPDATE:
				s = "LOGIN_FORCE_UPDATE";
				break;
			case GLOBAL_DEVICE_RESET:
				s = "DEVICE_RESET";
				break;
			case GLOBAL_PWCHANGE_OK:
				s = "PWCHANGE_OK";
				break;
			case GLOBAL_PWCHANGE_NOK:
				s = "PWCHANGE_NOK";
				break;
			case GLOBAL_PWCHANGE_ERROR:
				s = "PWCHANGE_ERROR";
				break;
			case GLOBAL_HTTP_PROTOCOL_ERROR:
				s = "HTTP_PROTOCOL_ERROR";
				break;
			case GLOBAL_SYNC_NEW_CONFIGURATION:
				s = "SYNC_NEW_CONFIGURATION";
				break;
			case GLOBAL_SYNC_MOREDATA:
				s = "SYNC_MOREDATA";
				break;
            case GLOBAL_SYNC_TABLECHANGED:
                s = "SYNC_TABLECHANGED";
                break;
			// Reached by any code that has no case above, including negative values.
			default:
				s = "error not defined";
		}
		return s;
	}
}
