/*
 * Message whose payload is an arbitrary kXML element. The payload is sent as an XmlDocument field
 * and read back from the first child of that field's v node.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GeneralMessageXML extends PushMessage{
	
	public GeneralMessageXML(){}
	
	public GeneralMessageXML(kXMLElement xml) {
		super();
		_xml = xml;
	}
	
	public GeneralMessageXML(GeneralMessageXML b){
		super(b);
		// The copy builds a new element and parses the source element's toString text into it, so
		// it does not share the source's element object. A null payload stays null.
		if(b.getXML() != null){
			_xml = new kXMLElement();
			_xml.parseString(b.getXML().toString());
		}
	}
	
	public kXMLElement getXML() {
		return _xml;
	}
	public void setXML(kXMLElement _xml) {
		this._xml = _xml;
	}
	
	@Override
	public Object clone() {
		return new GeneralMessageXML(this);
	}
	
	private kXMLElement _xml;
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.GeneralMessageXML;
	}

	@Override
	public void deserialize(kXMLElement node) {
		// When the v node is missing, _xml keeps its previous value, which is null for a fresh
		// object.
		if(node.get_kXMLNodeByProperty("field", "_xml").get_kXMLNode("v") != null){	
			_xml = node.get_kXMLNodeByProperty("field", "_xml").get_kXMLNode("v").getChildren().firstElement();
		}
		
		super.deserialize(node);
	}

	@Override
	public void serialize(XmlSerializer xmls) throws IOException{
		SerializeType(PushMessageDataTypes.XmlDocument, "_xml", _xml, xmls);
	}
}
