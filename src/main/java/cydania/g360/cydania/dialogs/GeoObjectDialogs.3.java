package cydania.g360.cydania.dialogs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.value.Item;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MBTileHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.MbtileFileDialog;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler.ItemListPickerDialog;
import cydania.g360.gui.dialog.PickerDialogHandler.OnListElementsPickedListener;
import cydania.g360.gui.dialog.PickerDialogHandler.OnTextPickedListener;
import cydania.g360.gui.dialog.PickerDialogHandler.PlusMinusPickerDialog;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class GeoObjectDialogs {
	public static class GeoSettingsDialog extends MomentDialogFragment {
		private TextView autoRecDistanceText;
		private GeoSettingsListener listener;
		private TextView maxTiltAngleText;
		private View mbTilesView;
		private TextView providerText;
		private boolean locationTrimbleReceiving = false;
		private boolean locationManagerReceiving = false;
		private boolean locationNMEAReceiving = false;
		private boolean locationPpmReceiving = false;
		SettingsObject objectItemTrimble = null;
		SettingsObject objectItemNMEA = null;
		SettingsObject objectItemPpm = null;
		SettingsObject objectItemLocationManager = null;
		TextView objectItemNoLocationSource = null;

		/**
		 * Stores the latest receiving state of each source and refreshes the icons right away.
		 */
		public void updateLocationSourceStatus(boolean trimble, boolean nmea, boolean lm, boolean ppm){
			locationTrimbleReceiving = trimble;
			locationNMEAReceiving = nmea;
			locationManagerReceiving = lm;
			locationPpmReceiving = ppm;
			updateLocationIconStatus();
		}

		/**
		 * Icons change only once the location-manager, NMEA and Trimble rows exist; before that
		 * only the "no source" notice is updated. A higher-priority source that is active and
		 * receiving turns lower ones to the no-data icon: Trimble over NMEA, and Trimble or NMEA
		 * over the location manager.
		 */
		private void updateLocationIconStatus() {
			if(objectItemLocationManager!=null && objectItemNMEA!=null && objectItemTrimble!=null) {
				boolean locmManagerActive = MomentApp.getBooleanSetting(
						"LOCATION_LOCATIONMANAGER", getActivity());
				boolean nmeaActive = MomentApp.getBooleanSetting("LOCATION_NMEA", getActivity());
				boolean trimbleActive = MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", getActivity());
				boolean ppmActive = MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", getActivity());

				boolean trimbleReceiving = trimbleActive && locationTrimbleReceiving;
				boolean trimbleOrNmeaReceiving = (trimbleActive && locationTrimbleReceiving) || (nmeaActive && locationNMEAReceiving);


				objectItemTrimble.leftImage.setImageResource(getLocationImage(trimbleActive, locationTrimbleReceiving, false));
				objectItemPpm.leftImage.setImageResource(getLocationImage(ppmActive, locationPpmReceiving, false));
				// Passing trimbleReceiving means NMEA shows no-data while Trimble is active and
				// receiving, even if NMEA data arrives.
				objectItemNMEA.leftImage.setImageResource(getLocationImage(nmeaActive, locationNMEAReceiving, trimbleReceiving));
				objectItemLocationManager.leftImage.setImageResource(getLocationImage(locmManagerActive, locationManagerReceiving, trimbleOrNmeaReceiving));
			}
			// The notice depends only on the four settings being off, not on whether anything is
			// receiving.
			if(!MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_NMEA", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", getActivity())){
				objectItemNoLocationSource.setVisibility(View.VISIBLE);
			}
			else {
				objectItemNoLocationSource.setVisibility(View.GONE);
			}
		}

		/**
		 * Returns an empty string for any mode not listed; a null mode throws from the switch.
		 */
		private String getRecordingModeText(TiltRecordingMode recordingMode){
			String text = "";
			switch (recordingMode){
				case TILT_ONLY:
					text = getCustomString(R.string.STONEX_TILT_MODE_TILT_ONLY);
					break;
				case ASK_USER:
					text = getCustomString(R.string.STONEX_TILT_MODE_ASK_USER);
					break;
				case ALWAYS_RECORD:
					text = getCustomString(R.string.STONEX_TILT_MODE_ALWAYS_RECORD);
					break;
			}
			return text;
		}

		private void initMBTilesSettings(View view){
			final SettingsObject obj = new SettingsObject(view, getActivity());
			obj.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
			obj.mainText.setText(getCustomString(R.string.MBTILE_DB));
			obj.rightButton.setVisibility(View.VISIBLE);
			obj.rightButton.setImageResource(R.drawable.ic_download_white_36dp);
			obj.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MbtileFileDialog frg = MbtileFileDialog.newInstance(new MbtileFileDialog.DownloadFile() {
						@Override
						public void onFileDownload(String s) {
							listener.onMBTilesDownload(s);
						}

						@Override
						public void onFileImport() {
							listener.onMBTilesImport();
						}
					});
					((ActMoment)getActivity()).showDialogFragment(frg, "showFileDownloadDialog");
				}
			});
			obj.subText.setText(MBTileHandler.getInstance().isInit() ? MBTileHandler.getInstance().getFileName() : getCustomString(R.string.NOT_ACTIVE));

			if(MBTileHandler.getInstance().isInit()){
				obj.rightButton2.setVisibility(View.VISIBLE);
				obj.rightButton2.setImageResource(R.drawable.ic_close_circle_white_24dp);
				obj.rightButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final MBTileHandler mbHandler = MBTileHandler.getInstance();
						mbHandler.releaseDB(getActivity());
						listener.onMBTilesAction(false);
						// The row is rebuilt so its subtitle and close button match the released
						// state.
						initMBTilesSettings(mbTilesView);
					}
				});
			}
			else {
				obj.rightButton2.setVisibility(View.GONE);
			}
			// A click on the row opens the info dialog if a database is loaded, otherwise it
			// starts the file search.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MBTileHandler.getInstance().isInit()){
						showMBTilesInfoDialog();
					}
					else {
						performFileSearch();
					}
				}
			});
		}

		private void showMBTilesInfoDialog(){
			GeneralDialogs.JsonDialog dlg = GeneralDialogs.JsonDialog.getInstance(MBTileHandler.getInstance().getJsonConfig());
			dlg.setHeaderText(R.string.MBTILE_DB);
			((ActMoment)getActivity()).showDialogFragment(dlg, "mbtilesinfo", true);
		}

		private void initAntennaHeightButton(SettingsObject settingsObject){
			settingsObject.rightButton.setImageResource(R.drawable.ic_close_circle_white_36dp);
			settingsObject.rightButton.setVisibility(View.VISIBLE);
			// The tag carries the row's SettingsObject so the click handler can update the same
			// row.
			settingsObject.rightButton.setTag(settingsObject);
			settingsObject.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving -1 clears the height. The picker never stores a negative value, so -1
					// can't clash with a user entry.
					GeoDataHandler.saveCurrentAntennaHeight(-1, getActivity());
					SettingsObject obj = (SettingsObject)v.getTag();
					obj.rightButton.setVisibility(View.GONE);
					obj.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));
				}
			});
		}

		private void initSpeedLimitButton(SettingsObject settingsObject){
			settingsObject.rightButton.setImageResource(R.drawable.ic_close_circle_white_36dp);
			settingsObject.rightButton.setVisibility(View.VISIBLE);
			settingsObject.rightButton.setTag(settingsObject);
			settingsObject.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeoDataHandler.saveCurrentSpeedLimit(-1, getActivity());
					SettingsObject obj = (SettingsObject)v.getTag();
					obj.rightButton.setVisibility(View.GONE);
					obj.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));
				}
			});
		}

		private void showBaseMapDialog() {
			ItemListPickerDialog dlg = ItemListPickerDialog.newInstance(new OnListElementsPickedListener() {
				@Override
				public void OnListElementsPicked(List<Item> pickedItems) {
					if (pickedItems != null) {
						// Only the first item is used because the picker is single-select; a null
						// result means nothing is changed.
						Item item = pickedItems.get(0);
						listener.onMapProviderChanged(item.getiKey(), item.getiValue());
						providerText.setText(item.getiValue());
					}
				}

				@Override
				public void OnListDismissed() {
				}

				@Override
				public void OnComboBoxFilled(String filledItems) {
				}
			});
			MapTypes mapTypes = new MapTypes();
			List<Item> mapProvider = new ArrayList<Item>();

			// An empty or missing MAP_TYPES still splits to one empty key, so the length check
			// always passes. Keys that getMapTypeByKey does not know are skipped.
			String[] mapTypeVec = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("MAP_TYPES", "").split(",");
			if (mapTypeVec.length != 0) {
				for (String mapType : mapTypeVec) {
					Item item = mapTypes.getMapTypeByKey(mapType);
					if (item != null)
						mapProvider.add(item);
				}
			}

			// If no configured key matched, key "0" is offered so the picker is never empty.
			if(mapProvider.isEmpty()){
				mapProvider.add(mapTypes.getMapTypeByKey("0"));
			}
			dlg.setItems(mapProvider);
			dlg.setHeaderText(getCustomString(R.string.MAP_PROVIDERS));
			dlg.setHeaderIcon(R.drawable.ic_map_white_36dp);
			dlg.setMulti(false);
			dlg.setPreventSort(true);
			dlg.setQuickSelect(true);
			dlg.show(getActivity().getSupportFragmentManager(), "basemap");
		}

		private void showAntennaHeightDialog(final View settingsItem){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					// Unparsable text becomes 0. Imperial input is in feet and is stored in
					// meters. Negative results are ignored, so 0 is accepted.
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.footToMeter(value);
					}
					if(value >= 0) {
						GeoDataHandler.saveCurrentAntennaHeight((float) value, getActivity());
						Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
						// The height is read back from storage, so the connected Stonex gets the
						// stored value in meters.
						if(stonex != null) stonex.setAntennaHeight(GeoDataHandler.getCurrentAntennaHeight(getActivity()));
						// The row view is wrapped again so the clear button appears now that a
						// height is set.
						final SettingsObject settingsObject = new SettingsObject(settingsItem, getActivity());
						initAntennaHeightButton(settingsObject);
						settingsObject.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));
					}
				}
			});
			double currentHeight = UnitHelper.ensureUnits(GeoDataHandler.getCurrentAntennaHeight(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			// Locale.US keeps the dot as the decimal separator on every device, e.g. 1.5 shows as
			// "1.50" and not "1,50".
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			dlg.setNumPickers(3);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentHeight));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_myplace_enabled);
			dlg.show(getActivity().getSupportFragmentManager(), "antenna_height");
		}

		private void showSpeedLimitDialog(final View settingsItem){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.milesToKm(value);
					}
					if(value >= 0) {
						GeoDataHandler.saveCurrentSpeedLimit((float) value, getActivity());
						final SettingsObject settingsObject = new SettingsObject(settingsItem, getActivity());
						initSpeedLimitButton(settingsObject);
						settingsObject.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));
					}
				}
			});
			double currentSpeed = UnitHelper.ensureSpeedUnits(GeoDataHandler.getCurrentSpeedLimit(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			dlg.setNumPickers(4);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentSpeed));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_SPEED_LIMIT) + " (" + UnitHelper.speedUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_truck_white_36dp);
			dlg.show(getActivity().getSupportFragmentManager(), "speed_limit");
		}

		private void showAutoRecDistanceDialog(){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.footToMeter(value);
					}
					// Unlike antenna height and speed limit, this value is saved without a
					// non-negative check.
					GeoDataHandler.saveCurrentAutRecDistance((float) value, getActivity());
					autoRecDistanceText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));
				}
			});
			double currentDistance = UnitHelper.ensureUnits(GeoDataHandler.getCurrentAutoRecDistance(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			// Imperial gets one more picker. Metric values of 100 or more open as 99.99, e.g. a
			// stored 150 m shows 99.99.
			int pickers = 4;
			if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial){
				pickers = 5;
			}
			else {
				if(currentDistance >= 100){
					currentDistance = 99.99;
				}
			}
			dlg.setNumPickers(pickers);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentDistance));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_myplace_enabled);
			dlg.show(getActivity().getSupportFragmentManager(), "autorecdistance");
		}

		private void showMaxTiltAngleDialog(){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					GeoDataHandler.SetMaxTiltAngle((float) value, getActivity());
					maxTiltAngleText.setText(GeoDataHandler.getCurrentTiltAngleString(getActivity()));
				}
			});
			// If building the dialog throws, the stack trace is printed and no dialog is shown.
			try {
				double currentAngle = UnitHelper.ensureUnits(GeoDataHandler.getCurrentMaxTiltAngle(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
				DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
				dlg.setNumComma(2);
				dlg.setNumPickers(4);
				// The angle in the picker is limited to 5 to 60 degrees.
				dlg.setMinMax("5", "60");
				dlg.setType(2);
				dlg.setText(decimalFormat.format(currentAngle));
				dlg.setHeaderText(getCustomString(R.string.GEO_MAX_TILT_ANGLE) + " (°)");
				dlg.setHeaderIcon(R.drawable.momentspinnerstyle_btn_radio_on_focused_holo_light);
				dlg.show(getActivity().getSupportFragmentManager(), "maxtilANGLE");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Collects .mbtiles candidates from each external storage root, from its "mbtiles" and
		 * "download" folders (folder names in any case), and from the app's own files folder
		 * "mbtiles". The suffix check is case-sensitive.
		 */
		private void performFileSearch(){
			List<String> paths = FileHelper.listExternalStorages(getActivity());
			List<String> allPaths = new ArrayList<String>();
			for(String path : paths) {
				Log.i("FILE", " STORAGE: " + path);
				File file = new File(path);
				File[] storageFiles = file.listFiles();
				// unreadable storages are skipped
				if (storageFiles == null) {
					continue;
				}
				for (File f : storageFiles) {
					Log.i("FILE", f.getName());

					if(f.getName().toLowerCase().equals("mbtiles")) {
						for (File mbFile : f.listFiles()) {
							Log.i("FILE", "MBFOLDER: " + mbFile.getName());
							if (mbFile.getName().endsWith("mbtiles")) {
								allPaths.add(mbFile.getPath());
							}
						}
					}
					if(f.getName().toLowerCase().equals("download")) {
						for (File dfile : f.listFiles()) {
							Log.i("FILE", "DOWNLOADS FOLDER: " + dfile.getName());
							if (dfile.getName().endsWith("mbtiles")) {
								allPaths.add(dfile.getPath());
							}
						}
					}
					if (f.getName().endsWith("mbtiles")) {
						allPaths.add(f.getPath());
					}
				}
			}

			File file = new File(getActivity().getExternalFilesDir(null) + "/mbtiles");
			if(file.exists()) {
				for (File f : file.listFiles()) {
					if (f.getName().endsWith("mbtiles")) {
						allPaths.add(f.getPath());
					}
				}
			}

			Log.i("FILE", "MBTILES FOUND: " + allPaths.size());
			if(allPaths.size() > 0) {
				ItemListPickerDialog itD = ItemListPickerDialog.newInstance(new OnListElementsPickedListener() {
					@Override
					public void OnListElementsPicked(List<Item> pickedItems) {
						if(EntityHelper.listIsNullOrEmpty(pickedItems)) {
							Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_NO_PATH_SELECTED), Toast.LENGTH_SHORT).show();
						}
						else {
							// The chosen entry's name is used as the file path. The path is saved
							// only after initDB succeeds, so a failed import leaves the stored
							// path as it was.
							if(MBTileHandler.getInstance().initDB(pickedItems.get(0).getName(), getActivity())) {
								// commit() writes synchronously, so the path is stored before the
								// listener and the row refresh run.
								PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("MBTILES_FILEPATH", pickedItems.get(0).getName()).commit();
								listener.onMBTilesAction(true);
								Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_DB_IMPORTED), Toast.LENGTH_SHORT).show();
								initMBTilesSettings(mbTilesView);
							}
							else {
								Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_DB_IMPORT_FAILED), Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void OnListDismissed() {

					}

					@Override
					public void OnComboBoxFilled(String filledItems) {

					}
				});
				itD.setItemStrings(allPaths);
				itD.setHeaderText(getCustomString(R.string.MBTILE_DB));
				((ActMoment)getActivity()).showDialogFragment(itD, "mbtilelist", true);
			}
			else {
				Toast.makeText(getActivity(), "Cannot find any mbtile file", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Not receiving always gives the off icon, even for an active source. Receiving gives the
		 * on icon only when the source is active and no higher-priority source is receiving;
		 * otherwise it gives no-data.
		 */
		private int getLocationImage(boolean active, boolean receiving, boolean nmeaForTrimbleReceiving){
			if(receiving){
				if(active){
					if(!nmeaForTrimbleReceiving) {
						return R.drawable.ic_location_on_36;
					}
					return R.drawable.ic_location_no_data_36;
				}
				else {
					return R.drawable.ic_location_no_data_36;
				}
			}
			else {
				return R.drawable.ic_location_off_36;
			}
		}
	}
}
