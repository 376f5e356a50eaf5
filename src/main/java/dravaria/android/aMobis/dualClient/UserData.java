/*
 * Holds the locally cached profile of a signed-in user and checks offline logins against it.
 * LoadUserSettings, run by the constructor, reads the private file "user", AES-decrypts it, parses
 * the XML into config and lets config() copy its values into the fields, the property group tables
 * and a PasswordInfo policy. SaveUserSettings takes a new XML tree, re-reads it the same way and
 * writes it back encrypted. ChangePassword and ClearPassword edit the User2 node and resave
 * through it. The CheckCredentials overloads then match a login and password hash, or a card id,
 * and reject data whose cache age or password age has run out.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.data.PasswordInfo;
import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.CryptoNew;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * UserData is a model class of the dualClient profile.
 */
public class UserData
{
	private static final String TAG = "mobis_USERDATA"; 
	
	/**
	 * Key text passed to CryptoNew for both encrypting and decrypting the "user" file, so a file
	 * can only be read back with the value it was saved with.
	 */
	private final String _pw = "AES_KEY_PLACEHOLDER";
	/**
	 * Parsed XML tree that config() reads from; kept so ChangePassword and ClearPassword can edit
	 * its User2 node and resave it. Null until a file is loaded or settings are saved.
	 */
	private kXMLElement config;
	
	/**
	 * When true, config() writes its parsing progress to System.out.
	 */
	boolean comment = false;
	boolean test = false;
	
	/**
	 * Set by config() once parsing finishes and cleared when the file is missing or loading fails;
	 * CheckCredentials(login, password) refuses every login while it is false.
	 */
	boolean _isInitialized = false;
	/**
	 * Starts true and is cleared by the CheckCredentials overloads as soon as the login or card id
	 * matches, even when a later check fails.
	 */
	private boolean _newUser = true;
	private long _userID = 0;
	private String _forename; 
	private String _surename;
	private String _login;
	private String _loginGUID;
	/**
	 * Hash read from the User2 node, while _plainPwd holds the clear text set through
	 * ChangePassword or set_password.
	 */
	private String _password;
	private String _plainPwd;
	private String _cardId;
	private boolean _active;
	private Date _lastUpdate;
	/**
	 * Days the cached data stays valid after _lastUpdate; 0, the default, means no expiry in
	 * CheckLastUpdate.
	 */
	private int _retentionDays;
	/**
	 * Filled from ForeignKey to ForeignKey4 under the keys parkey, parkey2, parkey3 and parkey4;
	 * only tags that are present get an entry.
	 */
	private Hashtable<String, String> _foreignKeys;
	/**
	 * Maps a group name to that group's property name/value table, for groups whose System value
	 * is not exactly True.
	 */
	private Hashtable<String, Hashtable<String, String>> _publicProperties;
	private Hashtable<String, Hashtable<String, String>> _systemProperties;
	private Date lastGlobalLoginSuccess;
	private Date lastLocalLoginSuccess;
	/**
	 * Built in config(); stays null if no tree with child nodes was ever parsed, in which case
	 * CheckPasswordPolicy passes.
	 */
	PasswordInfo _passwordPolicy = null;
	
	ApplicationLog _appLog;

	
	public Date getLastLocalLoginSuccess() {
		return lastLocalLoginSuccess;
	}

	public void setLastLocalLoginSuccess(Date lastLocalLoginSuccess) {
		this.lastLocalLoginSuccess = lastLocalLoginSuccess;
	}

	public Date getLastGlobalLoginSuccess() {
		return lastGlobalLoginSuccess;
	}

	public void setLastGlobalLoginSuccess(Date lastGlobalLoginSuccess) {
		this.lastGlobalLoginSuccess = lastGlobalLoginSuccess;
	}

	
	/**
	 * Loading runs straight away, so a new instance is initialized only when a readable cached
	 * file exists.
	 */
	public UserData(ApplicationLog appLog) {		
		_appLog = appLog;
		LoadUserSettings();
	}
	
