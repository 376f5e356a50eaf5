/*
 * Pairs an ExtDependency with an operator code and a reference value, and tests a candidate value
 * against them by handing the operator to Comparator.
 */
package cydania.g360.data.value.extensions;

import cydania.g360.logic.Comparator;

public class ShowConstraint
{
	private ExtDependency dependency;
	private String opc;
	private Object value;

	public ShowConstraint(ExtDependency dep, String opc, Object val)
	{
		this.dependency = dep;
		this.opc = opc;
		this.value = val;
	}

	public String getOpCode()
	{
		return this.opc;
	}

	public ExtDependency getDependency()
	{
		return this.dependency;
	}

	public Object getValue()
	{
		return this.value;
	}

	/**
	 * Returns false for a null candidate. Otherwise it maps the opcode to an index from 0 to 7 and
	 * compares the candidate against the stored value. An unknown opcode keeps index 0, the same
	 * as "EQ", and partialOP is passed through unchanged.
	 */
	public boolean compare(Object a, int partialOP)
	{
		if (a == null)
			return false;

		int op = 0;

		if (this.opc.equals("EQ"))
		{
			op = 0;
		}
		else if (this.opc.equals("GT"))
		{
			op = 1;
		}
		else if (this.opc.equals("LT"))
		{
			op = 2;
		}
		else if (this.opc.equals("GEQ"))
		{
			op = 3;
		}
		else if (this.opc.equals("LEQ"))
		{
			op = 4;
		}
		else if (this.opc.equals("NEQ"))
		{
			op = 5;
		}
		else if (this.opc.equals("LEN1"))
		{
			op = 6;
		}
		else if (this.opc.equals("LEN2"))
		{
			op = 7;
		}
		return new Comparator(op, partialOP).compare(a, this.value);
	}
}
