/*
 * Reads, writes, deletes and checks whole files by name in the app's private files directory,
 * reached through Controller. Read and write failures are logged through Controller and never
 * thrown: saving gives the caller no result, and loading returns null instead.
 */
package dravaria.android.aMobis.io;

import android.content.Context;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/*
 * Gives access to local private app storage directory (located on the phone)
 */
public class FileHandler {
    private static final String TAG = "mobis_" + FileHandler.class.getSimpleName();

    public static void savePrivateFile(String fileName, byte[] data) {
        FileOutputStream outputStream = null;

        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending, and only
            // this app can read it.
            outputStream = Controller.get().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(data);
        } catch (Exception ex) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, "File " + fileName
                    + ": error during saving to private store: " + ex.toString(), StringHelpers.StacktraceToString(ex));
        } finally {
            try {
                // Closing runs after both success and failure; the null check covers
                // openFileOutput having thrown before a stream existed.
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
                Controller.logMessageInternal(LogLevelInternal.Error, TAG, "File " + fileName
                        + ": error during saving to private store: " + ex.toString(), StringHelpers.StacktraceToString(ex));
            }
        }
    }

    public static byte[] openPrivateFile(String fileName) {
        FileInputStream inputStream = null;

        try {
            inputStream = Controller.get().openFileInput(fileName);
            // The buffer is sized from available() and filled by a single read call; an empty file
            // gives an empty array, not null.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            return buffer;
        } catch (FileNotFoundException ex) {
            // A missing file is logged only at Debug level, unlike other errors, and yields null.
            Controller.logMessageInternal(LogLevelInternal.Debug, TAG,
                    "FileNotFoundException during loading file " + fileName + " from private store: "
                            + ex.toString(), StringHelpers.StacktraceToString(ex));
            return null;
        } catch (Exception ex) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG,
                    "Error during loading file " + fileName + " from private store: " + ex.toString(), StringHelpers.StacktraceToString(ex));
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                Controller.logMessageInternal(LogLevelInternal.Error, TAG,
                        "Error during loading file " + fileName + " from private store: " + ex.toString(), StringHelpers.StacktraceToString(ex));
                // A return in finally replaces any earlier return, so a failed close yields null
                // even after a full read.
                return null;
            }
        }
    }

    public static void deletePrivateFile(String fileName) {
        // The path is built under getFilesDir, the directory openFileOutput writes to; a false
        // result from delete, including for a file that does not exist, is only logged.
        File file = new File(Controller.get().getFilesDir() + "/" + fileName);
        if (file.delete() != true) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG,
                    "Error during deleting file " + fileName + " from private store",
                    TAG + ".deletePrivateFile()");
        }
    }

    public static boolean fileExists(String fileName) {
        boolean exists = false;

        // getFileStreamPath resolves the name in that same directory without creating anything.
        File file = Controller.get().getFileStreamPath(fileName);
        if ((file != null) && file.exists()) {
            exists = true;
        }

        return exists;
    }
}
