/*
 * Loads the app's settings from two XML sources into shared preferences and exposes them for admin
 * editing. initConfig first writes every default from the bundled asset, which readClientSettings
 * parses into Groups of typed Settings cached in defaultConfig. It then overlays values from a
 * downloaded copy in the app's files directory, parsed by readWebConfig and readGroup, typing each
 * web value by the default setting with the same group and key. Last it forces a few fixed values
 * and commits once. defaultConfig is the state everything shares: the public instance methods load
 * it lazily before use, and the private lookups rely on that load having already happened. Static
 * helpers check stored module switches and map the stored time format to a mode number.
 */
package cydania.g360.config;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.util.Xml;

import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.value.Item;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance keeps its own Context and cached defaults. The asset is parsed at most once per
 * instance, even when that parse fails and leaves an empty map behind, because only a null
 * defaultConfig triggers a load.
 */
public class MomentConfig {

	public static final String TAG = "CONFIG";

	public static final String DEFAULT_LOCALE = "de";

	/**
	 * Used for asset access, the files directory and preference reads and writes by the instance
	 * methods. initAdminMode is the exception: it opens its editor on the context it is passed,
	 * although the defaults it reads are still loaded through this field.
	 */
	private Context context;

	/**
	 * Default settings from the asset, keyed by group name. It stays null until the first lazy
	 * load and is never reset afterwards. It supplies the type for web values in setPrefValue, the
	 * lookups in getDefaultSetting and the item lists in getSettingsForGroup.
	 */
	private Map<String, Group> defaultConfig;

	/**
	 * A named bucket of settings. The settings list stays null until the first addSetting call, so
	 * a group built with the one-argument constructor from an element with no children keeps a
	 * null list.
	 */
	private class Group {

		Group(String name) {
			this.name = name;
		}

		Group(String name, Setting setting) {
			this.name = name;
			addSetting(setting);
		}

		public void setSettings(List<Setting> settings) {
			this.settings = settings;
		}

		/**
		 * Creates the list on first use and appends in call order. Duplicate keys are kept, and
		 * getDefaultSetting later returns the first one with a given key.
		 */
		void addSetting(Setting setting) {
			if (this.settings == null) {
				this.settings = new ArrayList<MomentConfig.Setting>();
			}
			this.settings.add(setting);
		}

		String name;
		List<Setting> settings;
	}

	/**
	 * One setting entry. For defaults, value holds the DefaultValue attribute and the other fields
	 * come from the remaining attributes. For web entries only group, key and value are filled in,
	 * so type stays null there.
	 */
	private class Setting {

		public Setting(String group, String key, String defaultValue) {
			this.group = group;
			this.key = key;
			this.value = defaultValue;
		}

		/**
		 * Maps the Type attribute case-insensitively, so 'Bool' and 'BOOL' both become
		 * boolean.class. Any other text leaves type null. setPrefValue then writes nothing for
		 * such a setting, and addGroupSettingsToItemList adds its item without a stored value.
		 */
		public void setType(String type) {
			if (type.equalsIgnoreCase("string")) {
				this.type = String.class;
			}
			else if (type.equalsIgnoreCase("int")) {
				this.type = int.class;
			}
			else if (type.equalsIgnoreCase("bool")) {
				this.type = boolean.class;
			}

		}

		String group;
		String key;
		/**
		 * Raw text from the XML. It is converted to boolean or int only when setPrefValue writes
		 * it to the editor.
		 */
		String value;
		String comment;
		String desc;
		Class<?> type;
		boolean usesRole;
		/**
		 * Marks the settings that initAdminMode switches. getSettingsForGroup exposes this flag as
		 * the hidden boolean of each item.
		 */
		boolean isRight;
		/**
		 * Inverts the admin value: initAdminMode writes !isAdminRevert, so true here means admin
		 * mode stores false for that right.
		 */
		boolean isAdminRevert;
	}

	/**
	 * Group names as they appear in the Group attribute of the default settings and as element
	 * names in the web file. getSettingsForGroup compares against these exact strings and merges
	 * several of them into one list.
	 */
	public static final String GROUP_GENEREL = "GENERAL";
	public static final String GROUP_FORM = "FORMHANDLING";
	public static final String GROUP_CYDANIA = "CYDANIA";
	public static final String GROUP_TIMERECORDING = "STATEHANDLING";
	public static final String GROUP_TASKHANDLING = "TASKHANDLING";
	public static final String GROUP_TOUR = "TOUR";
	public static final String GROUP_PROJECT = "PROJECTTIME";
	public static final String GROUP_TASK_EDIT = "TASKEDIT";
	public static final String GROUP_TASKPOOL = "TASKPOOL";
	public static final String GROUP_TASK_ACTIVITIES = "TASKACTIVITY";
	public static final String GROUP_RESOURCETRACKING = "RESOURCETRACKING";
	public static final String GROUP_DRIVING = "DRIVING";
	public static final String GROUP_PLACE = "PLACE";
	public static final String GROUP_CHAT = "CHAT";
	public static final String GROUP_NOTIFICATIONS = "NOTIFICATIONS";
	public static final String GROUP_MAPS = "MAPS";
	public static final String GROUP_DOCUMENTS = "DOCUMENTS";

	/**
	 * Each KEY_ value serves as a preference key. When it also matches a Key attribute in the
	 * asset, or a child element name in the web file, setPrefValue writes under it, so changing
	 * the string detaches the code from stored and configured values.
	 */
	public static final String KEY_GEO_SPEED_LIMIT_LOCAL = "GEO_SPEED_LIMIT_LOCAL";

	public static final String KEY_GEO_LOG_DEVICEINPUT = "GEO_LOG_DEVICEINPUT";

	public static final String KEY_NOTIFICATION_SOUND = "GENERAL_NOTIFICATIONSOUND";
	public static final String KEY_GENERAL_HELPFAQURL = "GENERAL_HELP_FAQ_URL";
	public static final String KEY_GENERAL_HELPSUGGESTURL = "GENERAL_HELP_SUGGEST_URL";
	public static final String KEY_GENERAL_CONTACT_PUBNAME = "GENERAL_CONTACT_PUBNAME";
	public static final String KEY_GENERAL_ALLOW_DELETE_APPDATA = "GENERAL_ALLOW_DELETE_APPDATA";
	public static final String KEY_GENERAL_DISABLE_AUTOUPDATE = "GENERAL_DISABLE_AUTOUPDATE";
	public static final String KEY_GPS_ALWAYS_ON = "GENERAL_GPSALWAYSON";
	public static final String KEY_GENERAL_ALLOW_CLOSE = "GENERAL_ALLOW_CLOSE";
	public static final String KEY_GENERAL_STATISTIC_LOG = "GENERAL_STATISTIC_LOG";
	public static final String KEY_GENERAL_SUPPORTMAIL = "GENERAL_SUPPORTMAIL";
	public static final String KEY_GENERAL_INFOLINK = "GENERAL_INFOLINK";
	public static final String KEY_GENERAL_COPYRIGHT = "GENERAL_COPYRIGHT";
	public static final String KEY_GENERAL_MAX_INACTIVTY = "GENERAL_MAX_INACTIVTY";
	public static final String KEY_GENERAL_TEAM_MAX_INACTIVITY = "GENERAL_TEAM_MAX_INACTIVITY";
	public static final String KEY_GENERAL_PASSWORD_HIDE = "GENERAL_PASSWORD_HIDE";
	public static final String KEY_GENERAL_SHOWLOGO = "GENERAL_SHOWLOGO";
	public static final String KEY_GENERAL_SHOW_MENU = "GENERAL_SHOW_MENU";
	public static final String KEY_GENERAL_ALLOWWRITENFC = "GENERAL_ALLOWWRITENFC";
	public static final String KEY_GENERAL_LOGIN_MODE = "GENERAL_LOGIN_MODE";
	public static final String KEY_GENERAL_ORIENTATION_MODE = "GENERAL_ORIENTATION_MODE";
	public static final String KEY_GENERAL_QUICK_LOGOUT = "GENERAL_QUICK_LOGOUT";
	public static final String KEY_GENERAL_MENU_ALIGN_TOP = "GENERAL_MENU_ALIGN_TOP";
	public static final String KEY_GENERAL_ADMIN_PW = "GENERAL_ADMIN_PW";
	public static final String KEY_ALLOW_NEWQUICKTASK = "ALLOW_NEWQUICKTASK";
	public static final String KEY_ALLOW_NEWTASK_TO_GEOOBJECT = "ALLOW_NEWTASK_TO_GEOOBJECT";
	public static final String KEY_CHOOSE_COSTRESOURCE = "CHOOSE_COSTRESOURCE";
	public static final String KEY_CHOOSE_PROJECT_TO_TASK = "CHOOSE_PROJECT_TO_TASK";

