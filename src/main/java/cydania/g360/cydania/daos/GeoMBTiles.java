/*
 * Holds a map tile's column, row and zoom level.
 */
package cydania.g360.cydania.daos;

public class GeoMBTiles
{
    private String tile_column;
    private String tile_row;
    private int zoom_lvl;
}
