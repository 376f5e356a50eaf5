/*
 * Keeps photos in a local folder on external storage and uploads them to Azure storage.
 * saveToExternalFile writes the full image into BLOB_STORAGE under the chosen base directory and a
 * small JPEG thumbnail into a subfolder. getFiles caches the folder listing, getAsEntityBlobList
 * turns those files into EntityBlob records by parsing their names, and uploadFile or
 * uploadAllFiles hands the records to the CloudStorageHandler task. The singleton shares the file
 * cache, the running flag, the cancel flag and the progress counters between these calls and the
 * background task, which reports to the caller's Handler.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cydania.g360.data.resources.EntityBlob;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.azure.AAzureUploader;
import cydania.g360.util.azure.AzureUploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExternalFileStorageHandler {

    /**
     * These are the Message.what codes sent to the caller's Handler. Single started and done carry
     * the file name under "FILENAME", failed carries the exception message under "ERROR", and all
     * done carries the uploaded and total counts in arg1 and arg2.
     */
    public static final int MESSAGE_UPLOAD_SINGLE_STARTED = 100;
    public static final int MESSAGE_UPLOAD_SINGLE_DONE = 101;
    public static final int MESSAGE_UPLOAD_FAILED = 102;
    public static final int MESSAGE_UPLOAD_ALL_DONE = 103;

    private static final String FolderName = "BLOB_STORAGE";
    private static final String FolderNameThumbs = "BLOB_STORAGE_THUMBS";

    /**
     * Length in pixels of the thumbnail's longer side.
     */
    public static final int PICWIDTH_THUMB = 240;
    private static final String KEY_SD_FILE_PATH = "SECONDARYSD";
    private String secondarySD;
    private static ExternalFileStorageHandler instance;
    private List<File> files;
    private boolean updateRunning;


    public static ExternalFileStorageHandler getInstance() {
        if (instance == null) {
            instance = new ExternalFileStorageHandler();
        }
        return instance;
    }

    /**
     * Progress counters for a batch: the total is set when uploadAllFiles starts, and the uploaded
     * count grows in the task's uploadDone callback.
     */
    private int filesUploaded;
    private int totalFilesToLoad;


    /**
     * Stores the chosen base path both in memory and in default shared preferences. commit writes
     * synchronously, so getBaseExtneralFilesDir, which reads only the preferences, sees the new
     * path straight away.
     */
    public void setSecondarySD(String secondarySD, Context context) {
        this.secondarySD = secondarySD;
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPrefs.edit();
        editor.putString(KEY_SD_FILE_PATH,secondarySD);
        editor.commit();
    }

    /**
     * Reads the preference once and then keeps it in the field; if nothing was stored the field
     * stays null and the preference is reread on each call.
     */
    public String getSecondarySD(Context context) {
        if(secondarySD==null)
        {
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
            secondarySD=pref.getString(KEY_SD_FILE_PATH,null);
        }
        return secondarySD;
    }

    public static ArrayList<String> listExternalStorages(Context context) {

        // getExternalFilesDirs can hold null entries for volumes that are not available; those are
        // skipped, so the result may be shorter than the array, or empty.
        File[] externalStorages = ContextCompat.getExternalFilesDirs(context, null);

        ArrayList<String> devices = new ArrayList<>();

        if (externalStorages != null && externalStorages.length > 0) {
            for (File curDir : externalStorages) {
                if (curDir != null && curDir.getPath() != null) {
                    Log.i("STORAGE", "STORAGE PATH: " + curDir.getPath());
                    devices.add(curDir.getPath());
                }
            }
        }

        return devices;
    }

    public static String getBaseExtneralFilesDir(Context context) {
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
        String secondarySD=pref.getString(KEY_SD_FILE_PATH,null);
        if(secondarySD==null)
        {
            // Without a stored path, the app-specific directory on primary external storage is
            // used.
            return context.getExternalFilesDir(null).getPath();
        }
        else{
            return secondarySD;
        }
    }

    public static File getBaseExternalFileDir(Context context)
    {
        File dir=  new File(getBaseExtneralFilesDir(context), FolderName);
        if(!dir.exists()) {
            // mkdir creates only the last level, so a missing base path makes it fail; the failure
            // is only logged and the directory is returned anyway.
            if(!dir.mkdir())
                Log.i("FILEHANLDER", dir.getPath() + " NOT CREATED!");
        }
        return dir;
    }

    public static File getBaseExternalFileThumbsDir(Context context)
    {
        // The thumbnail folder sits inside BLOB_STORAGE; countFiles and getFiles skip directories,
        // so it is never counted as a file to upload.
        File dir=  new File(getBaseExternalFileDir(context), FolderNameThumbs);
        if(!dir.exists()) {
            dir.mkdir();

        }
        return dir;
    }


    public static Uri saveToExternalFile(Context context, File file, Bitmap image, String fileName) {

        File dir = getBaseExternalFileDir(context);

        // Names without .jpg, .jpeg or .png get .jpg appended, e.g. "Value_x" becomes
        // "Value_x.jpg". The same name is used for the full image and for the thumbnail.
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png")) {
        }else {
            fileName = fileName + ".jpg";
        }

        File f = new File(dir, fileName);

        // An existing source file is copied unchanged. Otherwise the bitmap, if there is one, is
        // written as JPEG at quality 100, and a write failure returns null.
        if (file.exists()) {
            FileHelper.copy(file, f);
        } else if (image != null) {
            try {
                FileOutputStream out = new FileOutputStream(f);
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        Uri tmpUri = null;
        if (image != null) {
            try {
                // Clears the cached listing so the next getFiles rescans the folder and picks up
                // the new file.
                getInstance().resetFiles();

                Bitmap scaledbm = null;
                // Scales the longer side to 240 and keeps the aspect ratio, truncating the
                // computed side to an int: a 1000x500 image gives 240x120, and a 500x1000 image
                // gives 120x240.
                if(image.getWidth() > image.getHeight()){
                    scaledbm = Bitmap.createScaledBitmap(
                            image, PICWIDTH_THUMB, (int) ((float) image.getHeight()/ (float) image.getWidth() * (float) PICWIDTH_THUMB), false);
                } else {
                    scaledbm = Bitmap.createScaledBitmap(
                            image, (int) ((float) image.getWidth()/ (float) image.getHeight() * (float) PICWIDTH_THUMB), PICWIDTH_THUMB, false);

                }

                // From here f points to the thumbnail, saved at JPEG quality 25. So when a bitmap
                // is given the returned Uri is for the thumbnail, and without one it is for the
                // full-size file.
                f = new File(getBaseExternalFileThumbsDir(context), fileName);
                FileOutputStream out = new FileOutputStream(f);
                scaledbm.compress(Bitmap.CompressFormat.JPEG, 25, out);
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                return tmpUri;
            }
        }

        Log.i("EXTERNALFILES", "TMPFILE" + fileName + "CREATED!");
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for the app.
        tmpUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", f
        );
        return tmpUri;
    }

    public int countFiles(Context context)
    {
        int result = 0;
        File dir = getBaseExternalFileDir(context);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if(files!=null) {
                for (File file : files) {
                    if (!file.isDirectory())
                        result++;
                }
            }
        }
        return result;
    }

    public List<File> getFiles(Context context) {
        // The listing is built once and reused until resetFiles clears it, which
        // saveToExternalFile and removeFile do; files added by other means stay unseen until then.
        if(files==null) {
            files = new ArrayList<>();
            File dir = getBaseExternalFileDir(context);

            if (dir.exists()) {
                File[] fileArr = dir.listFiles();
                if(fileArr!=null) {
                    for (File file : fileArr) {
                        if(!file.isDirectory())
                            files.add(new File(file.getPath()));
                    }
                }
            }
        }
        return files;
    }

    public List<EntityBlob> getAsEntityBlobList(Context context) {
        List<File> files = getFiles(context);
        List<EntityBlob> blobList= new ArrayList<>();

        if (!EntityHelper.listIsNullOrEmpty(files)) {
            for (File f : files) {
                // File names encode the record, and the id is the part after the first underscore:
                // "Value_<uuid>.jpg" yields id "<uuid>.jpg" and type Value, and "EntityBlob" names
                // are handled the same way. "LS" names keep only the part after the last
                // underscore as id and take the part before the first underscore as task name.
                // Names with no known prefix leave blobType empty and are skipped.
                String id = f.getName().substring(f.getName().indexOf("_") + 1);
                String blobType = "";
                String taskname = "";
                String project = "";

                if (f.getName().startsWith("Value")) {
                    blobType = "Value";
                    project = id;
                } else if (f.getName().startsWith("EntityBlob")) {
                    blobType = "EntityBlob";
                    project = id;
                }else if (f.getName().startsWith("LS")) {
                    blobType = "Value";
                    id = id.substring(id.lastIndexOf("_")+1);
                    taskname = f.getName().substring(0, f.getName().indexOf("_"));
                }

                if (f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg") || f.getName().endsWith(".png")) {
                    // For image files the project becomes the whole name without its extension,
                    // replacing the value taken from the prefix branch.
                    project = f.getName().substring(0, f.getName().lastIndexOf("."));
                }

                if (id.endsWith(".jpg") || id.endsWith(".jpeg") || id.endsWith(".png"))
                    id = id.substring(0, id.lastIndexOf("."));

                // Only files with both a type and a project become records. If the project splits
                // on '*' into more than two parts, they give task, project reference and project:
                // "LS1*C2*P3_<uuid>.jpg" gives task "LS1", reference "C2" and project "P3_<uuid>".
                if(!TextUtils.isEmpty(blobType) && !TextUtils.isEmpty(project)) {

                    // '*'-separated name parts: task, project reference, project
                    String[] tokens = project.split("\\*");

                    StringBuilder client = new StringBuilder();
                    if(tokens.length>2) {
                        project = tokens[2];
                        taskname = tokens[0];
                        client = new StringBuilder(tokens[1]);
                    }

                    // UUID.fromString throws IllegalArgumentException when the id part is not in
                    // UUID form, and nothing here catches it, so such a name ends the whole
                    // conversion. Each record gets a fresh random UUID and the type "jpeg".
                    EntityBlob blob = new EntityBlob(UUID.fromString(id), UUID.randomUUID(), blobType, project, "jpeg", f.lastModified(), f.length());
                    if(client.length()>0)
                        blob.setProjectRef(client.toString());

                    if(!taskname.isEmpty())
                        blob.setTaskId(taskname);

                    Uri tmpUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider", f
                    );
                    blob.setLocalURI(tmpUri);
                    // The content is the thumbnail of the same name; the full-size file is reached
                    // through the local URI.
                    File thumbFile= new File(getBaseExternalFileThumbsDir(context), f.getName());
                    blob.setContent(thumbFile);
                    blob.setStatus(10);
                    blobList.add(blob);
                }
            }
        }

        return blobList;
    }

    public void resetFiles(){
        files=null;
    }

    public void uploadFile(EntityBlob file, Handler handler, Context context){
        try {
            // A single upload runs with runAll false, so its task leaves updateRunning unchanged
            // and sends MESSAGE_UPLOAD_ALL_DONE only when no batch is running.
            new CloudStorageHandler(EntityHelper.entityToList(file), handler, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isUpdateRunning() {
        return updateRunning;
    }

    public void setUpdateRunning(boolean value) {
        updateRunning = value;
    }

    public boolean uploadAllFiles(Context context, Handler handler) {
        // Returns false when a batch is already running or the folder holds no files. Otherwise it
        // returns true, even when no file became a record, in which case the flag is reset at once
        // and nothing is uploaded.
        if (!updateRunning) {
            if (hasFiles(context)) {
                updateRunning = true;
                List<EntityBlob> f = getAsEntityBlobList(context);
                totalFilesToLoad = f.size();
                filesUploaded = 0;
                // Starting a batch clears any earlier cancel request.
                cancelUpdateAll = false;
                if (totalFilesToLoad > 0) {
                    try {
                        CloudStorageHandler task = new CloudStorageHandler(f, handler, context);
                        // runAll makes the task send the final done message and clear
                        // updateRunning when it ends.
                        task.runAll = true;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    updateRunning = false;
                }
                return true;
            }
        }
        return false;
    }

    public void cancelUpdateAll() {
        // Stops only the files not yet started, because the task checks the flag before each
        // upload; MESSAGE_UPLOAD_ALL_DONE is still sent with the counts reached so far.
        cancelUpdateAll = true;
    }

    private boolean cancelUpdateAll;

    /**
     * Deletes the file and its thumbnail of the same name. The result reflects only the main file,
     * and is false when it was missing or not deleted.
     */
    public boolean removeFile(Context context, String path) {
        boolean result = false;
        File f = new File(getBaseExternalFileDir(context), path);
        if (f.exists()) {
            result = f.delete();
        }
        f = new File(getBaseExternalFileThumbsDir(context), path);
        if (f.exists()) {
            f.delete();
        }
        resetFiles();
        return result;
    }

    public boolean hasFiles(Context context) {
        return !EntityHelper.listIsNullOrEmpty(getFiles(context));
    }

    public int getFilesUploaded() {
        return filesUploaded;
    }

    public void setFilesUploaded(int filesUploaded) {
        this.filesUploaded = filesUploaded;
    }

    public int getTotalFilesToLoad() {
        return totalFilesToLoad;
    }

    public void setTotalFilesToLoad(int totalFilesToLoad) {
        this.totalFilesToLoad = totalFilesToLoad;
    }

    class CloudStorageHandler extends AsyncTask<Void, Void, Void> {
        private List<EntityBlob> blobfiles;
        private Handler handler;
        private Context context;
        private boolean runAll;

        // Define the connection-string with your values
        private static final String storageConnectionString ="DefaultEndpointsProtocol=https;AccountName=YOUR_ACCOUNT_NAME;AccountKey=YOUR_ACCOUNT_KEY;EndpointSuffix=core.windows.net";

        public CloudStorageHandler(List<EntityBlob> files, Handler handler, Context c) {
            blobfiles = files;
            this.handler = handler;
            context = c;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            AzureUploadManager<AAzureUploader> uploadManager =null;
            AzureUploadManager.CloudStorageType cloudStorageType = AzureUploadManager.CloudStorageType.MULTI_STORAGE;

            // The storage type comes from the TYPE_EXTERNAL_STORAGE_CONFIG preference, matched
            // case-insensitively against the enum values; anything else, including an unset value,
            // means MULTI_STORAGE.
            String typeExternalStorage = PreferenceManager.getDefaultSharedPreferences(context).getString("TYPE_EXTERNAL_STORAGE_CONFIG","");
            if(typeExternalStorage.equalsIgnoreCase(AzureUploadManager.CloudStorageType.FILE_STORAGE.getValue())){
                cloudStorageType = AzureUploadManager.CloudStorageType.FILE_STORAGE;
            }else if(typeExternalStorage.equalsIgnoreCase(AzureUploadManager.CloudStorageType.BLOB_STORAGE.getValue())) {
                cloudStorageType = AzureUploadManager.CloudStorageType.BLOB_STORAGE;
            }

            uploadManager= new AzureUploadManager<>(
                    context,
                    cloudStorageType);

            uploadManager.setUploadListener(new AAzureUploader.UploadListener() {
                @Override
                public void uploadStarted(String fileName) {
                    sendMessage(MESSAGE_UPLOAD_SINGLE_STARTED, "FILENAME", fileName);
                }

                @Override
                public void uploadDone(String fileName) {
                    // Increments the outer counter that getFilesUploaded reports.
                    filesUploaded++;
                    sendMessage(MESSAGE_UPLOAD_SINGLE_DONE, "FILENAME", fileName);
                }

                @Override
                public void uploadError(Exception exception) {
                    exception.printStackTrace();
                    sendMessage(MESSAGE_UPLOAD_FAILED, "ERROR", exception.getMessage());
                }
            });

            for (EntityBlob file : blobfiles) {
                if (!cancelUpdateAll) {
                    uploadManager.upload(context, file);
                }
            }

            // ALL_DONE carries filesUploaded and totalFilesToLoad as arg1 and arg2.
            if (runAll || !updateRunning)
                sendMessage(MESSAGE_UPLOAD_ALL_DONE, filesUploaded, totalFilesToLoad, null, null);
            if (runAll)
                updateRunning = false;
            return null;
        }

        private void sendMessage(int message, String bundleKey, String bundleValue) {
            sendMessage(message, 0, 0, bundleKey, bundleValue);
        }

        private void sendMessage(int message, int arg1, int arg2, String bundleKey, String bundleValue) {
            Message uploadDoneMsg = new Message();
            uploadDoneMsg.what = message;
            // Zero arguments are left unset, which keeps Message's default of zero. The bundle is
            // attached only when both key and value are non-empty, so an exception with a null
            // message produces a failure message with no data.
            if (arg1 != 0) uploadDoneMsg.arg1 = arg1;
            if (arg2 != 0) uploadDoneMsg.arg2 = arg2;
            if (!(TextUtils.isEmpty(bundleKey) || TextUtils.isEmpty(bundleValue))) {
                Bundle data = new Bundle();
                data.putString(bundleKey, bundleValue);
                uploadDoneMsg.setData(data);
            }
            // Without a handler the uploads still run but nothing is reported.
            if (handler != null) handler.sendMessage(uploadDoneMsg);
        }
    }
}
