/*
 * Mutable flags that choose whether points, lines and polygons are drawn on the map; all three
 * start true.
 */
package cydania.g360.map.settings

data class MapDrawSettings (
    var drawPoint: Boolean = true,
    var drawLine: Boolean = true,
    var drawPolygon: Boolean = true
)
{
    /**
     * Turns all three kinds of shape on or off together.
     */
    fun changeAllVisibility(isVisible: Boolean) {
        drawPoint = isVisible
        drawLine = isVisible
        drawPolygon = isVisible
    }
}
