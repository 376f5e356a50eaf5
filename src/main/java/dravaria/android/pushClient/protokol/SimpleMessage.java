package dravaria.android.pushClient.protokol;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Einfache Nachricht ohne eigene Nutzdaten, nur mit ihrem Nachrichtentyp.
 */
public class SimpleMessage extends PushMessage {

	/**
	 * @param oActionType Typ der Nachricht
	 */
	public SimpleMessage(PushMessageTypes oActionType){
		// The base constructor sets id, sender time and an empty receiver list. Any type is
		// accepted here, even ones isSimpleMessage rejects.
		this._actionType = oActionType;
	}
	/**
	 * Copy-Konstruktor
	 * @param oOriginal
	 */
	public SimpleMessage(SimpleMessage oOriginal){
		super( oOriginal );
		this._actionType = oOriginal._actionType;
	}
	
	/**
	 * Erzeugt eine Kopie dieser Nachricht.
	 */
	public Object clone(){
		return new SimpleMessage( this );
	}

	
	PushMessageTypes _actionType;

	public PushMessageTypes getType() {
		return _actionType;
	}
	
	/**
	 * 
	 * @param oSerializer
	 * @throws IOException
	 */
	public void serialize(XmlSerializer oSerializer) throws IOException {
		// The type is written again as an Enum field, in addition to the typename attribute.
		SerializeType( PushMessageDataTypes.Enum, "_actionType", _actionType, oSerializer );
	}
	
	/**
	 * @param t
	 * @return Ob der Typ eine einfache Nachricht sein kann.
	 */
	public static boolean isSimpleMessage( PushMessageTypes t ){
		// Only these eight types may be sent as a SimpleMessage.
		return	t == PushMessageTypes.Ping || 
				t == PushMessageTypes.SyncProjectDB || 
				t == PushMessageTypes.ApplicationUpdate || 
				t == PushMessageTypes.GetTime ||
				t == PushMessageTypes.Logout ||
				t == PushMessageTypes.GetConnectionList ||
				t == PushMessageTypes.GetConnectionListWithUpdates ||
				t == PushMessageTypes.GetUserList; 
	}

}
