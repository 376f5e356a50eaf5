/*
 * Uploader contract: prepare must set up storage before upload, and the three callbacks report
 * start, completion and errors.
 */
package cydania.g360.util.azure;

import android.content.Context;

import cydania.g360.data.resources.EntityBlob;

public interface IAzureUploader {

	void prepare(Context context);

	void upload(Context context, EntityBlob blob);

	void uploadStarted(String blobName);

	void uploadDone(String blobName);

	void onError(Exception e);
}
