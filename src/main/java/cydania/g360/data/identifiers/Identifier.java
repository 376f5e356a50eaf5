package cydania.g360.data.identifiers;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

/**
 * Pairs an entity id with an integer type and a string key, as stored in one database row.
 */
public class Identifier extends AbstractMomentEntity<UUID> {

    private int identifier_type;
    private String identifier_key;

    public Identifier(UUID oid, int type, String key) {
	super(UUID.class);
	this.setId(oid);
	identifier_type = type;
	identifier_key = key;
    }

    /**
     * 
     * <p>
     * Transform the given {@link Cursor}
     * </p>
     * 
     * @param c
     * @return the new created {@link Identifier}
     */
    public static Identifier getObjectFromCursor(Cursor c) {

	// The column names oid, identifier_type and identifier_key must match the table these rows are
	// read from.
	UUID oid = DatabaseHelper.cursorGetUUID(c, "oid");
	int type = DatabaseHelper.cursorGetInt(c,
		"identifier_type");
	String key = DatabaseHelper.cursorGetString(c,
		"identifier_key");

	Identifier result = new Identifier(oid, type, key);
	return result;
    }

    /**
     * @return the identifier_type
     */
    public int getIdentifier_type() {
	return identifier_type;
    }

    /**
     * @param identifier_type
     *            the identifier_type to set
     */
    public void setIdentifier_type(int identifier_type) {
	this.identifier_type = identifier_type;
    }

    /**
     * @return the identifier_key
     */
    public String getIdentifier_key() {
	return identifier_key;
    }

    /**
     * @param identifier_key
     *            the identifier_key to set
     */
    public void setIdentifier_key(String identifier_key) {
	this.identifier_key = identifier_key;
    }

}
