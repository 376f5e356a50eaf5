package cydania.g360.data.value;

import java.util.List;

/**
 * A value description shown in a form's main view, with the values recorded for it.
 */
public class MainViewValue
{
	private ValueDescription valueDescription;
	private List<Value> values;

	public MainViewValue (ValueDescription valueDescription)
	{
		this.valueDescription = valueDescription;
	}

	public ValueDescription getValueDescription ()
	{
		return valueDescription;
	}

	public List<Value> getValues ()
	{
		return values;
	}

	public void setValues (List<Value> values)
	{
		this.values = values;
	}
}
