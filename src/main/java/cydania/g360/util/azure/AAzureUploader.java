/*
 * Base class for the uploaders. It keeps one optional UploadListener and relays the IAzureUploader
 * callbacks to it, with onError forwarded as uploadError. Callbacks made while no listener is set
 * are dropped, so the listener must be set before prepare or upload to see them.
 */
package cydania.g360.util.azure;

public abstract class AAzureUploader implements IAzureUploader {

	/**
	 * Single slot: setting a listener replaces the previous one, and setting null turns reporting
	 * off.
	 */
	private UploadListener uploadListener;

	public void setUploadListener(UploadListener listener) {
		this.uploadListener = listener;
	}

	public UploadListener getListener() {
		return uploadListener;
	}

	@Override
	public void uploadStarted(String blobName) {
		if (getListener() != null) {
			getListener().uploadStarted(blobName);
		}
	}

	@Override
	public void uploadDone(String blobName) {
		if (getListener() != null) {
			getListener().uploadDone(blobName);
		}
	}

	@Override
	public void onError(Exception e) {
		if (getListener() != null) {
			getListener().uploadError(e);
		}
	}

	public static interface UploadListener {
		void uploadStarted(String blobName);

		void uploadDone(String blobName);

		void uploadError(Exception e);
	}

}
