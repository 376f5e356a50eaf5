/*
 * Maps CheckListItem rows in both directions. For storage it turns UUIDs into byte blobs and
 * booleans into 0/1 integers.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.checklist.CheckListItem;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class CheckListItemDao extends AbstractDao<CheckListItem, UUID> {

	@Override
	protected String getTableName() {
		return "CheckListItem";
	}

	@Override
	protected CheckListItem getObject(Cursor c) {
		return CheckListItem.getObjectFromCursor(c);
	}

	@Override
	protected ContentValues entityToContentValues(CheckListItem entity) {
		ContentValues values = new ContentValues();
		values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
		values.put("cl_oid", UUIDHelper.UUIDToByteArray(entity.getCl_oid()));
		values.put("name", entity.getName());
		// The key column name is bracket-quoted because key is an SQL keyword.
		values.put("[key]", entity.getKey());
		values.put("description", entity.getDescription());
		// Every boolean is stored as 1 for true and 0 for false, here and on the readonly and
		// isClient lines.
		values.put("active", entity.isActive() ? 1 : 0);
		values.put("priority", entity.getPriority());
		values.put("readonly", entity.isReadOnly() ? 1 : 0);
		values.put("isClient", entity.isClientAdded() ? 1 : 0);
		// is_mandatory is always written as 0, and no value from the entity feeds it.
		values.put("is_mandatory", 0);
		return values;
	}
}
