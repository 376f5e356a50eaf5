/*
 * Entity for a stored vector tile set, read from a database cursor. It also builds local paths for
 * that set. Each set lives in a folder named after its oid under the app's vector tiles path. The
 * constants name the tile and style files and the placeholders used in them. Each placeholder is
 * paired with a path ending and a regex-escaped form of the key.
 */
package cydania.g360.db.mbtiles

import android.content.Context
import android.database.Cursor

import cydania.g360.data.AbstractMomentEntity
import cydania.g360.util.DatabaseHelper
import cydania.g360.util.FileHelper

import java.util.Date
import java.util.UUID

class VectorTile(
        val oid: UUID,
        val name: String,
        val description: String,
        val createDate: Date,
        val updateDate: Date?,
        val isActive: Boolean,
        val mandatoryId: UUID,
        val fileName: String,
        isVisible: Boolean = false
) : AbstractMomentEntity<UUID>() {

    /**
     * Kept outside the constructor properties so it can change at runtime. It is not read from the
     * cursor, so loaded tiles start as not visible.
     */
    var isVisible = isVisible

    // todo: DB alias for this names?
    companion object {

        /**
         * Prepended to the local style path in getStylePath.
         */
        const val startPathName = "https://appassets.androidplatform.net"

        const val tileFileName = "tile.json"
        const val styleFileName = "style.json"
        const val tileFormatKey = "{tileFormat}"
        const val tileFormatEndPath = "tiles/{z}/{x}/{y}.pbf"
        /**
         * Same as tileFormatKey, but with the braces escaped so it can be used as a regex pattern.
         */
        const val replaceKeyTileFormatKey = "\\{tileFormat\\}"

        const val styleGlyphFormatKey = "{glyphsFormat}"
        const val styleGlyphFormatEndPath = "{fontstack}/{range}.pbf"
        const val replaceKeyStyleGlyphFormatKey = "\\{glyphsFormat\\}"


        const val styleTileJsonKey = "{tileJson}"
        const val styleTileJsonEndPath = "tile.json"
        const val replaceKeyStyleTileJsonKey = "\\{tileJson\\}"

        /**
         * oid, name and description use property names as column names. The rest use snake-case
         * columns, and mandatoryId is read from "mandator_id".
         */
        fun getObjectFromCursor(c: Cursor): VectorTile {
            return VectorTile(
                    oid = DatabaseHelper.cursorGetUUID(c, VectorTile::oid.name),
                    name = DatabaseHelper.cursorGetString(c, VectorTile::name.name),
                    description = DatabaseHelper.cursorGetString(c, VectorTile::description.name),
                    createDate = DatabaseHelper.cursorGetDate(c, "create_date"),
                    updateDate = DatabaseHelper.cursorGetDate(c, "update_date"),
                    isActive = DatabaseHelper.cursorGetBoolean(c, "active"),
                    mandatoryId = DatabaseHelper.cursorGetUUID(c, "mandator_id"),
                    fileName = DatabaseHelper.cursorGetString(c, "tile_file_name")
            )
        }
    }

    /**
     * For example, a tiles path of "/files/vt" gives "/files/vt/<oid>".
     */
    fun getPath(context: Context): String {
        return FileHelper.getVectorTilesPath(context) + "/$oid"
    }

    fun getStylePath(context: Context): String {
        return "$startPathName" +
                FileHelper.getVectorTilesPath(context) + "/$oid/" + styleFileName
    }
}