	public static final String KEY_ALLOW_NEW_TASK = "ALLOW_NEW_TASK";
	public static final String KEY_ALLOW_NEW_TASK_PAST_DATE = "ALLOW_NEW_TASK_PAST_DATE";
	public static final String KEY_ALLOW_NEW_DATA_REMINDER = "ALLOW_NEW_DATA_REMINDER";

	public static final String KEY_ALLOWSTATECHANGE = "ALLOWSTATECHANGE";
	public static final String KEY_GENERAL_ALLOW_STATUS_ACTIONS = "GENERAL_ALLOW_STATUS_ACTIONS";
	public static final String KEY_GENERAL_ALLOW_URLCLICK = "GENERAL_ALLOW_URLCLICK";
	public static final String KEY_MODULE_TIME4TEAMS_ACTIVE = "MODULE_TIME4TEAMS_ACTIVE";
	public static final String KEY_MODULE_DRIVING_ACTIVE = "MODULE_DRIVING_ACTIVE";
	public static final String KEY_MODULE_TIMERECORDING_ACTIVE = "MODULE_TIMERECORDING_ACTIVE";
	public static final String KEY_MODULE_TOUR_ACTIVE = "MODULE_TOUR_ACTIVE";
	public static final String KEY_MODULE_TASK_ACTIVE = "MODULE_TASK_ACTIVE";
	public static final String KEY_MODULE_PROJECTTIME_ACTIVE = "MODULE_PROJECTTIME_ACTIVE";
	public static final String KEY_MODULE_FORM4TEAMS_ACTIVE = "MODULE_FORM4TEAMS_ACTIVE";
	public static final String KEY_MODULE_FORMS_ACTIVE = "MODULE_FORMS_ACTIVE";
	public static final String KEY_MODULE_POOL_ACTIVE = "MODULE_POOL_ACTIVE";
	public static final String KEY_MODULE_CHAT_ACTIVE = "MODULE_CHAT_ACTIVE";

	public static final String KEY_MODULE_PLACES = "MODULE_PLACES";

	public static final String KEY_MODULE_MAPS = "MODULE_MAPS";
	public static final String KEY_MODULE_DOCUMENTS = "MODULE_DOCUMENTS";

	public static final String KEY_MODULE_EXTERNAL_STORAGE = "MODULE_EXTERNAL_STORAGE";
	public static final String KEY_MODULE_RES_TRACKING = "MODULE_RESOURCETRACKING";

	public static final String KEY_MODULE_CYDANIA = "MODULE_CYDANIA";

	public static final String KEY_MAP_ALLOW_ROUTE = "MAP_ALLOW_ROUTE";
	public static final String KEY_MAP_HASFAVORITES = "MAP_HASFAVORITES";
	public static final String KEY_MAP_TYPES = "MAP_TYPES";

	public static final String KEY_DOCS_ACTIVE = "DOCS_ACTIVE";

	public static final String KEY_PROJECTTIME_TIMEINTERVAL = "PROJECTTIME_TIMEINTERVAL";
	public static final String KEY_PROJECTTIME_TIMEINDUSTRIAL = "PROJECTTIME_TIMEINDUSTRIAL";
	public static final String KEY_PROJECTTIME_TASKSLOTRECORDING = "PROJECTTIME_TASKSLOTRECORDING";
	public static final String KEY_PROJECTTIME_TASKSLOTACTIVITIES = "PROJECTTIME_TASKSLOTACTIVITIES";// projecttime
	public static final String KEY_PROJECTTIME_INTIMERECORDING = "PROJECTTIME_INTIMERECORDING";
	public static final String KEY_PROJECTTIME_CHOOSEMA = "PROJECTTIME_CHOOSEMA";
	public static final String KEY_PROJECTTIME_REPORTDAYS = "PROJECTTIME_REPORTDAYS";
	public static final String KEY_PROJECTTIME_MAXHOURS = "PROJECTTIME_MAXHOURS";
	public static final String KEY_PROJECTTIME_CHOOSEPROJECT = "PROJECTTIME_CHOOSEPROJECT";
	public static final String KEY_PROJECTTIME_ALLOW_REPORT = "PROJECTTIME_ALLOW_REPORT";
	public static final String KEY_PROJECTTIME_CHOOSEACTIVITY = "PROJECTTIME_CHOOSEACTIVITY";
	public static final String KEY_PROJECTTIME_CHOOSETASKSLOT = "PROJECTTIME_CHOOSETASKSLOT";
	public static final String KEY_PROJECTTIME_IMPUTMODE = "PROJECTTIME_IMPUTMODE";
	public static final String KEY_PROJECTTIME_RECORDFROM = "PROJECTTIME_RECORDFROM";
	public static final String KEY_PROJECTTIME_MULTIUSER = "PROJECTTIME_MULTIUSER";

	public static final String KEY_SHOW_OTHERS = "SHOW_SURROUNDING_OBJECTS";

	public static final String KEY_CHAT_GROUPCHAT_ACTIVE = "CHAT_GROUPCHAT_ACTIVE";
	public static final String KEY_CHAT_ALL_USERS = "CHAT_ALL_USERS";
	public static final String KEY_CHAT_POSITION_ACTIVE = "CHAT_POSITION_ACTIVE";
	public static final String KEY_PROJECT_AS_DEFAULT = "PROJECT_AS_DEFAULT";
	public static final String KEY_TASK_FILTER_TASK_TYP = "TASK_FILTER_TASK_TYP";

	public static final String KEY_ALLOW_CHANGE_PASSWORD = "ALLOW_CHANGE_PASSWORD";
	public static final String KEY_REQUIRE_PLANNING_COMMENT = "REQUIRE_PLANNING_COMMENT";
	public static final String KEY_TASK_ALLOW_RESET = "TASK_ALLOW_RESET";
	public static final String KEY_GENERAL_BACKGROUND_SYNC_CHECK = "GENERAL_BACKGROUND_SYNC_CHECK";
	public static final String KEY_CHECK_BACKGROUND_CONNECTION = "CHECK_BACKGROUND_CONNECTION";

