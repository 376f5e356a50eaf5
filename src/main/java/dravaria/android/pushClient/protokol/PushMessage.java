package dravaria.android.pushClient.protokol;

import android.util.Xml;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.XmlHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * Diese Klasse stellt Serialisierungs und Deserialisierungsmethoden zur Verfügung.
 * Implementierte Klassen müssen entweder zusätzlich zur Elternklasse Serialisierungs und Deserialisierungsmethoden
 * bereitstellen, oder sie nutzen die Basismethoden und übergeben ihre eigenen Caracteristika als Attributzuweisungen.
 * Eine implementierte Klasse muss in jedem Fall ihr MessageType bereitstellen, um beim Senden und Empfangen von Nachrichten
 * typsicher und explizit verarbeiten zu können.
 * Für weitere Anwendungsfälle sollten die Tatsächlichen genutzen Subklassen überladen werden:
 * - Eigene Konstruktoren
 * - eigener Clone-Befehl
 */
public abstract class PushMessage {
public static final String MESSAGE_SENDER_APPID = "MESSAGE_SENDER_APPID";
public static final String MESSAGE_SENDER_LOGIN = "MESSAGE_SENDER_LOGIN";
public static final String MESSAGE_SENDER_USERID = "MESSAGE_SENDER_USERID";
/**
 * Version number of the push protocol.
 */
public static final int PROTOCOL_VERSION = 0x3;

	/**
	 * Repräsentiert eine Adresse (Absender oder Empfänger) einer Nachricht.
	 */
	public class Address{
		int _userId;
		String _login;
		String _DeviceID;
		int _appID;
		String _time;
		boolean _confirmed;
		/**
		 * -1 and null mean "not set". In getReceiver and setMessageReceived an unset appID, device
		 * ID or login matches any value.
		 */
		public Address(){
			_userId = -1;
			_login = null;
			_DeviceID = null;
			_appID = -1;
			_time = null;
			_confirmed = false;
		}
		/**
		 * Copy Constructor
		 * @param aAddress
		 */
		public Address( Address aAddress ){
			// Copies every field. The copy's _confirmed flag can change without touching the
			// original.
			super();
			this._appID = aAddress._appID;
			this._confirmed  = aAddress._confirmed;
			this._DeviceID  = aAddress._DeviceID;
			this._login = aAddress._login;
			this._time = aAddress._time;
			this._userId = aAddress._userId;
		}		
		
		/**
		 * Erzeugt einen Klon dieses Objektes.
		 */
		public Object clone(){
			return new Address( this );
		}

		public int get_userId() {
			return _userId;
		}
		public void set_userId(int _userId) {
			this._userId = _userId;
		}
		public String get_login() {
			return _login;
		}

		public void set_login(String _login) {
			this._login = _login;
		}

		public String get_DeviceID() {
			return _DeviceID;
		}

		public void set_DeviceID(String _DeviceID) {
			this._DeviceID = _DeviceID;
		}

		public int get_appID() {
			return _appID;
		}

		public void set_appID(int _appID) {
			this._appID = _appID;
		}

		public String get_time() {
			return _time;
		}

		public void set_time(String _time) {
			this._time = _time;
		}

		public boolean is_confirmed() {
			return _confirmed;
		}
		
		public void set_confirmed(boolean _confirmed) {
			this._confirmed = _confirmed;
		}
		/**
		 * Leer; Adressen werden über SerializeType geschrieben.
		 */
		public void serialize(){

		}		
	};
	
