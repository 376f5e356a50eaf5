/*
 * Maps EntityBlobContent rows, which hold raw content bytes and the eb_oid they belong to, between
 * the table and objects. Ids are converted between UUID and byte blob in both directions.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.EntityBlobContent;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class EntityBlobContentDao extends AbstractDao<EntityBlobContent, UUID> {

	@Override
	protected String getTableName() {
		return "EntityBlobContent";
	}

	@Override
	protected EntityBlobContent getObject(Cursor cursor) {
		byte[] content = cursor.getBlob(cursor.getColumnIndex("content"));
		UUID eb_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
				.getColumnIndex("eb_oid")));
		EntityBlobContent blobContent = new EntityBlobContent(content, eb_oid);
		// The id is set after construction because the constructor takes only the content and
		// eb_oid.
		blobContent.setId(UUIDHelper.ByteArrayToUUID(cursor
				.getBlob(cursor.getColumnIndex("oid"))));
		return blobContent;
	}

	@Override
	protected ContentValues entityToContentValues(EntityBlobContent entity) {
		ContentValues values = new ContentValues();
		// The entity's own id is written as oid; a random oid is used only when it has none.
		UUID oid = entity.getId() != null ? entity.getId() : UUID.randomUUID();
		// The generated oid is never written back to the entity, so saving the same id-less entity
		// twice yields two rows with different oids.
		values.put("oid", UUIDHelper.UUIDToByteArray(oid));
		values.put("eb_oid", UUIDHelper.UUIDToByteArray(entity.getEb_oid()));
		values.put("content", entity.getContent());
		return values;
	}

}
