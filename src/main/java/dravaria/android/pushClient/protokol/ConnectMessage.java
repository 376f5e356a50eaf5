/*
 * First message the client sends. It is built with defaults and filled through setters. serialize
 * then writes it as six typed fields in a fixed order: version, key, compression, _imei, _imsi,
 * client type. clone goes through the copy constructor. deserialize reads nothing, so this type is
 * only ever written.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/*
 * The connect message carries protocol version, encryption key, compression flag
 * and device identifiers to the server.
 */
public class ConnectMessage extends PushMessage{
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.Connect;
	}
	
	public ConnectMessage(){
		// The protocol version defaults to 3. Key, _imei and _imsi start null, compression starts
		// off, and _clientType keeps the default null until set.
		_protocolVersion = 3;
		_encPublicKey	 = null;
		_useCompression	 = false;
		_imei 			 = null;
		_imsi 			 = null; 
	}

	public ConnectMessage(ConnectMessage baseObj){
		super(baseObj);
		_clientType = baseObj._clientType;
		// The key array is shared, not copied, so a change to its bytes shows in both messages.
		_encPublicKey = (baseObj._encPublicKey == null ? null : baseObj._encPublicKey);
		_imei   	  = baseObj._imei;
		_imsi 	  	  = baseObj._imsi;
		_protocolVersion = baseObj._protocolVersion;
		_useCompression  = baseObj._useCompression;
	}
	
	@Override
	public Object clone() {
		return new ConnectMessage(this);
	}

	/**
	 * Package-private fields, so classes in this package can read them without the getters.
	 */
	int _protocolVersion;
	byte[] _encPublicKey;
	boolean _useCompression;
	String _imei;
	String _imsi;
	String _clientType;
	
	public int get_protocolVersion() {
		return _protocolVersion;
	}

	public void set_protocolVersion(int _protocolVersion) {
		this._protocolVersion = _protocolVersion;
	}

	public byte[] get_encPublicKey() {
		return _encPublicKey;
	}

	public void set_encPublicKey(byte[] _encPublicKey) {
		this._encPublicKey = _encPublicKey;
	}

	public boolean is_useCompression() {
		return _useCompression;
	}

	public void set_useCompression(boolean _useCompression) {
		this._useCompression = _useCompression;
	}

	public String get_imei() {
		return _imei;
	}

	public void set_imei(String _imei) {
		this._imei = _imei;
	}

	public String get_imsi() {
		return _imsi;
	}

	public void set_imsi(String _imsi) {
		this._imsi = _imsi;
	}

	public String get_clientType() {
		return _clientType;
	}

	public void set_clientType(String _clientType) {
		this._clientType = _clientType;
	}

	@Override
	public void deserialize(kXMLElement node) {}
	
	@Override
	public void serialize(XmlSerializer xmls) throws IOException {
		// Numbers and booleans are passed as text through String.valueOf, so the default version
		// goes out as 3 and compression as false. The key is sent as ArrayOfByte and may be null.
		SerializeType(PushMessageDataTypes.Int32, "_protocolVersion", String.valueOf(_protocolVersion), xmls); 
		SerializeType(PushMessageDataTypes.ArrayOfByte, "_encPublicKey", _encPublicKey, xmls);
		SerializeType(PushMessageDataTypes.Boolean, "_useCompression", String.valueOf(_useCompression), xmls); 
		SerializeType(PushMessageDataTypes.String, "_imei", _imei, xmls); 
		SerializeType(PushMessageDataTypes.String, "_imsi", _imsi, xmls);
		SerializeType(PushMessageDataTypes.String, "_clientType", _clientType, xmls);
	}

}
