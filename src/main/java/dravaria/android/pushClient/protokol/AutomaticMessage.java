/*
 * Abstract base for messages the client handles by itself and answers with a Confirmation.
 * isAutomaticMessage decides from a PushMessageTypes value whether an incoming type belongs to
 * this group, and activate carries out the request.
 */
package dravaria.android.pushClient.protokol;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class AutomaticMessage extends PushMessage{

	@Override
	public PushMessageTypes getType() {
		return null;
	}

	/**
	 * True for exactly nine types, SyncTime through GetClientStatus. Any other value gives false,
	 * including null, because every test is a plain == comparison.
	 */
	public static final boolean isAutomaticMessage(PushMessageTypes type)
	{
		return 
			type == PushMessageTypes.SyncTime || 
			type == PushMessageTypes.GetFile ||
			type == PushMessageTypes.SoftReset ||
			type == PushMessageTypes.HardReset ||
			type == PushMessageTypes.GetMemoryStatus ||
			type == PushMessageTypes.GetDriveStatus || 
			type == PushMessageTypes.GetSystemInfo ||
			type == PushMessageTypes.GetPowerStatus || 
			type == PushMessageTypes.GetClientStatus;
	}

	@Override
	public void serialize(XmlSerializer xmls) throws IOException {
		
	}
	
	public AutomaticMessage(AutomaticMessage baseObj)
	{
		super(baseObj);
	}
	
	public AutomaticMessage(){}
	
	/**
	 * Subclasses perform the request and return the Confirmation to send back.
	 */
	public abstract Confirmation activate();
}
