/*
 * Uploads a file into the root directory of the "rawdata" file share of the account configured
 * under FILE_EXTERNAL_STORAGE_CONFIG. prepare creates the share if needed and stores its root
 * directory in a static field that upload then writes into, so prepare must succeed first. Errors
 * in either step go to onError and are printed, not thrown.
 */
package cydania.g360.util.azure;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.CloudFileShare;

import cydania.g360.data.resources.EntityBlob;

import java.io.File;
import java.io.InputStream;

public class AzureFileUploader extends AAzureUploader {

	private static AzureFileUploader instance;
	private static CloudFileDirectory cloudFileDirectory;

	public static AzureFileUploader getInstance() {
		if (instance == null) {
			instance = new AzureFileUploader();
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

			// createIfNotExists calls the service, so a missing share is created during prepare.
			// It returns true only when the share was new.
			if (share.createIfNotExists()) {
				System.out.println("New share created");
			}

			// Get a reference to the root directory for the share.
			cloudFileDirectory = share.getRootDirectoryReference();
		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}

	}

	@Override
	public void upload(Context context, EntityBlob blob) {
		try {
			uploadStarted(blob.getName());
			// try-with-resources closes the stream even when the upload throws.
			try (InputStream inputStream = context.getContentResolver()
					.openInputStream(blob.getLocalURI())) {
				// The declared upload length is the size of a file at the URI's path, and the SDK
				// expects that many bytes from the stream.
				File file2 = new File(blob.getLocalURI().getPath());
				cloudFileDirectory.getFileReference(blob.getName()).upload(
						inputStream, file2.length());
			}
			// Reached only after the upload and the stream close finish without error. Any failure
			// skips it and is reported through onError instead.
			uploadDone(blob.getName());
		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}
	}

}
