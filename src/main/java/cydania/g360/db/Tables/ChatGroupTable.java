/*
 * Holds the column names of the chat group table as string constants, so queries and row mappings
 * share one spelling.
 */
package cydania.g360.db.Tables;

public class ChatGroupTable {

	public static final String COLUMN_OID = "oid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CREATED_BY = "created_by";
	public static final String COLUMN_DATE_CREATED = "date_created";
	public static final String COLUMN_ACTIVE = "active";
	public static final String COLUMN_GROUP_TYPE = "group_type";
}