	// Init method that assigns and adjusts the variables.
	private void config() {
			
		// An empty tree leaves every field, including _isInitialized, as it was, and nothing
		// further is parsed.
		if(config.countChildren() == 0) {
			if(comment) System.out.println("USERDATA: No XML data available! Leaving Config!");
			return;
		}
			
		if(comment)System.out.println("USERDATA: Parsing xml from RC...");
		
		String tempVar = null;
						
		tempVar = config.get_kXMLNodeValue(config, "UserId");		
		// Integer.parseInt throws on non-numeric or out-of-int-range text; when called from
		// LoadUserSettings this is caught, leaving the object uninitialized but keeping any fields
		// already set.
		if(tempVar != null) _userID = Integer.parseInt(tempVar);
		
		if(comment)System.out.println("USERDATA: UserID: " + _userID);
		
		tempVar = config.get_kXMLNodeValue(config, "Login");
		if(tempVar != null) _login = tempVar;
		
		if(comment)System.out.println("USERDATA: Login: " + _login);
		
		tempVar = config.get_kXMLNodeValue(config, "User1");
		if(tempVar != null) _loginGUID = tempVar;
		
		tempVar = config.get_kXMLNodeValue(config, "User2");
		// User2 carries the stored password hash that CheckPassword compares against.
		if(tempVar != null) _password = tempVar;
		
		tempVar = config.get_kXMLNodeValue(config, "CardId");
		if(tempVar != null) _cardId = tempVar;
		
				
		tempVar = config.get_kXMLNodeValue(config, "Forename");
		if(tempVar != null) _forename = tempVar;
		
		
		tempVar = config.get_kXMLNodeValue(config, "Surename");
		if(tempVar != null) _surename = tempVar;
		
		
		// A fresh table on each parse, so keys from an earlier parse never linger.
		_foreignKeys = new Hashtable<String,String>();
		
		tempVar = config.get_kXMLNodeValue(config, "ForeignKey");
		if(tempVar != null) {
			// A value that starts with a brace loses its first and last characters, e.g. {A1B2} is
			// stored as A1B2; other values are stored as read.
			if ((tempVar.startsWith("{")))
			{
				int start = 1;
				int end = tempVar.length()-1;
				tempVar = tempVar.substring(start, end);
			}
			_foreignKeys.put("parkey", tempVar.toString());		
			if(comment)System.out.println("ForeignKey: " + tempVar.toString());
		}
			
		tempVar = config.get_kXMLNodeValue(config, "ForeignKey2");
		if(tempVar != null) {
			_foreignKeys.put("parkey2", tempVar.toString());		
		}
		
		tempVar = config.get_kXMLNodeValue(config, "ForeignKey3");
		if(tempVar != null) {
			_foreignKeys.put("parkey3", tempVar.toString());		
		}
		
		tempVar = config.get_kXMLNodeValue(config, "ForeignKey4");
		if(tempVar != null) {
			_foreignKeys.put("parkey4", tempVar.toString());		
		}
		
		if(comment)System.out.println("USERDATA: foreingkeys set: " + _foreignKeys.size());
		
		
		// Both tables are rebuilt on each parse, so groups from an earlier tree are dropped.
		_systemProperties = new Hashtable<String, Hashtable<String,String>>();
		_publicProperties = new Hashtable<String, Hashtable<String,String>>();
		
		kXMLElement tmpKEle = config.get_kXMLNode(config, "PropertyGroups");
		if(tmpKEle != null) {
			if(comment)System.out.println("USERDATA: Enumerate PropertyGroups:" + tmpKEle.countChildren());
			Vector<kXMLElement> childs = tmpKEle.get_AllkXMLNodes("PropertyGroup");
			if(childs != null && childs.size() > 0) {
				
				Enumeration<kXMLElement> childEnum = childs.elements();
				while(childEnum.hasMoreElements()) {
					kXMLElement tmpPropertyGroup = childEnum.nextElement();
					if(tmpPropertyGroup.countChildren() > 0) {
						
						if(comment)System.out.println("USERDATA:  Propertygroupchildren: " + tmpPropertyGroup.countChildren());
						
						// Groups with no children, or lacking a Name or System child, are skipped;
						// a later group with the same name replaces an earlier one in its table.
						if (config.get_kXMLNodeValue(tmpPropertyGroup, "Name") != null && config.get_kXMLNodeValue(tmpPropertyGroup, "System") != null) {
							
							String groupName = config.get_kXMLNodeValue(tmpPropertyGroup, "Name");
							// Only the exact text True marks a system group; true or TRUE files
							// the group as public.
							boolean systemGroup = config.get_kXMLNodeValue(tmpPropertyGroup, "System").equals("True");
							Hashtable<String, Hashtable<String, String>> tmpList = _publicProperties; 
							Hashtable<String, String> tmpProperties = new Hashtable<String, String>();
							
							
							if(systemGroup) tmpList = get_systemProperties();
							
							if(comment)System.out.println("USERDATA: Name : " + groupName + " System: " + systemGroup);
							
							Vector propertieNodes = tmpPropertyGroup.get_AllkXMLNodes("Property");
							
							if(comment)System.out.println("USERDATA: Properties: " + propertieNodes.size());
							
							if(propertieNodes.size() > 0) {
								Enumeration rowEnum = propertieNodes.elements();
								while(rowEnum.hasMoreElements()) {
									kXMLElement row = (kXMLElement)rowEnum.nextElement();
									
									String propertyName = config.get_kXMLNodeValue(row, "Name");
									if(propertyName != null) {
										String propertyValue = config.get_kXMLNodeValue(row, "Value");
										// Properties without a Value are dropped, and a repeated
										// property name keeps the last value.
										if(propertyValue != null) tmpProperties.put(propertyName, propertyValue);
									}																																						
									
								}
							}							
							tmpList.put(groupName, tmpProperties);							
						}
					}
					
					// Debug dump of the table sizes, run once after each group.
					if(comment) {
						System.out.println("USERDATA: publicProb: " + get_publicProperties().size());
						Hashtable tablE;
						Enumeration<Hashtable<String, String>> gEnum = get_publicProperties().elements();
						while(gEnum.hasMoreElements()) {
							tablE = gEnum.nextElement();
							System.out.println("USERDATA: Hashtable values: " + tablE.size());
						}
						
						System.out.println("USERDATA: systemProb: " + get_systemProperties().size());
						Enumeration<Hashtable<String, String>> sEnum = get_systemProperties().elements();
						while(sEnum.hasMoreElements()) {
							tablE = sEnum.nextElement();
							System.out.println("USERDATA: Hashtable values: " + tablE.size());
						}
					}
				}
			}
		}
		
				
		tempVar = config.get_kXMLNodeValue(config, "LastUpdate");
		// Parsed by DateHelpers with 10 as its second argument; PasswordChangedDate below is read
		// the same way.
		if(tempVar != null) _lastUpdate = DateHelpers.generate_DatefromString(tempVar, 10);
		
		
		tempVar = config.get_kXMLNodeValue(config, "CacheValidDays");
		if(tempVar != null) _retentionDays = Integer.parseInt(tempVar);
		
		// A new policy replaces the old one on every parse, so settings absent from the XML fall
		// back to PasswordInfo defaults.
		_passwordPolicy = new PasswordInfo();
        tempVar = config.get_kXMLNodeValue(config, "PasswordChangedDate");
        if(tempVar != null) {
        	Date lastChanged = DateHelpers.generate_DatefromString(tempVar, 10);        	
			_passwordPolicy.setLastChanged(lastChanged);
        }
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordNeverExpires");
        if(tempVar != null) _passwordPolicy.setPasswordNeverExpires(Boolean.parseBoolean(tempVar));
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordValidDays");
        if(tempVar != null) {
        	_passwordPolicy.setValidDays(Integer.parseInt(tempVar));
        	// Only a positive PasswordValidDays switches the policy on; 0 or a missing tag leaves
        	// it at its default.
        	if(_passwordPolicy.getValidDays() > 0) _passwordPolicy.setPolicyEnabled(true);
        }
        
        // AlphaNumeric is the default; Numeric is set only when PasswordNumeric parses as true,
        // ignoring case.
        _passwordPolicy.setType(PasswordInfo.PasswordType.AlphaNumeric);
        tempVar = config.get_kXMLNodeValue(config, "PasswordNumeric");
        if(tempVar != null && Boolean.parseBoolean(tempVar)) _passwordPolicy.setType(PasswordInfo.PasswordType.Numeric);
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordMinLength");
        if(tempVar != null) _passwordPolicy.setMinPasswordLength(Integer.parseInt(tempVar));
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordNumberRequired");
        if(tempVar != null) _passwordPolicy.setPasswordNumberRequired(Boolean.parseBoolean(tempVar));
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordCapitalRequired");
        if(tempVar != null) _passwordPolicy.setPasswordCapitalRequired(Boolean.parseBoolean(tempVar));
        
        tempVar = config.get_kXMLNodeValue(config, "PasswordSmallCharRequired");
        if(tempVar != null) _passwordPolicy.setPasswordSmallCharRequired(Boolean.parseBoolean(tempVar));

        tempVar = config.get_kXMLNodeValue(config, "PasswordSpecialCharRequired");
        if(tempVar != null) _passwordPolicy.setPasswordSpecialCharRequired(Boolean.parseBoolean(tempVar));
        
        // Marked initialized before the policy is saved, so a failure in SavePasswordInfo is only
        // logged and does not undo it.
        _isInitialized = true;
        
        
        try {
			_passwordPolicy.SavePasswordInfo();
		} catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while saving Password Info." + e.toString(), StringHelpers.StacktraceToString(e));
		}
		        		
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Userdata object init from xml data.", TAG);
						
