/*
 * Holds one application's settings and update state, and persists a few of them in the MobisDB
 * key/value config store. The constructor fetches the database from the Controller, fills
 * defaults, and reads back the update flag, the pending version name and the last release id saved
 * earlier. saveAppData writes the release and app ids, while setHasUpdate and setNewVersion write
 * through at once. If the database cannot be obtained, the object still works in memory: the
 * constructor's loads fall back to false, null or 0.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Hashtable;

public class ApplicationData{
	public final static String TAG = "mobis_" + ApplicationData.class.getSimpleName();

    /**
     * Null when the Controller could not supply the database; loadHasUpdate, loadNewVersion,
     * setHasUpdate and setNewVersion catch the resulting exception, while the other config methods
     * let it propagate.
     */
    private MobisDB mobisDB = null;
    
	private String _name;
	private String _charger;
	private String _componentsUrl;
	private String _acraReportUrl;
	private int _appID;
	private boolean _syncAtLogout;
	private boolean _syncAtLogin;
	private String _description;
	private boolean _propertiesAvailable;
	private String _comment;
	private int _numberOfRetries;
	private String _defaultLocation;
	/**
	 * Three retry intervals, all zero until a caller fills them; get_retryInterval hands out this
	 * same array, so writes into it change this object.
	 */
	private long[] _retryInterval;
	private String version;
	private int versionCode;
	private boolean hasUpdate;
	// this is the version name that is available for update
	private String newVersion;
	private long releaseId;
	private boolean _loginNumeric;
	
	private boolean _checkForUpdates;
	private int _checkForUpdatesPeriodHours;
	private int _updateReminderPeriodMinutes;
	private boolean _confirmReleaseWithVersionCode;
	
	/**
	 * Maps a property name to its own key/value table; it starts empty and GetProperty reads from
	 * it.
	 */
	private Hashtable<String, Hashtable<String, String>> _properties;
	
	/**
	 * Defaults are sync at login and logout, three retries, and update checks off with a 3-hour
	 * period and no reminder delay. The database is fetched before the load calls because they
	 * read from it, and _syncAtLogout ends up true because it is assigned again below.
	 */
	public ApplicationData(int appID)
	{
		this._retryInterval = new long[3];
		this._syncAtLogout = false;
		
		this._checkForUpdates = false;
		this._checkForUpdatesPeriodHours = 3;
		this._updateReminderPeriodMinutes = 0;
		this._confirmReleaseWithVersionCode = false;
		
		try {
			this.mobisDB = Controller.get().getMobisDB();
		} catch (DBException e) {
			Controller.logMessageInternal(
					ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
		}
		this._appID = appID;
		this._syncAtLogin = true;
		this._syncAtLogout = true;
		this._propertiesAvailable = false;
		this._numberOfRetries = 3;
		this._comment = null;
		this._description = null;
		// Both loads catch their own exceptions, so a missing database yields false and null here
		// instead of aborting construction.
		this.hasUpdate = loadHasUpdate();
		this.newVersion = loadNewVersion();
		
		// init Property Hashtable
		this._properties = new Hashtable<String, Hashtable<String, String>>();
		// Guarded because loadPreviouseReleaseId does not catch: a stored "42" becomes 42, an
		// absent value 0, and a non-numeric value would throw out of the constructor.
		this.releaseId = (mobisDB != null) ? loadPreviouseReleaseId() : 0;
	}
	
	public long loadPreviouseReleaseId() {
		String releaseIdStr = mobisDB.loadFromConfig("release");
		if (releaseIdStr != null) {
			return Long.parseLong(releaseIdStr);
		}

		return 0;
	}
	
	/**
	 * Reads the app id written by saveAppData; -1 means none was stored, and a non-numeric value
	 * throws NumberFormatException.
	 */
	public int loadPreviouseAppId() {
		String appIdStr = mobisDB.loadFromConfig("appid");
		if (appIdStr != null) {
			return Integer.parseInt(appIdStr);
		}

		return -1;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; absent values and any
	 * failure give false.
	 */
	public boolean loadHasUpdate() {
		try {
			String hasUpdateStr = mobisDB.loadFromConfig("hasupdate");
			if (hasUpdateStr != null) {
				return Boolean.parseBoolean(hasUpdateStr);
			}
		} catch (Exception e) {
			Controller.logMessageInternal(
					ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
		}

		return false;
	}
	
	/**
	 * Returns the stored version name, or null when none is stored or the read fails.
	 */
	public String loadNewVersion() {
		String newVersionStr = null; 

		try {
			newVersionStr = mobisDB.loadFromConfig("newversion");
		} catch (Exception e) {
			Controller.logMessageInternal(
					ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
		}
		
		return newVersionStr;
	}
	
	/**
	 * Stores both ids as decimal strings, the form the two load methods parse back; releaseId 42
	 * is written as "42".
	 */
	public void saveAppData() throws DBException {
		mobisDB.insertIntoConfig("release", "" + this.releaseId);
		mobisDB.insertIntoConfig("appid", "" + this._appID);
	}
	
	/**
	 * Returns null both for an unknown property name and for a missing key inside a known
	 * property.
	 */
	public String GetProperty(String propertyName, String key)
	{
		if(this._properties.containsKey(propertyName))
			return this._properties.get(propertyName).get(key);
		else
			return null;
	}
	
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public String get_charger() {
		return _charger;
	}
	public void set_charger(String _charger) {
		this._charger = _charger;
	}
	public String get_componentsUrl() {
		return _componentsUrl;
	}
	public void set_componentsUrl(String _componentsUrl) {
		this._componentsUrl = _componentsUrl;
	}
	public String get_acraReportUrl() {
		return _acraReportUrl;
	}
	public void set_acraReportUrl(String _acraReportUrl) {
		this._acraReportUrl = _acraReportUrl;
	}
	
	public int get_appID() {
		return _appID;
	}
	public void set_appID(int _appID) {
		this._appID = _appID;
	}
	public boolean is_syncAtLogout() {
		return _syncAtLogout;
	}
	public void set_syncAtLogout(boolean _syncAtLogout) {
		this._syncAtLogout = _syncAtLogout;
	}
	public boolean is_syncAtLogin() {
		return _syncAtLogin;
	}
	public void set_syncAtLogin(boolean _syncAtLogin) {
		this._syncAtLogin = _syncAtLogin;
	}
	public String get_comment() {
		return _comment;
	}
	public String get_description() {
		return _description;
	}
	public boolean is_propertiesAvailable() {
		return _propertiesAvailable;
	}
	
	public int get_numberOfRetries() {
		return _numberOfRetries;
	}
	public long[] get_retryInterval() {
		return _retryInterval;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public boolean isHasUpdate() {
		return hasUpdate;
	}

	/**
	 * The field changes even when persisting fails; the failure is only logged, so the in-memory
	 * and stored flags can then differ.
	 */
	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
		try {
			mobisDB.insertIntoConfig("hasupdate", Boolean.toString(hasUpdate));
		} catch (Exception e) {
			Controller.logMessageInternal(
					ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
		}
	}

	public long getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(long releaseId) {
		this.releaseId = releaseId;
	}

	/**
	 * Summary for log output; version prints as null until setVersion is called.
	 */
	public String logAppData() {
		return "APP_ID: " + this._appID + " VERS: " + this.version; 
	}

	public void setLoginNumeric(boolean loginNumeric) {
		this._loginNumeric = loginNumeric;
	}

	public boolean isLoginNumeric() {
		return _loginNumeric;
	}

	public String get_defaultLocation() {
		return _defaultLocation;
	}

	public void set_defaultLocation(String _defaultLocation) {
		this._defaultLocation = _defaultLocation;
	}

	public String getNewVersion() {
		return newVersion;
	}

	/**
	 * Updates memory first, then writes through to the "newversion" key, logging any failure;
	 * ApplicationUpdateHandler passes null here when no update was found.
	 */
	public void setNewVersion(String newVersion) {		
		this.newVersion = newVersion;		
		try {
			mobisDB.insertIntoConfig("newversion", newVersion);
		} catch (Exception e) {
			Controller.logMessageInternal(
					ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
		}
	}
	/**
	 * Whether updates should automatically be checked.
	 */
	public boolean is_checkForUpdates() {
		return _checkForUpdates;
	}
	/**
	 * Whether versionCode should be used to determine if a newer version of the app is available
	 */
	public boolean is_confirmReleaseWithVersionCode() {
		return _confirmReleaseWithVersionCode;
	}
	public void set_confirmReleaseWithVersionCode(boolean confirmReleaseWithVersionCode) {
		this._confirmReleaseWithVersionCode = confirmReleaseWithVersionCode;
	}
	public void set_checkForUpdates(boolean checkForUpdates) {
		this._checkForUpdates = checkForUpdates;
	}

	/**
	 * Time between checks for updates in hours.
	 */
	public int get_checkForUpdatesPeriodHours() {
		return _checkForUpdatesPeriodHours;
	}

	public void set_checkForUpdatesPeriodHours(int checkForUpdatesPeriodHours) {
		this._checkForUpdatesPeriodHours = checkForUpdatesPeriodHours;
	}
	/**
	 * Time span between user confirmation if the user wants to get reminded and a reminder being displayed
	 */
	public int getUpdateReminderPeriodMinutes() {
		return _updateReminderPeriodMinutes;
	}

	public void setUpdateReminderPeriodMinutes(int updateReminderPeriodMinutes) {
		this._updateReminderPeriodMinutes = updateReminderPeriodMinutes;
	}
}
