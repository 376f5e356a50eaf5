/*
 * Wraps a single VectorTile in an item holder.
 */
package cydania.g360.db.mbtiles

data class VectorTileItem(
        val vectorTile: VectorTile
)
