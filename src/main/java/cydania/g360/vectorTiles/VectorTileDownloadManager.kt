/*
 * Runs at most one vector tile download at a time and tracks background deletions of downloaded
 * tiles. `download` checks the tile, the network and the current state, then either shows a dialog
 * or starts `VectorTileDownloadingService` with the tile id and name. Before the service starts, a
 * receiver for `ACTION_SERVICE_CLOSED` is registered on the application context. When that
 * broadcast arrives, the receiver reports cancel or success to the listener, clears the shared
 * state and unregisters itself. `serviceIntent` and `vectorTileId` mark the running download,
 * `deletingList` marks deletions in progress, and `isFileInProcess` checks both.
 */
package cydania.g360.vectorTiles

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import cydania.g360.R
import cydania.g360.db.mbtiles.VectorTile
import cydania.g360.util.FileHelper
import cydania.g360.util.PreferenceHelper
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object VectorTileDownloadManager {
    /**
     * A non-null value is the only signal that a download is running; see `isServiceRunning`.
     */
    private var serviceIntent: Intent? = null
    private var vectorTileId: UUID? = null

    /**
     * Written from deletion worker threads and read from callers, so it uses a copy-on-write list
     * instead of a plain `ArrayList`.
     */
    private val deletingList = CopyOnWriteArrayList<UUID>()

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            // If extras are missing, no listener callback fires, but the state is still reset and
            // the receiver still unregistered.
            if (extras != null) {
                if (extras.isClosed)
                    listener?.downloadCanceled()
                else {
                    // Records the completion time under the tile id's string key. This must run
                    // before `vectorTileId` is cleared below, or the key would come from a null
                    // id.
                    PreferenceHelper.saveLong(context, vectorTileId.toString(), Date().time)
                    listener?.downloaded()
                }
            }
            serviceIntent = null
            vectorTileId = null
            context.unregisterReceiver(this)
        }
    }

    private var listener: VectorTileDownloadingListener? = null

    fun setListener(listener: VectorTileDownloadingListener?) {
        this.listener = listener
    }

    /**
     * Checks run in a fixed order: invalid tile, then no connection, then metered network, then a
     * download already running (which offers to cancel it), then an existing file (which offers to
     * update it). Only when every check passes does a download start directly.
     */
    fun download(context: Context, vectorTile: VectorTile?) {
        if (vectorTile == null)
            Toast.makeText(context, "Vector tile data is incorrect", Toast.LENGTH_SHORT).show()
        else if (!context.hasInternetConnection())
            Toast.makeText(context, "Some troubles with internet connection", Toast.LENGTH_SHORT).show()
        else if (context.isActiveNetworkMetered())
            Toast.makeText(context, "Use wifi, File is too large to download it through the cellular", Toast.LENGTH_SHORT).show()
        else if (isServiceRunning())
            showStopVectorTilesServiceDialog(context)
        else if (File(vectorTile.getPath(context)).exists())
            showUpdateVectorTilesServiceDialog(context, vectorTile)
        else
            startService(context, vectorTile)
    }

    fun deleteVectorTile(context: Context, id: UUID, block: () -> Unit) {
        // The id is added before the thread starts, so `isFileInProcess` reports true immediately.
        deletingList.add(id)

        Thread({
            val file = File(FileHelper.getVectorTilesPath(context) + "/" + id)
            try {
                if (file.exists())
                    FileHelper.deleteDirectory(file)
            } catch (e: Exception) {
                Log.e(VectorTileDownloadManager::class.java.name, e.localizedMessage
                        ?: "Cannot delete vector tile id: $id")
            } finally {
                deletingList.remove(id)
                PreferenceHelper.removePref(context, id.toString())
                block.invoke()
            }
        }).start()
    }

    /**
     * Elvis binds tighter than `||`. So a null `vectorTileId` counts as false, and the deleting
     * list is still checked.
     */
    fun isFileInProcess(id: UUID): Boolean = vectorTileId?.equals(id) ?: false || deletingList.contains(id)

    private fun Context.hasInternetConnection(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // A network that is still connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private fun Context.isActiveNetworkMetered(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }

    private fun isServiceRunning(): Boolean = serviceIntent != null

    private fun startService(context: Context, vectorTile: VectorTile) {
        // The receiver is registered before the service starts, so a close broadcast sent early is
        // not missed.
        context.applicationContext.registerReceiver()
        // Assigned before the intent is built, because the id extra is taken from this field.
        vectorTileId = vectorTile.oid

        serviceIntent = Intent(context.applicationContext, VectorTileDownloadingService::class.java)
        serviceIntent?.run {
            putExtra(EXTRA_VECTOR_TILE_ID, vectorTileId.toString())
            putExtra(EXTRA_VECTOR_TILE_NAME, vectorTile.name)
            context.applicationContext.startService(this)
        }

        listener?.updateAdapter()
    }

    private fun stopService(context: Context) {
        if (serviceIntent != null) {
            // The close request goes only to this app's package. Local state is cleared at once
            // rather than waiting for `ACTION_SERVICE_CLOSED`.
            context.sendBroadcast(Intent("vectortile.service.CLOSE").setPackage(context.packageName))
            serviceIntent = null
            vectorTileId = null
        }

        listener?.updateAdapter()
    }

    private fun Context.registerReceiver() {
        val intentFilter = IntentFilter(ACTION_SERVICE_CLOSED)
        // API 33 and above require an export flag; this receiver is registered as not exported.
        if (Build.VERSION.SDK_INT < 33)
            registerReceiver(broadcastReceiver, intentFilter)
        else
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    }

    private fun showUpdateVectorTilesServiceDialog(context: Context, vectorTile: VectorTile) {
        val builder = AlertDialog.Builder(context, R.style.RoundAlertDialog)
        builder.setTitle("Update current vector tile?")
        // Confirming starts a new download over the existing tile. `startService` already calls
        // `updateAdapter`, so the listener is notified twice.
        builder.setPositiveButton("Yes") { _, _ ->
            startService(context, vectorTile)
            listener?.updateAdapter()
        }
        builder.setNegativeButton("No") { di, _ -> di.dismiss() }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun showStopVectorTilesServiceDialog(context: Context) {
        val builder = AlertDialog.Builder(context, R.style.RoundAlertDialog)
        builder.setTitle("Cancel current downloading?")
        // Confirming sends the close broadcast and resets the running-download state.
        builder.setPositiveButton("Yes") { _, _ ->
            stopService(context)
            listener?.updateAdapter()
        }
        builder.setNegativeButton("No") { di, _ -> di.dismiss() }
        builder.setCancelable(false)
        builder.create().show()
    }

    private val Bundle.isClosed
        get() = getBoolean(EXTRA_IS_CLOSED, false)

    const val ACTION_SERVICE_CLOSED = "action.vectortile.service.close"
    const val EXTRA_IS_CLOSED = "extra.vectortile.isclosed"
    const val EXTRA_VECTOR_TILE_ID = "extra.vectortile.id"
    const val EXTRA_VECTOR_TILE_NAME = "extra.vectortile.name"
}
