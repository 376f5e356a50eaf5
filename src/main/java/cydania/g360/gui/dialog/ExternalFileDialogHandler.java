/*
 * Lists file blobs and lets the user upload them to external storage, either all at once from the
 * header's right button or one at a time by tapping a row whose status is 10. Upload progress
 * arrives as Handler messages, which find the blob by name in fileList, change its status and
 * refresh the shared adapter. When an upload reports code 101, onExternalFileStored asks the
 * hosting ActMoment for a web service request. Code 86 in that request's reply sets status 13,
 * removes the local file and notifies the listener. The list and listener are set through
 * getInstance before the view is created.
 */
package cydania.g360.gui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.FileListAdapter;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.util.EntityHelper;

import java.util.List;

public class ExternalFileDialogHandler extends MomentDialogFragment {

	/**
	 * Receives the stored notice after the local file is removed, or the blob itself when no
	 * activity is attached to make the request.
	 */
	private ExternalFileStorageListener listener;
	private List<EntityBlob> fileList;
	private String dialogTitle;
	private int dialogImage;
	/**
	 * Created in onCreateView and shared by every upload handler; the upload-all handler checks it
	 * for null before use.
	 */
	private FileListAdapter adapter;

	public interface ExternalFileStorageListener{
		void onExternalFileStored(EntityBlob blob);
		void onNeedMomentAPICall(EntityBlob blob);
	}

