/*
 * Data access object for project-to-tile links. It reads the "Project2Mbtile" table and maps each
 * row through Project2Mbtiles.
 */
package cydania.g360.db.mbtiles

import android.content.ContentValues
import android.database.Cursor

import cydania.g360.db.daos.AbstractDao

import java.util.UUID

class Project2MbtilesDao : AbstractDao<Project2Mbtiles, UUID>() {

    override fun getObject(c: Cursor): Project2Mbtiles {
        return Project2Mbtiles.getObjectFromCursor(c)
    }

    /**
     * Returns empty values, so no link field is mapped into the row.
     */
    override fun entityToContentValues(entity: Project2Mbtiles): ContentValues {
        return ContentValues()
    }

    override fun getTableName(): String {
        return "Project2Mbtile"
    }
}
