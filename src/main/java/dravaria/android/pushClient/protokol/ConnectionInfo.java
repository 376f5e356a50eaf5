/*
 * Plain holder for one connection as the server reports it: connection id, application id, device
 * id, user id, login, remote endpoint and client type. ConnectionUpdate and
 * GetConnectionListConfirmation create an instance and fill it through deserialize. It can also be
 * filled through its setters or the two fill methods.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class ConnectionInfo {
	
	public void ConnectionInfo(){}
	
	/**
	 * An ordinary void method, not a constructor. Call it on an existing instance to copy all
	 * seven fields from updatePayload.
	 */
	public void ConnectionInfo(ConnectionInfo updatePayload){
		_connId   = updatePayload._connId;
		_appId    = updatePayload._appId;
		_devId    = updatePayload._devId;
		_userId   = updatePayload._userId;
		_login    = updatePayload._login;
		_remEndpoint = updatePayload._remEndpoint;
		_clientType = updatePayload._clientType;
	}
	
	/**
	 * Also an ordinary method: it sets all seven fields at once on an existing instance.
	 */
	public void ConnectionInfo(
			int conId, 
			long appId, 
			String deviceId, 
			long userId, 
			String login, 
			String remoteEndpoint, 
			String clientType){
		_connId      = conId;
		_appId       = appId;
		_devId       = deviceId;
		_userId      = userId;
		_login       = login;
		_remEndpoint = remoteEndpoint;
		_clientType  = clientType;
	}
	
	public int    getConnId(){ return _connId; }
	public void   setConnId(int connId){ _connId = connId; }
	public long   getAppId(){ return _appId; }
	public void   setAppId(long _appId){  this._appId = _appId; }
	public String getDeviceId(){ return _devId; }
	public void   setDeviceId(String _devId){ this._devId = _devId; }
	public long   getUserId(){ return _userId; }
	public void   setUserId(long _userId){ this._userId = _userId; }
	public String getLogin(){ return _login; }
	public void setLogin(String _login){ this._login = _login; }
	public String getRemEndpoint(){ return _remEndpoint; }
	public void setRemEndpoint(String _remotPoint){ this._remEndpoint = _remotPoint;}
	public String getClientType(){ return _clientType; }
	public void setClientType(String _clientType){ this._clientType = _clientType; }
	
	int   _connId;
	long  _appId;
	String _devId;
	long _userId;
	String _login;
	String _remEndpoint;
	String _clientType;

	public void deserialize(kXMLElement node) {
		// Server field names differ from the local ones: _applicationId maps to _appId,
		// _connectionId to _connId, _deviceId to _devId and _remoteEndpoint to _remEndpoint. The
		// numeric fields go through Long.valueOf and Integer.valueOf, which throw
		// NumberFormatException on text that is not a number.
		_appId = Long.valueOf(node.get_kXMLNodeByProperty("field", "_applicationId").get_childContent("v"));
		_clientType = node.get_kXMLNodeByProperty("field", "_clientType").get_childContent("v");
		_connId = Integer.valueOf(node.get_kXMLNodeByProperty("field", "_connectionId").get_childContent("v"));
		_devId = node.get_kXMLNodeByProperty("field", "_deviceId").get_childContent("v");
		_login = node.get_kXMLNodeByProperty("field", "_login").get_childContent("v");
		_remEndpoint = node.get_kXMLNodeByProperty("field", "_remoteEndpoint").get_childContent("v");
		_userId = Long.valueOf(node.get_kXMLNodeByProperty("field", "_userId").get_childContent("v"));
	}
	
}
