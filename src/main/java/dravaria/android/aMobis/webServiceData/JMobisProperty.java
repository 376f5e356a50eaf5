/*
 * A plain id, name and value triple, with a getter and setter for each and no checks.
 */
package dravaria.android.aMobis.webServiceData;

public class JMobisProperty {
	private long _id;
	private String _name;
	private String _value;
	
	public long get_id() {
		return _id;
	}
	public void set_id(long id) {
		this._id = id;
	}
	
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	} 
	
	public String get_value() {
		return _value;
	}
	public void set_value(String _value) {
		this._value = _value;
	}
	
}
