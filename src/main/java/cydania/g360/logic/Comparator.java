/*
 * Evaluates one condition between two values held as strings. The constructor fixes the operation
 * code and the value type. compare then converts both arguments to that type and sends them to the
 * matching private method, which applies the operation. Unknown type or operation codes mostly end
 * in false, but list checks default to true.
 */
package cydania.g360.logic;

import cydania.g360.data.value.Item;

import dravaria.android.aMobis.util.DateHelpers;

import java.util.Date;
import java.util.List;

public class Comparator {

	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DOUBLE = 3;
	public static final int TYPE_LIST = 4;

	public final static int OPERATION_EQUAL = 0;
	public final static int OPERATION_GREATER = 1;
	public final static int OPERATION_LOWER = 2;
	public final static int OPERATION_GREATER_EQUAL = 3;
	public final static int OPERATION_LOWER_EQUAL = 4;
	public final static int OPERATION_NOTEQUAL = 5;

	private int opCode;
	private int type;
	
	

	public Comparator(int opCode, int type) {
		super();
		this.opCode = opCode;
		this.type = type;
	}



	/**
	 * Apart from list checks, both arguments must be Strings because they are cast. For int, date
	 * and double, two empty strings give true whatever the operation, even for NOTEQUAL. A single
	 * empty string gives false.
	 */
	public boolean compare(Object object1, Object object2) {
		switch (type) {
		case TYPE_INT:
			if (!object1.equals("") && !object2.equals(""))
				return compareInteger(Integer.parseInt((String) object1), Integer.parseInt((String) object2));
			else {
				if(object1.equals("") && object2.equals(""))
					return true;
			}
			break;
		case TYPE_STRING:
			return compareString((String) object1, (String) object2);
		case TYPE_DATE:
			if (!object1.equals("") && !object2.equals("")){
				// Both strings are parsed with the same DateHelpers format code, so they must
				// share one layout.
				Date date1 = DateHelpers.generate_DatefromString((String) object1, 8);
				Date date2 = DateHelpers.generate_DatefromString((String) object2, 8);
				return compareDateTime(date1, date2);
		}else
		{
			if(object1.equals("") && object2.equals(""))
				return true;
		}
			break;
		case TYPE_DOUBLE:
			if (!object1.equals("") && !object2.equals("")){
				// Turns a decimal comma into a dot so Double.valueOf accepts it: "3,5" and "3.5"
				// then compare as equal.
				if(((String)object1).indexOf(',') != -1)
					object1 =((String) object1).replace(',', '.');
				
				if(((String)object2).indexOf(',') != -1)
					object2 =((String) object2).replace(',', '.');
				
				
				return compareDouble(Double.valueOf((String) object1), Double.valueOf((String) object2));
		}else
		{
			if(object1.equals("") && object2.equals(""))
				return true;
		}
			break;
		
		// Here object2 is the list of allowed items; a null list gives false for any operation.
		case TYPE_LIST :
			if (object2 != null)
				return checkInList((String)object1, (List<Item>) object2);
			break;
		}
		return false;
	}

	private boolean compareInteger(int value1, int value2) {
		switch (opCode) {
		case OPERATION_EQUAL:
			return value1 == value2 ? true : false;
		case OPERATION_GREATER:
			return value1 > value2 ? true : false;
		case OPERATION_LOWER:
			return value1 < value2 ? true : false;
		case OPERATION_GREATER_EQUAL:
			return value1 >= value2 ? true : false;
		case OPERATION_LOWER_EQUAL:
			return value1 <= value2 ? true : false;
		case OPERATION_NOTEQUAL:
			return value1 != value2 ? true : false;
		}
		return false;
	}
	
	private boolean compareDouble(double value1, double value2) {
		switch (opCode) {
		case OPERATION_EQUAL:
			return value1 == value2 ? true : false;
		case OPERATION_GREATER:
			return value1 > value2 ? true : false;
		case OPERATION_LOWER:
			return value1 < value2 ? true : false;
		case OPERATION_GREATER_EQUAL:
			return value1 >= value2 ? true : false;
		case OPERATION_LOWER_EQUAL:
			return value1 <= value2 ? true : false;
		case OPERATION_NOTEQUAL:
			return value1 != value2 ? true : false;
		}
		return false;
	}

	/**
	 * Case is ignored because both sides are lowercased first. The order is lexical, not numeric:
	 * "10" counts as lower than "9".
	 */
	private boolean compareString(String value1, String value2) {
		value1 = value1.toLowerCase();
		value2 = value2.toLowerCase();
		switch (opCode) {
		case OPERATION_EQUAL:
			return value1.equals(value2) ? true : false;
		case OPERATION_GREATER:
			return value1.compareTo(value2) > 0 ? true : false;
		case OPERATION_LOWER:
			return value1.compareTo(value2) < 0 ? true : false;
		case OPERATION_GREATER_EQUAL:
			return value1.equals(value2) == true || value1.compareTo(value2) > 0 ? true : false;
		case OPERATION_LOWER_EQUAL:
			return value1.equals(value2) == true || value1.compareTo(value2) < 0 ? true : false;
		case OPERATION_NOTEQUAL:
			return !value1.equals(value2) ? true : false;
		}
		return false;
	}

	/**
	 * Dates are compared to the millisecond, so the same day at different times is not equal.
	 */
	private boolean compareDateTime(Date value1, Date value2) {
		long time1 = value1.getTime();
		long time2 = value2.getTime();
		switch (opCode) {
		case OPERATION_EQUAL:
			return time1 == time2 ? true : false;
		case OPERATION_GREATER:
			return time1 > time2 ? true : false;
		case OPERATION_LOWER:
			return time1 < time2 ? true : false;
		case OPERATION_GREATER_EQUAL:
			return time1 >= time2 ? true : false;
		case OPERATION_LOWER_EQUAL:
			return time1 <= time2 ? true : false;
		case OPERATION_NOTEQUAL:
			return time1 != time2 ? true : false;
		}
		return false;
	}
	
	/**
	 * Compares each item's value with checkValue after uppercasing both. With an empty list, EQUAL
	 * gives false and NOTEQUAL gives true. Operations other than these two give true without
	 * looking at the list.
	 */
	private boolean checkInList(String checkValue, List<Item> list) {
		switch (opCode) {
		case OPERATION_EQUAL:
			for (Item item : list)
				if (item.getiValue().toUpperCase().equals(checkValue.toUpperCase()))
					return true;
			return false;
		case OPERATION_NOTEQUAL:
			for (Item item : list)
				if (item.getiValue().toUpperCase().equals(checkValue.toUpperCase()))
					return false;
			return true;
		}

		return true;
	}

}