	public static final String KEY_USERCHECKONEXIT = "STATE_USERCHECKONEXIT";
	public static final String KEY_STATE_CHANGECHECK = "STATE_CHANGECHECK";
	public static final String KEY_STATE_ONFINISH_TASKCHECK = "STATE_ONFINISH_TASKCHECK";
	public static final String KEY_STATEMAXDURATION = "STATE_MAXDURATION";
	public static final String KEY_STATE_TIMEHEADER = "STATE_TIMEHEADER";
	public static final String KEY_STATE_TIMESTRINGS = "STATE_TIMESTRINGS";
	public static final String KEY_ENABLE_REPORT_TIMERECORDING = "ENABLE_REPORT_TIMERECORDING";
	public static final String KEY_TIME_RECORDING_ALLOW_QUICKBOOKING = "TIME_RECORDING_ALLOW_QUICKBOOKING";
	public static final String KEY_TIME_RECORDING_ALLOW_MANUAL = "TIME_RECORDING_ALLOW_MANUAL";
	public static final String KEY_TIME_RECORDING_HIDE_INFO_COUNTDOWN = "TIME_RECORDING_HIDE_INFO_COUNTDOWN";
	public static final String KEY_TIME_RECORDING_EXTERNAL_MODE = "TIME_RECORDING_EXTERNAL_MODE";
	public static final String KEY_TIME_RECORDING_COUNT_ALL_IN_MODUL = "TIME_RECORDING_COUNT_ALL_IN_MODUL";
	public static final String KEY_TIME_RECORDING_HIDE_MODULE = "TIME_RECORDING_HIDE_MODULE";
	public static final String KEY_TIME_RECORDING_ADMIN_EDIT = "TIME_RECORDING_ADMIN_EDIT";
	public static final String KEY_TIME_RECORDING_STATESERVICE_AUTOCLOSE = "TIME_RECORDING_STATESERVICE_AUTOCLOSE";
	public static final String KEY_TIME_RECORDING_SHOWACTIVE = "TIME_RECORDING_SHOWACTIVE";
	public static final String KEY_TIME_RECORDING_EDIT_ENDTIME_ON_LONGSTATE = "TIME_RECORDING_EDIT_ENDTIME_ON_LONGSTATE";
	public static final String KEY_ENABLE_CHAT_DELETION = "ENABLE_CHAT_DELETION";

	public static final String KEY_TASK_HASRUNNING = "TASK_HASRUNNING";
	public static final String KEY_TASK_HASARTICLES = "TASK_HASARTICLES";
	public static final String KEY_TASK_MORETASKCHECK = "TASK_MORETASKCHECK";
	public static final String KEY_TASK_ACT_SORTTYPE = "TASKACTIVITY_SORTTYPE";
	public static final String KEY_TASK_ACTALLOWFINISH = "TASKACTIVITY_ALLOWFINISH";
	public static final String KEY_TASK_FORMEDITONACTIVE = "TASK_FORMEDITONACTIVE";
	public static final String KEY_TASK_FORMEDITONFINISHED = "TASK_FORMEDITONFINISHED";
	public static final String KEY_TASK_SHOWFIX = "TASK_SHOWFIX";
	public static final String KEY_TASK_HASACTIVITY = "TASKACTIVITY_ACTIVE";
	public static final String KEY_TASK_ACTSHOWINSTATE = "TASK_ACTSHOWINSTATE";
	public static final String KEY_TASK_EDITONRUNNING = "TASK_EDITONRUNNING";
	public static final String KEY_TASK_HASFILES = "TASK_HASFILES";
	public static final String KEY_TASK_RUNINFO = "TASK_RUNINFO";
	public static final String KEY_TASK_STARTWITHTIMERECORDING = "TASK_STARTWITHTIMERECORDING";
	public static final String KEY_TASK_STARTWITH_DRIVERACTIVE = "TASK_STARTWITH_DRIVERACTIVE";
	public static final String KEY_TASK_ALLOW_ADDFILES = "TASK_ALLOW_ADDFILES";
	public static final String KEY_TASK_ALLOW_ADD_VIDEO = "TASK_ALLOW_ADD_VIDEO";
	public static final String KEY_TASK_ALLOWFILTER = "TASK_ALLOWFILTER";
	public static final String KEY_TASK_ACTSHOWMODE = "TASKACTIVITY_SHOWMODE";
	public static final String KEY_TASK_ACTSHOWFINISHED = "TASKACTIVITY_SHOWFINISHED";// task
	public static final String KEY_TASK_ACT_CREATE = "TASKACTIVITY_ALLOWCREATE";
	public static final String KEY_TASK_ACTTIMEINDUSTRIAL = "TASKACTIVITY_TIMEINDUSTRIAL";
	public static final String KEY_TASK_ACTTIMESTEP = "TASKACTIVITY_TIMESTEP";
	public static final String KEY_TASK_ALLOW_REOPEN = "TASK_ALLOW_REOPEN";
	public static final String KEY_TASK_MULTIPLE_RUN = "TASK_MULTIPLE_RUN";
	public static final String KEY_TASK_ADDITIONAL_INFO_LISTVIEW = "TASK_ADDITIONAL_INFO_LISTVIEW";
	public static final String KEY_TASK_PLANNEDDATEINFO = "TASK_PLANNEDDATEINFO";
	public static final String KEY_TASK_ALLOW_STORNO = "TASK_ALLOW_STORNO";
	public static final String KEY_TASK_ACTIONCHECK = "TASK_ACTIONCHECK";
	public static final String KEY_TASK_CHECK_CO_DRIVER = "TASK_CHECK_CO_DRIVER";
	public static final String KEY_TASK_COMMENT_ENABLED = "TASK_COMMENT_ENABLED";
	public static final String KEY_TASK_FINISH_ON_FORMEXIT = "TASK_FINISH_ON_FORMEXIT";
	public static final String KEY_TASK_GAP_LEAVE_LZ = "TASK_GAP_LEAVE_LZ";
	public static final String KEY_TASK_INSPECTION_MODE = "TASK_INSPECTION_MODE";
	public static final String KEY_TASK_INVOICE_REQUEST = "TASK_INVOICE_REQUEST";
	public static final String KEY_TASK_MAXDURATIONCHECK = "TASK_MAXDURATIONCHECK";
	public static final String KEY_TASK_MINDURATIONCHECK = "TASK_MINDURATINCHECK";
	public static final String KEY_TASK_NOTIFY_NEXTTASK = "TASK_NOTIFY_NEXTTASK";
	public static final String KEY_TASK_PAUSE_IN_MAIN_MENU = "TASK_PAUSE_IN_MAIN_MENU";
	public static final String KEY_TASK_PAUSE_MODE = "TASK_PAUSE_MODE";
	public static final String KEY_TASK_PAUSE_OTHER_ON_START = "TASK_PAUSE_OTHER_ON_START";
	public static final String KEY_TASK_REPORT_REQUEST = "TASK_REPORT_REQUEST";
	public static final String KEY_TASK_RESOURCE_ENABLED = "TASK_RESOURCE_ENABLED";
	public static final String KEY_TASK_SAVE_RECEIVED_INFO = "TASK_SAVE_RECEIVED_INFO";
	public static final String KEY_TASK_SHOW_COSTRESOURCE = "TASK_SHOW_COSTRESOURCE";
	public static final String KEY_TASK_SHOW_MEATTACHED_RES = "TASK_SHOW_MEATTACHED_RES";
	public static final String KEY_TASK_SHOW_NEWTASK_NOTIFICATION = "TASK_SHOW_NEWTASK_NOTIFICATION";
	public static final String KEY_TASK_SHOW_PROJECTINFO = "TASK_SHOW_PROJECTINFO";
	public static final String KEY_TASKS_REDIRECT = "REDIRECT_TO_TASKVIEW";

