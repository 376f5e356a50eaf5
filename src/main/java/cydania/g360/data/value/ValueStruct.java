/*
 * Wraps a structure's value description together with its value and a flag telling whether values
 * were recorded. Child descriptions come from that description and can be filtered to visible ones
 * or looked up by key. Its multiplekeys node lists the keys used to pick matching values from a
 * wider list.
 */
package cydania.g360.data.value;

import cydania.g360.activities.ActMoment;

import java.util.ArrayList;
import java.util.List;

public class ValueStruct
{

	public static final int MODE_RECORD = 1;
	public static final int MODE_REWORK = 2;

	private ValueDescription structVD;
	
	private Value structValue;
	
	/**
	 * True if values were recorded.
	 */
	private boolean saved = false;

	public ValueStruct (ValueDescription structVD, boolean set, Value structV)
	{
		this.structVD = structVD;
		saved = set;
		structValue = structV;
	}

	public List<ValueDescription> getStructVDs ()
	{
		return structVD.getStructVDs();
	}
	
	public Value getStructValue ()
	{
		return structValue;
	}

	public String getStructName (ActMoment caller)
	{
		return structVD.getLabel (caller);
	}
	
	public ValueDescription getStructVD ()
	{
		return structVD;
	}

	public boolean isSaved ()
	{
		return saved;
	}

	public void setSaved (boolean saved)
	{
		this.saved = saved;
	}
	
	/**
	 * Returns a new list each call, keeping only children whose isEditVisible is true, in their
	 * original order.
	 */
	public List<ValueDescription> getVisibleStructVDs ()
	{
		List<ValueDescription> tmp = new ArrayList<ValueDescription> ();
		
		for (ValueDescription vd : getStructVDs ())
		{
			if (vd.isEditVisible () == true)
			{
				tmp.add (vd);
			}
		}
		
		return tmp;
	}
	
	/**
	 * Linear search returning the first child whose var key equals key, or null.
	 */
	public ValueDescription getValueDescriptionByKey (String key)
	{
		for (ValueDescription vd : getStructVDs ())
		{
			if (vd.getVarKey ().equals (key))
			{
				return vd;
			}			
		}
		
		return null;
	}

	public boolean hasMultipleInstanceKeys ()
	{
		return this.structVD.getXMLNode ("multiplekeys") != null;
	}

	/**
	 * Splits the keys property of the multiplekeys node on ";", or returns null when that node is
	 * absent.
	 */
	public String[] getMultipleInstanceKeys ()
	{
		if (this.hasMultipleInstanceKeys () == true)
		{
			return this.structVD.getXMLNode ("multiplekeys").getProperty ("keys").split (";");
		}
		
		return null;
	}
	
	/**
	 * Call only when hasMultipleInstanceKeys is true, since the loop iterates the returned array.
	 * Results follow the key order with at most one value per key, the first whose vd oid matches;
	 * keys without a child description or matching value add nothing.
	 */
	public List<Value> getMultipleIstanceValues (List<Value> all)
	{
		List<Value> toReturn = new ArrayList<Value> ();
		
		for (String key : getMultipleInstanceKeys ())
		{
			ValueDescription vd = getValueDescriptionByKey (key);
			if (vd != null)
			{
				for (Value val : all)
				{
					if (val.get_vdOid ().equals (vd.getId ()))
					{
						toReturn.add (val);
						break;
					}
				}
			}
		}
		
		return toReturn;
	}

}
