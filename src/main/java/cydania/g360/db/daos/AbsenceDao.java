/*
 * Maps Absence entities to and from the Absence table for the generic AbstractDao. Rows are read
 * through Absence.getObjectFromCursor and written as ContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.absence.Absence;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class AbsenceDao extends AbstractDao<Absence, UUID>
{

	@Override
	protected Absence getObject(Cursor cursor) {
		return Absence.getObjectFromCursor(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(Absence entity) {
		ContentValues values = new ContentValues();
		// Both ids are stored as byte arrays through UUIDHelper rather than as UUID strings.
		values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
		values.put("r_oid",UUIDHelper.UUIDToByteArray(entity.getROid()));
		// from and to are stored after integer division by 1000, so 90500 becomes 90 and the
		// remainder is dropped. The column names are bracketed because from and to are SQL
		// keywords.
		values.put("[from]",entity.getFrom() / 1000L);
		values.put("[to]",entity.getTo() / 1000L);
		values.put("at_oid",entity.getAtOid());
		values.put("comment",entity.getComment());
		values.put("active",entity.getActive());

		return values;
	}

	@Override
	protected String getTableName()
	{
		return "Absence";
	}

}
