/*
 * Gathers file-system helpers for the app's internal files directory, its app-specific external
 * files directory and content URIs. Most reads and writes catch IOException, log it and fall back
 * to null, false or an empty string, so callers check the return value instead of catching.
 * Internal paths are built from getInternalFileDir plus a directory and a file name. External
 * paths all pass through getExternalFilesDir, which yields an empty string when storage is
 * unavailable or, below Android 13, when read permission is missing. ensureFilesDir moves an older
 * external root into the external files directory with copyDirectoryContent and deleteDirectory,
 * and it makes the Invoice folder. The formatting helpers turn byte counts into readable sizes.
 */
package cydania.g360.util;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.common.io.Files;

import cydania.g360.data.resources.EntityBlob;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public final class FileHelper {

    private final static String TAG = "FileHelper";
    public final static String INVOICE_DIR = "Invoice";
    public final static String VIDEO_FILE_DIR = "videos";
    public final static String CAM_SCANNER_FILE_DIR = FileHelper.combine("CamScanner", "Images");
    /**
     * Fixing the US symbols keeps the decimal separator a dot whatever the device locale is.
     */
    private final static DecimalFormat doubleFormatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    /**
     * Returns true only if an old root existed, was copied and then deleted, and the Invoice
     * folder exists or could be made. When there is no old root, the result is false even if the
     * folder is ready.
     */
    public static boolean ensureFilesDir(Context context) {
        File oldRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MOMENT");
        String externalFilesDir = getExternalFilesDir(context);
        boolean success = false;
        if (!TextUtils.isEmpty(externalFilesDir)) {
            //old path exists
            if (oldRoot.exists()) {
                boolean filesCopied = copyDirectoryContent(oldRoot, new File(externalFilesDir));
                //if files are copied delete old root including all subdirectories
                if (filesCopied) {
                    success = deleteDirectory(oldRoot);
                }
            }
        }

        File invoiceDir = new File(getInternalFileDir(context) + File.separator + INVOICE_DIR);
        // The &= operator evaluates both sides, so the Invoice folder is created even when the
        // migration step left success false.
        success &= (invoiceDir.exists() || invoiceDir.mkdir());
        return success;
    }

    /**
     * Checks if a config file exists or not
     *
     * @return boolean true | false
     */
    public static boolean isConfigExist(Context context) {
        // The config file is looked up in the app's private "config" directory, which getDir
        // creates if needed.
        File sdCard = new File(context.getDir("config", Context.MODE_PRIVATE) + "/" + "MobisConfig.xml");
        return sdCard.exists();
    }

    /**
     * Checks if a config file is not changeable
     *
     * @return boolean true | false
     */
    public static boolean isConfigNonChangeable(Context context) {
        boolean isNonChangeable = false;

        try {
            // Listing "" gives the top level of the packaged assets. A bundled config file there
            // counts as non-changeable.
            String[] list = context.getResources().getAssets().list("");
            List<String> configFiles = Arrays.asList(list);
            if (configFiles.contains("MobisConfig.xml"))
                isNonChangeable = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isNonChangeable;
    }

    /**
     * @param fileName  name of the file (without folder)
     * @param directory name of the folder (without root)
     * @param fileData  byte array of the data
     * @param context   activity context
     * @return boolean true -> success | false -> not success
     */
    public static boolean saveFileInternal(String fileName, String directory, byte[] fileData, Context context) {
        File folder = new File(getInternalFileDir(context) + File.separator + directory);

        // mkdir makes only the last folder level, so this works only when the internal files
        // directory already exists.
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                return false;
            }
        }

        File internalFile = new File(getInternalFileDir(context) + File.separator + directory + File.separator + fileName);
        try {
            // The stream is closed in the finally block even when write throws. Success is
            // reported only after both write and close finish.
            FileOutputStream f = new FileOutputStream(internalFile);

            try {
                f.write(fileData);
            } finally {
                f.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File " + internalFile.getAbsolutePath() + " not found!", e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String createTempFile(String sound){
        FileOutputStream file = null;
        File temp = null;
        try {
            byte[] binary= Base64.decode(sound); // convert to binary
            temp = File.createTempFile("record", ".3gp");
            file = new FileOutputStream(temp);
            file.write(binary);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(file != null){
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The path is returned once the temp file was created, even if writing failed
        return temp != null ? temp.getAbsolutePath() : null;
    }

    /**
     * Saves a temporary file.
     */
    public static Uri saveTempFile(Context context, byte[] fileData, String fileName) {
        // Temporary files live in a "tmpfiles" subfolder of the external files directory. A failed
        // mkdir is not treated as an error here; the write below then fails and returns null.
        File folder = new File(getExternalFilesDir(context), "tmpfiles");

        if (!folder.exists()) {
            if (folder.mkdir()) {
                Logger.info("Folder for temporary files created!");
            }
        }

        File f = new File(folder, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(fileData);
            } finally {
                fos.close();
            }
            Logger.info(String.format("Temporary file %s created!", fileName));

            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared for the app, or getUriForFile throws instead of returning a URI.
            return FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            f);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks if the file exists in the internal app files directory.
     *
     * @param fileName  name of the file (only name without folder)
     * @param directory name of the folder (only name without root)
     * @param context   activity context
     * @return boolean true -> file exists | false -> file not exists
     */
    public static boolean internalFileExists(String fileName, String directory, Context context) {
        File file = new File(getInternalFileDir(context) + File.separator + directory + File.separator + fileName);

        return file.exists();
    }

    /**
     * Retrieves the file from the internal app files directory.
     *
     * @param fileName  name of the file (only name without folder)
     * @param directory name of the folder (only name without root)
     * @param context   activity context
     * @return file data or NULL if file not exists
     */
    public static byte[] getInternalFile(String fileName, String directory, Context context) {
        File carteriaFile = new File(FileHelper.getInternalFileDir(context) + File.separator + directory + File.separator + fileName);
        if (carteriaFile.exists()) {
            return FileHelper.readFile(carteriaFile);
        }

        return null;
    }

    /**
     * Deletes the file from the internal app files directory.
     *
     * @param fileName  name of the file (only name without folder)
     * @param directory name of the folder (only name without root)
     * @param context   activity context
     * @return true or false
     */
    public static boolean deleteInternalFile(Context context, String fileName, String directory) throws FileNotFoundException {
        File carteriaFile = new File(FileHelper.getInternalFileDir(context) + File.separator + directory + File.separator+ fileName);
        if (carteriaFile.exists()) {
            return carteriaFile.delete();
        }

        // A file that is already absent counts as deleted.
        return true;
    }

    public static byte[] readFile(File file) {
        try {
            byte[] fileContent = Files.toByteArray(file);

            return fileContent;
        } catch (IOException e) {
            Log.e(TAG, "Error on reading file!", e);
        }

        return null;
    }

    public static byte[] readFileByUri(Context context, Uri uri) {
        byte[] bytes = null;

        try {
            // The content resolver opens any URI it can serve, including content and file schemes.
            // A null stream is skipped and gives a null result.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream != null) {
                try {
                    bytes = IOUtils.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error on reading file!", e);
        }

        return bytes;
    }

    /**
     * Reads the content of the file as String.
     */
    public static String readFileAsString(File file) {
        byte[] bytes = readFile(file);

        // If the content could not be read we'll get a new empty string
        return bytes == null ? "" : new String(bytes);
    }

    public static String readPrivateFileAsString(Context context, String inFilePath) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(inFilePath);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String receiveString;

                StringBuilder stringBuilder = new StringBuilder();

                try {
                    // readLine drops the line breaks, so the lines end up joined with no separator
                    // between them.
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    inputStream.close();
                }
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File '" + inFilePath + "' not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return ret;
    }

    public static void writeToPrivateTextFile(Context mContext, String text, String inFilePath) {
        try {
            // openFileOutput in MODE_PRIVATE replaces any existing content of the file in the
            // app's private files directory.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(inFilePath, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(text);
            } finally {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void writeToTextFile(String text, String inFilePath) {
        try {
            // getBytes uses the platform default charset, and any existing file at the path is
            // overwritten.
            Files.write(text.getBytes(), new File(inFilePath));
        } catch (IOException e) {
            Log.e(TAG, "Could not write text content!", e);
        }
    }

    public static File renameFile(File source, String newName) {
        File newFile = new File(source.getParent(), newName);

        // When the rename fails, the caller gets back the unchanged source file, so comparing the
        // result with source shows whether the rename worked.
        if (source.renameTo(newFile)) {
            return newFile;
        } else {
            return source;
        }
    }

    public static boolean deleteFile(String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return false;
        }

        File source = new File(sourcePath);
        return source.exists() && source.delete();
    }

    public static boolean deleteFile(Uri uri) {

        if (TextUtils.isEmpty(uri.toString())) {

            return false;
        }

        // a file uri (the camera's picture) names the file itself, which no provider serves
        if ("file".equals(uri.getScheme())) {

            return new File(uri.getPath()).delete();
        }

        // The content resolver comes from Controller.get() rather than a passed-in Context. Only a
        // delete count of exactly one counts as success.
        int deletedFiles = Controller.get().getContentResolver().delete(uri, null, null);

        if (deletedFiles == 1) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Removes the file of a blob.
     *
     * @param context The Android context
     * @param blob    The EntityBlob object
     * @return TRUE on success, otherwise FALSE
     */
    public static boolean deleteFile(Context context, EntityBlob blob) {

        // The blob's file is looked for at the top of the external files directory as
        // fileName.fileExtension.
        File source = new File(getExternalFilesDir(context), blob.getFileName() + "." + blob.getFileExtension());
        return source.exists() && source.delete();
    }


    /**
     * Removes a file
     *
     * @param context  The Android context
     * @param fileName The filename
     * @return TRUE on success, otherwise FALSE
     */
    public static boolean deleteFile(Context context, String fileName) {

        File source = new File(FileHelper.getExternalFilesDir(context), fileName);
        return source.exists() && source.delete();
    }

    /**
     * Deletes a temporary file.
     */
    public static boolean deleteTempFile(Uri fileUri) {
        Log.w(TAG, "Deleting temporary file: " + fileUri.getPath());
        File source = new File(fileUri.getPath());
        return source.exists() && source.delete();
    }

    public static boolean deletePrivateFile(Context mContext, String fileName) {
        return mContext.deleteFile(fileName);
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, leaving the rest of
     * the tree in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDirectory(new File(dir, child));
                if (!success) {
                    return false;
                } else {
                    // The log line names the parent directory, not the child that was just
                    // removed.
                    Logger.info("Deleted File/Dir " + dir.getName());
                }
            }
        }

        return dir != null && dir.delete();
    }

    /**
     * Verifies if a file exists - checks for read permissions.
     *
     * @param filepath Path of the file
     * @return TRUE on success,otherwise FALSE
     */
    public static boolean checkFile(String filepath) {

        if (!TextUtils.isEmpty(filepath)) {

            File file = new File(filepath);

            return checkFile(file);

        } else {
            return false;
        }
    }

    /**
     * Verifies if a file exists - checks for read permissions.
     *
     * @param file The file
     * @return TRUE on success,otherwise FALSE
     */
    public static boolean checkFile(File file) {
        if (file != null && file.exists()) {
            Log.i("FILE", "FILESIZE: " + file.length() + " CAN READ: " + file.canRead());
        }

        return file != null && file.exists() && file.canRead();
    }

    public static boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    public static String getFileName(File file) {
        return file == null ? "" : file.getName();
    }

    /**
     * Only the last dot counts. "a.tar.gz" gives "a.tar", and ".hidden" gives an empty string
     * because its dot is at index 0.
     */
    public static String getFileNameWithoutExtension(File file) {
        String fileName = getFileName(file);
        if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf('.') >= 0) {
            return fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return fileName;
    }

    public static String getExtension(File file) {
        String fileName = getFileName(file);
        if (!TextUtils.isEmpty(fileName)) {
            // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name, so
            // "readme" yields "readme".
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return fileName;
    }

    public static String getExternalFilesDir(Context context) {
        // Below Android 13 the read permission is checked first; without it the result is an empty
        // string, which the callers below treat as unavailable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //not needed granted from android 13
            if(!PermissionHelper.permissionsGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)){
                return "";
            }
        }

        // getExternalFilesDir may return null when shared storage is not mounted. That case is
        // also turned into an empty string.
        File externalFilesDir = context.getExternalFilesDir(null);

        return externalFilesDir != null ? externalFilesDir.getPath() : "";
    }

    public static String getInternalFileDir(Context context) {
        return context.getFilesDir().getPath();
    }

    public static String getVectorTilesPath(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //not needed granted from android 13
            if (!PermissionHelper.permissionsGranted(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )) {
                return "";
            }
        }

        String externalFilesDir = getExternalFilesDir(context);

        // An empty base path is returned as-is, so no relative "vectorTiles" path is ever handed
        // out.
        if (externalFilesDir.isEmpty()) {
            return "";
        }

        return externalFilesDir + "/" + "vectorTiles";
    }

    public static String getGridFilesPath(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //not needed granted from android 13
            if (!PermissionHelper.permissionsGranted(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )) {
                return "";
            }
        }

        String externalFilesDir = getExternalFilesDir(context);

        if (externalFilesDir.isEmpty()) {
            return "";
        }

        String path = externalFilesDir + "/" + "grids";
        File dir = new File(path);
        // The grids folder is created on demand, and a failed mkdirs still returns the path.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            int lastIndex = path.lastIndexOf(File.separator);
            // "dir/a.txt" and "/a.txt" both give "a.txt".
            if(lastIndex >= 0) {
                path = path.substring(lastIndex + 1, path.length());
            }
        }

        return path;
    }

    /**
     * Example: combine("CamScanner", "Images") gives "CamScanner/Images" on Android's separator.
     * With no values, only the base is returned.
     */
    public static String combine(String base, String... values) {
        StringBuilder result = new StringBuilder(base);
        for (String value : values) {
            result.append(File.separator).append(value);
        }

        return result.toString();
    }

    /**
     * Mirrors src into dest by recursing into subdirectories. A non-directory src is handed to
     * copy(File, String), which puts it under the dest path by its own name. Failures of single
     * children are ANDed into the result, so copying goes on after a failure but the method
     * reports false.
     */
    public static boolean copyDirectoryContent(File src, File dest) {
        boolean success = true;
        if (src.isDirectory()) {
            if (dest.exists() || dest.mkdir()) {
                String files[] = src.list();

                // The lowercased dest path lets a child be matched without regard to case against
                // the end of dest.
                String lowerDestPath = dest.getPath().toLowerCase();

                for (String file : files) {
                    File srcFile = new File(src, file);
                    // When dest already ends with the child's name, for example dest
                    // ".../files/videos" and child "Videos", the child is copied into dest itself
                    // rather than into ".../files/videos/Videos". That dest path is the lowercased
                    // one.
                    final File destFile = lowerDestPath.endsWith(file.toLowerCase()) ? new File(lowerDestPath) : new File(dest.getPath(), file);

                    success &= copyDirectoryContent(srcFile, destFile);
                }
            } else {
                return false;
            }
        } else {
            success = copy(src, dest.getPath());
        }

        return success;
    }

    public static boolean copy(File src, String dest) {
        return copy(src, new File(dest, getFileName(src)));
    }

    public static boolean copy(File src, File dest) {
        try {
            Files.copy(src, dest);
        } catch (IOException e) {
            Log.w(TAG, "Could not copy file: " + src.getPath());
            return false;
        }

        return true;
    }

    public static boolean hasFiles(String path) {
        File dir = new File(path);

        // list() is null for a path that is missing or no directory
        String[] children = dir.list();
        return children != null && children.length != 0;
    }

    public static ArrayList<String> listExternalStorages(Context context) {
        File[] fileArray = ContextCompat.getExternalFilesDirs(context, null);
        ArrayList<String> volumePaths = new ArrayList<>();

        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file != null && file.getPath() != null) {
                    // An app-specific directory such as <volume>/Android/data/<package>/files is
                    // four levels below its volume root, so climbing four parents gives the root
                    // of each storage volume.
                    String path = file.getParentFile().getParentFile().getParentFile().getParentFile().getPath();
                    volumePaths.add(path);
                }
            }
        }

        return volumePaths;
    }

    public static String getFileSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Divides by 1024 at most three times, so units stop at GB. Example: 1536 gives "1.50 KB", and
     * 2^40 gives "1024.00 GB".
     */
    public static String formatSize(double size) {
        String hrSize = null;

        String m = "B";
        double sizeKb = size;

        if (sizeKb >= 1024) {
            sizeKb = sizeKb / 1024;
            m = "KB";
        }

        if (sizeKb >= 1024) {
            sizeKb = sizeKb / 1024;
            m = "MB";
        }

        if (sizeKb >= 1024) {
            sizeKb = sizeKb / 1024;
            m = "GB";
        }

        // The replace of ',' by '.' makes sure the result uses a dot as the decimal separator.
        hrSize = doubleFormatter.format(sizeKb).replace(',', '.');
        hrSize = hrSize + " " + m;

        return hrSize;
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // z is the index of the highest set bit, divided by 10, which picks the unit. Example:
        // 1536 has bit 10 as its highest, so z = 1, 1536 / 1024 = 1.5, and the result is "1.5 KB".
        // String.format uses the default locale, so the separator may differ from
        // formatSize(double).
        int z = (63 - Long.numberOfLeadingZeros(size)) / 10;
        return String.format("%.1f %sB", (double) size / (1L << (z * 10)), " KMGTPE".charAt(z));
    }

    /**
     * Gets the byte size as string with the max unit
     *
     * @param byteSize the byte size
     * @return the byte size with max unit as string
     */
    public static String getStringByteSize(int byteSize) {
        // The comparisons are strict, so exactly 1024 prints "1024 B" and exactly 1048576 prints
        // "1024.0 KB".
        if (byteSize > 1024 * 1024) {
            return String.format("%.1f MB", ((float) byteSize / (float) (1024 * 1024)));
        } else if (byteSize > 1024) {
            return String.format("%.1f KB", ((float) byteSize / (float) 1024));
        } else {
            return String.format("%d B", byteSize);
        }
    }

    public static int getFileSizeAtURL(URL url) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // getContentLength reads the Content-Length header and is -1 when the header is
            // missing. Any exception also gives -1, so callers cannot tell an unknown size from a
            // failure.
            int contentLength = urlConnection.getContentLength();
            urlConnection.disconnect();
            return contentLength;
        } catch (Exception ex) {
            // do nothing
            return -1;
        }
    }

    public static String getFileNameByUrl(String url) {
        String filename = "";
        try {
            // guessFileName works out a name from the URL alone here, since no Content-Disposition
            // or MIME type is passed. A failure leaves the empty string.
            filename = URLUtil.guessFileName(url, null, null);
        } catch (Exception ex) {
            // do nothing
        }
        return filename;
    }

}
