/*
 * Holds a client list's type, filter, name and label, built either from an XML element or from
 * values passed in directly.
 */
package cydania.g360.data.state;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class StateClientList
{
	public int type;
	public int filter;
	public String listType;
	public String label;

	public StateClientList(kXMLElement e)
	{
		this.type = e.getProperty("type", 0);
		this.filter = e.getProperty("filter", 0);
		// The list name comes from the element's name attribute, while the label is the element's
		// text content.
		this.listType = e.getProperty("name");
		this.label = e.getContents();
	}

	public StateClientList(int type, int filter, String listType, String label)
	{
		this.type = type;
		this.filter = filter;
		this.listType = listType;
		this.label = label;
	}

	public int getType()
	{
		return type;
	}

	public int getFilter()
	{
		return filter;
	}

	public String getListType()
	{
		return listType;
	}

	public String getLabel()
	{
		return label;
	}

}
