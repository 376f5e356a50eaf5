/*
 * Holds the reply to a client status request: OEM string, platform name, total and free main
 * memory, memory load and battery percent, filled by GetClientStatus.activate through the setters.
 * serialize writes the base confirmation first and then each field with its wire type, so the
 * String, Int64, Int32 and Byte tags must stay in step with the Java field types. clone goes
 * through the copy constructor.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessage;
import dravaria.android.pushClient.protokol.PushMessageDataTypes;
import dravaria.android.pushClient.protokol.PushMessageTypes;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GetClientStatusConfirmation extends Confirmation{
	/// <summary>
	/// OEM Info
	/// </summary>
	private String _oemInfo;

	/// <summary>
	/// Plattform Bezeichnung
	/// </summary>	
	private String _platformName;
	
	/// <summary>
	/// Totaler Hauptspeicher
	/// </summary>
	private long _totalPhysicalMemory;
	
	/// <summary>
	/// freier Hauptspeicher
	/// </summary>
	private long _availablePhysicalMemory;
	
	/// <summary>
	/// Speicherauslastung
	/// </summary>
	private int _memoryLoad;
	
	/// <summary>
	/// Batteriestand in Prozent
	/// </summary>
	private byte _batteryLifePercent;

	/**
	 * Status is fixed to "Ok"; every field keeps its Java default (null or 0) until a setter is
	 * called.
	 */
	public GetClientStatusConfirmation(PushMessage call) {
		super(call, "Ok");
	}
	
	/**
	 * Copies every field from msg; the status handed to super is the fixed "Ok" and is not read
	 * from msg.
	 */
	public GetClientStatusConfirmation(GetClientStatusConfirmation msg){
		super(msg, "Ok");
		this._oemInfo = msg._oemInfo;
		this._platformName = msg._platformName;
		this._totalPhysicalMemory = msg._totalPhysicalMemory;
		this._availablePhysicalMemory = msg._availablePhysicalMemory;
		this._memoryLoad = msg._memoryLoad;
		this._batteryLifePercent = msg._batteryLifePercent;
	}
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetClientStatusConfirmation;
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

	public long get_totalPhysicalMemory() {
		return _totalPhysicalMemory;
	}
	public void set_totalPhysicalMemory(long _totalPhysicalMemory) {
		this._totalPhysicalMemory = _totalPhysicalMemory;
	}
	public long get_availablePhysicalMemory() {
		return _availablePhysicalMemory;
	}
	public void set_availablePhysicalMemory(long _availablePhysicalMemory) {
		this._availablePhysicalMemory = _availablePhysicalMemory;
	}
	public int get_memoryLoad() {
		return _memoryLoad;
	}
	public void set_memoryLoad(int _memoryLoad) {
		this._memoryLoad = _memoryLoad;
	}
	public byte get_batteryLifePercent() {
		return _batteryLifePercent;
	}
	public void set_batteryLifePercent(byte _batteryLifePercent) {
		this._batteryLifePercent = _batteryLifePercent;
	}

	@Override
	public Object clone() {
		return new GetClientStatusConfirmation(this);
	}
	
	/**
	 * Base confirmation data comes first, then the six fields in this order; the name strings are
	 * the keys written into the XML, so renaming a Java field must not change them.
	 */
	@Override
	public void serialize(XmlSerializer serializer) throws IOException  {
		super.serialize(serializer);
		super.SerializeType(PushMessageDataTypes.String, "_oemInfo", _oemInfo, serializer);
		super.SerializeType(PushMessageDataTypes.String, "_platformName", _platformName, serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_totalPhysicalMemory", _totalPhysicalMemory, serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_availablePhysicalMemory", _availablePhysicalMemory, serializer);
		super.SerializeType(PushMessageDataTypes.Int32, "_memoryLoad", _memoryLoad, serializer);
		// Written with the Byte tag, matching the single-byte range that GetClientStatus.activate
		// enforces before setting it.
		super.SerializeType(PushMessageDataTypes.Byte, "_batteryLifePercent", _batteryLifePercent, serializer);
	}

}