	public static ExternalFileDialogHandler getInstance(List<EntityBlob> fileList,
														ExternalFileStorageListener externalFileStorageListener) {
		ExternalFileDialogHandler dialog = new ExternalFileDialogHandler();
		dialog.fileList = fileList;
		dialog.listener = externalFileStorageListener;
		return dialog;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void setDialogImage(int dialogImage) {
		this.dialogImage = dialogImage;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// CREATE HEADER
		LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
				dialogTitle, dialogImage == 0 ? R.drawable.ic_attachment_white_48dp : dialogImage);
		// The header's right button is made visible and reused as the upload-all button.
		header.findViewById(R.id.DHRightButton).setVisibility(View.VISIBLE);

		ImageView iBUpload = (ImageView) header.findViewById(R.id.DHRightButton);
		iBUpload.setImageResource(R.drawable.ic_upload_white_36dp);
		iBUpload.setBackgroundResource(R.drawable.selector_trans);

		header.findViewById(R.id.DHRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Handler built in the click callback uses the UI thread's Looper, so its
				// callback runs there and may update the adapter.
				ExternalFileStorageHandler.getInstance().uploadAllFiles(getActivity(), new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {

						if (msg.what == 101){ // get file uploaded message, but it's status of SUCCESS

							if (!EntityHelper.listIsNullOrEmpty(fileList) && adapter != null){

								// Blobs are matched by getName against the FILENAME extra; only
								// the first match is changed, and an unknown name changes nothing
								// but still refreshes the list.
								String fileName = msg.getData().getString("FILENAME");

								for (EntityBlob blob : fileList){
									if (blob.getName().equals(fileName)){
										blob.setStatus(12);
										onExternalFileStored(blob);
										break;
									}
								}
								adapter.notifyDataSetChanged();
							}

						} else if (msg.what == 100){ // get file uploaded message, but it's status of running

							if (!EntityHelper.listIsNullOrEmpty(fileList) && adapter != null){

								String fileName = msg.getData().getString("FILENAME");

								for (EntityBlob blob : fileList){
									if (blob.getName().equals(fileName)){
										// A running upload only gets status 11; no storage request
										// is made until code 101 arrives.
										blob.setStatus(11);
										break;
									}
								}
								adapter.notifyDataSetChanged();
							}

						} else if (msg.what == 102){// get file uploaded message, but it's status of FAILED.

							if(getActivity() != null) {
								String error = msg.getData().getString("ERROR");
								Toast.makeText(getActivity(), "UPLOAD FILE FAILED!" + error, Toast.LENGTH_SHORT).show();
							}

						} else if (msg.what == 103){ // get message: all files are uploaded done.

							if (getActivity() != null){
								// Failures are derived as total minus uploaded, e.g. 5 files with
								// 3 uploaded shows FAILED: 2.
								Toast.makeText(getActivity(),"ALL UPLOADS DONE: SUCCESS: "
										+ ExternalFileStorageHandler.getInstance().getFilesUploaded()
										+ " FAILED: " + (ExternalFileStorageHandler.getInstance().getTotalFilesToLoad() -
										ExternalFileStorageHandler.getInstance().getFilesUploaded()), Toast.LENGTH_SHORT).show();
							}
						}


						// Returning false lets the Handler's own handleMessage run after this
						// callback.
						return false;
					}
				}));
			}
		});

		LinearLayout dialogLayout = new LinearLayout(getActivity());
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		ListView fileListView = new ListView(getActivity());
		fileListView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.MATCH_PARENT));

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (fileList.get(position).getStatus() == 10){ // has been uploaded to cloud and not been sent to moment yet.
					// Setting status 11 before the call means further taps on this row are ignored
					// until a failure sets it back to 10.
					fileList.get(position).setStatus(11);
					ExternalFileStorageHandler.getInstance().uploadFile(fileList.get(position), new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {

							// This single-file handler reacts to messages 101 and 102. All other
							// messages are ignored.
							if (msg.what == 101){ // get file uploaded message, but it's status of SUCCESS

								if (!EntityHelper.listIsNullOrEmpty(fileList) && adapter != null){

									String fileName = msg.getData().getString("FILENAME");

									for (EntityBlob blob : fileList){
										if (blob.getName().equals(fileName)){
											blob.setStatus(12);
											onExternalFileStored(blob);
											break;
										}
									}
									adapter.notifyDataSetChanged();
								}

							} else if (msg.what == 102){ // FAILED: the file can be tapped again
								// The row is reset by the captured tap position, not by the
								// FILENAME extra.
								fileList.get(position).setStatus(10);
								adapter.notifyDataSetChanged();
							}
							return false;
						}
					}), getActivity());
					// Refreshes at once so the row shows status 11 before any upload message
					// arrives.
					adapter.notifyDataSetChanged();
				}
			}
		});

		// get a fileList adapter and show file list
		adapter = new FileListAdapter(getActivity(), fileList);
		adapter.setShowImagePreview(true); // show image preview
		adapter.setLoadThumbnail(true); // load thumbnails
		adapter.setSearchInDesc(false); // don't search in descriptions
		fileListView.setAdapter(adapter);

		dialogLayout.addView(fileListView);

		// OPTIONS LAYOUT
		LinearLayout optionsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		optionsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExternalFileDialogHandler.this.dismiss();
			}
		});
		
		return ViewHelpers.generateDialogLayout(getActivity(), header, optionsLayout, 
				dialogLayout, !getShowsDialog());
	}

	/**
	 * Without an attached activity no request can be made, so the blob goes to
	 * listener.onNeedMomentAPICall and the method returns.
	 */
	private void onExternalFileStored(final EntityBlob blob) {
		if (getActivity() == null) {
			listener.onNeedMomentAPICall(blob);
			return;
		}
		// get folder string and upload inputValue to Moment
		String fileName = blob.getFileName();
		// The folder path is the file name up to its last underscore, e.g. "a_b_c.jpg" gives
		// "a_b"; a name with no underscore makes lastIndexOf return -1 and substring throws.
		String folderPath = fileName.substring(0, fileName.lastIndexOf("_"));
		// The cast requires the hosting activity to be an ActMoment.
		final ActMoment activity = (ActMoment) getActivity();
		Handler serviceHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 87) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "CLOUD STORAGE MOMENT API CALL FAILED!\n" + (msg.getData() != null ? msg.getData().getString("RESOLUTION") : ""), Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 86) {
					// Code 86 marks the blob 13 and refreshes the list before the local copy is
					// removed.
					blob.setStatus(13);
					adapter.notifyDataSetChanged();

					// build the stored file name and remove the local file
					String inputValueId = msg.getData().getString("INPUTMODE") + "_"
							+ msg.getData().getString("SINGLEGUID") + ".jpg";
					String checkStr = "";
					if (blob.getProjectRef() != null && blob.getTaskId() != null){
						checkStr = blob.getTaskId() + "*" + blob.getProjectRef() + "*";
					}

					// The listener is told only when removeFile returns true; a failed removal
					// leaves the blob at status 13 with no notice.
					if (ExternalFileStorageHandler.getInstance().removeFile(activity, checkStr + inputValueId)) {
						listener.onExternalFileStored(blob);
					}
				}

				return false;
			}
		});

		((ActMoment)getActivity()).doMomentWebServiceRequest(
				serviceHandler, 20,
				blob.getId(),
				blob.getEntityType(),
				folderPath,
				false
		);
	}
}