	public static final String KEY_TASKPOOL_ALLOW_NEW = "TASKPOOL_ALLOW_NEW";
	public static final String KEY_TASKPOOL_FILTER = "TASKPOOL_FILTER";
	public static final String KEY_TASKPOOL_MODE = "TASKPOOL_MODE";

	public static final String KEY_DRIVING_NEEDTIMERECORDING = "DRIVING_NEEDTIMERECORDING";
	public static final String KEY_DRIVING_CHECKTOUR4VEHICLE = "DRIVING_CHECKTOUR4VEHICLE";
	public static final String KEY_DRIVING_SEARCH = "DRIVING_SEARCH";
	public static final String KEY_DRIVING_GETBYTAG = "DRIVING_GETBYTAG";
	public static final String KEY_CHECKDRIVING_ON_TIME_PAUSE = "CHECKDRIVING_ON_TIME_PAUSE";
	public static final String KEY_DRIVING_SHOWINFO_MODULES = "DRIVING_SHOWINFO_MODULES";
	public static final String KEY_DRIVING_SHOWTIME = "DRIVING_SHOWTIME";
	public static final String KEY_DRIVING_SHOWMODEL = "DRIVING_SHOWMODEL";

	public static final String KEY_TRACK_ACT_4_RES = "TRACK_ACTIVITY_FOR_RESOURCES";
	public static final String KEY_TRACKING_ALLOW_LINKTOPLACE = "TRACKING_ALLOW_LINKTOPLACE";
	public static final String KEY_TRACKING_ALLOW_TARGETPICKER = "TRACKING_ALLOW_TARGETPICKER";
	public static final String KEY_TRACKING_ALLOW_SOURCEALLRESOURCES = "TRACKING_ALLOW_SOURCEALLRESOURCES";// resourcetracking
	public static final String KEY_TRACKING_EXTERNAL_INPUT = "TRACKING_EXTERNAL_INPUT";
	public static final String KEY_TRACKING_RES_2_MA = "TRACKING_RES_2_MA";
	public static final String KEY_TRACKING_RES_2_VEHICLE = "TRACKING_RES_2_VEHICLE";
	public static final String KEY_TRACKING_RES_2_LOCATION = "TRACKING_RES_2_LOCATION";
	public static final String KEY_TRACKING_RESOURCE_GROUP_INFO = "TRACKING_RESOURCE_GROUP_INFO";

	public static final String KEY_ALLOW_DATA_DELETE = "GENERAL_ALLOWDATADELETE";

	public static final String KEY_FORM_ALLOW_SHOWPICTURE = "FORM_ALLOW_SHOWPICTURE";
	public static final String KEY_FORM_SHOWFINISHDIALOGS = "FORM_SHOWFINISHDIALOGS";
	public static final String KEY_FORMS_ADD2HEADER = "FORMS_ADD2HEADER";
	public static final String KEY_FORM_ALLOW_REPORT = "FORM_ALLOW_REPORT";
	public static final String KEY_FORM_ENABLE_ORG_UNIT_PICKER = "FORM_ENABLE_ORG_UNIT_PICKER";
	public static final String KEY_FORM_AUTORECORDING = "FORM_AUTORECORDING";
	public static final String KEY_FORM_TEXTINPUTDIRECT = "FORM_TEXTINPUTDIRECT";

	public static final String KEY_PLACE_ALLOW_MANUAL = "PLACE_ALLOW_MANUAL";
	public static final String KEY_PLACE_STATE_SERVICE_CALL = "PLACE_STATE_SERVICE_CALL";
	public static final String KEY_PLACE_ALLOW_LINK_IN_LIST = "PLACE_ALLOW_LINK_IN_LIST";
	public static final String KEY_PLACE_ALLOW_LINK_EMPLOYEE = "PLACE_ALLOW_LINK_EMPLOYEE";
	public static final String KEY_PLACE_SUBPLACE_MANUAL_SELECT = "PLACE_SUBPLACE_MANUAL_SELECT";
	public static final String KEY_VALUELIST_SORTFINISHED = "VALUE_SORTFINISHED";
	public static final String KEY_VALUELIST_SORTLISTBYNAME = "VALUELIST_SORTLISTBYNAME";
	public static final String KEY_VALUE_ALLOW_ADDFILES = "VALUE_ALLOW_ADDFILES";
	public static final String KEY_VALUE_BARCODE_BULK = "VALUE_BARCODE_BULK";
	public static final String KEY_PLACE_EXTERNAL_INPUT = "PLACE_EXTERNAL_IMPUT";
	public static final String KEY_PLACE_FORMS_ACTIVE = "PLACE_FORMS_ACTIVE";
	public static final String KEY_ONLY_RTK_MEASUREMENT = "ONLY_RTK_MEASUREMENT";
	public static final String KEY_ONLY_RTK_MEASUREMENT_LOCAL = "ONLY_RTK_MEASUREMENT_LOCAL";
	public static final String KEY_VALUE_CHECKLIST_SORTFINISHED = "VALUE_CHECKLIST_SORTFINISHED";// form

	public static final String KEY_REPORT_DAYS = "REPORT_DAYS";
	public static final String KEY_REPORT_ALLOW_MAIL = "REPORT_ALLOW_MAIL";
	public static final String KEY_REPORT_ALLOW_PRINT = "REPORT_ALLOW_PRINT";
	public static final String KEY_REPORT_SHOWDURATION = "REPORT_SHOWDURATION";
	public static final String KEY_REPORT_SHOWVALUETIME = "REPORT_SHOWVALUETIME";
	public static final String KEY_REPORT_SORTASC = "REPORT_SORTASC";
	public static final String KEY_REPORT_NEED_PRINTERSHARE = "REPORT_NEED_PRINTERSHARE";
	public static final String KEY_REPORT_TIMEMODE = "REPORT_TIMEMODE";

	public static final String KEY_SEQUENTIAL_RECORDING = "SEQUENTIAL_RECORDING";
	public static final String KEY_LAYOUT_USE_ATTRIBUTE_VIEW_FLAGS = "LAYOUT_USE_ATTRIBUTE_VIEW_FLAGS";
	public static final String KEY_MAX_USER_LOGINS = "MAX_USER_LOGINS";
	public static final String KEY_PLACE_QUICKLINK = "PLACE_QUICKLINK";
	public static final String KEY_IGNORE_DRIVER_STATE_SPLIT = "IGNORE_DRIVER_STATE_SPLIT";

	public static final String KEY_VALUE_CHECKLIST_PRIOCHECK = "VALUE_CHECKLIST_PRIOCHECK";
	public static final String KEY_VALUE_PICTUREMODE = "VALUE_PICTUREMODE";
	public static final String KEY_IMAGE_QUALITY = "IMAGE_QUALITY";

	public static final String KEY_LAND_SURVEYS_PHOTO_NAMING = "LAND_SURVEYS_PHOTO_NAMING";

	public static final String KEY_VALUE_CONSTRAINT_WARNING = "VALUE_CONSTRAINT_WARNING";

	public static final String KEY_LARGE_OPTION_BUTTON = "LARGE_OPTION_BUTTON";

	public static final String KEY_TASKLIST_ALLOWRESOURCECLICK = "TASKLIST_ALLOWRESOURCECLICK";

	public static final String KEY_CHECK_TIMEMODEL = "CHECK_TIMEMODEL";

	public static final String KEY_REPEATED_SOUND_NOTIFICATIONS = "REPEATED_SOUND_NOTIFICATIONS";
	public static final String KEY_REPEATED_SOUND_NOTIFICATIONS_INTERVAL_SEC = "REPEATED_SOUND_NOTIFICATIONS_INTERVAL";

