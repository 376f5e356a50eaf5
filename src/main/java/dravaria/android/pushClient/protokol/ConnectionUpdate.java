/*
 * Server notice about one connection. It is read from kXML into a ConnectionInfo, a disconnect
 * flag and a connection id, after which PushMessage reads the shared fields. Only the reading side
 * carries data: serialize writes no fields.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ConnectionUpdate extends PushMessage{
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.ConnectionUpdate;
	}

	public ConnectionUpdate(){}
	
	public ConnectionInfo getConnection() {
		return _connection;
	}
	public void setConnection(ConnectionInfo conn) {
		this._connection = conn;
	}
	public boolean isDisconnect() {
		return _disconnect;
	}
	public void setDisconnect(boolean disconnect) {
		this._disconnect = disconnect;
	}
	public int getConnectionId() {
		return _connectionId;
	}
	public void setConnectionId(int connectionId) {
		this._connectionId = connectionId;
	}
	
	ConnectionInfo _connection;
	boolean _disconnect;
	int _connectionId;

	@Override
	public void deserialize(kXMLElement node) {
		// A new ConnectionInfo is created on every call, so an instance returned earlier by
		// getConnection is not changed.
		kXMLElement cl = node.get_kXMLNodeByProperty("field", "_connection");
		_connection = new ConnectionInfo();
		_connection.deserialize(cl);
		// Only the exact text true marks a disconnect.
		_disconnect = node.get_kXMLNodeByProperty("field", "_disconnect").get_childContent("v").equals("true");
		_connectionId = Integer.valueOf(node.get_kXMLNodeByProperty("field", "_connectionId").get_childContent("v"));
		super.deserialize(node);
	}

	@Override
	public Object clone() {
		return null;
	}
	
	@Override 
	public void serialize(XmlSerializer xmls) throws IOException{

	}
}
