/*
 * Server answer to the connect step. It adds a protocol version, an optional public key as a byte
 * array and a compression flag to a Confirmation. It is only read: deserialize fills these three
 * fields and then hands the node to Confirmation.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Vector;

public class ConnectConfirmation extends Confirmation {

	@Override
	public void deserialize(kXMLElement node) {
		_protocolVersion = Integer.parseInt(node.get_kXMLNodeByProperty("field", "_protocolVersion").get_childContent("v"));
		if(node.get_kXMLNodeByProperty("field", "_encPublicKey").get_kXMLNode("v") != null){
			Vector<kXMLElement> indices = node.get_kXMLNodeByProperty("field", "_encPublicKey").getChildren();
			_encPublicKey = new byte[indices.size()];
			for(int i=0; i<indices.size();i++){
				
				// Each child holds one byte as an unsigned number from 0 to 255. Values above 127
				// are shifted into the signed byte range, so 200 becomes -56 and 255 becomes -1,
				// which Byte.parseByte accepts.
				int tempInt = Integer.valueOf(indices.elementAt(i).getContents());
				if(tempInt > 127){
					// Workaround for byte values above 127!
					tempInt -= 256;
				}
				_encPublicKey[i] = Byte.parseByte(String.valueOf(tempInt));
			}
		}
		else _encPublicKey = null;
		
		// Only the exact text true sets the flag; anything else, such as True, reads as false.
		_useCompression = node.get_kXMLNodeByProperty("field", "_useCompression").get_childContent("v").equals("true");
		super.deserialize(node);
	}

	private int _protocolVersion;
	private byte[] _encPublicKey;
	private boolean _useCompression;
	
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
}