	public static final String KEY_TERMIN_ALLOW_MOVE = "SLOT_MOVE";
	public static final String KEY_TERMIN_ALLOW_NEWTOACTIVE = "SLOT_NEWTOACTIVE";
	public static final String KEY_TERMIN_ALLOW_NEWTOFINISHED = "SLOT_NEWTOFINISHED";
	public static final String KEY_TERMIN_ALLOW_FIXTIME = "SLOT_FIXTIME";
	public static final String KEY_TERMIN_ALLOW_CHANGE_DURATION = "SLOT_CHANGEDURATION";

	public static final String KEY_TASKLIST_VIEWMODE = "TASKLIST_VIEWMODE";
	public static final String KEY_TASK_DEFAULT_VIEW = "TASK_DEFAULT_VIEW";
	public static final String KEY_TASK_ACTION_SAVE2HISTORY = "TASK_ACTION_SAVE2HISTORY";
	public static final String KEY_NOTIFICATIONS_SAVECLIENT = "NOTIFICATIONS_SAVECLIENT";
	public static final String KEY_GENERAL_DEFAULT_TIMEZONE = "GENERAL_DEFAULT_TIMEZONE";

	public static final String KEY_TASK_RUN_FUTURE = "TASK_RUN_FUTURE";
	public static final String KEY_TASK_RUNMODE = "TASK_RUNMODE";
	public static final String KEY_TASK_HASOVERVIEW = "TASK_HASOVERVIEW";

	public static final String KEY_DOCUMENTS_ALLOW_USER_REQUEST = "DOCUMENTS_ALLOW_USER_REQUEST";
	public static final String KEY_DOCUMENTS_ALLOW_PLACE_REQUEST = "DOCUMENTS_ALLOW_PLACE_REQUEST";

	public static final String KEY_RESOURCE_SHOWADDRESS_MAINVIEW = "RESOURCE_SHOWADDRESS_MAINVIEW";
	public static final String KEY_RESOURCE_STATEMACHINE_ACTIVE = "RESOURCE_STATEMACHINE_ACTIVE";
	public static final String KEY_UNITS = "UNITS";
	public static final String KEY_UNITS_LOCAL = "UNITS_LOCAL";
	public static final String KEY_GEO_GPS_SIMULATION_ENABLED = "GEO_GPS_SIMULATION_ENABLED";
	public static final String KEY_CYDANIA_HIDE_PROJECT_CHOOSER = "GEO_HIDE_PROJECT_CHOOSER_ON_INSPECTION";
	public static final String KEY_VALUE_GPS_ACCURACY = "VALUE_GPS_ACCURACY";

	public static final String KEY_GEO_ALLOW_CIRCLE_CONSTRUCTION = "GEO_ALLOW_CIRCLE_CONSTRUCTION";
	public static final String KEY_GEO_ALLOW_CONSTRUCT = "GEO_ALLOW_CONSTRUCT";
	public static final String KEY_GEO_ALLOW_PARALLEL_LINES = "GEO_ALLOW_PARALLEL_LINES";
	public static final String KEY_GEO_ALLOW_NEW_OBJECTS = "GEO_ALLOW_NEW_OBJECTS";
	public static final String KEY_GEO_ALLOW_EDIT_OBJECTS = "GEO_ALLOW_EDIT_OBJECTS";
	public static final String KEY_GEO_SQUARE_CONSTRUCTION = "GEO_SQUARE_CONSTRUCTION";
	public static final String KEY_GEO_SYNFRA_CONSTRUCTION = "GEO_SYNFRA_CONSTRUCTION";
	public static final String KEY_GEO_ACCURACY_CENTIMETER = "GEO_ACCURACY_CENTIMETER";
	public static final String KEY_GEO_REPLACE_FEATURE_MAX_DISTANCE_CENTIMETER = "GEO_REPLACE_FEATURE_MAX_DISTANCE_CENTIMETER";
	public static final String KEY_GEO_NEWOBJECT_FOR_PROJECT_CATEGORY = "GEO_NEWOBJECT_FOR_PROJECT_CATEGORY";
	public static final String KEY_GEO_INSPECTION_DISTANCE_ACCURACY = "GEO_INSPECTION_DISTANCE_ACCURACY";
	public static final String GEO_ALLOW_NEW_PROJECTS = "GEO_ALLOW_NEW_PROJECTS";
	public static final String KEY_GEO_CHANGE_CATEGORIES = "GEO_CHANGE_CATEGORIES";
	public static final String KEY_GEO_SEARCH_ENABLED = "GEO_SEARCH_ENABLED";
	public static final String KEY_GEO_ZOOM_TO_PROJECT_BOUNDS = "GEO_ZOOM_TO_PROJECT_BOUNDS";

	public static final String KEY_GEO_POINT_AUTO_RECORDING_LOCAL = "GEO_POINT_AUTO_RECORDING_LOCAL";
	public static final String KEY_GEO_POINT_AUTO_RECORDING = "GEO_POINT_AUTO_RECORDING";
	public static final String KEY_GEO_POINT_PLACE_MULTIPLE = "GEO_POINT_PLACE_MULTIPLE";
	public static final String KEY_GEO_NMEA_ZENO20 = "GEO_NMEA_ZENO20";
	public static final String KEY_GEO_BLUETOOTH_SOURCE_ENABLED = "GEO_BLUETOOTH_SOURCE_ENABLED";
	public static final String KEY_GEO_ANTENNA_HEIGHT_LOCAL = "GEO_ANTENNA_HEIGHT_LOCAL";
	public static final String KEY_GEO_ANTENNA_HEIGHT = "GEO_ANTENNA_HEIGHT";

	public static final String KEY_GEO_PRECISION_DECIMALS = "GEO_PRECISION_DECIMALS";
	public static final String KEY_GEO_ACCURACY_CENTIMETER_BLOCKER = "GEO_ACCURACY_CENTIMETER_BLOCKER";

	public static final String KEY_GEO_SHOW_POINTS_ON_HIGH_ZOOM = "GEO_SHOW_POINTS_ON_HIGH_ZOOM";

	public static final String KEY_GEO_ALLOW_RECORD_MANUALLY = "GEO_ALLOW_RECORD_MANUALLY";

	public static final String KEY_MB_TILES_ACTIVATED = "MB_TILES_ACTIVATED";

	public static final String KEY_COLLECTOR_AUTORECORDING = "COLLECTOR_AUTORECORDING";
	public static final String KEY_COLLECTOR_ZCOORDINATE_DISPLAY = "COLLECTOR_ZCOORDINATE_DISPLAY";

	public static final String KEY_GEO_FORWARD_NMEA_VIA_BLUETOOTH = "GEO_FORWARD_NMEA_VIA_BLUETOOTH";
	public static final String KEY_GGA_GEOID_CORRECTION = "GGA_GEOID_CORRECTION";
	public static final String KEY_GEO_STONEX_APN_CONFIG = "GEO_STONEX_APN_CONFIG";
	public static final String KEY_GEO_STONEX_RTK_CONFIG = "GEO_STONEX_RTK_CONFIG";
	public static final String KEY_GEO_DEVICES_ENABLED = "GEO_DEVICES_ENABLED";
	public static final String KEY_GNSS_SPEED_CHECK = "GNSS_SPEED_CHECK";

	public static final String KEY_GEO_NEED_PHOTO_ON_NEW_OBJECT = "GEO_NEED_PHOTO_ON_NEW_OBJECT";
	public static final String KEY_GEO_BASEMAP_OBJECTS_SELECTABLE = "GEO_BASEMAP_OBJECTS_SELECTABLE";

	public static final String KEY_NOTIFICATION_INTERVAL = "NOTIFICATION_INTERVAL";

