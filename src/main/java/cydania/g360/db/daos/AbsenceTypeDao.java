/*
 * Maps AbsenceType entities to and from the AbsenceType table for AbstractDao. Each row is read
 * through AbsenceType.getObjectFromCursor and written field by field as ContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.absence.AbsenceType;

import java.util.UUID;

public class AbsenceTypeDao extends AbstractDao<AbsenceType, UUID> {


	@Override
	protected AbsenceType getObject(Cursor cursor) {
		return AbsenceType.getObjectFromCursor(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(AbsenceType entity) {

		ContentValues values = new ContentValues();
		// Unlike in AbsenceDao, the id is put without a byte-array conversion, so the stored form
		// follows whichever ContentValues.put overload the type of getId selects.
		values.put("oid",entity.getId());
		values.put("rt_oid",entity.getRtOid());
		values.put("name",entity.getName());
		values.put("Description",entity.getDescription());
		values.put("recording_type",entity.getRecordingType());
		values.put("active",entity.getActive());
		values.put("signal_color",entity.getSignalColor());

		return values;
	}

	@Override
	protected String getTableName() {
		return "AbsenceType";
	}
}
