/*
 * Login reply that holds one or more foreign keys. It keeps _foreignKey equal to the first entry
 * of _foreignKeys whenever that array is non-empty. deserialize reads the single key first, then
 * the array, and uses the array only if at least one entry holds a value.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Vector;

public class LoginConfirmation extends Confirmation{
	
	/**
	 * Also writes index 0 of a non-empty array, so the single key and the array stay in step.
	 */
	public void setForeignKey(String value){
		_foreignKey = value;
		if (_foreignKeys != null && _foreignKeys.length >0){
			_foreignKeys[0] = value;
		}
	}
	
	public String getForeignKey(){ return _foreignKey; }

	private String _foreignKey;
	public String[] _foreignKeys;
	
	public void setForeignKeys(String [] values){
		_foreignKeys = values;
		if (_foreignKeys !=null && _foreignKeys.length > 0){
			_foreignKey = _foreignKeys[0];
		}else{
			_foreignKey = null;
		}
	}

	/*DESERIALIZATION*/
	@Override
	public void deserialize(kXMLElement node) {
		_foreignKey     = (node.get_kXMLNodeByProperty("field", "_foreignKey").get_kXMLNode("v") != null ?
				node.get_kXMLNodeByProperty("field", "_foreignKey").get_childContent("v") : null );
		
		Vector<kXMLElement> el = node.get_kXMLNodeByProperty("field", "_foreignKeys").getChildren();
		// The length property is used only within range: a value below zero or above the child
		// count is replaced by the child count. For example, length 5 with 3 children gives 3
		// slots.
		int keyCount = Integer.parseInt(node.get_kXMLNodeByProperty("field", "_foreignKeys").getProperty("length"));
		if (keyCount < 0 || keyCount > el.size()){
			keyCount = el.size();
		}
		String[] tempKeys = new String[keyCount];
		
		boolean hasValues = false;
		for(int i=0; i<tempKeys.length; i++){
			// A child that is not a v element stands for a null entry; any v child marks the array
			// as having values.
			if (!el.elementAt(i).getTagName().equals("v")){
				tempKeys[i]	= null;
			}else	{
				tempKeys[i]	=  el.elementAt(i).getContents();
				hasValues = true;
			}
		}
		
		// With no values the array is left unset, and _foreignKey keeps what the single field
		// gave.
		if (hasValues){
			setForeignKeys(tempKeys);
		}
		super.deserialize(node);
	}
}
