/*
 * Describes an external data source by table name, key and value column names, a description, a
 * filter, a mode and an order-by string. The three constructors fill different subsets, leaving
 * the other fields null, 0 or false. parseExternalString can fill table, value, key and
 * description from a single definition string. Most fields are public and are read or written
 * directly.
 */
package cydania.g360.data.value;

public class ExternalData {
	public static final int MODE_DYNAMIC_ID = 1;
	public static final int MODE_DYNAMIC_QUERY = 2;
	public static final int MODE_DYNAMIC_RESOURCE = 3;
	public static final int MODE_CHECKLIST_STATEMODEL = 1;
	public static final int MODE_CHECKLIST_TASK = 4;
	public static final int MODE_DYNAMIC_CLIENTLIST = 5;
	public static final int MODE_TASKLIST = 6;

	public String tableName;
	public int mode;
	public String keyName;
	public String valueName;
	public String filter;
	public boolean cl_write;
	public boolean cl_delete;
	public String ressource;
	public String description;
	private String orderBy;

	public ExternalData(String ressource, String tableName, int mode,
                        String keyName, String valueName, String description, String filter) {
		this.ressource = ressource;
		this.tableName = tableName;
		this.mode = mode;
		this.keyName = keyName;
		this.valueName = valueName;
		this.filter = filter;
		this.description = description;
	}

	public ExternalData(int mode, String filter) {
		this.mode = mode;
		this.filter = filter;
	}

	public ExternalData(int mode) {
		this.mode = mode;
	}

	/**
	 * Parses an external definition string: the table name follows the first colon,
	 * then value, key and an optional description are read as name=value pairs
	 * separated by semicolons.
	 */
	public void parseExternalString(String externalString) {
		// Example: for T:tbl:v=name;k=id;d=text, external becomes tbl:v=name;k=id;d=text,
		// tableName is tbl and valueName is name.
		String external = externalString.substring(externalString.indexOf(':') + 1);// remove the tag

		this.tableName = external.substring(0, external.indexOf(':'));

		external = external.substring(external.indexOf(':') + 1);

		// A second colon and a semicolon after the value are required; without them, indexOf
		// returns -1 and substring throws.
		this.valueName = external.substring(external.indexOf('=') + 1, external.indexOf(';'));

		external = external.substring(external.indexOf(';') + 1);

		// With a further semicolon, the key runs up to it and everything after the next = is the
		// description, which gives id and text in the example. Without one, as in v=name;k=id, the
		// key is id and the description is left unchanged.
		if (external.contains(";")) {
			this.keyName = external.substring(external.indexOf('=') + 1, external.indexOf(';'));
			external = external.substring(external.indexOf(';') + 1);
			this.description = external.substring(external.indexOf('=') + 1);
		} else
			this.keyName = external.substring(external.indexOf('=') + 1);
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
