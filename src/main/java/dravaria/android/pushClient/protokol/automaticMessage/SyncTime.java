/*
 * Applies a time sent by the server: deserialize parses the _theTime field from the XML with
 * DateHelpers, and activate hands that date to the Controller's device_SetDelta and returns a
 * plain "Ok" confirmation.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessageTypes;

import java.util.Date;

public class SyncTime extends AutomaticMessage {

	/**
	 * Null unless set by deserialize or copied from another instance.
	 */
	private Date _theTime;
	
	
	public SyncTime(){};
	
	public SyncTime(SyncTime msg){
		super(msg);
		this._theTime = msg._theTime;
	}
	
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.SyncTime;
	}


	@Override
	public Confirmation activate() {
		Controller.get().device_SetDelta(_theTime);
		return new Confirmation(this, "Ok");
	}

	@Override
	public Object clone() {
		return new SyncTime(this);
	}
	
	@Override
	public void deserialize(kXMLElement msg) { 
		 	// The date is parsed before super.deserialize reads the common fields.
		 	this._theTime	= DateHelpers.generate_DatefromString(msg.get_kXMLNodeByProperty("field", "_theTime").get_childContent("v"), 9);
		 	super.deserialize(msg);
		}
}
