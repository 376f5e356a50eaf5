/*
 * Holds one key-value pair with a type code and turns it into a compact XML element. List and user
 * entries become a d element with the type as t and the value as v, and lists also add the key as
 * k. Place and vehicle entries become an oid element carrying the key.
 */
package cydania.g360.data.value;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class NFCDataSet {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_LIST = 1;
	public static final int TYPE_USER = 2;
	public static final int TYPE_PLACE = 3;
	public static final int TYPE_VEHICLE = 4;
	
	private String key;
	private String value;
	private int type;
	
	/**
	 * The value comes before the key in the parameter list.
	 */
	public NFCDataSet(String value, String key, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
	
	public int getType(){
		return type;
	}

	public kXMLElement toXML(){
		kXMLElement xmlToReturn = new kXMLElement();

		// TYPE_TEXT and any other unlisted code fall through the switch and return an element with
		// no tag or content set.
		switch (type){
			case TYPE_LIST:
			case TYPE_USER:
				xmlToReturn.setTagName("d");
				xmlToReturn.addProperty("t", type);

				kXMLElement valueElement = new kXMLElement();
				valueElement.setTagName("v");
				valueElement.setContent(value);
				xmlToReturn.addChild(valueElement);

				if(type == TYPE_LIST){
					kXMLElement keyElement = new kXMLElement();
					keyElement.setTagName("k");
					keyElement.setContent(key);
					xmlToReturn.addChild(keyElement);
				}
				break;
			case TYPE_PLACE:
			case TYPE_VEHICLE:
				xmlToReturn.setTagName("oid");
				xmlToReturn.setContent(key);
				break;
		}

		return xmlToReturn;
	}
}
