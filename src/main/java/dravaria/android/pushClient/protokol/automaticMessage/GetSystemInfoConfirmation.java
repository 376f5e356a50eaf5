/*
 * Holds the reply to a system info request: an OEM string and a platform name, set by
 * GetSystemInfo.activate. serialize writes the base confirmation first and then both strings under
 * their field names with the String tag; clone goes through the copy constructor.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessage;
import dravaria.android.pushClient.protokol.PushMessageDataTypes;
import dravaria.android.pushClient.protokol.PushMessageTypes;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GetSystemInfoConfirmation extends Confirmation {

	/// <summary>
	/// OEM Info
	/// </summary>
	private String _oemInfo;

	/// <summary>
	/// Plattform Bezeichnung
	/// </summary>	
	private String _platformName;
	
	/**
	 * Status is fixed to "Ok"; both strings stay null until set.
	 */
	public GetSystemInfoConfirmation(PushMessage call) {
		super(call, "Ok");
	}
	
	/**
	 * Copies both strings; the status handed to super is "Ok", not taken from msg.
	 */
	public GetSystemInfoConfirmation(GetSystemInfoConfirmation msg){
		super(msg, "Ok");
		this._oemInfo = msg._oemInfo;
		this._platformName = msg._platformName;
	}
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetSystemInfoConfirmation;
	}
	
	public String get_oemInfo() {
		return _oemInfo;
	}
	
	public void set_oemInfo(String _oemInfo) {
		this._oemInfo = _oemInfo;
	}
	
	public String get_platformName() {
		return _platformName;
	}
	
	public void set_platformName(String _platformName) {
		this._platformName = _platformName;
	}
	
	@Override
	public Object clone() {
		return new GetSystemInfoConfirmation(this);
	}
	
	@Override
	public void serialize(XmlSerializer serializer) throws IOException 
	{
		super.serialize(serializer);
		super.SerializeType(PushMessageDataTypes.String, "_oemInfo", _oemInfo, serializer);
		super.SerializeType(PushMessageDataTypes.String, "_platformName", _platformName, serializer);
	}
}
