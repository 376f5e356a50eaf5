/*
 * Reply message that refers to an earlier PushMessage by its id and carries a result code, which
 * is one of the string constants, plus two optional texts. The reply constructor addresses the
 * reply back to where the request came from and stamps the send time. deserialize reads the three
 * own fields from kXML and then passes the node to PushMessage for the shared fields. serialize
 * writes the same three field names.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class Confirmation extends PushMessage{
	public static final String  Ok            ="Ok";
	public static final String  Error         ="Error";
	public static final String  Offline       ="Offline";
	public static final String  Timeout       ="Timeout";
	public static final String  Impermissible ="Impermissible";
	public static final String  NotSupported  ="NotSupported";
	
	/**
	 * Stores the request id in _inReplyTo. A request from the server is answered to the server.
	 * Any other request is answered to a new Address built from four fields of the request's
	 * sender, so the reply does not hold the sender object itself.
	 */
	public Confirmation(PushMessage confirms, String result){
		_inReplyTo = confirms.get_id();
		if(confirms.isFromServer()){
			this.setForServer();
		}else{
			Address a = new Address();
			a.set_appID(confirms.get_sender().get_appID());
			a.set_DeviceID(confirms.get_sender().get_DeviceID());
			a.set_login(confirms.get_sender().get_login());
			a.set_userId(confirms.get_sender().get_userId());
			_receivers.addElement(a);
		}
		_result = result;
		// The time comes from the Controller clock, not directly from the system clock. It is
		// formatted culture-invariant before it is stored on the sender.
		_sender._time = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get().clock_getCurrentTimeMillis()));
	}
	
	public Confirmation(){}
	
	/**
	 * Copy constructor used by clone. The three strings are shared references, which Java strings
	 * allow because they cannot change.
	 */
	public Confirmation(Confirmation baseObj){
		super(baseObj);
		_result           = baseObj._result;
		_additionalInfo   = baseObj._additionalInfo;
		_extendedInfo     = baseObj._extendedInfo;
	}
	@Override
	public Object clone() {
		return new Confirmation(this);
	}

	@Override
	public void deserialize(kXMLElement node) {
		// _result is read unconditionally. The two info fields become null when their field
		// element has no v child. All own fields are read before super.deserialize runs.
		_result = node.get_kXMLNodeByProperty("field", "_result").get_childContent("v");
		_additionalInfo     = (node.get_kXMLNodeByProperty("field", "_additionalInfo").get_kXMLNode("v") != null ?
				node.get_kXMLNodeByProperty("field", "_additionalInfo").get_childContent("v") : null );
		_extendedInfo       = (node.get_kXMLNodeByProperty("field", "_extendedInfo").get_kXMLNode("v") != null ?
				node.get_kXMLNodeByProperty("field", "_extendedInfo").get_childContent("v") : null );
			
		super.deserialize(node);
	}
	@Override
	public PushMessageTypes getType() {	
		return PushMessageTypes.Confirmation;
	}
	@Override
	public void serialize(XmlSerializer xmls) throws IOException {
		// _result goes out typed as Enum and the two info fields as String. Each uses the same
		// field name that deserialize looks up.
		SerializeType(PushMessageDataTypes.Enum, "_result", _result, xmls);
		SerializeType(PushMessageDataTypes.String, "_additionalInfo", _additionalInfo, xmls);
		SerializeType(PushMessageDataTypes.String, "_extendedInfo", _extendedInfo, xmls);	
	}
	
	public String get_result() {
		return _result;
	}
	
	public String get_additionalInfo() {
		return _additionalInfo;
	}
	
	public String get_extendedInfo() {
		return _extendedInfo;
	}

	public void set_additionalInfo(String _additionalInfo) {
		this._additionalInfo = _additionalInfo;
	}

	public void set_extendedInfo(String _extendedInfo) {
		this._extendedInfo = _extendedInfo;
	}


	/*DATA TYPE CONTENTS*/
	protected String _result;
	protected String _additionalInfo;
	protected String _extendedInfo;
}
