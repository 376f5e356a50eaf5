/*
 * Describes one dependency of a value extension: a numeric kind parsed from a type string, a
 * lookup key, an optional warning text and an optional array of string values. The kind is fixed
 * at construction, while the key, warning and values can be set later.
 */
package cydania.g360.data.value.extensions;

public class ExtDependency
{
	public static final int DEP_CURRENTINSTANCE = 0;
	public static final int DEP_LASTENTRY = 1;
	public static final int DEP_TASK = 2;
	public static final int DEP_RESSOURCE = 3;
	public static final int DEP_ACTIVITY = 4;
	public static final int DEP_CLIENTLIST = 5;

	private int type;
	private String key;
	private String warningString;
	private String[] structVals;

	public ExtDependency(String type, String key)
	{
		// A null or unrecognised type string matches no later branch, so type keeps its default 0,
		// which equals DEP_CURRENTINSTANCE; both "lastEntry" and "anyLastEntry" map to
		// DEP_LASTENTRY.
		if ((type == null) || (type.equals("")) || (type.equals("curState")))
			this.type = DEP_CURRENTINSTANCE;
		else if (type.equals("Mission"))
			this.type = DEP_TASK;
		else if ((type.equals("lastEntry")) || (type.equals("anyLastEntry")))
			this.type = DEP_LASTENTRY;
		else if (type.equals("Resource"))
			this.type = DEP_RESSOURCE;
		else if (type.equals("Activity"))
			this.type = DEP_ACTIVITY;
		else if (type.equals("dynamicList"))
			this.type = DEP_CLIENTLIST;

		this.key = key;
	}

	public int getType()
	{
		return this.type;
	}

	public String getKey()
	{
		return this.key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getWarningString()
	{
		return this.warningString;
	}

	public void setWarningString(String warningString)
	{
		this.warningString = warningString;
	}

	public void setStructVals(String[] structVals)
	{
		this.structVals = structVals;
	}

	public String[] getStructVals()
	{
		return this.structVals;
	}
}