		// Hands the login to the application log so later entries carry the user name.
		Controller.get().appLog_SetUsername(_login);
	}
		
	
	//Loads the encrypted user settings from the private file, decrypts and parses them.
	public void LoadUserSettings(){
		byte[] data;
		try{
			// A null result means no cached file. Any exception from reading, decrypting or
			// parsing is logged and leaves _isInitialized false.
			data = FileHandler.openPrivateFile("user");
			if(data!=null) {
				
				byte[] dec = CryptoNew.performAESDecrypt(_pw , data);
				// Decoded with the platform default charset, matching getBytes() in
				// SaveUserSettings.
				String xmlAsString = new String(dec);		
				
				config = new kXMLElement();
				config.parseString(xmlAsString);
				config();
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "USERDATA SUCCESSFULLY LOADED!", TAG);
			}
			else {
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "No cached User data available!", TAG);
				_isInitialized = false;
			}
		}
		catch(Exception e){
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			_isInitialized = false;
		}		
	}
	
	//Save user settings with a PBKDF2 hash of the password
	//The plain password is not stored, only its hash.
	public void SaveUserSettings(kXMLElement RC, String password){
		// Delegates to the one-argument overload, which re-parses RC so that _password picks up
		// this hash before the file is written.
		String sha1pw = CryptoNew.HashStringPBKDF2(password);		
		RC.get_kXMLNode("User2").setContent(sha1pw);
		SaveUserSettings(RC);
	}


	//Takes over the given settings, re-reads them and saves them encrypted.
	public void SaveUserSettings(kXMLElement RC){
		// config() runs before writing, so an exception while parsing leaves the file unchanged
		// but config already pointing at RC; a tree with no children is still written.
		config = RC;
		config();
		//Save File Encrypted
		byte[] enc = CryptoNew.performAESEncrypt(_pw, RC.toString().getBytes());
		// Overwrites the single private file "user" that LoadUserSettings reads.
		FileHandler.savePrivateFile("user", enc);
	}
	
	public void DeleteUserSettings(){
		// Only the file is removed; values already in memory stay until the object is rebuilt.
		FileHandler.deletePrivateFile("user");
	}
	
	/**
	 * Checks run in the order password hash, cache age, password age, and stop at the first
	 * failure.
	 */
	public boolean CheckCredentials(String login, String password) {
		if(!_isInitialized) return false;
				
		if(_login != null && _login.equals(login)){
			_newUser = false;
			if(CheckPassword(password) && CheckLastUpdate() && CheckPasswordPolicy()) return true;
		}		
		
		return false;
	}
	
	/**
	 * Does not look at _isInitialized and relies on CheckCardId failing when no card id was
	 * loaded; the password policy is not checked on this path.
	 */
	public boolean CheckCredentials(String cardId) {
		if(CheckCardId(cardId)){
			_newUser = false;
			if(CheckLastUpdate()) return true;			
		}

		return false;
	}
	
	/**
	 * Takes the card path when cardIdReq is true and then ignores login and password; otherwise
	 * cardId is ignored.
	 */
	public boolean CheckCredentials(boolean cardIdReq, String login, String password, String cardId) {
		if(cardIdReq) {
			return CheckCredentials(cardId);
		}
		else return CheckCredentials(login, password);
	}
	
	/**
	 * Expiry is _lastUpdate plus _retentionDays calendar days at the same time of day: with 7 days
	 * and an update 10 days ago, expiry lay 3 days back and the result is false. Without a
	 * positive retention or a date the data never expires.
	 */
	public boolean CheckLastUpdate() {
		if(_retentionDays > 0 && _lastUpdate != null) {
			Calendar updateDate = Calendar.getInstance();
			updateDate.setTime(_lastUpdate);
			updateDate.add(Calendar.DAY_OF_MONTH, _retentionDays);
			// Compares against the Controller clock rather than the system clock.
			if(updateDate.getTime().getTime() < Controller.get().clock_getCurrentTimeMillis()) {
				return false;
			}
			return true;
		}
		
		return true;		
	}
	
	/**
	 * Fails only when the policy is enabled, ValidDays is positive, a change date exists and the
	 * password can expire; e.g. changed 100 days ago with 90 valid days gives false. Every other
	 * case, including a null policy, passes.
	 */
	public boolean CheckPasswordPolicy() {
		if(_passwordPolicy != null) {
			if(_passwordPolicy.isPolicyEnabled() && _passwordPolicy.getValidDays() > 0 && _passwordPolicy.getLastChanged() != null && !_passwordPolicy.isPasswordNeverExpires() ) {
				Calendar policyChanged = Calendar.getInstance();
				policyChanged.setTime(_passwordPolicy.getLastChanged());
				policyChanged.add(Calendar.DAY_OF_MONTH, _passwordPolicy.getValidDays());
				if(policyChanged.getTime().getTime() < Controller.get().clock_getCurrentTimeMillis() ) {
					return false;
				}				
			}			
		}
		
		return true;
	}
	
	/**
	 * The empty checks come first, so a cleared password never matches. The supplied text is
	 * hashed and compared after upper-casing both sides, so letter case in the stored hash does
	 * not matter.
	 */
	private boolean CheckPassword(String password) {
		if(StringHelpers.IsNullOrEmpty(_password) || StringHelpers.IsNullOrEmpty(password)) return false;		
		return CryptoNew.HashStringPBKDF2(password).toUpperCase().equals(_password.toUpperCase());
	}
	
	/**
	 * Case-insensitive match; an empty input or an empty stored id always fails.
	 */
	private boolean CheckCardId(String cardId) {
		if(StringHelpers.IsNullOrEmpty(cardId)) return false;
		if(StringHelpers.IsNullOrEmpty(_cardId)) return false;		
		return cardId.toUpperCase().equals(_cardId.toUpperCase());
	}
	
	/**
	 * _plainPwd keeps the clear text for get_password. With a loaded config the hash goes into
	 * User2, and SaveUserSettings re-parses and rewrites the whole file; without one the change
	 * lives only in memory.
	 */
	public void ChangePassword(String password) {
		this._plainPwd = password;
		_password = CryptoNew.HashStringPBKDF2(password);		
	
		if(config != null) {
			config.get_kXMLNode("User2").setContent(_password);
			SaveUserSettings(config);
		}		
	}
	
	/**
	 * An empty stored hash makes CheckPassword, and so the login/password CheckCredentials, fail
	 * until a new password is set.
	 */
	public void ClearPassword() {
		this._plainPwd = "";
		_password = "";
		if(config != null) {
			config.get_kXMLNode("User2").setContent("");
			SaveUserSettings(config);
		}		
	}
	
	
	/**
	 * False while the table is null, that is, before config() has parsed a non-empty tree.
	 */
	public boolean publicPropertiesAvailable() {
		if(_publicProperties != null && _publicProperties.size() > 0) return true;
		
		return false;		
	}
	
	public boolean systemPropertiesAvailable() {
		
		if(_systemProperties != null && _systemProperties.size() > 0) return true;
			
		
		return false;
	}
	
	public ApplicationLog get_appLog() {
		return _appLog;
	}


	public void set_appLog(ApplicationLog _appLog) {
		this._appLog = _appLog;
	}


	public boolean is_newUser() {
		return _newUser;
	}


	public void set_newUser(boolean _newUser) {
		this._newUser = _newUser;
	}


	public long get_userID() {
		return _userID;
	}


	public void set_userID(long _userID) {
		this._userID = _userID;
	}


	public String get_forename() {
		return _forename;
	}


	public void set_forename(String _forename) {
		this._forename = _forename;
	}


	public String get_surename() {
		return _surename;
	}


	public void set_surename(String _surename) {
		this._surename = _surename;
	}


	public String get_login() {
		return _login;
	}


	public void set_login(String _login) {
		this._login = _login;
	}


	/**
	 * Returns the clear text kept by ChangePassword or set_password, not the hash held in
	 * _password.
	 */
	public String get_password() {
		return _plainPwd;
	}


	/**
	 * Sets only the clear text; the hash used by CheckPassword is untouched.
	 */
	public void set_password(String _plainPwd) {
		this._plainPwd = _plainPwd;
	}


	public boolean is_active() {
		return _active;
	}


	public void set_active(boolean _active) {
		this._active = _active;
	}


	/**
	 * Returns the field itself, so a caller's changes to the table affect this object.
	 */
	public Hashtable<String, String> get_foreignKeys() {
		return _foreignKeys;
	}


	public void set_foreignKeys(Hashtable<String, String> _foreignKeys) {
		this._foreignKeys = _foreignKeys;
	}


	/**
	 * Null until config() has parsed a non-empty tree.
	 */
	public Hashtable<String, Hashtable<String, String>> get_publicProperties() {
		return _publicProperties;
	}


	public void set_publicProperties(Hashtable<String, Hashtable<String, String>> _publicProperties) {
		this._publicProperties = _publicProperties;
	}


	public Hashtable<String, Hashtable<String, String>> get_systemProperties() {
		return _systemProperties;
	}


	public void set_systemProperties(
			Hashtable<String, Hashtable<String, String>> _systemProperties) {
		this._systemProperties = _systemProperties;
	}

	/**
	 * Value read from the User1 node.
	 */
	public String get_loginGUID() {
		return _loginGUID;
	}


	public void set_loginGUID(String loginGUID) {
		this._loginGUID = loginGUID;
	}
}
