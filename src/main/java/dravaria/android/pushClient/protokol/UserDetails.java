package dravaria.android.pushClient.protokol;

/**
 * Plain data holder for user details. This class does no serialization itself.
 */
public class UserDetails {
	String _forename;
	String _surname;
	String _login;
	String _phoneNumber;
	String _email;
	/**
	 * _active is false until it is set.
	 */
	boolean _active;
	/**
	 * The user ID is a long here, while Address stores user IDs as int.
	 */
	long _userId;
	
	
	public long getUserId() {
		return _userId;
	}

	public void setUserId(long userId) {
		this._userId = userId;
	}

	/**
	 * 
	 * @return Vorname
	 */
	public String getForename() {
		return _forename;
	}
	
	/**
	 * 
	 * @param _forename Vorname
	 */
	public void setForename(String _forename) {
		this._forename = _forename;
	}

	/**
	 * 
	 * @return Nachname
	 */
	public String getSurname() {
		return _surname;
	}
	
	/**
	 * 
	 * @param _surname Nachname
	 */
	public void setSurname(String _surname) {
		this._surname = _surname;
	}
	
	/**
	 * 
	 * @return Username des Users
	 */
	public String getLogin() {
		return _login;
	}
	
	/**
	 * 
	 * @param _login Username des Users
	 */
	public void setLogin(String _login) {
		this._login = _login;
	}
	
	/**
	 * 
	 * @return Handy-Nummer des Users
	 */
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	
	/**
	 * 
	 * @param _phoneNumber Handy-Nummer des Users
	 */
	public void setPhoneNumber(String _phoneNumber) {
		this._phoneNumber = _phoneNumber;
	}
	
	/**
	 * 
	 * @return Mail-Adresse des Users
	 */
	public String getEmail() {
		return _email;
	}
	
	/**
	 * 
	 * @param _email Mail-Adresse des Users
	 */
	public void setEmail(String _email) {
		this._email = _email;
	}
	
	/**
	 * 
	 * @return Zeigt an, ob der User aktiv ist.
	 */
	public boolean isActive() {
		return _active;
	}
	
	/**
	 * 
	 * @param _active Zeigt an, ob der User aktiv ist.
	 */
	public void setActive(boolean _active) {
		this._active = _active;
	}
	

}
