package cydania.g360.activities;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.chat.ChatController;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.task.TActivity;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.interfaces.IBarcodeReceiver;
import cydania.g360.interfaces.IChatDataProcessedListener;
import cydania.g360.interfaces.IFormsActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IMosysPubListener;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.INotificationListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.nfc.TextRecord;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Abstract base activity that gathers the push, sync, password-change, NFC, resource-dialog,
 * task-state and camera callbacks shared by its subclasses.
 */
public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener, ISyncListener, IMADialogListener, IResourceClickListener,
		INFCActions, IResourcePositionLinkListener, IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener,
		ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked, GeneralDialogs.IInfoListener, IBarcodeReceiver
{

	TimesGuiHandler timeGuiHandler;
	/**
	 * When set, sync results 3, 4 and 6 call exit() and skip their normal handling.
	 */
	boolean exitSync;
	boolean isSingleProjectTimeCall;
	/**
	 * Set whenever related views are refreshed.
	 */
	protected boolean newData;
	private boolean needMosysResync;

	@Override
	public void actionPush(int arg0, Bundle arg1) throws BroadcastException
	{
		switch (arg0)
		{
			case 26:
				Log.d("ACTMOMENT", "PUSH LOGGED OUT!");
				break;
			case 27:
				Log.d("ACTMOMENT", "PUSH DISCONNECTED IN!");
				// On disconnect, chat goes offline only when the chat module is active.
				if (MomentApp.getBooleanSetting("MODULE_CHAT_ACTIVE", this))
				{
					ChatController.getInstance().offline();
				}
				break;
		}
	}

	@Override
	public void actionSync(int arg0, int arg1, Bundle arg2) throws BroadcastException
	{
		if (arg0 == 101)
		{
			// While a progress sync is running, every result goes to handleSyncProgress and
			// returns early. The exitSync and resync handling below is skipped until the flag is
			// cleared.
			if (isSyncProgressRunning)
			{
				handleSyncProgress(arg1, arg2);
				return;
			}

			switch (arg1)
			{
				case 4:
				{
					if (exitSync)
					{
						exit();
					} else
					{
						String error = null;
						if (arg2 != null)
						{
							error = arg2.getString("error");
						}
						// Only socket timeouts and EOFs, found by substring in the error text,
						// mark a resync. Other failures do not retry.
						if (!TextUtils.isEmpty(error) && (error.contains("java.net.SocketTimeoutException") || error.contains("java.net.EOFException")))
						{
							needMosysResync = true;
							Log.d("MOSYS", "MOSYS SOCKET EXCEPTION FOUND - NEED RESYNC!");
						}
					}
					break;
				}

				case 3:
				{
					String sender = "";
					if (arg2 != null)
					{
						sender = arg2.getString("SenderName");
					}
					// Login info is checked only after a successful sync from MosysController.
					if (sender != null && sender.equals("MosysController"))
					{
						checkLoginInfo();
					}
					if (exitSync)
					{
						exit();
					} else
					{
						// The resync waits for the next successful sync result and not the failed
						// one. The flag is cleared after doSync so the retry is issued only once.
						if (needMosysResync)
						{
							Log.d("MOSYS", "MOSYS RESYNC CALL!");
							((MomentApp) getApplication()).doSync();
							needMosysResync = false;
						}
					}
					break;
				}
				case 6:
					if (exitSync)
					{
						exit();
					}
					break;
				case 61:
					// The sync bundle is passed on unchanged to GeoDataHandler.
					GeoDataHandler.getInstance().setExternalDataSyncParameters(arg2);
					break;
			}
		}
	}

	private void handleSyncProgress(int resultCode, Bundle data)
	{
		String sender = "";
		if (data != null)
		{
			sender = data.getString("SenderName");
		}
		// A null or missing SenderName also fails this check, so progress comes only from
		// MosysController.
		if (!"MosysController".equals(sender))
		{
			return;
		}

		if (resultCode == 1000)
		{
			// Only rows from tables listed in syncProgressTables count. The counter still grows
			// while the dialog is hidden, so a later visible update shows the full count.
			if (data != null && isProgressDialogTable(data))
			{
				syncProgress++;
				// increment only for currently active sync tables
				if (progressDialog != null && progressDialog.isVisible())
				{
					Log.d("PROGRESS", "SNYC PROGRESS INTENT RECEIVED: " + syncProgress);
					progressDialog.updateProgress(syncProgress);
				}
			}
		} else if (resultCode == 4)
		{
			try
			{
				// The flag is cleared before dismiss, so a failing dismiss cannot leave progress
				// mode stuck.
				isSyncProgressRunning = false;
				Toast.makeText(ActMoment.this, getCustomString(R.string.GEOPROJECT_DATALOAD_FAILED), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else if (resultCode == 3)
		{
			try
			{
				progressDialog.dismiss();
				isSyncProgressRunning = false;

				// The project is read before clearProjectData and set again afterwards, so it
				// stays selected while its loaded data is rebuilt.
				Project project = GeoDataHandler.getInstance().getCurrentProjectView().getProject();
				GeoDataHandler.getInstance().clearProjectData();
				GeoDataHandler.getInstance().setCurrentProject(project);

				// If we are in inspection mode and the current project will be
				// empty, check if we can use inspection address to set inspection bounds
				if (GeoDataHandler.getInstance().getCurrentInspection() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount() == 0
						&& GeoDataHandler.getInstance().getCurrentInspection().isGeocoded())
				{
					GeoDataHandler.getInstance()
							.getCurrentProjectView()
							.setProjectBounds(GeoDataHandler.getInstance().getCurrentInspection().getTask().getTaskAddress().toBoundingBox());
				}
				showGeoProject(GeoDataHandler.getInstance().getCurrentProjectView());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private boolean isProgressDialogTable(Bundle data)
	{
		if (syncProgressTables != null)
		{
			for (String table : syncProgressTables)
			{
				// A missing or empty TABLE value never matches, even if the list holds an empty
				// name.
				if (!TextUtils.isEmpty(data.getString("TABLE")) && data.getString("TABLE").equals(table))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This counts matching table rows and is not reset by the code here.
	 */
	private int syncProgress = 0;
	private List<String> syncProgressTables;
	private GeneralDialogs.SyncProgressDialog progressDialog;
	protected boolean isSyncProgressRunning;

	@Override
	public void actionPWChange(int arg0, Bundle extras) throws BroadcastException
	{
		switch (arg0)
		{
			case 56:
				Toast.makeText(this, "Passwortänderung erfolgreich!", Toast.LENGTH_SHORT).show();
				break;

			case 57:
				Toast.makeText(this, "Passwort konnte nicht geändert werden!", Toast.LENGTH_SHORT).show();
				break;
			case 58:
				Toast.makeText(this, "Verbindungs- oder Sessionfehler bei der Passwortänderung!", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
		}
	}

	private NFCHandler nfcHandler;

	/**
	 * The handler is created and starts listening only once. Later calls just swap the listener.
	 */
	public void setNFCListener(INFCActions listener)
	{
		if (this.nfcHandler == null)
		{
			this.nfcHandler = new NFCHandler(this, listener);
			nfcHandler.startListening();
		} else
		{
			nfcHandler.setActionListener(listener);
		}
	}

	/**
	 * Before setNFCListener has run, this and the following NFC setters do nothing.
	 */
	public void setNFCMode(int mode)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setMode(mode);
		}
	}

	public void setNFCTextToWrite(String text)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setTextToWrite(text);
		}
	}

	public void setNFCRequiredCardID(String requiredId)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setRequiredCardID(requiredId);
		}
	}

	@Override
	public void handleNFCData(String input, TextRecord record)
	{
		// A null record or text with no user id both end in the wrong-data toast.
		UUID id = null;
		if (record != null)
		{
			id = NFCHandler.getUserIdFromText(record);
		}
		if (id == null)
		{
			Toast.makeText(this, getCustomString(R.string.NFC_WRONGDATA), Toast.LENGTH_SHORT).show();
			Logger.warning("Wrong data read from nfc tag!", input);
		} else
		{
			ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(id);
			if (rsi != null)
			{
				showTimeRecordingForUser(rsi, false);
			} else
			{
				Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNewSyncInfoReceived(int iSyncInfo)
	{
		refreshRelatedViews();
	}

	@Override
	public void needsResync()
	{
		((MomentApp) getApplication()).doSync();
	}

	void checkStatusIcons()
	{
		// The status bar is always shown, and each icon mirrors the matching Controller flag.
		findViewById(R.id.layoutStatusbar).setVisibility(View.VISIBLE);
		if (Controller.get().GPS_isEnabled())
		{
			findViewById(R.id.ivGps).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivGps).setVisibility(View.GONE);
		}

		if (Controller.get().Push_Enabled())
		{
			findViewById(R.id.ivPush).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivPush).setVisibility(View.GONE);
		}

		if (Controller.get().Mosys_Enabled())
		{
			findViewById(R.id.ivSync).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivSync).setVisibility(View.GONE);
		}
	}

	public TimesGuiHandler getTimeGuiHandler()
	{
		return timeGuiHandler;
	}

	@Override
	public void handleSingleMA(int callerId, ResourceStateInfo rsi, UUID taskSlotId)
	{
		if (callerId == 112)
		{
			StateModel model = StateMachineHandler.getInstance().getFirstModel(1);
			if (model != null)
			{
				// A null rsi falls back to the current resource's state info for both the start
				// and the displayed name.
				startTimeRecordingForResource(rsi != null ? rsi : ResourceDataHandler.getInstance().getCurrentResourceStateInfo(), model.getId(), model.getModelVersion(),
						taskSlotId);
				((MomentApp) getApplication()).doSync();
				showTimeRecordingAutoClose(rsi != null ? rsi.getResource().getName() : ResourceDataHandler.getInstance().getCurrentResourceStateInfo().getResource().getName(),
						R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
				refreshRelatedViews();
			} else
			{
				Toast.makeText(this, getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
			}
		} else if (callerId == 4)
		{
			((MomentApp) getApplication()).showReportOnResume = true;
			back2Home();
		}
	}

	@Override
	public void handleMAChosen(int rMode, List<Resource> resources)
	{
		// Each resource gets its own recording. If no state model exists, the method returns
		// before the sync and the confirmation. With an empty list it still syncs and reports "0".
		if (rMode == 2 || rMode == 1)
		{
			for (Resource res : resources)
			{
				ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(res.getId());
				StateModel model = StateMachineHandler.getInstance().getFirstModel(1);
				if (model != null)
				{
					startTimeRecordingForResource(rsi, model.getId(), model.getModelVersion(), null);
				} else
				{
					Toast.makeText(this, getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			((MomentApp) getApplication()).doSync();
			showTimeRecordingAutoClose(getCustomString(R.string.HISTORY_TIMESTARTED), R.drawable.ic_timetable_white_48dp,
					String.valueOf(resources.size()) + " " + getCustomString(R.string.TIME4TEAMS_USER) + ": " + getCustomString(R.string.TIME4TEAMS_STARTED),
					R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
			refreshRelatedViews();
		} else if (rMode == 4)
		{
			((MomentApp) getApplication()).showReportOnResume = true;
			back2Home();
		}
	}

	@Override
	public void handleStateProjectTimeCall(UUID stateId, UUID projectId, List<UUID> activityIds)
	{
		((MomentApp) getApplication()).getProjectHandler().initData(null);
		((MomentApp) getApplication()).getProjectHandler().setActState(DaoFactory.getInstance().createStateDao().getById(stateId));
		// A null list keeps whatever entries initData left. Unknown activity ids are skipped.
		if (activityIds != null)
		{
			List<TActivity> selectedEntries = new ArrayList<>();
			for (UUID activityId : activityIds)
			{
				TActivity act = DaoFactory.getInstance().createActivityDao().getById(activityId);
				if (act != null)
				{
					selectedEntries.add(act);
				}
			}
			((MomentApp) getApplication()).getProjectHandler().setStateEntries(selectedEntries);
		}
		// Quick booking skips the dialog and does not set isSingleProjectTimeCall or refresh
		// views.
		if (((MomentApp) getApplication()).getProjectHandler().checkAllowQuickBooking())
		{
			((MomentApp) getApplication()).getProjectHandler().doQuickBooking(this, projectId);
		} else
		{
			((MomentApp) getApplication()).getProjectHandler().showProjectTimeDialog(this, true, projectId);
			isSingleProjectTimeCall = true;
			refreshRelatedViews();
		}
	}

	@Override
	public void handleBackClick(int rMode, int callerId)
	{
		if (MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this) && (rMode == 2 || rMode == 1))
		{
			showDialogFragment(Time4TeamDialogHandler.newInstance(113, this), "dialog_teaminfo");
		}
	}

	@Override
	public void refreshRelatedViews()
	{
		try
		{
			// A failing header refresh is only logged, and newData is still set.
			initTimeHeader();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		newData = true;
	}

	@Override
	public void doLongRunningStateFinish(long finishTime)
	{
		// This uses the state info of the logged-in user. It is read before the cache is cleared
		// below, so its name is still available for the message.
		ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));
		StateMachineHandler.getInstance().handleStateFinishedWithUserTime(rsi.getCurrentState(), finishTime, this);
		((MomentApp) getApplication()).doSync();

		ResourceDataHandler.getInstance().clearResourceStateInfoCache();
		((MomentApp) getApplication()).checkMobisGPSTracking();
		showTimeRecordingAutoClose(rsi.getResource().getName(), R.drawable.ic_timetable_white_48dp,
				getCustomString(R.string.OVTIME_TIMERECORDING) + " " + getCustomString(R.string.T_ActIsFinished) + "!", R.drawable.ic_check_circle_white_48dp, R.drawable.bg_chosen, true);
		NotificationHandler.getInstance((MomentApp) getApplication()).setTimeRecordingUIRequestDone();

		refreshRelatedViews();
	}

	@Override
	public void doStateInfoServiceRequest(UUID stateId)
	{
		((MomentApp) getApplication()).doMomentServiceRequest(6, getHandler(), stateId);
	}

	@Override
	public void doOpenStateFinish(StateRequestInfo requestInfo)
	{
		((MomentApp) getApplication()).doMomentServiceCloseStateRequest(getHandler(), requestInfo);
	}

	@Override
	public void doRunningTaskPause()
	{
		// If no task slot matches the current task id, nothing is changed or shown.
		TaskSlot tlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(((MomentApp) getApplication()).getCurrentTaskId(), this);

		if (tlot != null)
		{
			// Client status 3 is saved on the slot first. The history entry then copies that
			// status, the resolution and the current clock time.
			tlot.setClientStatus(3, 0);
			tlot.updateTaskSlotState(tlot.getClientStatus(), this);
			DaoFactory.getInstance().createTaskSlotDao().save(tlot);

			TaskSlotStateHistory hist = new TaskSlotStateHistory(UUID.randomUUID(), tlot.getId(), Controller.get().clock_getCurrentTimeMillis(), tlot.getClientStatus(), tlot.getResolution(),
					null, 0);
			hist.setTaskStateFlags(true, true, true);
			DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(hist);

			// The entity history entry is written only when TASK_ACTION_SAVE2HISTORY is enabled.
			if (MomentApp.getBooleanSetting("TASK_ACTION_SAVE2HISTORY", this))
			{
				DaoFactory.getInstance().createEntityHistoryDao().save(tlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STOPPED));
			}

			Toast.makeText(this, getCustomString(R.string.TASK_RECORDING_STOPPED), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void doPausedTaskStart()
	{
		TaskSlot tlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(((MomentApp) getApplication()).getCurrentTaskId(), this);
		tlot.setClientStatus(1, 0);
		tlot.updateTaskSlotState(tlot.getClientStatus(), this);
		DaoFactory.getInstance().createTaskSlotDao().save(tlot);

		((MomentApp) getApplication()).setCurrentTaskId(tlot.getId());
		TaskSlotStateHistory hist = new TaskSlotStateHistory(UUID.randomUUID(), tlot.getId(), Controller.get().clock_getCurrentTimeMillis(), tlot.getClientStatus(), tlot.getResolution(),
				null, 0);
		hist.setTaskStateFlags(true, true, true);
		DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(hist);

		if (MomentApp.getBooleanSetting("TASK_ACTION_SAVE2HISTORY", this))
		{
			DaoFactory.getInstance().createEntityHistoryDao().save(tlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STARTED));
		}

		Toast.makeText(this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
	}

	/* starts the camera to take a picture and returns the uri of the target image file */
	public Uri takePicture()
	{
		// Android 13 and up ask for READ_MEDIA_IMAGES, and older versions ask for
		// READ_EXTERNAL_STORAGE.
		if (PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.CAMERA, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE)))
		{

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				File fDir = new File(FileHelper.getExternalFilesDir(this));
				if (!fDir.exists())
				{
					// mkdir creates only the last directory level. If it fails, the method returns
					// null and no capture starts.
					if (!fDir.mkdir())
					{
						return null;
					}
				}
				// The name carries the current millis, for example MOMENT_1712345678901.jpg, so
				// repeated shots do not overwrite each other.
				File f = new File(fDir, String.valueOf("MOMENT_" + System.currentTimeMillis()) + ".jpg");

				// The camera app needs a content URI from the FileProvider, because a file URI
				// cannot be handed to another app on newer Android versions. The authority is the
				// package name plus ".provider".
				imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
				Log.d("PHOTO", "File.getPath(): " + f.getPath() + " URI: " + imageUri);
				i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// After the content URI is handed to the camera, imageUri is replaced by a file
				// URI to the same file. That file URI is what gets returned and kept.
				imageUri = Uri.fromFile(f);
				startActivityForResult(i, 5);

			} else
			{
				Toast.makeText(this, getCustomString(R.string.SDCARD_NOTAVAILABLE), Toast.LENGTH_SHORT).show();
				return null;
			}
		} else
		{
			// A denied or missing permission leaves the camera unstarted, and the current imageUri
			// is returned.
			PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		return imageUri;
	}

	public void importPicture()
	{
		// This clears any URI left from takePicture before the picker starts.
		imageUri = null;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getCustomString(R.string.FILES_IMPORT)), 44);
	}

	private Uri imageUri;

}