	public PushMessage(){
		// Every new message gets a fresh random id. The copy constructor keeps the original's id.
		_id = UUID.randomUUID().toString();
		_sender = new Address();
		// The sender time comes from the Controller clock and is stored as a culture-invariant
		// string.
		_sender._time = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get().clock_getCurrentTimeMillis()));
		_broadcast = false;
		_inReplyTo = null;
		_timeToLive = 3600;
		_receivers = new Vector<Address>();
	}
	
	/**
	 * Direkter Klon
	 * @param anOriginal
	 */
	public PushMessage( PushMessage anOriginal ){
		super();
		_broadcast = anOriginal._broadcast;
		_id = anOriginal._id;
		_inReplyTo = anOriginal._inReplyTo;
		// Sender and receivers are cloned one by one, so confirming a receiver on the copy leaves
		// the original unchanged.
		_sender = ( anOriginal._sender == null ) ? null : (Address) anOriginal._sender.clone();
		_timeToLive = anOriginal._timeToLive;
		
		// A null receiver list stays null in the copy. Clone(Address) then replaces it with a new
		// vector.
		if ( anOriginal._receivers != null ){
		    _receivers = new Vector<Address>();
		    for( int i=0; i<anOriginal._receivers.size(); i++ ){
		    	Address oAdr = anOriginal._receivers.elementAt( i );
		    	_receivers.addElement ( ( oAdr == null ) ? null : (Address) oAdr.clone() );
		    }
		}

	}

	/**
	 * Konstruiert einen Klon dieser Nachricht, dessen einziger Empfänger die übergebene Adresse ist.
	 * 
	 * @param oReceiver Empfänger
	 * @return neue Nachricht vom selben Typ wie diese Nachricht
	 */
	public Object Clone( Address oReceiver ){
		// clone() is implemented by the subclass, so the result has this message's concrete type
		// and the same id. Its receiver list holds only oReceiver.
		PushMessage oMessage = (PushMessage) clone();
		if ( oMessage._receivers == null ) oMessage._receivers = new Vector<Address>();
		oMessage._receivers.removeAllElements();
		oMessage._receivers.addElement( oReceiver );
		return oMessage;
	}
	
	/**
	 * Erzeugt eine Kopie dieser Nachricht; Subklassen stellen dafür einen eigenen Copy-Konstruktor bereit.
	 */
	public abstract Object clone();
	
	/**
	 * @return true, wenn die Quelle der Nachricht der Push-Server selbst war. 
	 */
	public boolean isFromServer(){
		// A message counts as coming from the server when the sender has neither device ID nor
		// login. The sender must not be null.
		return this._sender._DeviceID==null&&this._sender._login==null;
	}
	
	/**
	 * @return true, wenn die Nachricht an den Server selbst gerichtet ist.
	 */
	public boolean isForServer(){
		// An empty receiver list means the message is addressed to the server, so setForServer
		// only has to clear it.
		return this._receivers.size()==0;
	}
	
	/**
	 * Setzt die Nachricht/das Ziel der Verarbeitung auf den Server.
	 * Den bisherigen Inhalt der Empfängerenliste wird gelöscht
	 */
	public void setForServer(){
		this._receivers.removeAllElements();
	}
	
	/**
	 * Diese Funktion ermittelt den Receiver, der zu den übergebenen Identifikationsattributen passt.
	 * @param login
	 * @param userID
	 * @param appID
	 * @param deviceID
	 * @return die passende Adresse oder null, wenn keine gefunden wurde.
	 */
	public Address getReceiver(String login, long userID, long appID, String deviceID){
		// Returns the first matching receiver. appID -1 or device ID null on the address matches
		// anything. User IDs are compared only when both sides are not -1; otherwise the logins
		// are compared, and a null login matches anything. Example: an address with userId 5 and a
		// query with userID -1 falls back to comparing logins.
		for (int i=0;i<this._receivers.size();i++){
			Address actReceiver = this._receivers.elementAt(i);
			if ((actReceiver._appID!=appID&&actReceiver._appID!=-1)) { continue;}
			if (!(actReceiver._DeviceID==null||actReceiver._DeviceID.equals(deviceID))) {continue;}
			if (actReceiver._userId != -1 && userID != -1){
				if (!(actReceiver._userId==userID)) { continue;}
			}else{
				if (!(actReceiver._login==null||actReceiver._login.equals(login))) { continue;}
			}
			return actReceiver;
		}
		return null;
	}
	
	/**
	 * Markiert alle passenden Adressaten in der Adressliste als bestätigt.
	 * @param login
	 * @param userID
	 * @param appID
	 * @param deviceID
	 */
	public void setMessageReceived(String login, long userID, long appID, String deviceID){
		// Same matching rules as getReceiver, but every match is marked, not just the first. Keep
		// the two conditions identical.
		for (int i=0;i<this._receivers.size();i++){
			Address actReceiver = this._receivers.elementAt(i);
			if ((actReceiver._appID!=appID&&actReceiver._appID!=-1)) { continue;}
			if (!(actReceiver._DeviceID==null||actReceiver._DeviceID.equals(deviceID))) {continue;}
			if (actReceiver._userId != -1 && userID != -1){
				if (!(actReceiver._userId==userID)) { continue;}
			}else{
				if (!(actReceiver._login==null||actReceiver._login.equals(login))) { continue;}
			}
			actReceiver._confirmed = true;
		}
	}
	
	/**
	 * Testet, ob die Nachricht für alle Empfänger bestätigt wurde.
	 * @return true, wenn alle Empfänger bestätigt haben.
	 */
	public boolean allMessagesReceived(){
		// An empty receiver list counts as all received.
		for (int i=0;i<this._receivers.size();i++){
			Address actReceiver = this._receivers.elementAt(i);
			if (actReceiver._confirmed != true) {return false;}
		}
		return true;
	}
	
	/**
	 * Sucht das Element mit der Property "field" und testet, ob darin der Typ "null" gesetzt war.
	 * @param Attribute Wert der Property "field"
	 * @return Ob die Variable einen Wert enthält. 
	 */
	public boolean hasValue( kXMLElement xml, String Attribute ){
		// Expects an element with that field name to exist. A "null" child is what SerializeType
		// writes for a null value.
		kXMLElement fieldNode = xml.get_kXMLNodeByProperty( "field", Attribute );
		return ( fieldNode.get_kXMLNode("null") == null );
	}
	
	
	protected String _id;
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public Address get_sender() {
		return _sender;
	}

	public void set_sender(Address _sender) {
		this._sender = _sender;
	}

	public boolean is_broadcast() {
		return _broadcast;
	}

	public void set_broadcast(boolean _broadcast) {
		this._broadcast = _broadcast;
	}

	public String get_inReplyTo() {
		return _inReplyTo;
	}

	public void set_inReplyTo(String _inReplyTo) {
		this._inReplyTo = _inReplyTo;
	}

	public long get_timeToLive() {
		return _timeToLive;
	}

	public void set_timeToLive(long _timeToLive) {
		this._timeToLive = _timeToLive;
	}

	public Vector<Address> get_receivers() {
		return _receivers;
	}

	public void set_receivers(Vector<Address> _receivers) {
		this._receivers = _receivers;
	}

	protected Address _sender;
	protected boolean _broadcast;
	protected String _inReplyTo;
	protected long  _timeToLive;
	protected Vector<Address> _receivers;
	
	
	public abstract PushMessageTypes getType();
	

	
	/**
	 * Serialisiert die vollständige Nachricht als UTF-16-XML in den Stream.
	 * 
	 * @param out Zielstream
	 * @throws IOException
	 */
	public void Serialize( OutputStream out ) throws IOException{
		XmlSerializer oSerializer = Xml.newSerializer();
		// The encoding given here must agree with the one declared in startDocument.
		oSerializer.setOutput(out,"utf-16");
		// Order matters: MessageType stays open, so the base fields and the subclass fields both
		// end up as its Type children.
		SerializeStart( oSerializer );
		SerializeTypes( oSerializer );
		serialize( oSerializer );
		SerializeEnd( oSerializer );
		oSerializer.flush();
	}
	
	public void SerializeStart( XmlSerializer aSerializer ) throws IOException {
		aSerializer.startDocument("utf-16",true);
		aSerializer.startTag("", "PushMessage");
		aSerializer.startTag("", "MessageType");
		aSerializer.attribute("", "typename", getType().toString());
	}

	/**
	 * Die Serialisierungsmethode schreibt die Datentypenunabhängigen Properties
	 * der Nachricht in den Serializer.
	 * 
	 * @param aSerializer
	 * @throws IOException
	 */
	public void SerializeTypes( XmlSerializer aSerializer ) throws IOException{
		// A null _inReplyTo is written as a "null" element.
		SerializeType(PushMessageDataTypes.Guid, "_id", _id, aSerializer);
		SerializeType(PushMessageDataTypes.Guid, "_inReplyTo", _inReplyTo, aSerializer);
		SerializeType(PushMessageDataTypes.Boolean, "_broadcast", String.valueOf(_broadcast), aSerializer);
		// The time to live is converted to a TimeSpan string by DateHelpers.
		SerializeType(PushMessageDataTypes.TimeSpan, "_timeToLive", DateHelpers.getDaytimeFromTime(_timeToLive), aSerializer);
		// A null list is written as "null" and an empty list as "empty". Only a non-empty list
		// produces "v" children.
		SerializeType(PushMessageDataTypes.List, "_receivers", _receivers, aSerializer);
		SerializeType(PushMessageDataTypes.Address, "_sender", _sender, aSerializer);
	}
	
	public void SerializeEnd( XmlSerializer aSerializer ) throws IOException {
		aSerializer.endTag("", "MessageType");
		aSerializer.endTag("", "PushMessage");
	}
	
	/**
	 * Diese Methode serialisiert einen Typ in das Push protokoll.
	 * @param oDataType Datentyp aus PushMessageDataTypes
	 * @param sFieldName Klassenfeldbezeichnung
	 * @param otValue Variableninhalt
	 * @param aSerialzier Ziel-Serializer
	 * @throws IOException
	*/
	public void SerializeType(PushMessageDataTypes oDataType, String sFieldName, Object otValue, XmlSerializer aSerialzier) throws IOException{
		aSerialzier.startTag("", "Type");
		aSerialzier.attribute("", "t", oDataType.toString() );
		aSerialzier.attribute("", "field", sFieldName );
		
		// Das Byte Array bekommt eine "length" Property.
		if ( oDataType == PushMessageDataTypes.ArrayOfByte && otValue != null ){
		    byte[] aByteArray = (byte[]) otValue;
		    aSerialzier.attribute("", "length", String.valueOf( aByteArray.length ) );
		}
		
		// A null value becomes an empty "null" element for every data type. hasValue and
		// deserializeAddress check for it.
		if ( otValue == null ){

			aSerialzier.startTag("", "null");
			aSerialzier.endTag("", "null");
			
		}else if ( oDataType == PushMessageDataTypes.ArrayOfByte ){
			if (otValue != null ){
				byte[] aByteArray = (byte[]) otValue;
				for (int i=0; i<aByteArray.length; i++){
					// Bytes are written as unsigned values, one "v" each. Example: -1 becomes 255
					// and -128 becomes 128.
					int so =aByteArray[i];
					if(so < 0) {
						so = 256 + so;
					}
					aSerialzier.startTag("","v");
					aSerialzier.text(String.valueOf(so));
					aSerialzier.endTag("","v");
				}
			}
		}else if ( oDataType == PushMessageDataTypes.List ){
			Vector oList = (Vector)otValue;
			if ( oList != null && oList.size() > 0 ){
				for ( int i=0; i<oList.size(); i++ ){
					aSerialzier.startTag("", "v");
					// Each entry is nested as v > Type(Address) > v. deserializeReceivers reads
					// the Type element inside each child.
					SerializeType(PushMessageDataTypes.Address , "", oList.elementAt(i), aSerialzier);
					aSerialzier.endTag("", "v");
				}
			}else{
				aSerialzier.startTag("", "empty");
				aSerialzier.endTag("", "empty");
			}
		}else if ( oDataType == PushMessageDataTypes.Address ){
			aSerialzier.startTag("", "v");
			// A non-null value of this data type must be an Address, or the cast throws
			// ClassCastException.
			Address oAddress = (Address) otValue;
			aSerialzier.startTag("", "userid");
			aSerialzier.text(String.valueOf(oAddress._userId));
			aSerialzier.endTag("", "userid");
			aSerialzier.startTag("", "appid");
			aSerialzier.text(String.valueOf(oAddress._appID));
			aSerialzier.endTag("", "appid");
			aSerialzier.startTag("", "deviceid");
			if(oAddress._DeviceID != null){
				aSerialzier.text(oAddress._DeviceID);
			}else{// leere Guid, wenn keine Geräte-ID gesetzt ist
				aSerialzier.text("00000000-0000-0000-0000-000000000000");
			}
			aSerialzier.endTag("", "deviceid");
			
			
			aSerialzier.startTag("", "login");
			// A null login is written as an empty element.
			if(oAddress._login != null) aSerialzier.text(oAddress._login);
			aSerialzier.endTag("", "login");
			aSerialzier.startTag("", "time");
			if(oAddress._time != null){
				aSerialzier.text(oAddress._time);
			}else{
				// A null time is written as this fixed date text, so the element is never empty.
				aSerialzier.text("01/01/0001 00:00:00");
			}
			aSerialzier.endTag("", "time");
			aSerialzier.startTag("", "confirmed");
			aSerialzier.text(String.valueOf(oAddress._confirmed));
			aSerialzier.endTag("", "confirmed");
			aSerialzier.endTag("", "v");
		}else if ( oDataType == PushMessageDataTypes.XmlDocument ){
			aSerialzier.startTag("", "v");
			XmlHelper.SerializeKXml(aSerialzier,(kXMLElement) otValue );
			aSerialzier.endTag("", "v");
		}else{
			aSerialzier.startTag("", "v");
			// For Enum values, toString() writes the constant name.
			aSerialzier.text( otValue.toString() );
			aSerialzier.endTag("", "v");
		}
		aSerialzier.endTag("", "Type");

	}
	
	/**
	 * Die Serialisierungsmethode schreibt die Properties der Nachricht in den Serializer.
	 * @param oSerializer Serializer, in den serialisiert wird
	 * @throws IOException
	 */
	abstract public void serialize(XmlSerializer oSerializer) throws IOException;

	public void deserialize(kXMLElement anElement) {
		// All base field elements must be present. _broadcast is true only for the exact text
		// "true", which is what String.valueOf writes.
		_broadcast = anElement.get_kXMLNodeByProperty( "field", "_broadcast" ).get_childContent("v").equals( "true" );
		_id = anElement.get_kXMLNodeByProperty( "field", "_id" ).get_childContent("v");
		_inReplyTo = anElement.get_kXMLNodeByProperty( "field", "_inReplyTo" ).get_childContent("v");
		_timeToLive = 0;

		kXMLElement oReceivers = anElement.get_kXMLNodeByProperty( "field", "_receivers" );
		// Receivers are parsed only if the list has a "v" child. They are appended to the current
		// list, so reading twice duplicates them.
		deserializeReceivers( ( oReceivers.get_kXMLNode("v") != null ) ? anElement.get_kXMLNodeByProperty( "field", "_receivers" ) : null ); 
		kXMLElement oSender = anElement.get_kXMLNodeByProperty( "field", "_sender" );
		_sender = deserializeAddress( oSender );
	}
	/** Liest die Empfängeradressen aus den Kindelementen und hängt sie an die Empfängerliste an. */
	public void deserializeReceivers( kXMLElement anElement ){
		if ( anElement == null ) return;
		Vector<kXMLElement> v = anElement.getChildren();
		for ( int i=0; i<v.size(); i++){
			kXMLElement oType = v.elementAt(i).get_kXMLNode( "Type" );
			PushMessage.Address oAddress = deserializeAddress( oType );
			_receivers.addElement( oAddress );
		}
	}
	
	/**
	 * Liest eine Adresse aus dem "v"-Knoten des Elements.
	 * @param anAdress Typ-Element der Adresse
	 * @return die Adresse oder null, wenn kein "v"-Knoten vorhanden ist
	 */
	public PushMessage.Address deserializeAddress( kXMLElement anAdress ){
		// A null address was written without a "v" child and comes back as null.
		if ( anAdress.get_kXMLNode( "v" ) != null ){
			Address oAdress = new PushMessage.Address();
			// Integer.parseInt throws NumberFormatException if userid or appid is not an integer.
			oAdress.set_userId( Integer.parseInt( anAdress.get_kXMLNode( "v" ).get_childContent("userid") ) );
			oAdress.set_appID( Integer.parseInt( anAdress.get_kXMLNode( "v" ).get_childContent("appid") ) );
			oAdress.set_DeviceID( anAdress.get_kXMLNode( "v" ).get_childContent("deviceid") );
			oAdress.set_login( anAdress.get_kXMLNode( "v" ).get_childContent("login") );
			oAdress.set_time( anAdress.get_kXMLNode( "v" ).get_childContent("time") );
			oAdress.set_confirmed( anAdress.get_kXMLNode( "v" ).get_childContent("confirmed").equals("True") );
			return oAdress;
		}else{
			return null;
		}
	}
}
