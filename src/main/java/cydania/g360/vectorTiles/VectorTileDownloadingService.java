/*
 * Downloads a zip for one vector tile from a service URL taken from Controller, extracts it into a
 * folder named after the tile oid, and rewrites tokens in style.json and tile.json into local
 * URLs. The work runs on the IntentService worker thread, while a Handler on the thread that
 * created the service refreshes one notification each second from the shared volatile progress
 * value. The notification's Cancel action broadcasts ACTION_CLOSE, and the receiver sets the
 * shared stop flag, which the extraction loops check between entries and reads. On destruction the
 * folder of a stopped run is deleted, and a close broadcast reports whether the run was stopped.
 */
package cydania.g360.vectorTiles;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import cydania.g360.R;
import cydania.g360.util.FileHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VectorTileDownloadingService extends IntentService {

    /**
     * Fixed id, so each status update replaces the same notification.
     */
    private static final int notifyID = 3041;
    public static final String ACTION_CLOSE = "vectortile.service.CLOSE";

    private NotificationManager notificationManager;
    private String vectorTileOid;
    private String vectorTileName;
    /**
     * Written by the receiver on the main thread and read by the worker thread, hence volatile;
     * once it is true the loops return and onDestroy deletes the extracted folder.
     */
    private volatile boolean stop = false;
    /**
     * Percentage from 0 to 100, written by the worker and read by the updateProgress runnable.
     */
    private volatile int progress = 0;
    private final Handler notificationProgressHandler = new Handler();

    public VectorTileDownloadingService() {
        super(VectorTileDownloadingService.class.getName());
    }

    @Override
    public void onCreate() {
        // Registered before the CONNECT notification, which already carries a Cancel action, so an
        // early cancel is still received.
        registerReceiver();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyUnzipProcess(DownloadType.CONNECT);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        // A stopped or failed run leaves a partial folder, which is removed here; the broadcast
        // then reports whether the run ended stopped.
        if (stop) deleteFile();
        Intent local = new Intent("action.vectortile.service.close");
        local.putExtra("extra.vectortile.isclosed", stop);
        sendBroadcast(local);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            if (intent == null) {
                stopSelf();
                return;
            }

            vectorTileOid = intent.getStringExtra("extra.vectortile.id");
            vectorTileName = intent.getStringExtra("extra.vectortile.name");

            if (vectorTileOid.isEmpty()) {
                stopSelf();
                return;
            }

            // Clears any stop value left from an earlier intent and removes an older copy of this
            // tile's folder before extracting again.
            stop = false;
            deleteFile();
            // The user parameter is added only when Controller is initialized and has login data.
            String sURL = Controller.get().GetProperty("MomentClientService") +
                    "?action=downloadmbtilezip&mid=" + vectorTileOid +
                    ((Controller.isInitialized() && Controller.get().login_hasUserData()) ? "&user=" + Controller.get().Mosys_GetParkey() : "");
            URL url = new URL(sURL);
            URLConnection connection = url.openConnection();
            // Requests the whole body from offset 0; if no Content-Length comes back, the total is
            // taken from the part after the slash in Content-range, so 'bytes 0-999/1000' gives
            // 1000, and a parse failure is only logged.
            connection.addRequestProperty("Range", "bytes=" + 0 + "-");
            connection.setConnectTimeout(5000);
            connection.connect();

            int lengthOfFile = connection.getContentLength();
            if (lengthOfFile == -1 && connection.getHeaderField("Content-range") != null) {
                try {
                    String[] range = connection.getHeaderField("Content-range").split("/");
                    lengthOfFile = Integer.parseInt(range[1]);
                } catch (Exception ex) {
                    android.util.Log.e("Download unzip", "DZIP " + ex.getLocalizedMessage());
                }
            }
            progress = 0;
            // Progress is reset for this run before the periodic notification refresh starts.
            if (stop) return;
            notificationProgressHandler.post(updateProgress);

            // The body is read from the same connection that supplied the length.
            InputStream is = new BufferedInputStream(connection.getInputStream(), 1024);
            // The canonical folder path is the reference for the containment check on each entry.
            File vectorTileFolder = new File(FileHelper.getVectorTilesPath(getApplicationContext()) + "/" + vectorTileOid);
            String vectorTileFolderPath = vectorTileFolder.getCanonicalPath();
            ZipInputStream zis = new ZipInputStream(is);
            long total = 0;

            try {
                ZipEntry ze;
                byte[] buffer = new byte[8192];

                while ((ze = zis.getNextEntry()) != null) {

                    // Returning here still runs the finally block, which closes the streams and
                    // stops the progress refresh.
                    if (stop) return;

                    File vfile = new File(vectorTileFolder, ze.getName());

                    // reject zip entries that resolve outside the folder of this vector tile
                    String canonicalPath = vfile.getCanonicalPath();
                    // An entry equal to the folder or below it passes; a name such as '../x'
                    // resolves outside, and the exception ends the whole run through the outer
                    // catch.
                    if (!canonicalPath.equals(vectorTileFolderPath)
                            && !canonicalPath.startsWith(vectorTileFolderPath + File.separator)) {
                        throw new SecurityException("Unzipping vector tiles error. Canonical path is not matching vector tiles path");
                    }

                    // A directory entry creates itself and a file entry creates its parent, since
                    // a file can arrive without a separate entry for its directory.
                    File dir = ze.isDirectory() ? vfile : vfile.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("DZIP Failed to ensure directory: " + dir.getAbsolutePath());
                    if (ze.isDirectory()) continue;

                    FileOutputStream fout = new FileOutputStream(vfile);

                    try {
                        int count;
                        while ((count = zis.read(buffer)) != -1) {

                            if (stop) return;

                            total += count;

                            // Progress moves only when it would rise by more than five points:
                            // with lengthOfFile 2,000,000, a total of 130,000 gives 6, which is 6
                            // above 0, so progress becomes 6.
                            if (((total * 100) / lengthOfFile) - progress > 5) {
                                progress = (int) ((total * 100) / lengthOfFile);
                            }

                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.flush();
                        fout.close();
                    }
                }

                // Each file must contain at least one token; a false return throws, so the run
                // ends as an error and onDestroy deletes the folder.
                if (!changePathInVectorTilesFile(FileHelper.getVectorTilesPath(this) + "/" + vectorTileOid + "/style.json", vectorTileOid))
                    throw new Exception("Path is not configured");
                if (!changePathInVectorTilesFile(FileHelper.getVectorTilesPath(this) + "/" + vectorTileOid + "/tile.json", vectorTileOid))
                    throw new Exception("Path is not configured");

            } finally {
                zis.close();
                is.close();
                // Stops the periodic refresh so it cannot overwrite the DONE or ERROR notification
                // that follows.
                notificationProgressHandler.removeCallbacks(updateProgress);
            }

            notifyUnzipProcess(DownloadType.DONE);

        } catch (Exception ex) {
            android.util.Log.e("Error: ", "DZIP " + ex.getMessage());
            // Marks the run as stopped so onDestroy removes the partial folder.
            stop = true;
            notifyUnzipProcess(DownloadType.ERROR);
        }

    }

    /**
     * Reposts itself every second while progress is below 100 and shows a determinate bar; at 100
     * it shows the indeterminate unzipping state once and stops reposting.
     */
    private final Runnable updateProgress = new Runnable() {
        public void run() {
            if (stop) return;
            if (progress < 100) {
                notifyUnzipProcess(DownloadType.DOWNLOADING);
                notificationProgressHandler.postDelayed(this, 1000);
            } else notifyUnzipProcess(DownloadType.UNZIPPING);
        }
    };

    /**
     * Reads with the platform default charset and ends every line, the last one included, with a
     * newline.
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Replaces the {tileJson}, {glyphsFormat} and {tileFormat} tokens with URLs on the
     * appassets.androidplatform.net host that point into the tile's folder, leaving {fontstack},
     * {range}, {z}, {x} and {y} literal. The file is rewritten only when a token was found, and
     * the return value reports exactly that.
     */
    private boolean changePathInVectorTilesFile(String path, String oid) throws Exception {

        File file = new File(path);
        FileInputStream is = new FileInputStream(file);
        String source = convertStreamToString(is);
        is.close();
        boolean hasTokens = false;

        if (source.contains("{tileJson}")) {
            hasTokens = true;
            source = source.replaceAll("\\{tileJson\\}", "https://appassets.androidplatform.net" + FileHelper.getVectorTilesPath(this) + "/" + oid + "/tile.json");
        }

        if (source.contains("{glyphsFormat}")) {
            hasTokens = true;
            source = source.replaceAll("\\{glyphsFormat\\}", "https://appassets.androidplatform.net" + FileHelper.getVectorTilesPath(this) + "/" + oid + "/{fontstack}/{range}.pbf");
        }

        if (source.contains("{tileFormat}")) {
            hasTokens = true;
            source = source.replaceAll("\\{tileFormat\\}", "https://appassets.androidplatform.net" + FileHelper.getVectorTilesPath(this) + "/" + oid + "/tiles/{z}/{x}/{y}.pbf");
        }

        if (hasTokens) {
            FileWriter writer = new FileWriter(path);
            writer.write(source);
            writer.flush();
            writer.close();
            return true;
        }

        return false;
    }

    private enum DownloadType {CONNECT, DOWNLOADING, UNZIPPING, DONE, ERROR, CANCELED}

    private void notifyUnzipProcess(DownloadType type) {

        // The Cancel action broadcasts ACTION_CLOSE, which broadcastReceiver handles;
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent across updates.
        Intent closeIntent = new Intent(ACTION_CLOSE);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 1, closeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                        .setContentTitle("Vector tile: " + vectorTileName)
                        .setSmallIcon(R.drawable.logo)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true);

        // Final states clear the bar and drop the ongoing flag so the notification can be
        // dismissed; active states keep the Cancel action.
        switch (type) {
            case DONE:
                builder.setProgress(0, 0, false);
                builder.setContentText("Done");
                builder.setOngoing(false);
                break;
            case ERROR:
                builder.setProgress(0, 0, false);
                builder.setContentText("Error");
                builder.setOngoing(false);
                break;
            case DOWNLOADING:
                builder.setProgress(100, progress, false);
                builder.setContentText("Downloading...");
                builder.addAction(0, "Cancel", closePendingIntent);
                break;
            case UNZIPPING:
                builder.setProgress(0, 0, true);
                builder.setContentText("Unzipping...");
                builder.addAction(0, "Cancel", closePendingIntent);
                break;
            case CONNECT:
                builder.setProgress(0, 0, true);
                builder.setContentText("Downloading...");
                builder.addAction(0, "Cancel", closePendingIntent);
                // CONNECT is posted from onCreate before any intent supplies a name, so it uses a
                // generic title.
                builder.setContentTitle("Vector tile");
                break;
            case CANCELED:
                builder.setProgress(0, 0, false);
                builder.setContentText("Canceled");
                builder.setOngoing(false);
                break;
        }

        notificationManager.notify(notifyID, builder.build());
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets the flag; the worker sees it at its next check and returns.
            stop = true;
            notifyUnzipProcess(DownloadType.CANCELED);
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(ACTION_CLOSE);
        // Above TIRAMISU an export flag is passed explicitly; the close broadcast arrives through
        // the notification's PendingIntent.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else registerReceiver(broadcastReceiver, intentFilter);
    }

    private void deleteFile() {
        // Deletion failures are caught and logged, so cleanup does not abort a download or
        // onDestroy.
        File oldDir = new File(FileHelper.getVectorTilesPath(VectorTileDownloadingService.this) + "/" + vectorTileOid);
        if (oldDir.exists()) {
            try {
                FileHelper.deleteDirectory(oldDir);
            } catch (Exception deleteEx) {
                android.util.Log.e("Download unzip", "DZIP " + deleteEx.getLocalizedMessage());
            }
        }
    }
}
