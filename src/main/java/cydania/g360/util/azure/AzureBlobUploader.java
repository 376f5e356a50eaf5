/*
 * Uploads a file as a block blob into the "rawdata" container of the account whose connection
 * string is stored under BLOB_EXTERNAL_STORAGE_CONFIG. prepare must run first, because it fills
 * the static container that upload writes into. Failures in either step are reported through
 * onError and printed rather than thrown.
 */
package cydania.g360.util.azure;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import cydania.g360.data.resources.EntityBlob;

public class AzureBlobUploader extends AAzureUploader {

	/**
	 * Lazily created singleton. The container field is static, so every caller shares whichever
	 * container was prepared last.
	 */
	private static AzureBlobUploader instance;
	private static CloudBlobContainer cloudBlobContainer;

	public static AzureBlobUploader getInstance() {
		if (instance == null) {
			instance = new AzureBlobUploader();
		}
		return instance;
	}

	@Override
	public void prepare(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String sasCodeBlob = sharedPreferences.getString(
					"BLOB_EXTERNAL_STORAGE_CONFIG", "");
			CloudStorageAccount storageAccount = CloudStorageAccount
					.parse(sasCodeBlob);

			CloudBlobClient serviceClient = storageAccount
					.createCloudBlobClient();
			// Only a local reference is built here, and nothing checks that the container exists.
			cloudBlobContainer = serviceClient
					.getContainerReference("rawdata");

		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		}

	}

	@Override
	public void upload(Context context, EntityBlob blob) {
		InputStream stream = null;
		try {
			uploadStarted(blob.getName());
			CloudBlockBlob blockBlob = cloudBlobContainer
					.getBlockBlobReference(blob.getName());
			stream = context.getContentResolver().openInputStream(
					blob.getLocalURI());
			// A length of -1 tells the SDK the stream length is unknown, so it reads the stream to
			// its end.
			blockBlob.upload(stream, -1);
			// Reached only when the upload did not throw. On failure the listener gets
			// uploadStarted followed by uploadError.
			uploadDone(blob.getName());
		} catch (Exception e) {
			onError(e);
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}

	}
}
