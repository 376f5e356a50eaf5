/*
 * Reads ResourceContact objects from the Contact table through AbstractDao, and
 * ResourceContact.getObjectFromCursor turns each cursor row into an object.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.ResourceContact;

import java.util.UUID;

public class ContactDao extends AbstractDao<ResourceContact, UUID> {

	@Override
	protected String getTableName() {
		return "Contact";
	}

	@Override
	protected ResourceContact getObject(Cursor cursor) {
		return ResourceContact.getObjectFromCursor(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(ResourceContact entity) {
		// contacts are read-only here
		return null;
	}

}
