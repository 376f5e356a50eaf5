package cydania.g360.cydania;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActPhotoEdit;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.util.FileHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map activity for recording geo objects in a project, building constructions on them and managing
 * their pictures and forms. It also receives Bluetooth, location, NTRIP and PPM data callbacks.
 */
public class ActCydania extends ActMoment implements
		BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
		NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener,
		NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

	private int cydaniaMode;
	private boolean isEditExisting;
	private boolean showingPicturesDialog;
	private MapEngineHandler mapView;

	private void showProjectPickerList() {
		ProjectTimeHandler.ProjectPickerDialog projPicker = ProjectTimeHandler.ProjectPickerDialog.newInstance(new ProjectTimeHandler.OnProjectPickedListener() {
			@Override
			public void onProjectPicked(Project project) {
				// The picked project is resolved to its geo object by project id and made the
				// current object before the click handling runs.
				GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getGeoObjectByProjectId(project.getId()));
				handleCurrentObjectClick(false);
			}
		});
		List<Project> projectList = new ArrayList<>();
		for (ProjectView pv : GeoDataHandler.getInstance().getProjectList()) {
			// With a GPS fix, each project gets its distance from the current location to its
			// center point. Without one, mode 0 is set and no distance is computed.
			if (GeoDataHandler.getInstance().hasGpsLocation())
			{
				// compare by distance to the current location
				pv.getProject().setCompareMode(1);
				pv.getProject().setDistance(Calculations.getDistanceInMeter(GeoDataHandler.getInstance().getGpsPointFromLocation(),pv.getProjectCenterPoint()));
			}
			else
			{
				pv.getProject().setCompareMode(0);
			}
			projectList.add(pv.getProject());

		}
		// The order comes from Project's own comparison, which depends on the compare mode set in
		// the loop above. Every project must get a mode before this sort, and all get the same one
		// because the GPS check does not depend on the project.
		Collections.sort(projectList);
		projPicker.setProjects(projectList);
		projPicker.setShowValidThruInfo(true);
		showFragment(projPicker, "projectPicker", true, false);
	}

	private void showRecordedFormsDialog()
	{
		// Requires a current object; recorded forms are looked up by its geo object id.
		List<FormInfo> taskFormList = FormDataHandler.getInstance().getRecordedFormFeatureInfo(this,GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
		TaskDialogHandler.TaskRecordedFormsDialog dialog = TaskDialogHandler.TaskRecordedFormsDialog.newInstance(new TaskDialogHandler.ITaskRecordedFormClickListener() {
			@Override
			public void onTaskRecordedFormClick(FormInfo formInfo) {
				FormDialogHandler.FormRecordedValuesDialog dialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
				dialog.setData(formInfo);
				showFragment(dialog, "fragment_formvalues", false, false);
			}
		});
		dialog.setFormInfo(taskFormList);
		showFragment(dialog, "fragment_recordedvals", false, false);
	}

	private void showRecordedPicturesDialog()
	{
		FileDialogHandler.FileListDialog fileDialog = FileDialogHandler.FileListDialog.newInstance(this, GeoDataHandler.getInstance().getCurrentObject().getPictures(),  new FileDialogHandler.IOnFileActionListener() {
			@Override
			public void onFileSelected(EntityBlob entityBlob) {

			}

			@Override
			public void deleteFile(EntityBlob entityBlob) {
				// The blob is removed from the object's list and its local file deleted. The
				// record is saved as inactive rather than removed, then synced.
				GeoDataHandler.getInstance().getCurrentObject().getPictures().remove(entityBlob);
				// Set the EnityBlob inactive and save it !
				entityBlob.setActive(false);

				// Delete the local file
				FileHelper.deleteFile(ActCydania.this, entityBlob);
				DaoFactory.getInstance().createEntityBlobDao().save(entityBlob);
				doSync();
			}

			@Override
			public void editFile(EntityBlob entityBlob) {

			}

			@Override
			public void saveFile(EntityBlob entityBlob, boolean isRenameFile) {

			}

			@Override
			public void paintOnFile(EntityBlob entityBlob){
				Intent intent = new Intent(ActCydania.this, ActPhotoEdit.class);

				Bundle passDataToActivity = new Bundle();

				passDataToActivity.putParcelable("PHOTOBYTES", entityBlob.getLocalURI());
				passDataToActivity.putSerializable("ENTITYBLOB", entityBlob.getId());
				intent.putExtras(passDataToActivity);
				// The edit result comes back through onActivityResult with request code 23.
				ActCydania.this.startActivityForResult(intent,23);

			}
		});

		fileDialog.setDialogTitle(getCustomString(R.string.CYDANIA_PICTURES));
		fileDialog.setDialogImage(R.drawable.ic_camera_white_48dp);
		fileDialog.setShowImagePreview();
		fileDialog.setDisableEditFile(true);
		fileDialog.setDMSMode();
		fileDialog.setAllowPaintOnPicture();
		fileDialog.setAddFileListener(new FileDialogHandler.IOnAddFileListener() {
			@Override
			public void addNewFile() {
				Uri uri = takePicture();
				// takePicture can return null; only a real URI is stored as the image URL.
				if(uri != null)
				GeoDataHandler.getInstance().setImageURL(uri);
			}

		@Override
		public void importFile() {
			importPicture();

		}
	});

		fileDialog.show(getSupportFragmentManager(), "pictures");
		showingPicturesDialog =false;
	}

	/**
	 * Shows a warning dialog for the two fundamental break reasons: 1) break the actual line record
	 * mode or 2) break the complete logging in the current project
	 * 
	 * @param breakAll
	 *            >breaktype=True: break the complete loggin in the current
	 *            project, otherwise break the recording of the current line
	 * @param backToOverview
	 *            =True: on confirm change back to list
	 */
	public void showLineModeCancelWarning(boolean breakAll,
			boolean backToOverview) {
		// Same warning without an extra listener.
		showLineModeCancelWarning(breakAll, backToOverview, null);
	}
	
	public void showLineModeCancelWarning(final boolean breakAll,
			final boolean backToOverview, final GeneralDialogs.IInfoListener additionalListener) {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {
			public void onInfoConfirmed() {

				// Only a newly recorded object is discarded: it is set inactive, saved, project
				// bounds are reloaded and a sync runs. An edited existing object stays as it is.
				if (!isEditExisting) {
					GeoDataHandler.getInstance().getCurrentObject().getGeoObject()
							.setActive(false);

					DaoFactory
							.getInstance()
							.createGeoObjectDao()
							.save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
					GeoDataHandler.getInstance().reloadProjectBounds();
					((MomentApp) getApplication()).doSync();
				}

				// breakAll wins over backToOverview. Only the last branch keeps project data and
				// reloads the objects.
				if (breakAll) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					// Same mode value and reinitialisation as the project-change path of the
					// construction cancel warning.
					cydaniaMode = 4;
					initActivityData();
				} else if (backToOverview) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					back2Home();
				} else {
					resetAllEditModes(true);
					initGeoObjectLoaderTask();
				}

				// The extra listener runs after this handling, so it sees the already reset state.
				if (additionalListener != null) {
					additionalListener.onInfoConfirmed();
				}

			}

			@Override
			public void onInfoDismissed() {
				if (additionalListener != null) {
					additionalListener.onInfoDismissed();
				}
			}
		};
		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.CYDANIA_LINEMODE));
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord));
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_blue_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		showFragment(infoDlg, "cancelwarning", false, false);
	}

	private void showConstructionModeMenu(View anchor) {
		QuickActionBar popupQuickAction = new QuickActionBar(this);
		popupQuickAction.setViewMode(1);
		QuickAction action1 = new QuickAction(this, "1",
				R.drawable.ic_menu_manage,
				getCustomString(R.string.CYDANIA_CONSTRUCTION));
		action1.setShowSeperator(false);
		popupQuickAction.addQuickAction(action1);
		QuickAction action2 = new QuickAction(this, "2",
				R.drawable.ic_check_circle_blue_36dp,
				getCustomString(R.string.GEO_CIRCLE_CONSTRUCTION));
		action2.setShowSeperator(true);
		popupQuickAction.addQuickAction(action2);

		popupQuickAction
				.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

					@Override
					public void onQuickActionClicked(QuickActionWidget widget,
							int position) {
						QuickAction clickedAction = widget
								.getQuickAction(position);

						// Ids match the "1" and "2" given to the actions above; any other id does
						// nothing.
						switch (clickedAction.getId()) {
						case "1":
							showConstructionDialog();
							break;

						case "2":
							showCircleConstruction();
							break;
						}
					}
				});

		popupQuickAction.show(anchor);
	}

	/**
	 * Initiate a new construction without a base line. Define a corresponding construction.
	 */
	private void initBaseLineConstruction() {
		Construction construction = new Construction();
		GeoDataHandler.getInstance().setCurrentConstruction(construction);
		initMapControls();
		// Only in landscape does the XY edit dialog open immediately.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showConstructionEditXYDialog();
		}
		
	}
	
	/**
	 * Show a dialog with a list which allows to pick the geo object type of a
	 * Baselinke construction.
	 */
	private void showConstructionDialog() {

		List<GeoObjectCategory> geoObjectCategories = GeoDataHandler.getInstance().getEditableGeoObjectCategories(this);

		// With no editable categories nothing is shown.
		if (geoObjectCategories.size() > 0) {

			GeoObjectDialogs.GeoObjectCategoryPickerDialog geoObjectCategoryPicker = GeoObjectDialogs.GeoObjectCategoryPickerDialog
					.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {

						@Override
						public void onGeoObjectCategoryPicked(
								GeoObjectCategory geoObjectCategory) {

							// When a synfra construction is allowed it is set up here and the
							// method returns. The fallback below needs a current object.
							if (GeoDataHandler.getInstance().allowSynfraConstruction(ActCydania.this)) {
								Construction cc = new Construction();
								cc.setConstructionObject(new GeoObjectView(GeoObjectView
										.createGeoObjectFromCategory(geoObjectCategory)));

								// With a synfra base line, the start and end points' centers
								// become the reference points, and the line is fixed right after
								// initialisation. Without one, the construction has no base line
								// and no overlay is drawn yet.
								if (GeoDataHandler.getInstance().hasSynfraBaseLine()) {
									cc.setFirstReferencePoint(GeoDataHandler
											.getInstance().getSynfraStartPoint()
											.getCenterPoint());
									cc.setSecondReferencePoint(GeoDataHandler
											.getInstance().getSynfraEndPoint()
											.getCenterPoint());
									cc.initConstruction();
									cc.fixConstructionLine();
								}

								GeoDataHandler.getInstance().setCurrentConstruction(cc);

								if (cc.hasBaseLine())
									mapView.drawConstructionOverlay();

								initMapControls();

								// Same landscape-only behaviour as for a construction without base
								// line.
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									/*
									 ** Show the construction fragment right
									 * away...
									 */
									showConstructionEditXYDialog();
								}

								return;
							}

							if (GeoDataHandler.getInstance().getCurrentObject() != null) {
								GeoObject constructionObject = GeoObjectView
										.createGeoObjectFromCategory(geoObjectCategory);
								GeoObjectView constructionGeoObjectView = new GeoObjectView(constructionObject);

								Construction cc;

								if (GeoDataHandler.getInstance().getCurrentObject().getGeoObject().isPointType()) {
									// a point gets a second reference point moved away from it
									cc = new Construction(GeoDataHandler.getInstance()
											.getCurrentObject(),
											MapHelper.movePoint(GeoDataHandler.getInstance()
											.getCurrentObject().getFirstPoint(),
											25.0, 2),
											constructionGeoObjectView);

								} else {
									// A non-point object provides its own geometry, so no extra
									// reference point is passed.
									cc = new Construction(GeoDataHandler.getInstance()
											.getCurrentObject(),
											constructionGeoObjectView);
								}

								cc.initConstruction();
								GeoDataHandler.getInstance().setCurrentConstruction(cc);
								mapView.drawConstructionOverlay();
								initMapControls();
									
		

							} else {
								Toast.makeText(
										ActCydania.this,
										getCustomString(R.string.GEO_NO_OBJECTS_FOUND),
										Toast.LENGTH_SHORT).show();

							}
						}

						@Override
						public void onGeoObjectCategoryPickerCanceled() {
							// On cancel, a previously stored base line is restored and objects
							// reloaded, if there is one.
							if (GeoDataHandler.getInstance().hasLastBaseLine()) {
								GeoDataHandler.getInstance().restoreLastBaseLine();
								initGeoObjectLoaderTask();
							}
						}
					});
			// Back and outside touches do not close the picker, so leaving it goes through the
			// cancel callback.
			geoObjectCategoryPicker.setCancelable(false);
			geoObjectCategoryPicker.setItems(geoObjectCategories);
			showFragment(geoObjectCategoryPicker, "category_construct", false,
					false);
		}
	}
	
	/**
	 * Show a dialog to select the circle radius in order to construct circle
	 * objects.
	 */
	private void showCircleConstruction() {

		// Uses the first category linked to the current object's category. An empty list makes
		// get(0) throw, and a current object must be set.
		GeoObjectCategory geoObjectCategory = (GeoObjectCategory) GeoDataHandler
				.getInstance().getLinkedGeoObjectCategoriesForCategory(
						GeoDataHandler.getInstance()
								.getGeoObjectCategoryForCurrentGeoObject()
								.getId()).get(0);

		CircleConstruction cc = new CircleConstruction(GeoDataHandler
				.getInstance().getCurrentObject(), geoObjectCategory);
		// The overlay draw takes no construction argument, so the calculated construction is
		// stored on the handler before drawing.
		cc.calculateCircleConstruction();

		GeoDataHandler.getInstance().setCurrentCircleConstruction(cc);
		initCircleConstructionActions();
		mapView.drawCircleConstructionOverlay();

		GeoObjectDialogs.CircleConstructionDialog circleMeter = GeoObjectDialogs.CircleConstructionDialog.newInstance(
				cc,	new GeoObjectDialogs.OnCircleConstructionEditListener() {
					
					@Override
					public void onCircleConstructionUpdateView() {
						mapView.drawCircleConstructionOverlay();
					}

					@Override
					public void onCircleConstructionSave() {
						List<GeoObjectView> objs = GeoDataHandler.getInstance()
								.getCurrentCircleConstruction()
								.getCalculatedObjects();

						// Each calculated object is recorded with mode 3, parented to the
						// construction's reference object, saved, and added to the in-memory
						// object list.
						for (GeoObjectView go : objs) {
							go.setRecordModeForObject(
									3,
									ActCydania.this);
							go.getGeoObject().setParent_oid(
									GeoDataHandler
											.getInstance()
											.getCurrentCircleConstruction()
											.getReferenceObject()
											.getObjectId());
							DaoFactory.getInstance().createGeoObjectDao()
									.save(go.getGeoObject());
							GeoDataHandler.getInstance().getGeoObjects()
									.add(go);
						}

						// Cleared only after the loop, because the loop reads the reference object
						// through the handler on every pass.
						GeoDataHandler.getInstance()
								.setCurrentCircleConstruction(null);

						resetAllEditModes(true);
						initGeoObjectLoaderTask();

						Toast.makeText(
								ActCydania.this,
								getCustomString(R.string.CYDANIA_CONSTRUCTION_FINISHED),
								Toast.LENGTH_SHORT).show();

						doSync();
					}

					@Override
					public void onCircleCancleConstruction() {
						GeoDataHandler.getInstance()
								.setCurrentCircleConstruction(null);
						resetAllEditModes(true);
					}
				});

		showDialogFragment(circleMeter, "circle_construction");
	}

	/**
	 * Dismiss the current construction mode and remove a maybe existing
	 * construction line.
	 * 
	 * @param breakAll
	 *            =true: go back to the home screen on confirm
	 */
	public void showConstructionModeCancelWarning(boolean changingProject, boolean breakAll) {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {
			@Override
			public void onInfoConfirmed() {
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				// A reload is started only when a synfra construction existed.
				if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
					GeoDataHandler.getInstance().setSynfraConstruction(null);
					initGeoObjectLoaderTask();
				}
				// Edit modes are reset with true first. The project-change branch then resets them
				// again with false after clearing project data.
				resetAllEditModes(true);

				// changingProject takes precedence: breakAll is only checked when the project is
				// not being changed.
				if (changingProject) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					cydaniaMode = 4;
					initActivityData();
				} else {
					if (breakAll)
						back2Home();
				}
			}

			@Override
			public void onInfoDismissed() {
			}
		};

		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.CYDANIA_CONSTRUCTION));
		infoDlg.setHeaderIcon(R.drawable.ic_menu_manage);
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord) + "?");
		infoDlg.setInfoIcon(R.drawable.ic_alert_blue_48dp);
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_white_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		showFragment(infoDlg, "cancelwarning", false, false);
	}
	
	/**
	 * Show a warning dialog, expressing that an existing Synfra base line will
	 * be replaced by the new one during construction of a synfra line.
	 */
	private void showClearSynfraBaseLineWarningDialog() {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {

			@Override
			public void onInfoConfirmed() {
				// Confirming drops both the current and the synfra construction and brings back
				// the last base line.
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				GeoDataHandler.getInstance().setSynfraConstruction(null);
				GeoDataHandler.getInstance().restoreLastBaseLine();
				resetAllEditModes(true);
				initGeoObjectLoaderTask();
			}

			@Override
			public void onInfoDismissed() {
				
			}
		};
		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.NEW_BASELINE));
		infoDlg.setHeaderIcon(R.drawable.ic_menu_manage);
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord) + "?");
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_white_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		showFragment(infoDlg, "cancelwarning", false, false);
	}
}
