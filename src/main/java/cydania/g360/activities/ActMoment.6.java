package cydania.g360.activities;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.ResourcePositionLinkHandler;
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
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener, ISyncListener, IMADialogListener, IResourceClickListener, INFCActions, IResourcePositionLinkListener, IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener, ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked, GeneralDialogs.IInfoListener, IBarcodeReceiver {

	

	private boolean newUser;
	
	/**
	 * Loads the picture into a Bitmap, preferring the imageUri field over sourceUri whenever it is
	 * set. Returns null on any load failure, with a toast for each known failure type. Exif
	 * metadata and deletion only run after a successful load.
	 */
	protected Bitmap getPictureResult(Uri sourceUri, boolean deleteSourceUri) {
		Bitmap bitmapResult = null;
		
		try {
			ContentResolver mResolver = this.getContentResolver();
			bitmapResult = MediaStore.Images.Media.getBitmap(mResolver, imageUri == null ? sourceUri : imageUri);
			
			Log.d("PHOTO", "IMAGE LOADED FROM MEDIASTORE");
		} catch (FileNotFoundException e) {
			Toast.makeText(ActMoment.this, R.string.PIC_NOT_FOUND, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(ActMoment.this, R.string.PIC_LOAD_ERROR, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Toast.makeText(ActMoment.this, R.string.PIC_TOO_BIG, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A failed load never reaches this block, so the source file is never deleted when no
		// bitmap was obtained.
		if (bitmapResult != null) {
			try {
				if (FormDataHandler.getInstance().getCurrentFormInfo() != null) {
					// ExifInterface is built from the Uri path, so this expects a file-backed Uri.
					// If the constructor throws, the catch below also skips the deletion.
					FormDataHandler.getInstance().getCurrentFormInfo().setCurrentImageMetaData(new ExifInterface(imageUri != null ? imageUri.getPath() : sourceUri.getPath()));	
				}

				
				// Deletion must stay after the Exif read, which needs the file to still exist.
				if (deleteSourceUri) {
					boolean deleteResult = FileHelper.deleteFile(imageUri == null ? sourceUri : imageUri);
					Log.d("IMAGE DELETE", "Delete Image on Path " + (imageUri != null ? imageUri.getPath() : sourceUri.getPath()) + " RESULT: " + deleteResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return bitmapResult;
	}
	
	
	private Uri imageUri;
	
	
	boolean resourceScanned;
	
	int currentScanMode;
	
	
	public void doBarcodeRecording(int type, String key, View sourceView) {
		// The device check is a case-insensitive match of Build.DEVICE against "TC55".
		final boolean IS_MOTOROLA = Build.DEVICE.equalsIgnoreCase("TC55");
		
		doBarcodeRecording(type, key, sourceView, IS_MOTOROLA);
		
	}
	
	
	/**
	 * currentScanMode is stored before branching because the scan result arrives later and
	 * handleResourcePositionLink dispatches on it.
	 */
	void doBarcodeRecording(int type, String key, View sourceView, final boolean IS_MOTOROLA) {
		this.currentScanMode = type;
		// Motorola devices offer a choice between the built-in scanner and the camera
		if (IS_MOTOROLA) {
			QuickActionBar quickActionBar = new QuickActionBar(this);
			quickActionBar.setViewMode(2);
			quickActionBar.addQuickAction(this.generateMotorolaMenuItem());

			// The id must match the "id:barcode" check in getMotorolaListener.
			final QuickAction qa = new QuickAction(this, "id:barcode", R.drawable.ic_barcode_scan_blue_48dp, getCustomString(R.string.DEVINFOCAMERA));
			qa.setClickable(true);
			qa.setShowSeperator(true);

			quickActionBar.addQuickAction(qa);
			quickActionBar.setOnQuickActionClickListener(this.getMotorolaListener());
			quickActionBar.show(sourceView);
		} else {
			this.requestBarcodeApp(key);
		}
		
	}
	
	

	protected QuickAction generateMotorolaMenuItem() {
		// The id must match the "id:moto" check in getMotorolaListener.
		QuickAction qa = new QuickAction(this, "id:moto", R.drawable.ic_barcode_scan_blue_48dp, getCustomString(R.string.BARCODE_SCANNER));
		qa.setClickable(true);
		qa.setShowSeperator(false);
		return qa;
	}

	protected QuickActionWidget.OnQuickActionClickListener getMotorolaListener() {
		return new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				// Dispatch is by id rather than position, so menu order can change freely. The
				// camera path passes a null key, so the default formats apply.
				String id = widget.getQuickAction(position).getId();
				if (id.equals("id:barcode")) {
					requestBarcodeApp(null);
				} else if (id.equals("id:moto")) {
					// Scanning is set before the broadcast. requestBarcodeApp clears it only when
					// the resource tracking module is on.
					ResourcePositionLinkHandler.getInstance().setScanning(true);
					requestMotorolaScan();
				}
			}



		};
	}
	
	/**
	 * Starts the soft trigger and shows a scan dialog; stopMotorolaBarcodeRecording sends the
	 * matching STOP_SCANNING.
	 */
	public void requestMotorolaScan() {
		Intent i = new Intent();
		i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
		i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "START_SCANNING");
		this.sendBroadcast(i);
		GeneralDialogs.BarcodeScanDialog bsd = GeneralDialogs.BarcodeScanDialog.newInstance();
		this.showDialogFragment(bsd, "frag_barcode");
	}
	
	
	public void stopMotorolaBarcodeRecording() {
		try {
			Intent i = new Intent();
			i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
			i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "STOP_SCANNING");
			this.sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void requestBarcodeApp(String key) {
		// The preference defaults to false, so without the module the scanning flag is left as it
		// was.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MODULE_RESOURCETRACKING", false)) {
			ResourcePositionLinkHandler.getInstance().setScanning(false);
		}
		
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		// A null or empty key falls back to "CODE_128, QR_CODE".
		intent.putExtra("SCAN_FORMATS", StringHelpers.IsNullOrEmpty(key) ? "CODE_128, QR_CODE" : key);
		// The intent is pinned to one package, so an empty list means that app is absent. The
		// install dialog is shown instead of risking ActivityNotFoundException.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list != null && list.size() > 0) {
			// The result comes back through onActivityResult with request code 27.
			startActivityForResult(intent, 27);
		} else {
			GeneralDialogs.WaitForMobisInstallDialog mobisDialog = GeneralDialogs.WaitForMobisInstallDialog.newInstance();
			showDialogFragment(mobisDialog, "fragment_waitForMobis");

		}
	}

	
	
	void handleNewBarcodeUser(String key) {
		ResourceStateInfo info = ResourceDataHandler.getInstance().getResourceStateInfoForShortName(key);

		if (info != null) {
			ResourceDataHandler.getInstance().setCurrentResourceStateInfo(info);
			// newUser is only set when the short name matched; a miss just shows a toast.
			this.newUser = true;
		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}

	}
	
	
	
	void showResPosLinkDialog(IResourcePositionLinkListener listener, boolean releaseLink) {

		ResourcePositionLinkHandler.ResourcePositionLinkDialog dialog2 = ResourcePositionLinkHandler.ResourcePositionLinkDialog.newInstance(listener);
		dialog2.setLink(ResourcePositionLinkHandler.getInstance().getWorkingLink());
		dialog2.setTrackingMode(ResourcePositionLinkHandler.getInstance().getMode());
		if (releaseLink) {
			dialog2.setReleaseLinkMode();
		}
		this.showDialogFragment(dialog2, "fragment_rpl");
	}
	

	@Override
	public void saveNewResourcePositionLink(ResourcePositionLink link, int mode, boolean checkOut) {
		// New Link has been added
		// we have to check on what modus we are
		
		if (link.getAddress_oid() != null) {
			// The main address is only saved when an address oid is set and the address object
			// exists. It gets the mobile login resource's mandator first.
			if (link.getMainAddress() != null) {
				link.getMainAddress().setMandator(ResourceDataHandler.getInstance().getMobileLoginResource().getMandator_id());
				DaoFactory.getInstance().createResourceAddressDao().save(link.getMainAddress());
			}
		}
		DaoFactory.getInstance().createResourcePositionLinkDao().save(link);

		String message = null;

		// In mode 6 the message depends on whether a target resource is set, and the link becomes
		// the active place link. Other modes require a non-null source resource.
		if (mode == 6) {
			message = link.getTargetResource() != null ?  String.format(getCustomString(R.string.ASSIGNMENT_SUCCESSFUL), link.getTargetResource().getName()) : getCustomString(R.string.CHECKOUT_SUCCESSFUL);
			ResourcePositionLinkHandler.getInstance().setActivePlaceLink(link);
		} else {
			message = String.format(getCustomString(R.string.RESOURCE_TRACKING_DONE), link.getSourceResource().getName());
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();

		this.refreshRelatedViews();
	}
	
	@Override
	public void deleteCurrentLink(ResourcePositionLink link, int mode) {

		// In mode 6 deletion only marks the link inactive and saves it; other modes change
		// nothing.
		if (mode == 6) {
			link.setActive(false);
			DaoFactory.getInstance().createResourcePositionLinkDao().save(link);
		}
	}

	@Override
	public void onResourceOptionClick(final Resource res, View v) {
		final List<ResourcePositionLink> currLinks;
		
		// The load fills the handler's current links, which are read back on the next line.
		ResourceDataHandler.getInstance().loadCurrentPositionLinks(res);
		currLinks = ResourceDataHandler.getInstance().getCurrentLinks();
		
		final ResourcePositionLink workingLink = ResourcePositionLinkHandler.getInstance().getWorkingLink();

		// The menu appears only when both details and link history exist. Otherwise one dialog
		// opens directly, or nothing happens.
		if (currLinks != null && currLinks.size() > 0 && workingLink != null && res.hasDetails()) {
			workingLink.setSourceResource(res);
			QuickActionBar quickActionBar = new QuickActionBar(this);
		
			final QuickAction details =  new QuickAction(this, "id:details", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.Menu_Details));
			details.setShowSeperator(false);
			
			quickActionBar.addQuickAction(details);
			
			final QuickAction ehist = new QuickAction(this, "id:ehist", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.HISTORY_ENTRIES));
			ehist.setShowSeperator(true);
			quickActionBar.addQuickAction(ehist);
			
			
			quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					// Items are matched by their localized titles, so the titles must stay
					// distinct.
					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_Details))) {
						// The resource is read from the handler's first current link at click
						// time, not taken from res.
						final Resource sourceResource = ResourceDataHandler.getInstance().getCurrentLinks().get(0).getSourceResource();
						ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(sourceResource, ResourceDataHandler.getInstance().getResourceDescriptionForType(sourceResource.getResType()));
						dialog.show(getSupportFragmentManager(), "resDetails");
					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.HISTORY_ENTRIES))) {
					
						final List<ResourcePositionLink> currLinks = ResourceDataHandler.getInstance().getCurrentLinks();
						final ResourceDialogHandler.ResourcePositionLinkHistoryDialog dialog = ResourceDialogHandler.ResourcePositionLinkHistoryDialog.newInstance(ActMoment.this, 1);
						dialog.setResourcePositionLinks(currLinks);
						dialog.show(getSupportFragmentManager(), "linkList");
					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.ABOUTMOMENT))) {
						GeneralDialogs.AboutCydaniaDialog dialog = GeneralDialogs.AboutCydaniaDialog.getInstance();
						showDialogFragment(dialog, "aboutmoment");
					}
				}
			});

			
			
			quickActionBar.show(v);
		} else if (res.hasDetails()) {
			ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, ResourceDataHandler.getInstance().getResourceDescriptionForType(res.getResType()));
			dialog.show(getSupportFragmentManager(), "resDetails");
		} else if (currLinks != null && currLinks.size() > 0 && workingLink != null) {
			final ResourceDialogHandler.ResourcePositionLinkHistoryDialog dialog = ResourceDialogHandler.ResourcePositionLinkHistoryDialog.newInstance(ActMoment.this, 1);
			dialog.setResourcePositionLinks(currLinks);
			dialog.show(getSupportFragmentManager(), "linkList");
		} 
	}

	protected void showGeoProjectOnMap(boolean force, boolean klic, final ProjectView pv, final IOpenProjectHandler callback) {
		// A past date_valid (by the Controller clock) warns first. Confirming calls again with
		// force true but klic false, so the KLIC check still runs after an expired project is
		// confirmed.
		if (!force && pv.getProject().getDate_valid() != null && pv.getProject().getDate_valid().getTime() < Controller.get().clock_getCurrentTimeMillis()) {
			final GeneralDialogs.InfoDialog idv = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
				@Override
				public void onInfoConfirmed() {
					showGeoProjectOnMap(true, false, pv, callback);
				}

				@Override
				public void onInfoDismissed() {
				}
			});
			// Two buttons here, so the expiry warning can be dismissed without opening. The KLIC
			// dialog below has a single button.
			idv.setIsSingleButton(false);


			idv.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
			idv.setHeaderText(getCustomString(R.string.PROJECT_EXPIRED));
			idv.setInfoText(getCustomString(R.string.PROJECT_EXPIRED_MSG));
			idv.setInfoIcon(-1);
			idv.setOkText(getCustomString(R.string.T_ConfirmConfig));

			this.showDialogFragment(idv, "info", true);
		} else if (!klic && (pv.isKlic() && pv.isEisVoorzorgmaatregel())) {
			final GeneralDialogs.InfoDialog idv = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {

				@Override
				public void onInfoDismissed() {
				}

				@Override
				public void onInfoConfirmed() {
					showGeoProjectOnMap(true, true, pv, callback);
				}

			});
			idv.useSingleButton();
			idv.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
			idv.setHeaderText(getCustomString(R.string.KLIC_EISVOORZORMAATRGEL_HEADER));
			idv.setInfoText(getCustomString(R.string.KLIC_EISVOORZORMAATRGEL));
			idv.setInfoIcon(-1);
			idv.setOkText(getCustomString(R.string.Menu_Start));

			this.showDialogFragment(idv, "info", true);

		} else {
			callback.openProject();
		}

	}
	
	public interface IOpenProjectHandler {

		public void openProject();
	}

	@Override
	public void showResourceOptionDialog(Resource valueOf) {
		Logger.warning("PlaceOptionDialog not found!", valueOf.getName() + " - " + String.valueOf(valueOf.getId()));
	}

	void handleResourcePositionLink(String value) {
		// Mode 2 fills the working link's source and mode 3 its target. Any other mode only sets
		// resourceScanned.
		if (this.currentScanMode == 2) {
			this.handleNewResourceScan(value);
		} else if (this.currentScanMode == 3) {
			this.handleNewResourceLinkScan(value);
		}
		this.resourceScanned = true;
	}

	private void handleNewResourceScan(String key) {
		Log.d(getClass().getSimpleName(), "RESOURCE SCANNED");
		Resource res = ResourceDataHandler.getInstance().getResourceByShortName(key, 12);
		if (res != null) {
			ResourcePositionLink link = ResourcePositionLinkHandler.getInstance().getWorkingLink();
			// The working link is dereferenced without a null check, so one must exist before
			// scanning.
			link.setSource_oid(res.getId());
			link.setSourceResource(res);

		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}
	}

	private void handleNewResourceLinkScan(String key) {
		Log.d(getClass().getSimpleName(), "RESOURCELINK SCANNED");
		Resource res = ResourceDataHandler.getInstance().getResourceByShortName(key, 11);
		if (res != null) {
			ResourcePositionLink link = ResourcePositionLinkHandler.getInstance().getWorkingLink();
			link.setTarget_oid(res.getId());
			link.setTargetResource(res);

		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}
	}

	

	/**
	 * Returns false when project time handling takes over, and true otherwise.
	 */
	boolean startTimeRecordingForResource(ResourceStateInfo rsi, int modelType, int modelId, UUID stateDescId) {
		MState state = StateMachineHandler.getInstance().handleStateStart(modelType, modelId, rsi.getResource().getId(), ((MomentApp) this.getApplication()).getCurrentDriverAssignmentResourceId(), stateDescId);

		// parkey
		if (rsi.getResource().getId().equals(ResourceDataHandler.getInstance().getParkey())) {
			// Only the parkey resource becomes the current state and triggers the GPS tracking
			// check.
			StateMachineHandler.getInstance().setCurrentState(state);

			((MomentApp) this.getApplication()).checkMobisGPSTracking();
		}

		// define fav
		((MomentApp) this.getApplication()).getFavoriteHandler().addFavorite(rsi.getResource());
		

		// add State to RSI
		rsi.addState(state);

		// The history entry is created after the state has been added to the info object.
		EntityHistoryEntry eh = state.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STARTED);
		DaoFactory.getInstance().createEntityHistoryDao().save(eh);
		
		// Project time handling applies only to resType 1 with a running state and the setting
		// enabled. It uses the project activity ids of the started state's description.
		if (rsi.getResource().getResType() == 1 && rsi.hasRunningState()) {
			if (MomentApp.getBooleanSetting("PROJECTTIME_INTIMERECORDING", this)) {
				ResourceDataHandler.getInstance().setCurrentResourceStateInfo(rsi);
				handleStateProjectTimeCall(rsi.getCurrentState().getId(), rsi.getResource().getId(), StateMachineHandler.getInstance().getStateModelById(modelType, modelId).getStateDescriptionById(state.getStateDescriptionId()).getProjectActivityIds());				
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public void onCustomerResourceClick(Resource res) {
		ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, ResourceDataHandler.getInstance().getResourceDescriptionForType(res.getResType()));
		showDialogFragment(dialog, "resDetails");
	}
	
	
	/**
	 * Holds the last clicked number for the listener, which runs later.
	 */
	String resourceVal;
	
	@Override
	public void onPhoneNumberClick(String resVal, View v) {
		this.resourceVal = resVal;
		final QuickActionBar quickActionBarTel = new QuickActionBar(this);
		quickActionBarTel.setViewMode(3);

		final QuickAction qa =  new QuickAction(this, "id:telladd", R.drawable.ic_account_plus_blue_48dp, getCustomString(R.string.Menu_TelAddContact));
		qa.setShowSeperator(false);
		quickActionBarTel.addQuickAction(qa);

		quickActionBarTel.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_TelAddContact))) {
					// Start the activity
					try {
						Intent intent = new Intent(Intent.ACTION_INSERT);
						intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
						// Strips the 4-character prefix, e.g. "tel:0123" becomes "0123". The field
						// is overwritten, so a repeat click does not strip twice.
						if (resourceVal.startsWith("tel:")) {
							resourceVal = resourceVal.substring(4);
						}
						intent.putExtra("phone", resourceVal);
						startActivityForResult(intent, 13);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}

				}
			}

		});

		quickActionBarTel.show(v);
	}

}
