/*
 * Data access object for vector tile records. It reads rows of the "Mbtile" table through
 * VectorTile's cursor mapping.
 */
package cydania.g360.db.mbtiles

import android.content.ContentValues
import android.database.Cursor

import cydania.g360.db.daos.AbstractDao

import java.util.UUID

class MbtilesDao : AbstractDao<VectorTile, UUID>() {

    override fun getObject(c: Cursor): VectorTile {
        return VectorTile.getObjectFromCursor(c)
    }

    /**
     * Returns empty values, so no VectorTile field is mapped into the row.
     */
    override fun entityToContentValues(entity: VectorTile): ContentValues {
        return ContentValues()
    }

    override fun getTableName(): String {
        return "Mbtile"
    }
}
