/*
 * Holds four strings set once in the constructor and only read afterwards. The constructor takes
 * the state key first and the label last, unlike the field order.
 */
package cydania.g360.data.value;

public class ValueReference
{
	private String val_label;
	private String val_key;
	private String value;
	private String state_key;

	public ValueReference (String state_key, String val_key, String value, String val_label)
	{
		this.val_key = val_key;
		this.state_key = state_key;
		this.val_label = val_label;
		this.value = value;
	}

	public String getVal_key ()
	{
		return val_key;
	}

	public String getState_key ()
	{
		return state_key;
	}

	public String getVal_label ()
	{
		return val_label;
	}

	public String getValue ()
	{
		return value;
	}
}
