/*
 * Maps EntityBlob records to and from the EntityBlob table for the shared AbstractDao. Reading is
 * handed to EntityBlob.getObjectFromCursor, and writing builds one ContentValues row from the
 * entity's fields.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.EntityBlob;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class EntityBlobDao extends AbstractDao<EntityBlob, UUID> {
    @Override
    protected EntityBlob getObject(Cursor cursor) {
        return EntityBlob.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(EntityBlob entity) {
        ContentValues values = new ContentValues();

        values.put("Oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("EntityGuid", UUIDHelper.UUIDToByteArray(entity.getEntityGuid()));
        values.put("EntityType", entity.getEntityType());
        // The creation date is stored divided by 1000, the same scaling the other DAOs here apply
        // to their time columns.
        values.put("CreationDate", entity.getCreationDate() / 1000);
        values.put("FileSize", entity.getFileSize());
        values.put("FileName", entity.getFileName());
        values.put("FileExtension", entity.getFileExtension());
        values.put("active", entity.isActive());
        values.put("creation_type", entity.getCreationType());
        // r_oid does not come from the entity but from the Controller's current Mosys_GetParkey
        // string, converted to bytes, so the row holds whatever that value is at save time.
        values.put("r_oid", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
        values.put("Comment", entity.getEntityComment());

        return values;
    }

    @Override
    protected String getTableName() {
        return "EntityBlob";
    }
}
