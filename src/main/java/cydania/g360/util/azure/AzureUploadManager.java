/*
 * Selects one of the singleton uploaders from a CloudStorageType, prepares it on construction, and
 * forwards uploads and the listener to it. Because the uploaders are singletons, every manager of
 * the same type drives the same instance.
 */
package cydania.g360.util.azure;

import android.content.Context;

import cydania.g360.data.resources.EntityBlob;

public class AzureUploadManager<T extends AAzureUploader> {

	public enum CloudStorageType {
		BLOB_STORAGE("blob"), FILE_STORAGE("file"), MULTI_STORAGE("multi");

		private String value;

		private CloudStorageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private T uploader;

	public AzureUploadManager(Context context, CloudStorageType storageType) {
		// FILE_STORAGE and MULTI_STORAGE both select AzureMultiUploader, so both get the blob copy
		// and the foldered file copy.
		switch (storageType) {
		case BLOB_STORAGE:
			uploader = (T) AzureBlobUploader.getInstance();
			break;
		case FILE_STORAGE:
			uploader = (T) AzureMultiUploader.getInstance();
			break;
		case MULTI_STORAGE:
			uploader = (T) AzureMultiUploader.getInstance();
			break;
		}
		// Runs on every construction and rereads the preferences, replacing the static targets
		// shared with other managers.
		uploader.prepare(context);
	}

	public void upload(Context context, EntityBlob blob) {
		uploader.upload(context, blob);
	}

	/**
	 * Sets the listener on the shared singleton, so it replaces any listener set through another
	 * manager.
	 */
	public void setUploadListener(AAzureUploader.UploadListener listener) {
		uploader.setUploadListener(listener);
	}
}
