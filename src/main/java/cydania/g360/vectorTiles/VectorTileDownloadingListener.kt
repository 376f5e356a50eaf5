package cydania.g360.vectorTiles

/**
 * Receives download results and requests to refresh the list from `VectorTileDownloadManager`.
 */
interface VectorTileDownloadingListener {
    fun downloaded()
    fun downloadCanceled()
    fun updateAdapter()
}
