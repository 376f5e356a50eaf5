/*
 * Confirmation that carries a list of connections. deserialize turns each ConnectionInfo entry of
 * the _connections field into an object, appends it, and then lets Confirmation read its own
 * fields.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Vector;

public class GetConnectionListConfirmation extends Confirmation{

	public GetConnectionListConfirmation(){}
	
	/**
	 * The copy starts with its own empty list; the connections of baseObj are not carried over.
	 */
	public GetConnectionListConfirmation(GetConnectionListConfirmation baseObj){
		super(baseObj);
	}
	
	public Vector<ConnectionInfo> getConnections() {
		return _connections;
	}
	
	public void setConnections(Vector<ConnectionInfo> _connections) {
		this._connections = _connections;
	}
	
	@Override
	public Object clone() {
		return new GetConnectionListConfirmation(this);
	}
	
	public Vector<ConnectionInfo> _connections;
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.GetConnectionList;
	}
	
	{
		// Instance initializer, so every constructor starts with an empty, non-null list.
		_connections = new Vector<ConnectionInfo>();
	}
	
	@Override
	public void deserialize(kXMLElement node) {
		// A missing field leaves the list as it was. Entries are picked by a t property equal to
		// the server's ConnectionInfo type name. Calling deserialize twice appends the entries
		// twice.
		kXMLElement conl = node.get_kXMLNodeByProperty("field", "_connections");
		if(conl != null){
			for(kXMLElement conln : conl.get_AllkXMLNodeByProperty("t", "Dravaria.Products.MobIS.Protocol.ConnectionInfo"))
			{
				ConnectionInfo ci = new ConnectionInfo();
				ci.deserialize(conln);
				_connections.add(ci);
			}
		}
		
		super.deserialize(node);
	}
}
