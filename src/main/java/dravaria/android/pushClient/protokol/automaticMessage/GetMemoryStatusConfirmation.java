/*
 * Carries the reply to a memory status request: physical, virtual and storage figures plus memory
 * load, all starting at 0 and filled through the setters by GetMemoryStatus.activate. serialize
 * writes the base confirmation, then each value as a decimal string tagged Int64 or Int32; clone
 * copies every field via the copy constructor.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessage;
import dravaria.android.pushClient.protokol.PushMessageDataTypes;
import dravaria.android.pushClient.protokol.PushMessageTypes;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GetMemoryStatusConfirmation extends Confirmation {
	
	///Beschreibt wie viele Bytes an physischem Speicher verfügbar sind
	private long _availablePhysicalMemory = 0;
	
	///Beschreibt wie viele Bytes an virtuellem Speicher verfuegbar sind
	private int _availableVirtualMemory = 0;
	
	///Beschreibt den Speicherstatus des Systems
	private int _memoryLoad = 0;
	
	///Beschreibt wie viele Bytes an Speicherkapazität in Programm Verzeichnis verfügbar sind
	private long _systemprogramMemory = 0;
	
	///Beschreibt wie Bytes an Speicherkapazität auf dem Hauptverzeichnis verfügbar sind
	private long _systemStorageMemory = 0;
	
	///Beschreibt wie Bytes an physischem Speicher auf diesem Computer installiert sind
	private long _totalPhysicalMemory = 0;
	
	///Beschreibt wie viele Bytes an virtuellem Speicher auf diesem Computer installiert sind
	private int _totalVirtualMemory = 0;

	/**
	 * Passes no call and no status to the base class; every field is 0.
	 */
	public GetMemoryStatusConfirmation(){}
	
	/**
	 * Status is fixed to "Ok"; the request message is handed to the base class.
	 */
	public GetMemoryStatusConfirmation(PushMessage call) {
		super(call, "Ok");
	}
	
	/**
	 * Copies all seven values; the status is again the fixed "Ok".
	 */
	public GetMemoryStatusConfirmation(GetMemoryStatusConfirmation  msg){
		super(msg, "Ok");
		this._availablePhysicalMemory 	= msg._availablePhysicalMemory;
		this._availableVirtualMemory 	= msg._availableVirtualMemory;
		this._memoryLoad				= msg._memoryLoad;
		this._systemprogramMemory 		= msg._systemprogramMemory;
		this._systemStorageMemory		= msg._systemStorageMemory;
		this._totalPhysicalMemory		= msg._totalPhysicalMemory;
		this._totalVirtualMemory		= msg._totalVirtualMemory;
	}

	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetMemoryStatusConfirmation;
	}

	public void set_availablePhysicalMemory(long value) {
		this._availablePhysicalMemory = value;
	}
	public void set_availableVirtualMemory(int value) {
		this._availableVirtualMemory = value;
	}
	/**
	 * The load is stored as reported by the memory list, without the 1024*1024 scaling applied to
	 * the sizes.
	 */
	public void set_memoryLoad(int value) {
		this._memoryLoad = value;
	}
	public void set_systemprogramMemory(long value) {
		this._systemprogramMemory = value;
	}
	public void set_systemStorageMemory(long value) {
		this._systemStorageMemory = value;
	}	
	public void set_totalPhysicalMemory(long value) {
		this._totalPhysicalMemory = value;
	}
	public void set_totalVirtualMemory(int value) {
		this._totalVirtualMemory = value;
	}
	
	@Override
	public Object clone() {
		return new GetMemoryStatusConfirmation(this);
	}
	@Override
	public void serialize(XmlSerializer serializer) throws IOException  {
		// Values become strings through String.valueOf, so 536870912 is written as "536870912".
		// The tag must match the Java type: long fields use Int64 and int fields use Int32.
		super.serialize(serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_availablePhysicalMemory", String.valueOf(this._availablePhysicalMemory), serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_totalPhysicalMemory", String.valueOf(this._totalPhysicalMemory), serializer);
		super.SerializeType(PushMessageDataTypes.Int32, "_availableVirtualMemory", String.valueOf(this._availableVirtualMemory), serializer);
		super.SerializeType(PushMessageDataTypes.Int32, "_memoryLoad", String.valueOf(this._memoryLoad), serializer);
		super.SerializeType(PushMessageDataTypes.Int32, "_totalVirtualMemory", String.valueOf(this._totalVirtualMemory), serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_systemprogramMemory", String.valueOf(this._systemprogramMemory), serializer);
		super.SerializeType(PushMessageDataTypes.Int64, "_systemStorageMemory", String.valueOf(this._systemStorageMemory), serializer);

		
	}

}
