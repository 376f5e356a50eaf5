/*
 * Describes one extension of a state: a state key and value key, a kind mapped from a short code,
 * display flags, and an optional op code, compare value, show constraint and dependency list set
 * after construction. getDependenciesForType filters that dependency list by ExtDependency type
 * code.
 */
package cydania.g360.data.state;

import java.util.ArrayList;

public class Extension {
    public static final int TYPE_REFERENCE = 1;
    public static final int TYPE_CONSTRAINT = 2;
    public static final int TYPE_DEFAULT = 3;
    
    private String state_key;
    private String val_key;
    private String opCode;
    private int type;
    private String compareValue;
    private boolean showInMain;
    private boolean showInSign;
    private boolean signName;
    private ShowConstraint showC;
    private ArrayList<ExtDependency> dependencies;

    /**
     * The code "ref", "con" or "def" selects the kind. Any other code leaves type at 0, which
     * matches none of the TYPE constants. Argument order matters: signN comes before showS, while
     * the fields are declared the other way round.
     */
    public Extension(String s_key, String v_key, String type, boolean showM, boolean signN, boolean showS)
    {
        this.state_key = s_key;
        this.val_key = v_key;
        if(type.equals("ref"))
        {
            this.type = TYPE_REFERENCE;
        }
        else if(type.equals("con"))
        {
            this.type = TYPE_CONSTRAINT;
        }
        else if(type.equals("def"))
        {
            this.type = TYPE_DEFAULT;
        }
        this.showInMain = showM;
        this.signName = signN;
        this.showInSign = showS;
    }

    public ArrayList<ExtDependency> getDependencies()
    {
        return dependencies;
    }

	/**
	 * Always returns a new list, empty when no dependencies were set or none match, so callers
	 * need no null check. The stored list is left unchanged.
	 */
	public ArrayList<ExtDependency> getDependenciesForType(int extDepType) 
	{
		ArrayList<ExtDependency> ret = new ArrayList<ExtDependency>();
		if(dependencies != null)
		{
			for(ExtDependency dep : dependencies)
			{
				if(dep.getType() == extDepType)
				{
					ret.add(dep);
				}
			}
		}
		return ret;
	}
    
    public void setDependencies(ArrayList<ExtDependency> dependencies) 
    {
        this.dependencies = dependencies;
    }
    

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getVal_key() {
        return val_key;
    }

    public String getState_key() {
        return state_key;
    }

    public int getType() {
        return type;
    }

	public String getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	public boolean isShowInMain() {
		return showInMain;
	}

	public boolean isSignName() {
		return signName;
	}

	public void setShowConstraint(ShowConstraint showC) {
		this.showC = showC;
	}

	public ShowConstraint getShowConstraint() {
		return showC;
	}

	public boolean isShowInSign() {
		return showInSign;
	}

	public void setShowInSign(boolean showInSign) {
		this.showInSign = showInSign;
	}
}
