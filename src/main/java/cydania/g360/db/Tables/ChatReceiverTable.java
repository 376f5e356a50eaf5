/*
 * Names the columns of the chat message receiver table as shared string constants, including its
 * received, read and deleted date columns.
 */
package cydania.g360.db.Tables;

public class ChatReceiverTable {

	public static final String COLUMN_OID = "oid";
	public static final String COLUMN_CM_OID = "cm_oid";
	public static final String COLUMN_R_OID = "r_oid";
	public static final String COLUMN_DATE_RECEIVED = "date_received";
	public static final String COLUMN_DATE_READ = "date_read";

    public static final String COLUMN_DATE_DELETED = "date_delete";
}
