/*
 * Link entity between a project and a tile record. It is built from a database cursor.
 */
package cydania.g360.db.mbtiles

import android.database.Cursor

import cydania.g360.data.AbstractMomentEntity
import cydania.g360.util.DatabaseHelper

import java.util.UUID

class Project2Mbtiles(
        val oid: UUID? = null,
        val projectOid: UUID? = null,
        val mbtilesServiceOid: UUID? = null
) : AbstractMomentEntity<UUID>() {

    companion object {
        /**
         * The oid column name comes from the property name. The other two come from snake-case
         * columns, and mbtilesServiceOid is read from "mbtile_oid".
         */
        fun getObjectFromCursor(c: Cursor): Project2Mbtiles {
            return Project2Mbtiles(
                    oid = DatabaseHelper.cursorGetUUID(c, Project2Mbtiles::oid.name),
                    projectOid = DatabaseHelper.cursorGetUUID(c, "project_oid"),
                    mbtilesServiceOid = DatabaseHelper.cursorGetUUID(c, "mbtile_oid")
            )
        }
    }
}
