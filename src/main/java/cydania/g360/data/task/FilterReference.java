/*
 * Describes one filter reference: the kind of key it points at, how results are sorted, in which
 * direction, and an optional distance. It is either built directly from values or parsed from an
 * XML element. The element's type, sorttype and distance properties and its trimmed text map onto
 * those fields, and only the sort direction can change afterwards.
 */
package cydania.g360.data.task;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class FilterReference {

	public static final int TYPE_TDKEY = 0;
	public static final int TYPE_ATTR = 1;
	public static final int TYPE_LOCATION = 2;
	public static final int TYPE_SLOT = 3;

	public static final int SORT_ALPHA = 0;
	public static final int SORT_COUNT = 1;
	public static final int SORT_DISTANCE = 2;
	public static final int SORT_PRIORITY = 3;
	public static final int SORT_NUMERIC = 4;
		
	public static final int ASC = 0;
	public static final int DESC = 1;
	
	private int type;
	private String referenceKey;
	private int sortType;
	private int sortDirection;
	private boolean bothDirections;
	private int distance;
	

	/**
	 * Values are stored unchecked; bothDirections stays false and distance stays 0.
	 */
	public FilterReference(int type, int sortType, int sortDirection, String referenceKey) {
		this.type = type;
		this.sortType = sortType;
		this.sortDirection = sortDirection;
		this.referenceKey = referenceKey;
	}
	

	public FilterReference(kXMLElement x) {
		
		// A missing type property makes equals throw. An unmatched name leaves type at 0, which is
		// TYPE_TDKEY.
		String refType = x.getProperty("type");
		
		if (refType.equals("Tdkey")) {
			type = TYPE_TDKEY;
		}
		else if (refType.equals("Attr")) {
			type = TYPE_ATTR;
		}
		else if (refType.equals("Location")) {
			type = TYPE_LOCATION;
		}
		else if (refType.equals("Slot")) {
			type = TYPE_SLOT;
		}
		
		
		String sortTypeName = x.getProperty("sorttype");
		if(sortTypeName != null){			
			//split sorttype attribute and save values to sortType- and Direction-Member			
			String sortDir = "";			
			
			// For Count:Desc, sortDir becomes Desc and sortTypeName becomes Count.
			if (sortTypeName.indexOf(':') != -1){
				sortDir = sortTypeName.substring(sortTypeName.indexOf(':') + 1);
				sortTypeName = sortTypeName.substring(0, sortTypeName.indexOf(":"));
			}
			
			
			if (sortTypeName.equals("Alpha")) {
				sortType = SORT_ALPHA;
			}
			else if (sortTypeName.equals("Count")) {
				sortType = SORT_COUNT;
			}
			else if (sortTypeName.equals("Distance")) {
				sortType = SORT_DISTANCE;
			}
			else if (sortTypeName.equals("Priority")) {
				sortType = SORT_PRIORITY;
			}
			else if (sortTypeName.equals("Numeric")) {
				sortType = SORT_NUMERIC;
			}
			else {
				sortType = SORT_ALPHA;				
			}
			
			// No direction means ascending with bothDirections true. Any text other than Asc, not
			// only Desc, means descending. Unknown sort names fall back to SORT_ALPHA.
			if(sortDir.equals("")){
				sortDirection = ASC;
				bothDirections = true;
			}else if(sortDir.equals("Asc")){
				sortDirection = ASC;
				bothDirections = false;
				
				
			}else{
				sortDirection = DESC;
				bothDirections = false;				
			}
		} else {
			// Without sorttype, bothDirections keeps its default of false.
			sortType = SORT_ALPHA;
			sortDirection = ASC;
		}
		
		// A non-numeric distance makes Integer.valueOf throw NumberFormatException.
		if (x.getProperty("distance") != null)
			distance = Integer.valueOf(x.getProperty("distance"));

		referenceKey = x.getContents().trim();
		// For $body.street; this yields street: the prefix is six characters, and one more
		// character is cut from the end.
		if (referenceKey.startsWith("$body.")) {
			// strip the "$body." prefix and the trailing character
			referenceKey = referenceKey.substring(6, referenceKey.length() - 1);
		}
	}
	
	public int getRefType() {
		return type;
	}

	public int getSortType() {
		return sortType;
	}

	public int getSortDirection() {
		return sortDirection;
	}
	
	public int getDistance() {
		return distance;	
	}
	
	public String getRefernce(){		
		return referenceKey;
	}
	
	public boolean isBothDirections() {
		return bothDirections;
	}
	
	public void setSortDirection(int sortDirection){
		this.sortDirection = sortDirection;
	}
}
