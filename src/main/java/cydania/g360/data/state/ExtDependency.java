/*
 * Records one dependency of an extension: a type code mapped from a type name, a key, and
 * optionally a warning text and struct values set after construction.
 */
package cydania.g360.data.state;

public class ExtDependency {
	public static final int DEP_CURRENTSTATE = 0;
	public static final int DEP_LASTENTRY = 1;
	public static final int DEP_MISSION = 2;
	public static final int DEP_RESSOURCE = 3;
	public static final int DEP_ACTIVITY = 4;
	public static final int DEP_CLIENTLIST = 5;
	
	private int type;
	private String key;
	private String warningString;
	
    private String[] structVals;
	
	/**
	 * Names are matched case-sensitively, and both "lastEntry" and "anyLastEntry" map to
	 * DEP_LASTENTRY. An unrecognized name leaves type at its int default 0, which equals
	 * DEP_CURRENTSTATE, so unknown names behave as current-state dependencies.
	 */
	public ExtDependency(String type, String key)
	{
		if(type.equals("Mission"))
		{
			this.type = DEP_MISSION;
		}
		else if(type.equals("curState"))
		{
			this.type = DEP_CURRENTSTATE;
		}
		else if(type.equals("lastEntry") || type.equals("anyLastEntry"))
		{
			this.type = DEP_LASTENTRY;
		}
        else if(type.equals("Resource"))
        {
        	this.type = DEP_RESSOURCE;
        }
		else if(type.equals("Activity"))
    	{
    		this.type = DEP_ACTIVITY;
    	}
    	else if(type.equals("dynamicList"))
    	{
    		this.type = DEP_CLIENTLIST;
    	}
		this.key = key;
	}
	
	public int getType() {
		return type;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getWarningString() {
		return warningString;
	}

	public void setWarningString(String warningString) {
		this.warningString = warningString;
	}

    public void setStructVals(String[] structVals)
    {
        this.structVals = structVals;
    }

	public String[] getStructVals() {
		return this.structVals;
	}
}
