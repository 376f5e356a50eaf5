/*
 * Holds one command for the device: a numeric id, a type string compared against the three
 * constants, and an ordered list of string parameters. DeviceCommandResult copies the id so a
 * reply can be matched to its command.
 */
package dravaria.android.aMobis.webServiceData;

import java.util.Vector;

public class DeviceCommand {

	public static final String COMMAND_DELETE_FILE="DELETE_FILE";
	public static final String COMMAND_UPLOAD_FILE="UPLOAD_FILE";
	public static final String COMMAND_CLEANUP_SYNC_DBS="CLEANUP_SYNC_DBS";
			
	public long _id;
	public String _cmdType;
	public Vector<String> _params;
	
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	
	public String getCmdType() {
		return _cmdType;
	}
	
	public void setCmdType(String type) {
		_cmdType=type;
	}
	
	public Vector<String> getParams() {
		return _params;
	}
	public void setParams(Vector<String> params) {
		this._params = params;
	}
	
	// Commands which require an active user session before executing
	public boolean userSessionRequired() {
		// Calls equals on _cmdType, so the type must be set before this runs; only
		// CLEANUP_SYNC_DBS returns true.
		if (_cmdType.equals(COMMAND_CLEANUP_SYNC_DBS))
			return true;
		return false;
	}	
}
