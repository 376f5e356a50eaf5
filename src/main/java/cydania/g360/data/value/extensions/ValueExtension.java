/*
 * Describes how a value is extended: a kind (reference, constraint, default or initial default)
 * parsed from a short code, a list of ExtDependency entries, an operator code with a compare
 * value, three display flags and an optional ShowConstraint. Only the kind and the flags are set
 * in the constructor. The dependencies and the compare settings are set afterwards through
 * setters, and getDependenciesForType filters the list by ExtDependency kind.
 */
package cydania.g360.data.value.extensions;

import java.util.ArrayList;

public class ValueExtension
{
	public static final int TYPE_REFERENCE = 1;
	public static final int TYPE_CONSTRAINT = 2;
	public static final int TYPE_DEFAULT = 3;
	public static final int TYPE_INIT_DEFAULT = 4;

	private String compareValue;
	private ArrayList<ExtDependency> dependencies;
	private String opCode;
	/**
	 * Stays 0 when the constructor's code is not one of "ref", "con", "def" or "init_def", and 0
	 * matches none of the TYPE_ constants.
	 */
	private int type = 0;
	private boolean showInMain;
	private boolean signName;
	private boolean showInSign;
	private ShowConstraint showC;

	public ValueExtension(String op, boolean showInMain, boolean signName, boolean showInSign)
	{
		// op must not be null, because calling equals on it would throw a NullPointerException.
		if (op.equals("ref"))
			this.type = TYPE_REFERENCE;
		else if (op.equals("con"))
			this.type = TYPE_CONSTRAINT;
		else if (op.equals("def"))
			this.type = TYPE_DEFAULT;
		else if (op.equals("init_def"))
			this.type = TYPE_INIT_DEFAULT;

		this.showInMain = showInMain;
		this.signName = signName;
		this.showInSign = showInSign;
	}

	public ArrayList<ExtDependency> getDependencies()
	{
		return this.dependencies;
	}

	/**
	 * Always returns a new list, which is empty when no dependencies are set or none match. For
	 * example, asking for ExtDependency.DEP_TASK returns only the entries built from "Mission".
	 * The entries themselves are the same objects as in the stored list.
	 */
	public ArrayList<ExtDependency> getDependenciesForType(int type)
	{
		ArrayList<ExtDependency> deps = new ArrayList<ExtDependency>();
		if (this.dependencies != null)
		{
			for (ExtDependency d : this.dependencies)
			{
				if (d.getType() == type)
					deps.add(d);
			}
		}

		return deps;
	}

	public void setDependencies(ArrayList<ExtDependency> dependencies)
	{
		this.dependencies = dependencies;
	}

	public String getOpCode()
	{
		return this.opCode;
	}

	public void setOpCode(String opCode)
	{
		this.opCode = opCode;
	}

	public int getType()
	{
		return this.type;
	}

	public String getCompareValue()
	{
		return this.compareValue;
	}

	public void setCompareValue(String val)
	{
		this.compareValue = val;
	}

	public boolean isShowInMain()
	{
		return showInMain;
	}

	public boolean isSignName()
	{
		return signName;
	}

	public void setShowConstraint(ShowConstraint showC)
	{
		this.showC = showC;
	}

	public ShowConstraint getShowConstraint()
	{
		return showC;
	}

	public boolean isShowInSign()
	{
		return showInSign;
	}

	public void setShowInSign(boolean showInSign)
	{
		this.showInSign = showInSign;
	}
}
