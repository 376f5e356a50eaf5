package cydania.g360.cydania;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LostApiClient;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.GridFileParams;
import cydania.g360.cydania.leafletbridge.map.MapEventListener;
import cydania.g360.cydania.leafletbridge.view.BridgeMapView;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MBTileHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.base.DescriptionDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;
import java.io.File;
import java.util.ArrayList;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

	private int cydaniaMode;

	private MapEngineHandler mapView;
	private LocationStatusBarFragment locationFragment;
	private GeneralDialogs.SyncProgressDialog gridFileDownloadDialog;
	private GeneralDialogs.SyncProgressDialog mbtileFileDownloadDialog;
	private boolean isMapMoving = false;
	private boolean isUpdateUIScheduled = false;
	private boolean isRotation;

	@Override
	protected void initActivityData() {
		findViewById(R.id.LLMapActions).setVisibility(View.VISIBLE);
		findViewById(R.id.LLMapTextInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
		findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapEdit).setVisibility(View.GONE);
		findViewById(R.id.LLMapDrawMode).setVisibility(View.GONE);
		findViewById(R.id.LLMapSimulation).setVisibility(View.GONE);
      
		if (GeoDataHandler.getInstance().getCurrentProjectView() != null) {
			// Map bounding box and viewport both start at the project bounds.
			GeoDataHandler.getInstance().setMapBoundingBox(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			GeoDataHandler.getInstance().setMapViewPort(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			((TextView) findViewById(R.id.ProjectName)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getProject().getName());
		} else {
			findViewById(R.id.LLProjectInfo).setVisibility(View.GONE);
		}

		initLeafletMap();
		LostApiClient lostApiClient = new LostApiClient.Builder(this).build();
		lostApiClient.connect();
		locationFragment = (LocationStatusBarFragment) getFragmentManager().findFragmentById(R.id.LocationStatusBar);

		findViewById(R.id.osmFloatingButton).setVisibility(View.GONE);
		initMapControls();

		try {
			GridFileChecknDownload();
		}
		catch
		(NullPointerException error) {error.printStackTrace();
		}
	}



		  /* Updating progress bar */
		private void updateProgress(String mainTxt, int Progress, String progressString) {
			Log.d("ANDRO_ASYNC", String.valueOf(Progress));
			gridFileDownloadDialog.updateProgress(Progress, mainTxt, progressString);
		}


	/**
	 * Проверка наличия грид файла на телефоне и размера
	 */
	private void GridFileChecknDownload() {
		if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null) {
			boolean filedownload = false;
			boolean downloadnow = false;

			Boolean state = GeneralDialogs.checkNetworkState(this);
			String Geoidfilenamestr = "";
			String Nadfilenamestr = "";
			File Geoidf = null;
			File Nadf = null;
			// downloadnow is never reset after this point, so after both checks it is true if
			// either required grid file is missing or has zero length.
			if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString().toLowerCase().contains("+geoidgrids")) {
				Geoidfilenamestr = GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName();
				Geoidf = new File(FileHelper.getGridFilesPath(ActCydania.this) + '/' + Geoidfilenamestr);
				if (Geoidf.exists() && Geoidf.length() != 0) {
					downloadnow = false;
				} else {
					downloadnow = true;
				}
				if ( state == false & downloadnow==true) {
					Toast.makeText(ActCydania.this, "No connection to download grid file", Toast.LENGTH_LONG).show();
				}
				filedownload=true;
			}
			if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString().toLowerCase().contains("+nadgrids")) {
				Nadfilenamestr = GeoDataHandler.getInstance().getCurrentProjectView().GetNadGridFileName();
				Nadf = new File(FileHelper.getGridFilesPath(ActCydania.this)  + '/' + Nadfilenamestr);
				if (!Nadf.exists() || Nadf.length() == 0) {
					downloadnow = true;
				}
				if ( state == false & downloadnow==true) {
					Toast.makeText(ActCydania.this, "No connection to download grid file", Toast.LENGTH_LONG).show();
				}
				filedownload=true;
			}
			if (filedownload) {


				// -1 marks a grid type the projection string does not reference, so it differs
				// from 0, which means the file is referenced but missing or empty.
				long data1 = -1;
				long data2 = -1;
				if (Geoidf != null) {
					data1 = Geoidf.length();
				}

				if (Nadf != null) {
					data2 = Nadf.length();
				}
				// With a connection and at least one non-empty local file, the size-check task
				// runs instead of a direct download, even if the other file is missing.
				if (state && (data1 > 0 || data2 > 0)) {

					// Passes the base URL, both file names (empty when not referenced) and the
					// local lengths from above.
					new GridFileCheckSize().execute(new GridFileParams("http://data.gridstore.example/grids/", Geoidfilenamestr, Nadfilenamestr, data1, data2));
				} else {
					// Offline with nothing missing, or offline with something missing after the
					// toast, this only downloads when a file is missing; the download call does
					// not check the connection itself.
					if (downloadnow) {
						gridFileDownload(Geoidfilenamestr, Nadfilenamestr, "http://data.gridstore.example/grids/");
					}
				}

			}
		}
	}


	/**
	 * Start Grid Download
	 **/
	private void gridFileDownload(String Geoidfilenamestr, String Nadfilenamestr, String GridFilesPath) {


		gridFileDownloadDialog = GeneralDialogs.SyncProgressDialog.newInstance(100, "Download...", new GeneralDialogs.SyncProgressCancelListener() {
			@Override
			public void onSyncProgressCanceled() {
			}
		});
		ArrayList<String> filesur = new ArrayList<String>();

		String Geoidfileurl;


		String Nadfileurl;
		String loadFilesInfo = "";

		// An empty name means that grid is not referenced, so it adds no URL and no header text;
		// with both names the header reads e.g. "geoid.gtx & nad.gsb".
		if (!Geoidfilenamestr.isEmpty()) {
			Geoidfileurl = GridFilesPath + Geoidfilenamestr;
			filesur.add(Geoidfileurl);

			loadFilesInfo = Geoidfilenamestr;
		}
		if (!Nadfilenamestr.isEmpty()) {
			Nadfileurl = GridFilesPath + Nadfilenamestr;
			filesur.add(Nadfileurl);
			if (!loadFilesInfo.isEmpty()) {
				loadFilesInfo = loadFilesInfo + " & ";
			}

			loadFilesInfo = loadFilesInfo + Nadfilenamestr;
		}

		gridFileDownloadDialog.setHeaderText("Grid download: " + loadFilesInfo);
		gridFileDownloadDialog.setProgress(0);


		gridFileDownloadDialog.show(getSupportFragmentManager(), "gridfiledownload");
		DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
		// URLs are passed in order: geoid grid first, then NAD grid.
		downloadFileFromURL.execute(filesur.toArray(new String[0]));


	}

	/*Загрузка при наличии центра и BB*/

	private void setInitBoundsAndZoom() {
		// Priority: last bounding-box query, then project bounds if the setting is on, then the
		// GPS location at zoom 14. Only the project-bounds branch starts the object loader.
		Coordinate gpsPoint = GeoDataHandler.getInstance().getGpsPointFromLocation();
		if (GeoDataHandler.getInstance().getLastBoundingBoxQuery() != null) {
			mapView.animateToBox(GeoDataHandler.getInstance().getLastBoundingBoxQuery());
			updateZoomLevelBadge();

		} else if (MomentApp.getBooleanSetting("GEO_ZOOM_TO_PROJECT_BOUNDS", this) &&
				GeoDataHandler.getInstance().getCurrentProjectView() != null &&
				GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()) != null) {
			mapView.animateToBox(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initGeoObjectLoaderTask();
				}
			});
			updateZoomLevelBadge();
		} else if (GeoDataHandler.getInstance().hasGpsLocation()) {
			mapView.animateToLocation(gpsPoint);
			mapView.setZoom(14.0);
			updateZoomLevelBadge();
		}

		// The position marker is placed whenever a GPS location exists, whichever branch moved the
		// map.
		if (GeoDataHandler.getInstance().hasGpsLocation()) {

			setMyMapPosition(gpsPoint);
		}
	}

	private void updateMbtileProgress(String mainTxt, int progress) {
		Log.d("ANDRO_ASYNC", String.valueOf(progress));
		mbtileFileDownloadDialog.updateProgress(progress, mainTxt, "");
	}

	private Handler handlerRedrawMap;
	private Runnable redrawMapTask;

	private Handler handlerUpdateUI;
	private Runnable updateUITask;


	private void scheduleRedraw() {
		// cancel if already existed
		handlerRedrawMap.removeCallbacks(redrawMapTask);
		// Each call replaces the pending task, so a burst of zoom or move events gives a single
		// redraw 1400 ms after the last one.
		handlerRedrawMap.postDelayed(redrawMapTask, 1400);
	}

	private void redrawMap() {
		// onScroll sets isMapMoving, so a redraw that comes due while the user is still dragging
		// does nothing; onMoveEnd clears the flag and schedules a new one.
		if (!isMapMoving) {
			if (GeoDataHandler.getInstance().needReloadGeoObjects()) {
				initGeoObjectLoaderTask(true);
			} else {
				initGeoObjectDrawerTask(false);
			}
		}
	}

	private void scheduleUIRedraw() {
		// At most one UI update is pending; the flag is cleared in redrawUI, so calls within the
		// 1000 ms window collapse into one.
		if (!isUpdateUIScheduled) {
			handlerUpdateUI.postDelayed(updateUITask, 1000);
			isUpdateUIScheduled = true;
		}
	}

	private void redrawUI() {
		// In manual placement mode the location bar is not overwritten with the GPS location.
		if (!GeoDataHandler.getInstance().isPlaceManualEnabled()) {
			updateLocationFragment(GeoDataHandler.getInstance().getGpsLocation());
		}
		initMapControls();
		isUpdateUIScheduled = false;
	}

	/**
	 * loads the map layer and sets up the map handler class
	 */
	private void initLeafletMap() {

		// Bound to the main looper so redrawMap runs on the UI thread.
		handlerRedrawMap = new Handler(Looper.getMainLooper());
		redrawMapTask = () -> redrawMap();

		// When the map already exists, it is not rebuilt; objects are only loaded if they are not
		// loaded yet.
		if (mapView != null) {
			if (!GeoDataHandler.getInstance().isDataLoaded()) {
				mapView.animateToBox(GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
				initGeoObjectLoaderTask();
			}
		} else {
			long millis = System.currentTimeMillis();
			mapView = new MapEngineHandler();
			BridgeMapView bridgeMapView = (BridgeMapView) getSupportFragmentManager().findFragmentById(R.id.leafletbridge);
			MapEventListener mapEventListener = new MapEventListener() {

				@Override
				public void onMapClicked(final Coordinate point, final Coordinate viewPoint) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onMapPointClicked(point, viewPoint);
						}
					});
				}

				@Override
				public void onObjectClicked(String objectId) {
					// Object clicks only act in mode 1 with a non-empty id; they are routed to the
					// point-click path with the object's center and no view point. The log line is
					// written in every case.
					if (cydaniaMode == 1 && !TextUtils.isEmpty(objectId)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GeoObjectView currObj = GeoDataHandler.getInstance().getGeoObjectById(objectId);
								if (currObj != null) {
									Coordinate currObjPoint = currObj.getCenterPoint();
									onMapClicked(currObjPoint, null);
								}
							}
						});
					}
					Logger.info("ON OBJECT CLICKED TRIGGERED: ID: " + objectId);
				}

				@Override
				public void onZoom(BoundingBox gpsBbox) {

					isMapMoving = false;
					scheduleRedraw();

					updateZoomLevelBadge();
				}

				@Override
				public void onScroll(BoundingBox gpsBbox) {
					isMapMoving = true;
				}

				@Override
				public void onMoveEnd(BoundingBox gpsBbox) {

					// A null box keeps the previous bounds but still schedules a redraw.
					if (gpsBbox != null) {
						GeoDataHandler.getInstance().setMapBoundingBox(gpsBbox);
						GeoDataHandler.getInstance().setMapViewPort(gpsBbox);
					}

					isMapMoving = false;
					scheduleRedraw();
				}

				@Override
				public void onMapInit() {//Load objects
					long millis = System.currentTimeMillis();
					mapView.getMap().setScaleEnabled(true);
					updateMapUnitScale();
					mapView.getMap().setZoomControlEnabled(false);
					mapView.getMap().setMaxZoom(32);
					String mapProvider = PreferenceManager.getDefaultSharedPreferences(ActCydania.this).getString("MAP_TILEPROVIDER", "https://api.mapbox.com/styles/v1/example-user/STYLE_ID/tiles/256/{z}/{x}/{y}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN");
					mapView.setTileProvider(mapProvider);

					String mbtFilePath = PreferenceManager.getDefaultSharedPreferences(ActCydania.this).getString("MBTILES_FILEPATH", "");
					if (!TextUtils.isEmpty(mbtFilePath)) {
						MBTileHandler.getInstance().initDB(mbtFilePath, ActCydania.this);
					}

					// Checked independently of the path, so an earlier initialization of the
					// shared handler still adds the MBTiles layer.
					if (MBTileHandler.getInstance().isInit()) {
						mapView.addMBTiles();
					}

					setBackgroundVisible();

					try {
						findViewById(R.id.MapFrameworkText).setVisibility(View.GONE);
						((TextView) findViewById(R.id.MapFrameworkText)).setText(mapView.getMap().getMapView().reportPlattform());



					} catch (Exception error) {
						error.printStackTrace();
					}

					// Modes 4 and 5 keep the current view instead of zooming to initial bounds.
					if (cydaniaMode != 4 && cydaniaMode != 5) {
						setInitBoundsAndZoom();

					} else {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// After a rotation the loaded objects are only redrawn; the flag
								// is reset so the next init loads again.
								if (isRotation) {
									initGeoObjectDrawerTask(false);

									isRotation = false;
								} else {
									initGeoObjectLoaderTask();
								}
							}
						});

					}


					mapView.getMap().setScaleEnabled(true);

				}

				@Override
				public void onMyMarkerPosUpdate(final Coordinate point, String markerId) {
					// Marker 1 moved: the distance line runs from the new point to marker 2.
					// Marker 2 moved: from marker 1 to the new point.
					if (markerId.equals("MYPOSID")) {
						mapView.setMyLocationMarkerPos(point);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateLocationFragment(point.toLocation());
							}
						});

					} else if (markerId.equals("TMPMARKER1ID")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.drawDistanceLine(point, mapView.getToMarkerPos(), mapView.getZoomLevel());
								showDistanceInfo();
							}
						});
					} else if (markerId.equals("TMPMARKER2ID")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.drawDistanceLine(mapView.getFromMarkerPos(), point, mapView.getZoomLevel());
								showDistanceInfo();
							}
						});
					}

				}

				@Override
				public void onMapLongClicked(Coordinate location) {

				}
			};


			mapView.setMap(bridgeMapView.getMap(), mapEventListener, this);
		}
	}

	/**
	 * shows the select dialog for map and location settings
	 */
	private void showMapSettingsDialog() {
		GeoObjectDialogs.GeoSettingsDialog dialog = GeoObjectDialogs.GeoSettingsDialog.newInstance(cydaniaMode, GeoDataHandler.getInstance().isLocationTrimbleReceiving(), GeoDataHandler.getInstance().isLocationNMEAReceiving(), GeoDataHandler.getInstance().isLocationManagerReceiving(), GeoDataHandler.getInstance().isLocationPPMReceiving(), new GeoObjectDialogs.GeoSettingsListener() {

			@Override
			public void onMapProviderChanged(String mapProvider, String providerId) {
				mapView.setTileProvider(mapProvider);
				PreferenceHelper.saveString(ActCydania.this, "MAP_TILEPROVIDER", mapProvider);
				PreferenceHelper.saveString(ActCydania.this, "MAP_TILEPROVIDER_STRING", providerId);
			}

			@Override
			public void onTransparencyChanged() {
				setBackgroundVisible();
			}

			@Override
			public void onRefreshGPSLocation(Location location) {
				if (isValidLocation(location)) {
					setMyMapPosition(GeoDataHandler.getInstance().getGpsPointFromLocation());
				}
			}

			@Override
			public void onLocationSourceChanged() {
				// The current location source is stopped first; the location manager is restarted
				// only if its setting is on.
				disableMyLocation();
				if (MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", ActCydania.this)) {
					startGpsPositionRequest();
				}
			}


			@Override
			public void onMBTilesAction(boolean showMbtilesLayer) {
				if (showMbtilesLayer) {
					mapView.addMBTiles();
				} else {
					mapView.clearLayer("mbtilesLayer");
				}
			}

			@Override
			public void onMBTilesDownload(String overlayUrl) {
				// The file is named after the current date and time, to the second.
				String fileName = (android.text.format.DateFormat.format("dd-MM-yyyy-hh:mm:ss", new java.util.Date())) + ".mbtiles";
				mbtileFileDownload(fileName, overlayUrl);
			}

			@Override
			public void onMBTilesImport() {
				importMbtileFile();
			}

			@Override
			public void onWakeLockStatusChanged(boolean isActive) {
				setWakeLockMode(isActive, true);
			}

			@Override
			public void onDistanceLabelChanged(boolean isVisible) {
				if (isVisible) {
					lastSelectedObject = null;
					handleCurrentObjectClick(false);
				} else {
					clearSegmentsDistanceLineLables();
				}
			}

			@Override
			public void showDescriptionDialog(DescriptionDialog dlg) {
				showDialogFragment(dlg, "setting_info_description_dialog");
			}
		});
		showDialogFragment(dialog, "geosettings");
	}

	private GeoObjectView lastSelectedObject;

	/**
	 * applies the selected measurement unit to the map scale and the location bar
	 */
	public void updateMapUnitScale() {
		UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
		mapView.getMap().setScaleImperial(currentUnit == UnitHelper.Unit.Imperial);
		locationFragment.updateMeasurementUnit(currentUnit);
		// The scale bar is re-enabled only while the location info view is hidden.
		if (!locationFragment.isInfoViewVisible()) {
			mapView.getMap().setScaleEnabled(true);
		}
	}

	private void updateZoomLevelBadge() {
		// Posted to the UI thread because it is also called from map callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mapView != null) {
					try {

						((TextView) findViewById(R.id.tvMapZoom)).setText("Zoom: " + String.valueOf((int) mapView.getZoomLevel()));
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * initiate the project object loader task without recalculation
	 */
	private void initGeoObjectLoaderTask() {
		initGeoObjectLoaderTask(false);
	}

}