	public static final String KEY_FEATURE_DELETE_ENABLE = "FEATURE_DELETE_ENABLE";

	public static final String KEY_GEO_AVERAGE_POINT_COUNT_ON_EDIT = "GEO_AVERAGE_POINT_COUNT_ON_EDIT";

	public static final String KEY_GEO_INSPECTION_TASK_ENABLED = "GEO_INSPECTION_TASK_ENABLED";
	public static final String KEY_GEO_STAKE_OFF_TASK_ENABLED = "GEO_STAKE_OFF_TASK_ENABLED";
	public static final String KEY_GEO_ENABLE_MEASURING_FUNCTION = "GEO_ENABLE_MEASURING_FUNCTION";
	public static final String KEY_INSPECTION_ALLOW_ADD_FEATURES_TO_TASK = "INSPECTION_ALLOW_ADD_FEATURES_TO_TASK";
	public static final String KEY_INSPECTION_USE_TASK_BOUNDARY = "INSPECTION_USE_TASK_BOUNDARY";

	public static final String KEY_MAPS_SHOW_GEOOBJECTS = "MAPS_SHOW_GEOOBJECTS";
	public static final String KEY_MAPS_SHOW_PLACES = "MAPS_SHOW_PLACES";
	public static final String KEY_MAPS_SHOW_CUSTOMERS = "MAPS_SHOW_CUSTOMERS";
	public static final String KEY_MAPS_EDIT_GEOOBJECTS = "MAPS_EDIT_GEOOBJECTS";

	public static final String KEY_ENABLE_SEND_GOOGLE_ANALYTICS_EVENT = "ENABLE_SEND_GOOGLE_ANALYTICS_EVENT";

	public static final String KEY_GENERAL_ENABLE_LOGIN_PICKER = "GENERAL_ENABLE_LOGIN_PICKER";

	public static final String KEY_GENERAL_HIDE_MODULE_ICONS = "GENERAL_HIDE_MODULE_ICONS";

	public static final String KEY_GENERAL_CLOSE_MODE = "GENERAL_CLOSE_MODE";
	public static final String KEY_GENERAL_PW_DEFAULT_NUMBER = "GENERAL_PW_DEFAULT_NUMBER";
	public static final String KEY_GENERAL_MAP_ENABLED = "GENERAL_MAP_ENABLED";
	public static final String KEY_GENERAL_MODULE_SORTING = "GENERAL_MODULE_SORTING";

	public static final String KEY_TYPE_EXTERNAL_STORAGE_CONFIG = "TYPE_EXTERNAL_STORAGE_CONFIG";
	public static final String KEY_FILE_EXTERNAL_STORAGE_CONFIG = "FILE_EXTERNAL_STORAGE_CONFIG";
	public static final String KEY_BLOB_EXTERNAL_STORAGE_CONFIG = "BLOB_EXTERNAL_STORAGE_CONFIG";

	public static final String KEY_BLOB_EXTERNAL_STORAGE_WIFI_AUTO = "BLOB_EXTERNAL_STORAGE_WIFI_AUTO";

	/**
	 * initConfig reads the orientation setting with a fallback of 0, which equals
	 * ORIENTATION_PORTRAIT here.
	 */
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;
	public static final int ORIENTATION_ROTATE = 2;

	public static final int PLACE_EXTERNAL_NFC = 1;
	public static final int PLACE_EXTERNAL_BARCODE = 2;
	public static final int PLACE_EXTERNAL_NFCANDBARCODE = 3;

	public static final int PICSIZE_THUMB = 0;
	public static final int PICSIZE_MEDIUM = 1;
	public static final int PICSIZE_BIG = 2;
	public static final int PICSIZE_RAW = 3;

	public static final int CHECK_BACKGROUND_CONNECTION_MOBILE = 1;
	public static final int CHECK_BACKGROUND_CONNECTION_WIFI = 2;

	public static final String KEY_STATE_TIME_FORMAT = "STATE_TIMEFORMAT";
	/**
	 * These two values are compared in getTimeModeForSetting against what is stored under
	 * KEY_STATE_TIME_FORMAT.
	 */
	public static final int STATE_TIME_DEFAULT = 0;
	public static final int STATE_TIME_HH_MM_SS = 1;

	public static final int TASKLIST_VIEWMODE_ALL = 0;
	public static final int TASKLIST_VIEWMODE_GROUP_FINISHED = 1;
	public static final int TASKLIST_VIEWMODE_GROUP_FLEXIBLE = 2;
	public static final int TASKLIST_VIEWMODE_GROUP_FINISHED_AND_FLEXIBLE = 3;

	public static final int TASK_ACT_SHOW_ALL = 0;
	public static final int TASK_ACT_SHOW_USER = 1;
	public static final int TASK_ACT_SHOW_SLOT = 2;

	public static final int TASK_RUNMODE_DEFAULT = 0;
	public static final int TASK_RUNMODE_FUTURE = 1;
	public static final int TASK_RUNMODE_PAST = 2;
	public static final int TASK_RUNMODE_ALL = 3;

	public static final int TASK_POOLMODE_FIXTIME = 0;
	public static final int TASK_POOLMODE_BOOKINGS = 1;
	public static final int TASK_POOLMODE_FIXNOW = 2;

	public static final int TASK_POOLFILTER_ALLACTIVE = 0;
	public static final int TASK_POOLFILTER_ACTIVE_INTIME = 1;

	public static final int TASK_RUNINFO_TEXT = 0;
	public static final int TASK_RUNINFO_START = 1;
	public static final int TASK_RUNINFO_STARTANDTIME = 2;

	public static final int REPORT_TIMEMODE_DEFAULT = 0;
	public static final int REPORT_TIMEMODE_START = 1;
	public static final int REPORT_TIMEMODE_END = 2;
	public static final int REPORT_TIMEMODE_NOTIME = 3;

	/**
	 * @param context
	 */
	public MomentConfig(Context context) {
		// Nothing is loaded here; the defaults and the web file are read only when an init or
		// lookup method runs.
		this.context = context;
	}

	public void initConfig() {
		long sTime = System.currentTimeMillis();
		int orientation = PreferenceHelper.getInt(context, MomentConfig.KEY_GENERAL_ORIENTATION_MODE, 0);
		// All writes below go into this one editor and reach the preferences only at the commit at
		// the end.
		Editor edit = PreferenceHelper.openEditor(context);

		// initialze config defaults
		if (defaultConfig == null) {
			this.initDefaultConfig(edit);
		}

		// The result is null when the file is missing and an empty map after a parse error; both
		// skip the overlay. Because this runs after the defaults, web values replace defaults for
		// matching keys.
		Map<String, Group> config = loadWebConfig();
		if (config != null && config.size() > 0) {
			initWebConfig(edit, config);
		}

		// These fixed values are written last, so they override both XML sources whatever those
		// contain.
		edit.putBoolean(KEY_TASK_HASOVERVIEW, false);
		edit.putBoolean(KEY_ALLOWSTATECHANGE, true);

		edit.putBoolean(KEY_TASK_ACTSHOWINSTATE, false);
		edit.putBoolean(KEY_NOTIFICATIONS_SAVECLIENT, false);

		edit.putBoolean(KEY_MAP_ALLOW_ROUTE, true);
		edit.putBoolean(KEY_MAP_HASFAVORITES, false);

		edit.putBoolean(KEY_DOCS_ACTIVE, false);

		edit.putInt(KEY_GENERAL_ORIENTATION_MODE, orientation);

		// commit writes the whole batch synchronously on the calling thread, so callers can read
		// the new values as soon as initConfig returns.
		edit.commit();

		long eTime = System.currentTimeMillis() - sTime;
		// The logged count covers all stored preferences, including keys not written in this call.
		Logger.info("CONFIG INIT TIME: " + eTime + " ms ENTRIES: " + PreferenceHelper.getPrefs(context).getAll().size());
	}

