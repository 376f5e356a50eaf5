/*
 * Sends each file to two places in the same call. One copy is a block blob in the "rawdata"
 * container (BLOB_EXTERNAL_STORAGE_CONFIG). The other is a file in the "rawdata" share
 * (FILE_EXTERNAL_STORAGE_CONFIG), placed under a project and task folder. prepare fills both
 * static targets in separate try blocks, and upload runs the blob copy and then the file copy
 * independently. The file step normally rebuilds its own path from preferences and uses the
 * prepared root directory only as a fallback.
 */
package cydania.g360.util.azure;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.CloudFileShare;

import cydania.g360.data.resources.EntityBlob;

import java.io.File;
import java.io.InputStream;

public class AzureMultiUploader extends AAzureUploader {

	private static AzureMultiUploader instance;
	private static CloudFileDirectory cloudFileDirectory;
	private static CloudBlobContainer cloudBlobContainer;

	public static AzureMultiUploader getInstance() {
		if (instance == null) {
			instance = new AzureMultiUploader();
		}
		return instance;
	}

	@Override
	public void prepare(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String storageConnectionString = sharedPreferences.getString(
					"FILE_EXTERNAL_STORAGE_CONFIG", "");
			// Retrieve storage account from connection-string.
			CloudStorageAccount storageAccount = CloudStorageAccount
					.parse(storageConnectionString);

			// Create the file client.
			CloudFileClient fileClient = storageAccount.createCloudFileClient();

			// Get a reference to the file share
			CloudFileShare share = fileClient.getShareReference("rawdata");

			// Get a reference to the root directory for the share.
			cloudFileDirectory = share.getRootDirectoryReference();

		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}
		// A separate try block means a file-share failure above still lets the blob container be
		// prepared. Each failure is reported on its own.
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String sasCodeBlob = sharedPreferences.getString(
					"BLOB_EXTERNAL_STORAGE_CONFIG", "");
			CloudStorageAccount storageAccount = CloudStorageAccount
					.parse(sasCodeBlob);

			CloudBlobClient serviceClient = storageAccount
					.createCloudBlobClient();
			cloudBlobContainer = serviceClient.getContainerReference("rawdata");

		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}

	}

	@Override
	public void upload(Context context, EntityBlob blob) {
		// Either step can set this, and a failure in the blob step does not stop the file step.
		boolean uploaded = false;
		try {

			uploadAzureBlobClient(context, blob.getLocalURI(), blob.getName());
			uploaded = true;
		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}
		try {
			uploadAzureFileClient(context, blob.getLocalURI(), blob.getName(),
					blob.getProjectRef(), blob.getTaskId());
			uploaded = true;
		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}
		// Reported once at least one of the uploads has stored the file, after any onError call.
		if (uploaded)
			uploadDone(blob.getName());
	}

	private void uploadAzureFileClient(Context context, Uri localURI,
			String name, String projectRef, String taskId) throws Exception {
		// The target starts as null. It is set from the preferences-based path or, if that setup
		// fails, from the root directory prepared earlier.
		CloudFileDirectory fileDirectory = null;
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String storageConnectionString = sharedPreferences.getString(
					"FILE_EXTERNAL_STORAGE_CONFIG", "");
			// Retrieve storage account from connection-string.
			CloudStorageAccount storageAccount = CloudStorageAccount
					.parse(storageConnectionString);

			// Create the file client.
			CloudFileClient fileClient = storageAccount.createCloudFileClient();

			// Get a reference to the file share
			CloudFileShare share = fileClient.getShareReference("rawdata");

			// Get a reference to the root directory for the share.
			CloudFileDirectory rootDir = share.getRootDirectoryReference();

			// Picks a folder per project, or "Common" for files without one, and creates each
			// level if missing. For example, projectRef "P1" with taskId "T7" gives
			// rawdata/P1/T7/<name>, and no project and no task gives rawdata/Common/<name>.
			if (projectRef != null) {
				fileDirectory = rootDir.getDirectoryReference(projectRef);
				if (fileDirectory.createIfNotExists()) {
					System.out.println("New directory created");
				}
			} else {
				fileDirectory = rootDir.getDirectoryReference("Common");
				if (fileDirectory.createIfNotExists()) {
					System.out.println("New directory created");
				}
			}

			// The task folder nests inside the project or Common folder and is skipped when taskId
			// is null.
			if (taskId != null) {
				fileDirectory = fileDirectory.getDirectoryReference(taskId);
				if (fileDirectory.createIfNotExists()) {
					System.out.println("New directory created");
				}
			}
		} catch (Exception e) {
			// Setup failures are reported but do not stop the file step, which falls back to the
			// share root set in prepare. If prepare also failed, that root is null, the upload
			// below throws, and upload reports the error a second time.
			onError(e);
			e.printStackTrace();
			fileDirectory = cloudFileDirectory;
		}

		// The stream is opened outside the setup try, so stream and upload errors propagate to
		// upload, which reports them. The finally block closes the stream either way.
		InputStream inputStream = context.getContentResolver()
				.openInputStream(localURI);
		try {
			File file2 = new File(localURI.getPath());
			fileDirectory.getFileReference(name).upload(inputStream, file2.length());
		} finally {
			if (inputStream != null)
				inputStream.close();
		}

	}

	// The blob is stored under the name without its file extension
	private void uploadAzureBlobClient(Context context, Uri localUri, String name)
			throws Exception {
		// Listeners get uploadStarted once per file, here, before the blob reference is taken, so
		// it fires even when the blob step then fails.
		uploadStarted(name);
		// Example: "scan.v2.las" becomes "scan.v2", and "notes", which has no dot, stays "notes".
		int dot = name.lastIndexOf(".");
		CloudBlockBlob blob = cloudBlobContainer
				.getBlockBlobReference(dot < 0 ? name : name.substring(0, dot));
		InputStream blobStream = context.getContentResolver().openInputStream(localUri);
		try {
			// A length of -1 leaves the length to the SDK, which reads the stream to its end.
			blob.upload(blobStream, -1);
		} finally {
			if (blobStream != null)
				blobStream.close();
		}

	}
}
