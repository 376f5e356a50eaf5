/*
 * Checks the server for a personal release, downloads the release files, and installs them.
 * CheckForUpdates starts an asynchronous request, and the answer arrives in
 * PersonalUpdateCallBack. That method calls DownloadRelease, which fetches each file through
 * DownloadFile and verifies it with md5Checksum. It then copies plain files into place with backup
 * and rollback, and hands apk files to the system installer through the event handler. A package
 * broadcast receiver shares the volatile flag _installationFinished with the install steps, which
 * poll it to detect completion, and the optional handler receives messages, progress and
 * UpdateFinished results.
 */
package dravaria.android.aMobis.applicationUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import dravaria.android.R;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.FileHelpers;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AplicationUpdate implements ICallBackController {
    /**
     * Created on the first DownloadFile call and reused for later downloads.
     */
    OkHttpClient _okHttpClient;
    /**
     * Key of the private file where the main apk path is stored before its installer is launched.
     */
    public static final String FILENAME_TO_DELETE = "FILE_PENDING_DELETE";



    /**
     * Set by packageReceiver and cleared before each installer launch. It is volatile so the
     * polling loops in PersonalUpdateCallBack see the receiver's write without further
     * synchronization.
     */
    volatile boolean _installationFinished = false;

    /**
     * Registered only while PersonalUpdateCallBack installs files. Added, changed and replaced
     * broadcasts mark the installation as finished, while the install action matches the filter
     * but changes nothing.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();


                // The intent and the owning package names are logged at error level for tracing
                // only; nothing below depends on them.
                Log.e(TAG, intent.toString());

                // A missing extras bundle, or no packages for the UID, throws here and is caught
                // below, so _installationFinished stays unchanged for that broadcast.
                int uid = extras.getInt("android.intent.extra.UID");
                String[] packageArray = _packageManager.getPackagesForUid(uid);
                for (String packageName:packageArray)
                {
                     Log.e(TAG, packageName);
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    _installationFinished = true;
                }else if(action.equals(Intent.ACTION_PACKAGE_INSTALL)){
                }else if(action.equals(Intent.ACTION_PACKAGE_CHANGED)){
                    _installationFinished = true;

                }else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){
                    _installationFinished = true;
                }
            }catch(Exception ex){
                // The exception is logged rather than rethrown so that a malformed broadcast
                // cannot escape the receiver.
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Error,
                        TAG,
                        ex.toString(),
                        StringHelpers.StacktraceToString(ex));
            }
        }
    };



    private static final String TAG = "mobis_" + AplicationUpdate.class.getSimpleName();


    /**
     * Optional: every use in this class checks for null first, so the update also runs with no
     * handler, only without messages or progress.
     */
    private IApplicationUpdateEvents _eventHandler;
    /**
     * Used to request the release info and to notify GetReleaseFile before each download. It is
     * set by CheckForUpdates or set_service.
     */
    private aMobisService _service;
    private Context _context;
    private PackageManager _packageManager;
    /**
     * When this view's window is visible again, the installer wait loops end early. It may be
     * null, and then only the broadcast or the time limit ends a wait.
     */
    private View _view;

    /**
     * Caches the package manager from the context. The event handler stays null until it is set.
     */
    public AplicationUpdate(Context context, View currentView) {
        _packageManager = context.getPackageManager();
        _context = context;
        _view=currentView;
    }

    public AplicationUpdate(Context context, View currentView, IApplicationUpdateEvents eventHandler) {

        this(context, currentView);

        _eventHandler = eventHandler;
     }

    public IApplicationUpdateEvents get_eventHandler() {
        return _eventHandler;
    }

    public void set_eventHandler(IApplicationUpdateEvents value) {
        _eventHandler = value;
    }


    public aMobisService get_service() {
        return _service;
    }
    public void set_service(aMobisService _service) {
        this._service = _service;
    }

    /**
     * Stores the service and starts the asynchronous personal update query for this application
     * and device. This object is passed as the callback controller, so the answer arrives in
     * PersonalUpdateCallBack.
     */
    public void CheckForUpdates(aMobisService aMobisService){
        _service = aMobisService;
        _service.GetPersonalUpdateInfoAsync(this,Controller.get().appData_GetApplicationID(),Controller.get().device_GetGuid(),0,0);
    }


    /**
     * Runs the whole update once the server answers. An error or missing release info ends early
     * with failure, and an empty download result ends with success. Otherwise files are installed
     * in a fixed order: plain files first, then secondary apks, then the main apk. Exceptions are
     * mapped to a storage, outdated-server or generic message, and each reports failure.
     */
    @Override
    public void PersonalUpdateCallBack(boolean result, Exception error, long currentVersion, long newVersion, ReleaseInfo currentReleaseInfo, ReleaseInfo newReleaseInfo, kXMLElement descriptionXML) {

        Resources r =Controller.get().getResources();

        try{
            // A transport or server error is reported and ends the update before anything is
            // downloaded.
            if (error != null) {
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Warn,
                        TAG,
                        "ERROR while checking for update: " + error.toString(),
                        StringHelpers.StacktraceToString(error));
                if (_eventHandler != null) {
                    _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_errorupdate) + error.toString());
                    _eventHandler.UpdateFinished(false);
                }

                return;
            }

            // Without release info there is nothing to download. Unlike an empty file list below,
            // this counts as a failure.
            if (newReleaseInfo == null) {
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Error,
                        TAG,
                        "Error: Release Information is null.",
                        TAG);
                if (_eventHandler != null) {
                    _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_errorrelease));
                    _eventHandler.UpdateFinished(false);
                }
                return;
            }
            
            // Downloads and verifies every file that is not already current. Exceptions thrown
            // here, including a checksum mismatch, fall through to the catch clauses at the end.
            ApplicationUpdateFileInfo fi = DownloadRelease(newReleaseInfo, true);

            // No file needs installing, for example when every apk is already installed at its
            // release version or newer, so the update is reported as successful.
            if (fi == null || !fi.hasFiles()) {
                if (_eventHandler != null) {
                    _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_noupdates));
                    _eventHandler.UpdateFinished(true);
                }
                return;
            }

            try {
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Info,
                        TAG,
                        "NEW VERSION AVAILABLE!",
                        TAG);

                // Package broadcasts carry a package URI, so the filter needs the "package" data
                // scheme to match them.
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);

                filter.addDataScheme("package");
                // From API level 34, a receiver registered at runtime must declare whether it is
                // exported, so the flagged overload is used there. The finally block below
                // unregisters the receiver on every path.
                if (Build.VERSION.SDK_INT > 33) {
                    _context.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);

                } else {
                    _context.registerReceiver(packageReceiver, filter);
                }
                if (_eventHandler != null) {
                    _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_newversion));
                }

                // Backups of overwritten files are kept under the download folder, each with a
                // random UUID name. The backups table maps each backup path to its original
                // destination.
                String backupFolder = getDownloadPath() + "backups/";
                Hashtable<String, String> backups = new Hashtable<String, String>();
                java.io.File dir = new java.io.File(backupFolder);
                if (!dir.exists())
                    dir.mkdirs();

                // Maps each downloaded file, named by its hash inside the download folder, to its
                // final destination path.
                Hashtable<String, String> ht = fi.getNonApkfiles();
                if (ht != null && fi.getNonApkfiles().size() > 0) {
                    try {
                        java.io.File f_source = null;
                        java.io.File f_backup = null;
                        java.io.File f_destination = null;
                        // For each entry, an existing destination is copied to a backup and
                        // deleted, its parent folders are created, the download is copied over,
                        // and then the download is deleted. Example: an existing
                        // "/sdcard/app/cfg.xml" is copied to backups/<uuid> and recorded as uuid
                        // to that path before the new file replaces it.
                        for (String src : fi.getNonApkfiles().keySet()) {
                            String dest = fi.getNonApkfiles().get(src);
                            if (_eventHandler != null) {
                                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_installfile) + " " + dest);
                            }

                            // Back up an existing destination file so it can be restored on failure
                            f_destination = new File(dest);
                            if (f_destination.exists()) {
                                String f = backupFolder + UUID.randomUUID().toString();
                                f_backup = new File(f);
                                FileHelpers.copy(f_destination, f_backup);
                                backups.put(f, dest);

                                f_destination.delete();
                            }

                            // A slash at position 0 means the file sits directly under the root,
                            // so no folder is created. A position greater than zero yields the
                            // parent path.
                            int pos = dest.lastIndexOf("/");
                            if (pos > 0) {
                                String subfolder = dest.substring(0, pos);
                                File fdir = new File(subfolder);
                                if (!fdir.exists()) {
                                    fdir.mkdirs();
                                }
                            }

                            f_source = new File(src);
                            FileHelpers.copy(f_source, f_destination);

                            f_source.delete();

                        }

                        // All files were copied, so the backups are no longer needed and are
                        // deleted.
                        if (backups != null) {
                            for (String backup : backups.keySet()) {
                                f_backup = new File(backup);
                                if (f_backup.exists()) {
                                    f_backup.delete();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // On any failure, each backed-up destination is deleted and restored from
                        // its backup, and then the exception is rethrown so the generic handler
                        // reports failure. Destinations that had no earlier file keep whatever was
                        // copied to them.
                        Controller.logMessageInternal(
                                ApplicationLog.LogLevelInternal.Error,
                                TAG,
                                "Error while processing Non APK files. Do rollback. " + ex.toString(),
                                StringHelpers.StacktraceToString(ex));

                        java.io.File f_backup = null;
                        java.io.File f_destination = null;
                        if (backups != null) {
                            for (String backup : backups.keySet()) {
                                f_backup = new File(backup);
                                f_destination = new File(backups.get(backup));
                                if (f_destination.exists()) {
                                    f_destination.delete();
                                }

                                FileHelpers.copy(f_backup, f_destination);
                                if (f_backup.exists()) {
                                    f_backup.delete();
                                }
                            }
                        }
                        throw ex;
                    }
                }
                // Secondary apks are installed one at a time through the handler's StartIntent.
                // Each one waits for its installer before the next is launched.
                if (fi.getOtherApkFiles() != null && fi.getOtherApkFiles().size() > 0) {
                    for (String fileName : fi.getOtherApkFiles()) {

                        if (_eventHandler != null) {
                            _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_installfile) + " " + fileName);
                            _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_initinstall));
                        }

                        Intent intent0 = new Intent(Intent.ACTION_VIEW);
                        File fNewApk = new File(fileName);
                        // The file is exposed through this app's FileProvider under the authority
                        // "<package>.provider". Read permission is granted on the intent so the
                        // installer can open the URI.
                        Uri apkUri = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".provider", fNewApk);
                        intent0.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent0.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (_eventHandler != null) {
                            _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_startinstall));
                        }

                        Thread.sleep(500);


                        // The flag is cleared just before launch so that a broadcast from an
                        // earlier install cannot end this wait.
                        _installationFinished = false;
                        if (_eventHandler != null) {
                            _eventHandler.StartIntent(intent0);
                        }

                        // Wait until the install finished, the view is visible again or 20 s have passed
                        long timerStart = SystemClock.elapsedRealtime();
                        // After a 2 s head start, the loop polls every 500 ms. It ends on a
                        // package broadcast, when the view is visible again, or once more than
                        // 20000 ms have passed since timerStart, so a wait lasts at most about
                        // 20.5 s. The apk file is deleted only in the broadcast case.
                        Thread.sleep(2000);
                        boolean loop_waitForComp = true;
                        while (loop_waitForComp) {
                            Thread.sleep(500);
                            if (_installationFinished) {
                                File f_source = new File(fileName);
                                f_source.delete();

                                loop_waitForComp = false;
                            }
                            if (_view != null && _view.getWindowVisibility() == View.VISIBLE) {
                                loop_waitForComp = false;
                            }

                            if (SystemClock.elapsedRealtime() - timerStart > 20000) {
                                loop_waitForComp = false;
                            }

                        }

                    }


                }
                // The main apk is installed last. It is either this app's own package or a single
                // apk that DownloadRelease promoted.
                if (fi.getMainApkFileName() != null) {

                    if (_eventHandler != null) {
                        _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_installfile) + " " + fi.getMainApkFileName());
                        _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_initinstall));
                    }

                    Intent intent0 = new Intent(Intent.ACTION_VIEW);

                    // The apk path is saved to a private file before the installer starts, because
                    // the wait below deletes the file only if the install broadcast arrives.
                    FileHandler.savePrivateFile(FILENAME_TO_DELETE,fi.getMainApkFileName().getBytes());

                    File f_source = new File(fi.getMainApkFileName());
                    Uri apkUri = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".provider", f_source);
                    intent0.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent0.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    if (_eventHandler != null) {
                        _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_startinstall));
                        // Success is reported to the handler before the installer is launched, not
                        // after the install completes.
                        _eventHandler.UpdateFinished(true);
                    }

                    Thread.sleep(500);

                    _installationFinished = false;
                    if (_eventHandler != null) {
                        _eventHandler.StartIntent(intent0);
                    }

                    // Wait until the install finished, the view is visible again or 20 s have passed
                    long timerStart = SystemClock.elapsedRealtime();
                    Thread.sleep(2000);
                    boolean loop_waitForComp = true;
                    // The same exit rules apply as for the secondary apks: a package broadcast,
                    // the view becoming visible, or the 20 s limit.
                    while (loop_waitForComp) {
                        Thread.sleep(500);
                        if (_installationFinished) {
                            f_source = new File(fi.getMainApkFileName());
                            f_source.delete();

                            loop_waitForComp = false;
                        }
                        if (_view != null && _view.getWindowVisibility() == View.VISIBLE) {
                            loop_waitForComp = false;
                        }

                        if (SystemClock.elapsedRealtime() - timerStart > 20000) {
                            loop_waitForComp = false;
                        }
                    }

                } else {
                    // Only plain files or secondary apks were installed, so the update is complete
                    // here.
                    if (_eventHandler != null) {
                        _eventHandler.UpdateFinished(true);
                    }
                }
            }finally{
               // The receiver is unregistered whether installation succeeded or threw; a failure
               // to unregister is only logged.
               try {
                _context.unregisterReceiver(packageReceiver);
               }catch(Exception ex2){
                   Controller.logMessageInternal(
                           ApplicationLog.LogLevelInternal.Error,
                           TAG,
                           "Error while unregistering package receiver. " + ex2.toString(),
                           StringHelpers.StacktraceToString(ex2));
               }

            }


        }catch(ExternalStorageException exStorage){
            // Thrown by DownloadRelease when external storage is not mounted.
            Controller.logMessageInternal(
                    ApplicationLog.LogLevelInternal.Error,
                    TAG,
                    exStorage.toString(),
                    StringHelpers.StacktraceToString(exStorage));
            if (_eventHandler != null) {
                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_nosd));
                _eventHandler.UpdateFinished(false);
            }
            return;
        }catch(MobISServerOutDatedException outDated){
            // Thrown by DownloadRelease when an apk entry lacks a package name or version.
            Controller.logMessageInternal(
                    ApplicationLog.LogLevelInternal.Error,
                    TAG,
                    outDated.toString(),
                    StringHelpers.StacktraceToString(outDated));
            if (_eventHandler != null) {
                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_mobissrvoutofdate));
                _eventHandler.UpdateFinished(false);
            }
            return;
        }catch(Exception ex){
            Controller.logMessageInternal(
                    ApplicationLog.LogLevelInternal.Error,
                    TAG,
                    ex.toString(),
                    StringHelpers.StacktraceToString(ex));
            if (_eventHandler != null) {
                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_error) + ex.toString());
                _eventHandler.UpdateFinished(false);
            }
        }
    }

    /**
     * Builds the install plan for a release and downloads any file not already present with the
     * expected hash; it returns null for null release info. Apks are stored in the download folder
     * under their own names. Other files are stored there under their MD5 hash and mapped to their
     * final FilePath, where PersonalUpdateCallBack copies them.
     */
    public ApplicationUpdateFileInfo DownloadRelease(ReleaseInfo releaseInfo, boolean regularApplicationUpdate) throws Exception, ExternalStorageException, MobISServerOutDatedException {


        if (releaseInfo == null) {
            return null;
        }

        PathHelper ph = new PathHelper();
        // Folder macros in the release's file paths are expanded before FilePath is used as a
        // destination.
        ph.ExpandSpecialFolderMacros(releaseInfo);

        ApplicationUpdateFileInfo appUpdateFileInfo = new ApplicationUpdateFileInfo();

        String packageName = _context.getPackageName();



        // External storage must be mounted, otherwise ExternalStorageException ends the whole
        // release before any file is checked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new ExternalStorageException("SDCard not accessible.");
        }

        String downloadPath = getDownloadPath();


        // Files are handled in the release's order. A thrown exception, such as a checksum
        // mismatch or an apk without package data, stops the loop and discards the plan built so
        // far.
        for (ReleaseInfo.FileInfo fileInfo : releaseInfo.get_fileList()) {



            // Only the last path segment is kept. For example, "a/b/app.apk" becomes "app.apk",
            // and a path without slashes is kept whole.
            String newfileName = fileInfo.FilePath;

            int pos = newfileName.lastIndexOf("/");
            if (pos >= 0) {
                newfileName = newfileName.substring(pos + 1, newfileName.length());
            }

            boolean isApkFile = newfileName.endsWith(".apk");

            // Apk entries need a package name and a version to compare against the installed
            // package. Integer.MIN_VALUE marks an unset version.
            if (isApkFile) {
                if (StringHelpers.IsNullOrEmpty(fileInfo.PackageName)) {
                    throw new MobISServerOutDatedException("PackageName of apk file is not set. Update MobIS Server database.");
                } else if (fileInfo.Version == Integer.MIN_VALUE) {
                    throw new MobISServerOutDatedException("Version of apk file is not set. Update MobIS Server database.");
                }
            }
            String componentsUrl = Controller.get().appData_GetComponentsURL();
            if (!componentsUrl.endsWith("/")) {
                componentsUrl += "/";
            }



            // skipDownLoad: file is already present; skipExistenceCheck: file is not part of the update result
            boolean skipDownLoad = false;
            boolean skipExistenceCheck = false;
            // encStdFile is where the download lands: the file name for an apk, the MD5 hash for
            // any other file. destFileName is where the file belongs in the end: the same download
            // path for an apk, the release's FilePath otherwise.
            String encStdFile = isApkFile ? downloadPath + newfileName : downloadPath + fileInfo.Md5Hash;

            String destFileName = isApkFile ? downloadPath + newfileName : fileInfo.FilePath;
            try {
                java.io.File targetFile = new File(destFileName);
                // A destination whose content already matches the hash needs no download. A plain
                // file found there also needs no install, while an apk found there still goes to
                // the installer. Hashes are compared case-insensitively.
                if (!targetFile.exists()) {
                    skipExistenceCheck = false;
                } else {
                    if (md5Checksum(destFileName).toUpperCase().equals(fileInfo.Md5Hash.toUpperCase())) {
                        skipDownLoad = true;
                        skipExistenceCheck = !isApkFile;
                    } else {
                        skipExistenceCheck = false;
                    }
                }


                // An installed package whose versionCode is at least the release version needs
                // neither download nor install. For example, installed 42 against release 41 sets
                // both flags. NameNotFoundException means the package is not installed, and the
                // earlier flags stand.
                if (isApkFile) {
                    PackageManager pm = _packageManager;
                    try {
                        PackageInfo pi = pm.getPackageInfo(fileInfo.PackageName, 0);
                        if (pi.versionCode >= fileInfo.Version) {
                            skipDownLoad = true;
                            skipExistenceCheck = true;
                        }
                    } catch (android.content.pm.PackageManager.NameNotFoundException ne) {
                    }

                } else {

                    {

                        // A plain file whose hashed download already sits in the download folder
                        // is not fetched again. It is still listed for copying unless its
                        // destination already matched.
                        String binFileName = downloadPath + fileInfo.Md5Hash;
                        java.io.File binFile = new File(binFileName);
                        if (binFile.exists()) {
                            if (md5Checksum(binFile.getAbsolutePath()).toUpperCase().equals(fileInfo.Md5Hash.toUpperCase())) {
                                skipDownLoad = true;
                            }
                        }
                    }
                }

                // DeleteIfExists entries are removals. An installed apk is handed to the system
                // uninstall activity, and an existing plain destination is deleted. In both cases
                // the file is neither downloaded nor listed for install.
                if (fileInfo.DeleteIfExists) {
                    final Resources r =Controller.get().getResources();
                    if (isApkFile) {
                        try {
                            PackageManager pm = _packageManager;
                            // getPackageInfo serves only as an installed check here;
                            // NameNotFoundException skips the uninstall.
                            pm.getPackageInfo(fileInfo.PackageName, 0);

                            if (_eventHandler != null) {
                                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_uninstallfile) + " " + fileInfo.PackageName);
                                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_inituninstall));
                            }

                            Intent intent = new Intent(android.content.Intent.ACTION_DELETE);

                            // The uninstall targets the package through a "package:" URI and is
                            // started directly on the stored context, not through the handler.
                            intent.setData(Uri.parse("package:" + fileInfo.PackageName));

                            if (_eventHandler != null) {
                                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_startuninstall));
                            }
                            _context.startActivity(intent);
                        } catch (android.content.pm.PackageManager.NameNotFoundException packageNotFound) {
                        }

                    } else {
                        java.io.File toDeleteFile = new File(destFileName);
                        if (toDeleteFile.exists()) {
                            if (_eventHandler != null) {
                                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_deletefile) + " " + destFileName);
                            }

                            toDeleteFile.delete();
                        }
                    }

                    skipDownLoad = true;
                    skipExistenceCheck = true;
                }

            } catch (Exception ex) {
                // Any failure while checking forces a download. skipExistenceCheck keeps whatever
                // value it had reached before the failure.
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Error,
                        TAG,
                        ex.toString(),
                        StringHelpers.StacktraceToString(ex));

                skipDownLoad = false;
            }

            if (!skipDownLoad) {
                try {
                    // The server is told about the file request first. A failure there is logged
                    // and the download still proceeds.
                    _service.GetReleaseFile(fileInfo.ReleaseId, fileInfo.Id);
                }catch(Exception ex1){
                    Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Error,
                        TAG,
                        ex1.toString(),
                        StringHelpers.StacktraceToString(ex1));
                }
                // The content is fetched from the components URL as "<hash>.bin", GZIP-compressed,
                // and written under the name used for encStdFile.
                String file_to_write = componentsUrl + fileInfo.Md5Hash + ".bin";
                DownloadFile(file_to_write, downloadPath, isApkFile ? newfileName : fileInfo.Md5Hash, true);

                // DownloadFile logs and swallows its own errors, so this hash comparison is what
                // confirms the file arrived complete. A mismatch throws and aborts the rest of the
                // release.
                String checkSum = this.md5Checksum(encStdFile);

                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Debug,
                        TAG,
                        "Checksum: " + checkSum,
                        TAG);
                if (!checkSum.toUpperCase().equals(fileInfo.Md5Hash.toUpperCase())) {
                    throw new Exception("Error: Checksum Mismatch!");
                }


            }

            // Files that still need installing are sorted: an apk for this app's own package
            // becomes the main apk, other apks are queued, and plain files map their download path
            // to their destination.
            if (!skipExistenceCheck) {

                if (isApkFile) {
                    if (packageName.equals(fileInfo.PackageName)) {
                        appUpdateFileInfo.setMainApkFileName(destFileName);
                    } else {
                        appUpdateFileInfo.getOtherApkFiles().add(destFileName);
                    }
                } else {
                    appUpdateFileInfo.getNonApkfiles().put(encStdFile, destFileName);
                }

            }



            Thread.sleep(100);
        }

        // With no main apk and exactly one other apk, that apk is promoted so
        // PersonalUpdateCallBack installs it through the main-apk path. Two or more stay as
        // secondary apks.
        if (appUpdateFileInfo.getMainApkFileName() == null &&
                appUpdateFileInfo.getOtherApkFiles().size() == 1) {
            appUpdateFileInfo.setMainApkFileName(appUpdateFileInfo.getOtherApkFiles().get(0));
            appUpdateFileInfo.getOtherApkFiles().clear();
        }

        return appUpdateFileInfo;
    }

    /**
     * Downloads downloadUrl into destFolder/destFileName, replacing any existing file and
     * optionally decompressing GZIP on the fly. Percent progress goes to the handler, starting at
     * 0 and ending at 100 on success. Errors, including a non-success HTTP status, are logged and
     * reported but never thrown to the caller.
     */
    public void DownloadFile(String downloadUrl, String destFolder, String destFileName, boolean downloadedDataUseGZIP) {

        FileOutputStream output = null;
        InputStream input = null;
        GZIPInputStream gzin = null;

        final Resources r=Controller.get().getResources();

        if (_eventHandler != null) {
            _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_download) + " " + destFileName);
        }

        try {
            if (_eventHandler != null) {
                _eventHandler.Progress(0);
            }
            if (_okHttpClient == null)
                _okHttpClient =  Controller.get().CreateOkHttpClient(30, 60, 60);


            URL url = new URL(downloadUrl);
            // The request asks for the connection to close after use, and a custom header carries
            // the device GUID.
            Request request = new Request.Builder()
                    .url(url)
                    .header("Connection", "Close")
                    .addHeader("User-Agent","Dravaria-MobIS")
                    .addHeader("Dravaria-MobIS","device=" + Controller.get().device_GetGuid())
                    .build();

            Response response = _okHttpClient.newCall(request).execute();
            // A status outside the 2xx range closes the response and throws, and the catch below
            // turns that into a logged message.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            java.io.File destFolderDir = new File(destFolder);
            if (!destFolderDir.exists())
                destFolderDir.mkdirs();

            // An existing file with the same name is deleted first, so the new stream starts from
            // an empty file.
            java.io.File destFile = new File(destFolderDir,destFileName);
            if (destFile.exists())
                destFile.delete();

            output = new FileOutputStream(destFile);

            int count;
            int total = 0;
            byte data[] = new byte[1024];
            // contentLength is -1 when the server sends no length, and then progress is reported
            // only at the start and the end. Example: with 4096 expected and 1024 read, the
            // handler gets 25.
            long fileLength = response.body().contentLength();
            double progress;

            input = response.body().byteStream();

            InputStream inStream;
            // With GZIP the bytes are decompressed as they are read, so the written file holds the
            // plain content that md5Checksum later hashes.
            if (downloadedDataUseGZIP == true) {
                gzin = new java.util.zip.GZIPInputStream(input);
                inStream = gzin;
            } else {
                inStream = input;
            }

            while ((count = inStream.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                if (fileLength >= 0) {
                    progress = ((double)total / (double)fileLength) * 100;

                    if (_eventHandler != null) {
                        _eventHandler.Progress((int)progress);
                    }
                }
            }

            output.close();

            // The gzip and input references are nulled after closing so the finally block does not
            // close them a second time.
            if (gzin != null) {
                gzin.close();
                gzin = null;
            }
            input.close();
            input = null;

            if (_eventHandler != null) {
                _eventHandler.Progress(100);
            }

            if (_eventHandler != null) {
                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_downloadcompleted));
            }


        } catch (Exception e) {
            Controller.logMessageInternal(
                    ApplicationLog.LogLevelInternal.Error,
                    TAG,
                    e.toString(),
                    StringHelpers.StacktraceToString(e));
            if (_eventHandler != null) {
                _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_error) + e.toString());
            }
        } finally {

            // Each close is wrapped on its own, so one failing close does not prevent the others.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ex) {

            }

            try {
                if (gzin != null) {
                    gzin.close();
                }
            } catch (Exception ex) {

            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Hashes the file with MD5 in 1024-byte chunks and returns the digest laid out like a GUID
     * rather than as plain hex. Callers compare this form, case-insensitively, against the
     * release's Md5Hash values. On any open or read error, it logs and returns a fixed constant
     * instead of throwing.
     */
    public String md5Checksum(String pathToFile) {


        InputStream fis = null;

        try {
            fis = new FileInputStream(pathToFile);

            byte[] buffer = new byte[1024];
            MessageDigest md = MessageDigest.getInstance("MD5");

            int numRead;

            do {

                numRead = fis.read(buffer);

                if (numRead > 0) {
                    md.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            byte[] b = md.digest();
            StringBuffer sb = new StringBuffer();

            // Digest formatted as a GUID string; the first three groups are byte-reversed
            if (b.length > 10) {
                // For digest bytes 01 02 03 04 05 06 07 08 09 0a followed by six more, the output
                // begins 04030201-0605-0807-090a- and ends with the last six bytes in order,
                // giving groups of 8, 4, 4, 4 and 12 hex digits.
                int offset = 3;
                for (int k = offset; k >= 0; k--) {

                    // Masking with 0xff turns the signed byte into 0 to 255, so %02x prints
                    // exactly two digits. For example, byte -1 prints "ff".
                    sb.append(String.format("%02x", b[k] & 0xff));
                }

                sb.append("-");
                offset = 5;
                for (int k = offset; k >= 4; k--) {

                    sb.append(String.format("%02x", b[k] & 0xff));
                }
                sb.append("-");
                offset = 7;
                for (int k = offset; k >= 6; k--) {

                    sb.append(String.format("%02x", b[k] & 0xff));
                }

                sb.append("-");
                offset = 8;
                for (int k = offset; k <= 9; k++) {
                    sb.append(String.format("%02x", b[k] & 0xff));
                }

                sb.append("-");
                for (int k = 10; k < b.length; k++) {
                    sb.append(String.format("%02x", b[k] & 0xff));
                }
            }


            return sb.toString();

        } catch (Exception e) {
          Controller.logMessageInternal(
                  ApplicationLog.LogLevelInternal.Error,
                  TAG,
                  e.toString(),
                  StringHelpers.StacktraceToString(e));
          return "00000000-0000-0000-0000-000000000000";

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception errClose) {
                // A failed close is logged and reported to the handler, but it does not change the
                // value already being returned.
                Controller.logMessageInternal(
                        ApplicationLog.LogLevelInternal.Error,
                        TAG,
                        "Error while closing file stream." + errClose.toString(),
                        StringHelpers.StacktraceToString(errClose));
                final Resources r =Controller.get().getResources();
                if (_eventHandler != null) {
                    _eventHandler.Log(r.getString(R.string.mobis_appupdate_msg_error) + errClose.toString());
                }
            }
        }
    }



    /**
     * Places the download folder inside the app's internal files directory, and falls back to
     * external storage when that directory is missing. The folder is created if absent, but mkdir
     * creates only the last level. The returned path always ends with a slash, so callers append
     * file names directly.
     */
    public String getDownloadPath() {
        String downloadPath;

        java.io.File downloadDir = _context.getFilesDir();
        if (downloadDir != null && downloadDir.exists()) {
            downloadPath = downloadDir.getAbsolutePath() + "/dravariaMobisDownload/";
        } else {
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dravariaMobisDownload/";
        }
        java.io.File fin = new java.io.File(downloadPath);
        if (fin.exists() == false) {
            fin.mkdir();
        }
        if (downloadPath.endsWith("/") == false)
            downloadPath += "/";
        return downloadPath;
    }

    /**
     * ICallBackController requires these callbacks, but this class acts only on
     * PersonalUpdateCallBack, so this and the remaining callbacks have empty bodies.
     */
    @Override
    public void ConfirmInstallationCallBack(boolean result, Exception error) {

    }

    @Override
    public void DeviceSubmitApplicationLogCallBack(boolean result, Exception error) {

    }

    @Override
    public void DeviceLogonCallBack(long currentVersion, boolean isLatestVersion, String dualClientXML, boolean simulationMode, Exception error) {

    }

    @Override
    public void PingCallBack(aMobisService.TimeResult result, Exception error) {

    }

    @Override
    public void UserLogoffMobileCallBack(boolean result, Exception error) {

    }

    @Override
    public void StatusInformationCallBack(boolean result, Date absoluteStartDate, Exception error) {

    }

    @Override
    public void LoginCallBack(boolean result, Exception error, kXMLElement xmlData, aMobisService.UserLoginMobileResult loginResult) {

    }

    @Override
    public void UserRefreshTokenCallBack(aMobisService.UserRefreshTokenResult result, Exception error) {

    }

    @Override
    public void UserChangePasswordCallBack(boolean result, Exception error) {

    }

    @Override
    public void GetDeviceCommandsCallBack(boolean result, Vector<DeviceCommand> commandList, Exception error) {

    }

    @Override
    public void DeviceCommandsConfirmationCallBack(boolean result, Exception error) {

    }

    @Override
    public void SendGpsDataCallback(boolean result, Exception error) {

    }

    @Override
    public void FileStatsCallBack(boolean result, Exception error) {

    }

    @Override
    public void GetReleaseFileCallBack(boolean result, Exception error) {

    }

}
