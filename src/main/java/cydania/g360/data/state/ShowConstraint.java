/*
 * Holds a dependency, an operator code and a reference value, and tests a candidate value against
 * that reference by translating the operator code into a numeric operation for a Comparator of the
 * given type.
 */
package cydania.g360.data.state;

import cydania.g360.logic.Comparator;

public class ShowConstraint
{
	private ExtDependency dependency;
	private String opc;
	private Object value;

	public ShowConstraint(ExtDependency dependency, String opc, Object value)
	{
		this.dependency = dependency;
		this.opc = opc;
		this.value = value;
	}

	public String getOpCode()
	{
		return opc;
	}

	public ExtDependency getDependency()
	{
		return dependency;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean compare(Object valueToTest, int type)
	{
		// A null candidate always fails the constraint.
		if (valueToTest == null) return false;

		// maps the op code string to the Comparator's numeric operation
		int opcode = 0;
		// Any unrecognised code keeps opcode 0, so it behaves exactly like EQ.
		if (opc.equals("EQ")) opcode = 0;
		else if (opc.equals("GT")) opcode = 1;
		else if (opc.equals("LT")) opcode = 2;
		else if (opc.equals("GEQ")) opcode = 3;
		else if (opc.equals("LEQ")) opcode = 4;
		else if (opc.equals("NEQ")) opcode = 5;
		else if (opc.equals("LEN1")) opcode = 6;
		else if (opc.equals("LEN2")) opcode = 7;

		Comparator comparator = new Comparator(opcode, type);
		return comparator.compare(valueToTest, value);
	}
}
