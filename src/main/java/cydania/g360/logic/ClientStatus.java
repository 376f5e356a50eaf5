/*
 * Holds one client status entry: a check type, an overall and a detail status, a name and when the
 * check last ran. Two display labels are also filled from string resources when the entry is
 * built. The type is one of the TYPE_ codes and the status one of the STATUS_ codes; only the two
 * labels can be changed afterwards.
 */
package cydania.g360.logic;

import android.content.Context;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;

import java.util.Date;

public class ClientStatus {

	/**
	 * Type codes run from 0 to 6 and status codes from 0 to 3; the two sets overlap, so a field's
	 * meaning depends on which getter it came from.
	 */
	public static final int TYPE_NETWORK = 0;
	public static final int TYPE_MOSYS = 1;
	public static final int TYPE_PUSH = 2;
	public static final int TYPE_GPS = 3;
	public static final int TYPE_LOGIN = 4;
	public static final int TYPE_BATTERY = 5;
	public static final int TYPE_STORAGE = 6;
	public static final int STATUS_OK = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_INACTIVE = 2;
	public static final int STATUS_ERROR = 3;
	
	private int type;
	private String name;
	private int clientStatus;
	private int detailStatus;
	private Date lastCheck;
	private String text;
	private String lastCheckString;
	
	
	
	public ClientStatus(Context c, int type, String name, int clientStatus,
			int detailStatus, Date lastCheck) {
		this.type = type;
		this.name = name;
		this.clientStatus = clientStatus;
		this.detailStatus = detailStatus;
		// Both labels are read once through ActMoment.getCustomString, so a later change of
		// language needs the setters or a new object.
		this.text = ActMoment.getCustomString(c,R.string.DEVSTATSTATUS);
		this.lastCheckString = ActMoment.getCustomString(c,R.string.CLIENT_LAST_CHECK);
		this.lastCheck =lastCheck;
	}

	public String getText() {
		return text;
	}



	public void setText(String text) {
		this.text = text;
	}



	public String getLastCheckString() {
		return lastCheckString;
	}



	public void setLastCheckString(String lastCheckString) {
		this.lastCheckString = lastCheckString;
	}



	public int getType() {
		return type;
	}


	public String getName() {
		return name;
	}

	public int getClientStatus() {
		return clientStatus;
	}

	public Date getLastCheck() {
		return lastCheck;
	}


	public int getDetailStatus() {
		return detailStatus;
	}

}