	/**
	 * @return the default settings from the app assets, grouped by group name
	 */
	private Map<String, Group> loadDefaultConfig() {
		long sTime = System.currentTimeMillis();
		// This empty map is what gets returned when opening or parsing fails, because the
		// assignment at the parse call is then skipped. Callers see an empty map rather than null,
		// and initDefaultConfig writes nothing from it.
		Map<String, Group> config = new HashMap<String, Group>();
		// The same file name as the web copy, but opened from the APK assets. try-with-resources
		// closes the stream on both success and failure.
		try (InputStream input = context.getAssets().open("MomentAndroidSettings.xml")) {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, tag and attribute names are compared exactly as
			// written in the file.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding leaves encoding detection to the parser.
			parser.setInput(input, null);
			// Moves to the root start tag. readClientSettings requires that tag to be
			// ClientSettings; any other root makes require throw, which results in the empty map.
			parser.nextTag();
			config = readClientSettings(parser);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		long eTime = System.currentTimeMillis() - sTime;
		Logger.info("CONFIG LOAD TIME: " + eTime + " ms | SOURCE: DEFAULT");
		return config;
	}

	/**
	 * @return the settings from the stored web config, or null if no such file exists
	 */
	private Map<String, Group> loadWebConfig() {
		long sTime = System.currentTimeMillis();
		Map<String, Group> config = new HashMap<String, Group>();
		// The file is looked up in the app's private files directory. Null on a missing file
		// differs from the empty map left after a failed parse, but initConfig treats the two
		// alike.
		File xmlFile = new File(context.getFilesDir(), "MomentAndroidSettings.xml");
		if (!xmlFile.exists()) {
			return null;
		}
		try (FileInputStream input = new FileInputStream(xmlFile)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(input, null);
			// Moves to the root element, which readWebConfig requires to be MomentConfig.
			parser.nextTag();
			config = readWebConfig(parser);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		}
		long eTime = System.currentTimeMillis() - sTime;
		Logger.info("CONFIG LOAD TIME: " + eTime + " ms | SOURCE: WEB");
		return config;
	}

	private Map<String, Group> readWebConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
		Map<String, Group> result = new HashMap<String, Group>();
		parser.require(XmlPullParser.START_TAG, null, "MomentConfig");
		// The loop ends on the root's END_TAG because readGroup consumes each child up to that
		// child's own end tag. Text and other events between groups are passed over. A repeated
		// group element name replaces the earlier group in the map.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			Group group = readGroup(parser);
			result.put(group.name, group);
		}
		return result;
	}

	/**
	 * @param parser
	 * @return the settings of the ClientSettings element, grouped by group name
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Map<String, Group> readClientSettings(XmlPullParser parser) throws IOException, XmlPullParserException {
		Map<String, Group> result = new HashMap<String, Group>();
		parser.require(XmlPullParser.START_TAG, null, "ClientSettings");
		// next() steps one event at a time. Each branch below must leave the parser on the end tag
		// of the element it handled, or the END_TAG test would end the loop early.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("Setting")) {
				Setting setting = readSetting(parser);
				// Settings are bucketed by their Group attribute, not by nesting. For example, two
				// Setting elements with Group='CHAT' end up in one Group, in document order.
				if (result.containsKey(setting.group)) {
					result.get(setting.group).addSetting(setting);
				}
				else {
					result.put(setting.group, new Group(setting.group, setting));
				}
				// Moves from the Setting start tag to its end tag, so the element must be empty or
				// hold only whitespace. Any child element or other text makes nextTag throw, and
				// the whole load falls back to the empty map.
				parser.nextTag();
			}
			else {
				// Any element other than Setting is ignored, together with everything nested
				// inside it.
				skip(parser);
			}
		}
		return result;
	}

	private Group readGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The element name itself becomes the group name; for example, a CHAT element yields group
		// 'CHAT'.
		Group result = new Group(parser.getName());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Each child element's name is the key and its text is the value. readSettingText
			// leaves the parser on the child's end tag, which keeps the loop's next() in step.
			String value = readSettingText(parser, name);
			Setting setting = new Setting(result.name, name, value);
			result.addSetting(setting);
		}
		return result;
	}

	/**
	 * Returns '' for an element without text, because its start tag is followed directly by its
	 * end tag. A nested element inside makes the final require throw.
	 */
	private String readSettingText(XmlPullParser parser, String key) throws IOException, XmlPullParserException {
		String result = "";
		parser.require(XmlPullParser.START_TAG, null, key);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// After the text, moves to the closing tag so the require check below can confirm it.
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, key);
		return result;
	}

	/**
	 * @param parser
	 * @return a setting with additional attributes
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Setting readSetting(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Missing attributes come back as null from getAttributeValue. A setting without a Group
		// attribute is therefore stored under a null group key in readClientSettings' map.
		Setting setting = new Setting(parser.getAttributeValue(null, "Group"), parser.getAttributeValue(null, "Key"),
				parser.getAttributeValue(null, "DefaultValue"));

		setting.setType(parser.getAttributeValue(null, "Type"));
		setting.comment = parser.getAttributeValue(null, "Comment");
		setting.desc = parser.getAttributeValue(null, "Desc");
		// The three flags go through ParserHelper.parseBoolean. They start false and are set only
		// here, so web settings keep all three false.
		setting.usesRole = ParserHelper.parseBoolean(parser.getAttributeValue(null, "UseRoles"));
		setting.isRight = ParserHelper.parseBoolean(parser.getAttributeValue(null, "IsRight"));
		setting.isAdminRevert = ParserHelper.parseBoolean(parser.getAttributeValue(null, "IsAdminRevert"));
		return setting;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting until the matching end tag. For a start tag A containing an empty B, the
		// sequence is B start (depth 2), B end (1), A end (0), and the loop stops on A's END_TAG.
		int depth = 1;
		while (depth != 0) {
			int ev = parser.next();
			switch (ev) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Applies the web config values, typed by the matching default settings.
	 * 
	 * @param edit
	 * @param config
	 */
	private void initWebConfig(Editor edit, Map<String, Group> config) {
		// Any exception in the loop, including one from a group whose settings list was never
		// created, goes to the catch. The catch rewrites every default over whatever web values
		// were already put into the editor. Nothing is committed here; initConfig's commit stores
		// the result either way.
		try {
			for (Group group : config.values()) {
				for (Setting setting : group.settings) {
					// Looked up by group name and key in the defaults. A web key with no default
					// entry, such as one in a group the asset lacks, is skipped, so the web file
					// can only change settings the asset declares.
					Setting xmlSetting = getDefaultSetting(group.name, setting.key);
					if (xmlSetting != null) {
						// The default supplies the type because web settings have none. For
						// example, a web value '15' for a key the asset declares as int is stored
						// with putInt under that key as 15.
						setPrefValue(edit, setting, xmlSetting);
					}
				}
			}
		}
		catch (Exception e) {
			// fall back to the default settings
			initDefaultConfig(edit);
		}
	}

	/**
	 * @param edit
	 */
	private void initDefaultConfig(Editor edit) {
		if (defaultConfig == null) {
			defaultConfig = loadDefaultConfig();
		}

		// Groups are visited in HashMap order. That matters only if two groups share a key, in
		// which case the group written last determines the stored value.
		for (Group group : defaultConfig.values()) {
			for (Setting setting : group.settings) {
				// A group built from the asset is only ever created with a first setting, so its
				// settings list is non-null here.
				setPrefValue(edit, setting);
			}
		}
	}

	/**
	 * A linear scan in which the first matching key wins. It assumes defaultConfig is loaded,
	 * which initConfig ensures before initWebConfig calls this.
	 */
	private Setting getDefaultSetting(String group, String key) {
		Group xmlGroup = defaultConfig.get(group);
		if (xmlGroup != null) {
			for (Setting setting : xmlGroup.settings) {
				if (setting.key.equals(key)) {
					return setting;
				}
			}
		}
		return null;
	}

	/**
	 * @param group
	 * @return settings for admin edit
	 */
	public List<cydania.g360.data.value.Item> getSettingsForGroup(String group) {
		if (defaultConfig == null) {
			defaultConfig = loadDefaultConfig();
		}

		// TOUR has no list of its own here; it is answered with the task handling settings.
		if (group.equals(MomentConfig.GROUP_TOUR)) {
			group = MomentConfig.GROUP_TASKHANDLING;
		}

		List<Item> result = new ArrayList<cydania.g360.data.value.Item>();
		addGroupSettingsToItemList(group, result);

		// 'TOUR' or 'TASKHANDLING' returns the TASKHANDLING items followed by the TASKEDIT and
		// TASKACTIVITY items. 'GENERAL' is followed by the NOTIFICATIONS items. Any other group
		// gives only its own items, and a group missing from the defaults gives an empty list.
		if (group.equals(MomentConfig.GROUP_TASKHANDLING)) {
			addGroupSettingsToItemList(MomentConfig.GROUP_TASK_EDIT, result);
			addGroupSettingsToItemList(MomentConfig.GROUP_TASK_ACTIVITIES, result);
		}
		else if (group.equals(MomentConfig.GROUP_GENEREL)) {
			addGroupSettingsToItemList(MomentConfig.GROUP_NOTIFICATIONS, result);
		}
		return result;
	}

	private void addGroupSettingsToItemList(String group, List<cydania.g360.data.value.Item> result) {
		Group xmlGroup = defaultConfig.get(group);
		if (xmlGroup != null) {
			for (Setting setting : xmlGroup.settings) {
				// Both constructor arguments receive the setting key.
				cydania.g360.data.value.Item param = new cydania.g360.data.value.Item(
						setting.key, setting.key);
				param.setDescription(setting.desc);
				param.setHiddenBool(setting.isRight);

				// Values come from the current preferences, not from the defaults, so the list
				// shows what initConfig or an earlier edit stored. Missing keys read as false, 0
				// or ''. A setting with a null type gets an item with none of these values set.
				if (setting.type == boolean.class) {
					param.setSelected(PreferenceHelper.getBoolean(context, setting.key, false));
				}
				else if (setting.type == int.class) {
					param.setHiddenInt(PreferenceHelper.getInt(context, setting.key, 0));
				}
				else if (setting.type == String.class) {
					param.setHiddenString(PreferenceHelper.getString(context, setting.key, ""));
				}

				result.add(param);
			}
		}
	}

	/**
	 * @param edit
	 * @param setting
	 */
	private void setPrefValue(Editor edit, Setting setting) {
		// Passing null makes setPrefValue use the setting's own type, which is how defaults are
		// written.
		setPrefValue(edit, setting, null);

	}

	private void setPrefValue(Editor edit, Setting setting, Setting xmlSetting) {
		// Prefers the default's type when one is given, because web settings carry no type. If
		// both types are null, no branch matches and nothing is written.
		Class<?> type = (xmlSetting != null) ? xmlSetting.type : setting.type;
		if (type == boolean.class) {
			edit.putBoolean(setting.key, ParserHelper.parseBoolean(setting.value));
		}
		else if (type == String.class) {
			edit.putString(setting.key, setting.value);
		}
		else if (type == int.class) {
			// ParserHelper parses the raw text with 0 as the second argument; for example, an
			// empty web element gives a value of ''.
			int intValue = ParserHelper.parseInt(setting.value, 0);
			edit.putInt(setting.key, intValue);
		}
	}

	/**
	 * @param context
	 */
	public void initAdminMode(android.content.Context context) {
		if (defaultConfig == null) {
			defaultConfig = loadDefaultConfig();
		}

		Editor edit = PreferenceHelper.openEditor(context);

		for (Group group : defaultConfig.values()) {
			for (Setting setting : group.settings) {
				if (setting.isRight) {
					// Example: isAdminRevert false writes true, and true writes false. Settings
					// that are not rights are left untouched, and each right is written as a
					// boolean whatever its declared type.
					edit.putBoolean(setting.key, !setting.isAdminRevert);
				}
			}
		}
		// The defaults themselves are not re-applied here; only the right keys change in this
		// commit.
		edit.commit();
	}

	/**
	 * @param actMoment
	 * @return true when configuration has modules active
	 */
	public static boolean hasModulesActivated(ActMoment actMoment) {
		// Short-circuits at the first active switch. It checks twelve module keys, a set that
		// differs from isExcludeSetting's: the task module is checked here but not there, while
		// the documents, form4teams and tour modules appear only there.
		return MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_TIMERECORDING_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_TASK_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_PROJECTTIME_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_FORMS_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_DRIVING_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_CHAT_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_POOL_ACTIVE, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_RES_TRACKING, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_PLACES, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_CYDANIA, actMoment)
				|| MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_MAPS, actMoment);
	}

	/**
	 * @param pref
	 * @return true when the setting is a module switch
	 */
	public static boolean isExcludeSetting(String pref) {
		// An exact, case-sensitive match against fourteen module keys. For example, 'MODULE_MAPS'
		// gives true and 'module_maps' gives false.
		return pref.equals(KEY_MODULE_CHAT_ACTIVE) || pref.equals(KEY_MODULE_DOCUMENTS)
				|| pref.equals(KEY_MODULE_FORM4TEAMS_ACTIVE) || pref.equals(KEY_MODULE_CYDANIA)
				|| pref.equals(KEY_MODULE_MAPS) || pref.equals(KEY_MODULE_PLACES) || pref.equals(KEY_MODULE_RES_TRACKING)
				|| pref.equals(KEY_MODULE_TIME4TEAMS_ACTIVE) || pref.equals(KEY_MODULE_TIMERECORDING_ACTIVE)
				|| pref.equals(KEY_MODULE_DRIVING_ACTIVE) || pref.equals(KEY_MODULE_TOUR_ACTIVE)
				|| pref.equals(KEY_MODULE_POOL_ACTIVE) || pref.equals(KEY_MODULE_FORMS_ACTIVE)
				|| pref.equals(KEY_MODULE_PROJECTTIME_ACTIVE);
	}

	/**
	 * @param context
	 * @return the time format for the setting {@link #KEY_STATE_TIME_FORMAT}
	 */
	public static int getTimeModeForSetting(Context context) {
		int mode = 0;
		// A missing key reads as STATE_TIME_DEFAULT, so an unset format yields 5.
		// STATE_TIME_HH_MM_SS yields 4, and any other stored number leaves mode at 0. The
		// preference is read a second time for the second comparison.
		if (PreferenceHelper.getInt(context, KEY_STATE_TIME_FORMAT, STATE_TIME_DEFAULT) == STATE_TIME_DEFAULT) {
			mode = 5;
		}
		else if (PreferenceHelper.getInt(context, KEY_STATE_TIME_FORMAT, STATE_TIME_DEFAULT) == STATE_TIME_HH_MM_SS) {
			mode = 4;
		}
		return mode;
	}

}
