/*
 * Value holder for one portfolio entry: application id, user id, foreign key and active flag.
 * GetPortfolioConfirmation fills the package-private fields directly while reading.
 */
package dravaria.android.pushClient.protokol;

public class PortfolioDetails {
	public long getAppId() {
		return _appId;
	}
	public void setAppId(long _appId) {
		this._appId = _appId;
	}
	public long getUserId() {
		return _userId;
	}
	public void setUserId(long _userId) {
		this._userId = _userId;
	}
	public String getForeignKey() {
		return _foreignKey;
	}
	public void setForeignKey(String _foreignKey) {
		this._foreignKey = _foreignKey;
	}
	public boolean isActive() {
		return _active;
	}
	public void setActive(boolean _active) {
		this._active = _active;
	}
	
	long   _appId;   
	long     _userId; 
	String _foreignKey; 
	boolean _active; 
}
