package cydania.g360.cydania;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.construction.SynfraConstruction;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.List;

/**
 * Map activity. This code builds the map edit toolbar and the construction
 * and stake-off menus.
 */
public class ActCydania extends ActMoment
		implements BluetoothDeviceStateListener.OnDataCollectedListener,
		BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback,
		LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

	private boolean isEditExisting;

	private int cydaniaMode;

	private MapEngineHandler mapView;

	private void initFeatureActions() {

		// Clear the toolbar first, because every rebuild adds its buttons again and would
		// otherwise leave duplicates next to the old ones.
		getMapEditLayout().removeAllViews();

		// mode 1: view mode
		if (cydaniaMode == 1) {
			initObjectInspectionActions();
		} else {

			// add the construction start button for creating baselines
			if (GeoDataHandler.getInstance().allowSynfraConstruction(this)) {
				View btnSynfra = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_build_white_24dp, getCustomString(cydania.g360.R.string.CYDANIA_CONSTRUCTION));

				btnSynfra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() == null) {
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.NO_EPSG_CODE_WARNING),
									Toast.LENGTH_SHORT).show();
						} else {
							showSynfraConstructionMenu(view);
						}
					}
				});

				getMapEditLayout().addView(btnSynfra);
			}

			//add the current position button
			if ((GeoDataHandler.getInstance().getCurrentObject() == null &&
					GeoDataHandler.isCollector(this))) {
				View btnAddFeature = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_my_location_white, getCustomString(cydania.g360.R.string.CYDANIA_PLACEMARKER));

				btnAddFeature.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without a GPS fix this shows a toast. A speed or RTK block returns with
						// no feedback, unlike stake-off, which sounds an alert.
						if (GeoDataHandler.getInstance().getGpsLocation() != null) {

							//return if auto collecting is blocked by speed or RTK
							if (isAutoCollectingBlockedBySpeed(GeoDataHandler.getInstance().getGpsLocation())) return;
							if (isAutoCollectingBlockedByRtkOnly(GeoDataHandler.getInstance().getGpsLocation())) return;


							// Zooms in to 19 only when the map is below it, e.g. zoom 17 passes
							// 19; at zoom 19 or more 0 is passed.
							mapView.animateToLocation(GeoDataHandler.getInstance().getGpsPointFromLocation(),
									mapView.getZoomLevel() < 19 ? 19 : 0);
							showNewGeoObjectPickerDialog();
						} else
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.MAP_NO_POS), Toast.LENGTH_SHORT).show();
					}
				});

				getMapEditLayout().addView(btnAddFeature);
			}

			//show the details button
			if (cydaniaMode != 4) {
				if (GeoDataHandler.getInstance().getCurrentObject() != null) {
					View btnDetails = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_information_white_36dp, getCustomString(cydania.g360.R.string.Menu_Details));

					btnDetails.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showGeoObjectDetailsDialog();
						}
					});

					getMapEditLayout().addView(btnDetails);
				}
			}

			//button display all forms view mode
			if (cydaniaMode == 2 ||
					cydaniaMode == 3) {
				if (GeoDataHandler.getInstance().getCurrentObject() != null) {
					// The list is read once while building the toolbar; the click handler and
					// dialog use this snapshot, not a fresh read.
					final List<FormInfo> formInfos = GeoDataHandler.getInstance().getCurrentObject().getFormInfos(this);

					if (!formInfos.isEmpty()) {

						View btnDetails = ViewHelpers.getOptionItem(this,
								cydania.g360.R.drawable.ic_clipboard_text_white_36dp, getCustomString(cydania.g360.R.string.Menu_Forms_Feature));

						btnDetails.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								TaskDialogHandler.TaskAvailableFormsDialog fmDialog = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(new TaskDialogHandler.IOnTaskFormDescPickedListener() {
									@Override
									public void onTaskShowFormForDesc(FormDescription formDescription) {

										FormInfo formInfo = null;
										for (FormInfo fm : formInfos) {
											// Entries without a form description are skipped, so
											// getId() is never called on null while matching by
											// id.
											if (fm.getFormDescription() == null) continue;
											if (fm.getFormDescription().getId().equals(formDescription.getId())) {
												formInfo = fm;
												break;
											};
										}

										FormInstance fmInst = FormDataHandler.getFormForFeature(formInfo,
												GeoDataHandler.getInstance().getCurrentObject().getObjectId(),
												ActCydania.this);

										showForm(fmInst.getId());
									}
								});

								fmDialog.setForms(formInfos);
								fmDialog.show(getSupportFragmentManager(), "fragment_taskforms");
							}
						});

						getMapEditLayout().addView(btnDetails);
					}
				}
			}

			//hide measure button if not active
			if (!GeoDataHandler.getInstance().isMeasureEnabled() && cydaniaMode != 1)
				findViewById(cydania.g360.R.id.LLMapModeInfo).setVisibility(View.GONE);

			if (GeoDataHandler.getInstance().getCurrentObject() != null &&
					GeoDataHandler.isCollector(this) &&
					GeoDataHandler.getInstance().getCurrentObject().isEditable()) {

				final TaskSlot slot = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(
						GeoDataHandler.getInstance().getCurrentObject().getObjectId(), this);

				// Stake-off needs a task slot for the object that is not finished, plus the
				// GEO_STAKE_OFF_TASK_ENABLED setting.
				boolean addStakeOff = slot != null && !slot.isFinished()
						&& MomentApp.getBooleanSetting("GEO_STAKE_OFF_TASK_ENABLED", this);


				if (addStakeOff) {


					//add stakeoff button
					View btnStakeOff = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_map_marker_radius_white_36dp, null);

					btnStakeOff.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							initStakeOffMode();
						}
					});

					getMapEditLayout().addView(btnStakeOff);

				}


				if (cydaniaMode == 1 &&
						slot != null &&
						(slot.isFinished() ||
								(!slot.isFinished() &&
										GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(
												GeoDataHandler.getInstance().getGpsPointFromLocation(),
												GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)))) {

					// A finished slot opens map data; an open slot records time.
					int title = slot.isFinished() ? cydania.g360.R.string.MAP_DATA :
							cydania.g360.R.string.OVTIME_RECORD ;

					View btnRecord = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_calendar_plus_white_48dp, getCustomString(title));


					btnRecord.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							handleTaskDataRecording(slot);
						}
					});



					getMapEditLayout().addView(btnRecord);
				}

				//edit button for the selected object
				View btnEdit = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_pencil_white_48dp, getCustomString(cydania.g360.R.string.Menu_Edit));

				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Set before opening the menu so the add-feature flow edits the selected
						// object instead of creating a new one.
						isEditExisting = true;
						showAddFeatureMenu(view);
					}
				});

				getMapEditLayout().addView(btnEdit);
			} else if (GeoDataHandler.getInstance().getCurrentObject() != null
					&& GeoDataHandler.isCollector(this) &&
					GeoDataHandler.getInstance().getCurrentObject().allowDelete()) {
				//delete feature button
				View btnDel = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_close_circle_white_48dp, getCustomString(cydania.g360.R.string.Menu_Clear));

				btnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteEditableObject(getCustomString(cydania.g360.R.string.VAL_DELETE) + "?");
					}
				});

				getMapEditLayout().addView(btnDel);
			}


			if (GeoDataHandler.getInstance().allowConstruct(this)) {
				//add the construction start button
				View btnEdit = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_build_white_36dp, getCustomString(cydania.g360.R.string.CYDANIA_CONSTRUCTION));

				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checked again at click time because the selection can change after the
						// toolbar was built.
						if (GeoDataHandler.getInstance().getCurrentObject() != null)  {
							// With both settings and a linked category, a menu asks which
							// construction to use. With only GEO_ALLOW_CONSTRUCT, the dialog opens
							// directly. With only circle construction and a linked category,
							// circle construction starts. Otherwise the tap does nothing.
							if (MomentApp.getBooleanSetting("GEO_ALLOW_CONSTRUCT", ActCydania.this)) {
								if (MomentApp.getBooleanSetting("GEO_ALLOW_CIRCLE_CONSTRUCTION", ActCydania.this) &&
										GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory()) {
									showConstructionModeMenu(view);
								} else
									showConstructionDialog();
							} else if (MomentApp.getBooleanSetting("GEO_ALLOW_CIRCLE_CONSTRUCTION", ActCydania.this) &&
										GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory())
								showCircleConstruction();
						}
					}
				});

				getMapEditLayout().addView(btnEdit);
			}

			if (cydaniaMode != 4)
				addCameraActionForSelectedFeature();
		}



		// Runs in every mode except 4, including mode 1, so view mode can also offer new-task
		// creation.
		if (cydaniaMode != 4)
		if (GeoDataHandler.getInstance().getCurrentObject() != null) {
			// Read straight from default shared preferences; the button is hidden unless the key
			// is set to true.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_NEWTASK_TO_GEOOBJECT", false)) {
				View btnDetails = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_timetable_white_36dp, getCustomString(cydania.g360.R.string.TASKCREATENEW));

				btnDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Re-checked at click time, since the selection may have been cleared
						// after the toolbar was built.
						if (GeoDataHandler.getInstance().getCurrentObject() != null) {

							TaskDialogHandler.TaskNewTaskDialog picker = TaskDialogHandler.TaskNewTaskDialog.newInstance(new TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener() {
								@Override
								public void onTaskSlotNew(Task task, long l, int i, String s) {
									createNewTaskToGeoObject(task);
								}

								@Override
								public void onTaskSlotCopy(TaskSlot taskSlot, long l, int i, String s) {
								}

								@Override
								public void onTaskSlotMove(TaskSlot taskSlot, long l, int i, String s) {
								}
							}, ((MomentApp) getApplication()).getTaskDescriptions());
							// The picker starts at the controller clock's current time.
							picker.setActDate(Controller.get().clock_getCurrentTimeMillis());
							picker.setQuickTask(true);
							ActCydania.this.showFragment(picker, "newTask", false, false);
						}
					}
				});

				getMapEditLayout().addView(btnDetails);
			}
		}

		// Distance actions are always appended last, after the mode-specific buttons.
		initDistanceActions();
	}

	/**
	 * Quick action ids "1" to "5" must match the switch cases below. Edit and copy appear only
	 * when constructions exist; paste appears only when none exist and an import is available, so
	 * copy and paste are never offered together.
	 */
	private void showSynfraConstructionMenu(View view) {

		QuickActionBar bar = new QuickActionBar(this);
		bar.setViewMode(1);

		bar.addQuickAction(new QuickAction(this, "1", cydania.g360.R.drawable.ic_plus_circle_blue_36dp,
				getCustomString(cydania.g360.R.string.CYDANIA_NEW_CONSTRUCTION)));

		if (GeoDataHandler.getInstance().hasSynfraConstructions())
			bar.addQuickAction(new QuickAction(this, "2", cydania.g360.R.drawable.ic_pencil_blue_36dp,
					getCustomString(cydania.g360.R.string.GEO_CONSTRUCTION_EDIT)));

		bar.addQuickAction(new QuickAction(this, "3", cydania.g360.R.drawable.ic_distance_point_blue_36dp,
				getCustomString(cydania.g360.R.string.NEW_BASELINE)));

		if (GeoDataHandler.getInstance().hasSynfraConstructions())
			bar.addQuickAction(new QuickAction(this, "4", cydania.g360.R.drawable.ic_play_circle_blue_36dp,
					getCustomString(cydania.g360.R.string.COPY_CONSTRUCTION)));

		//paste is only offered when the project has no constructions yet
		if (!GeoDataHandler.getInstance().hasSynfraConstructions()
				&& GeoDataHandler.getInstance().hasSynfraImportForProject(this))
			bar.addQuickAction(new QuickAction(this, "5", cydania.g360.R.drawable.ic_play_circle_blue_36dp,
					getCustomString(cydania.g360.R.string.PASTE_CONSTRUCTION)));

		bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				switch (widget.getQuickAction(position).getId()) {
					case "1":
						showConstructionDialog();
						break;
					case "2":
						// The construction must be initialised before it can be drawn.
						GeoDataHandler.getInstance().initSynfraConstruction();
						GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);
						initMapControls();
						break;
					case "3":
						// The current baseline is backed up before objects reload and a new
						// baseline starts.
						GeoDataHandler.getInstance().backUpCurrentBaseLine();
						initGeoObjectLoaderTask();
						initBaseLineConstruction();
						break;
					case "4":
						try {
							GeoDataHandler.getInstance().initSynfraConstruction();
							GeoDataHandler.getInstance().getSynfraConstruction().copyConstruction(ActCydania.this,
									GeoDataHandler.getInstance().getCurrentProjectId().toString());
							// Cleared after copying so no construction stays loaded; a failed copy
							// only prints the stack trace and shows no toast.
							GeoDataHandler.getInstance().setSynfraConstruction(null);
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.CONSTRUCTION_COPY_OK),
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case "5":
						try {
							// Objects reload and the toast shows only when the import reports
							// success.
							if (SynfraConstruction.importSynfraConstructionsFromTmpJson(ActCydania.this)) {
								initGeoObjectLoaderTask();
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.CONSTRUCTION_PASTE_OK),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}
		});

		bar.show(view);
	}

	/**
	 * Replaces the whole toolbar with stake-off controls. A selected object is required here,
	 * because isEditableNonPoint() is called on it without a null check.
	 */
	private void initStakeOffActions() {
		getMapEditLayout().removeAllViews();

		View btnStakeOffPoint = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_myplace_enabled, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnStakeOffPoint.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (GeoDataHandler.getInstance().getCurrentObject() != null) {

							if (GeoDataHandler.getInstance().getGpsLocation() == null) {
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.MAP_NO_POS),
										Toast.LENGTH_SHORT).show();
								return;
							}

							Coordinate cur = GeoDataHandler.getInstance().getGpsPointFromLocation();
							Location loc = GeoDataHandler.getInstance().getGpsLocation();

							// Accuracy and tilt are checked first, then speed and RTK; any failure
							// alerts by sound and vibration instead of recording.
							if (!checkAccurary(cur) || !checkTiltStatus(cur)) {
								doAlertSoundAndVibrate();
								return;
							}

							//alert if auto collecting is blocked by speed or RTK
							if (isAutoCollectingBlockedBySpeed(loc) || isAutoCollectingBlockedByRtkOnly(loc)) {
								doAlertSoundAndVibrate();
								return;
							}


							//record the stake-off point at the current position
							handleStakeOffPoint(GeoDataHandler.getInstance().getCurrentObject(), cur);
						}
					}
				});

		getMapEditLayout().addView(btnStakeOffPoint);

		if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
			View btnDistanceLine = ViewHelpers.getOptionItem(this,
					cydania.g360.R.drawable.arrow_right_white, getCustomString(cydania.g360.R.string.Menu_Cancel));

			btnDistanceLine.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Only a GPS fix is checked here. The line runs from the current
							// position to the object's next point at the current zoom.
							if (GeoDataHandler.getInstance().getGpsLocation() == null) {
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.MAP_NO_POS),
										Toast.LENGTH_SHORT).show();
								return;
							}

							//draw line to the next point
							mapView.drawDistanceLine(GeoDataHandler.getInstance().getGpsPointFromLocation(),
									GeoDataHandler.getInstance().getCurrentObject().getNextPoint(),
									mapView.getZoomLevel());
						}
					});

			getMapEditLayout().addView(btnDistanceLine);
		}

		View btnInfo = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_information_white_48dp, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnInfo.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showGeoObjectDetailsDialog();
					}
				});

		getMapEditLayout().addView(btnInfo);

		View btnCancel = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_close_circle_white_48dp, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnCancel.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Stake mode is switched off before the edit modes reset, so the reset
						// does not rebuild the stake-off toolbar.
						GeoDataHandler.getInstance().setStakeModeEnabled(false);
						//cancel all actions gui wise
						resetAllEditModes(true);
					}
				});

		getMapEditLayout().addView(btnCancel);
	}
}
