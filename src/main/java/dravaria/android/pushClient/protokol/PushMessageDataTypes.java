/*
 * Lists the field types; PushMessage.SerializeType writes the chosen constant's name as each Type
 * element's "t" attribute.
 */
package dravaria.android.pushClient.protokol;

/**
 * Datentypen der Felder im Push-Protokoll.
 */
public enum PushMessageDataTypes {
	Address,
	Boolean,
	Byte,
	ArrayOfByte,
	Char,
	DateTime,
	Double,
	Enum,
	Guid,
	Image,
	Int16,
	Int32,
	Int64,
	Hashtable,
	List,
	String,
	TimeSpan,
	XmlDocument
}
