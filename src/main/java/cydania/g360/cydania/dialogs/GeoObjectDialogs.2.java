package cydania.g360.cydania.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;

/**
 * This class holds all "special" sub dialogs of the cydania module.
 */
public abstract class GeoObjectDialogs {


    /**
     * Dialog for general cydania module settings. Includes settings for all needed preferences and
     * the location source and baselayer management.
     */
    public static class GeoSettingsDialog extends MomentDialogFragment {

        // notified about changed settings
        private GeoSettingsListener listener;

        /**
         * Compared with 1 in onCreateView to decide whether the distance circle row is shown.
         */
        private int cydaniaMode;
        private TextView maxTiltAngleText;
        private TextView autoRecDistanceText;
        private TextView tiltRecordingModeText;
        private TextView providerText;

        private View mbTilesView;

        // needed to be able to check if corresponding location sources avaliable
        SettingsObject objectItemTrimble = null;
        SettingsObject objectItemNMEA = null;
        SettingsObject objectItemPpm = null;
        SettingsObject objectItemLocationManager = null;
        TextView objectItemNoLocationSource = null;


        /**
         * Builds the whole settings list from the current preferences and device state on every
         * call. Rows for inactive devices or disabled features are left out rather than hidden, so
         * a change in those conditions shows only when the view is built again.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The header uses the shared dialog style with the settings title and icon.
            LinearLayout titleLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.Menu_Settings), R.drawable.ic_tune_white_36dp);

            ScrollView sv = new ScrollView(getActivity());

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.LEFT);
            layout.setBackgroundResource(R.color.White);
            layout.setPadding(5, 0, 5, 0);

            // MAP SETTINGS
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.Menu_Map), R.style.myTextViewStyleMainBold));

            // MAP PROVIDER
            View object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemProvider = new SettingsObject(object, getActivity());
            objectItemProvider.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
            objectItemProvider.mainText.setText(getCustomString(R.string.MAP_PROVIDERS));
            // label of the currently set provider
            String mapProvider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    "MAP_TILEPROVIDER_STRING", getCustomString(R.string.GEOMAP_STANDARD));

            // The stored provider label is shown, falling back to GEOMAP_STANDARD when
            // MAP_TILEPROVIDER_STRING is unset.
            objectItemProvider.subText.setText(mapProvider);

            // This is kept in a field so the provider label can be updated outside onCreateView.
            providerText = objectItemProvider.subText;

            object.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBaseMapDialog();
                }
            });

            layout.addView(object);

            // DISABLE BACKGROUND
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemTransparent = new SettingsObject(object, getActivity());
            objectItemTransparent.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
            objectItemTransparent.mainText.setText(getCustomString(R.string.CYDANIA_NO_BACKGROUND));
            // The checkbox gets the negation of initialState, which is itself the negated setting,
            // so the box shows the stored value. For example, a stored true gives initialState
            // false and a checked box.
            boolean initialState = !MomentApp.getBooleanSetting("GEO_BACK_TRANSP", getActivity());
            objectItemTransparent.subText.setVisibility(View.GONE);
            objectItemTransparent.checkBox.setVisibility(View.VISIBLE);
            objectItemTransparent.checkBox.setChecked(!initialState);
            objectItemTransparent.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // toggle the stored value
                    boolean enabled = MomentApp.getBooleanSetting("GEO_BACK_TRANSP", getActivity());
                    // This ignores isChecked and inverts the stored value. The box was initialised
                    // from the same key, so each click keeps the box and the stored value in step.
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_BACK_TRANSP", !enabled);

                    // refresh module map
                    listener.onTransparencyChanged();
                }
            });

            layout.addView(object);

            //===MBTiles-Settings - will only be displayed if activated
            if (PreferenceHelper.getBoolean(getActivity(), "MB_TILES_ACTIVATED")) {
                // Each row is inflated with a null root, so layout_ attributes on the row layout's
                // root are not applied. mbTilesView stays null when MB tiles are not activated.
                mbTilesView = inflater.inflate(R.layout.value_list_item, null, false);

                initMBTilesSettings(mbTilesView);
                layout.addView(mbTilesView);
            }


            // Connections
            layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), "Devices", R.style.myTextViewStyleMainBold));

            // device connections
            final View object3 = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectDeviceConnectivity = new SettingsObject(object3, getActivity());
            objectDeviceConnectivity.leftImage.setImageResource(R.drawable.ic_device_connectivity_blue);
            objectDeviceConnectivity.mainText.setText("Device connections");
            objectDeviceConnectivity.subText.setText("Set up device connections");

            object3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This acts only when the dialog is hosted by ActCydania. In any other
                    // activity the click does nothing.
                    if (getActivity() instanceof ActCydania) ((ActCydania) getActivity()).startDeviceConnectivityActivity();
                }
            });

            layout.addView(object3);

            View objectTerminal = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemTerminal = new SettingsObject(objectTerminal, getActivity());
            objectItemTerminal.leftImage.setImageResource(R.drawable.ic_clipboard_text_blue_36dp);
            objectItemTerminal.mainText.setText("Terminal");
            objectItemTerminal.subText.setText("Shows all incoming data");
            objectTerminal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The terminal can only be opened from ActCydania. In any other host the
                    // click is ignored.
                    if (getActivity() instanceof ActCydania)
                        ((ActCydania) getActivity()).deviceConnectivityShowTerminal();
                }
            });

            layout.addView(objectTerminal);


            // RECORDING SETTINGS (only for collector)
            if (GeoDataHandler.isCollector(getActivity())) {
                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_RECORDING_MODE),
                        R.style.myTextViewStyleMainBold));

                // Antenna HEIGHT OBJECTS
                object = inflater.inflate(R.layout.value_list_item, null, false);
                final SettingsObject finalObjectItemAntennaHeight = new SettingsObject(object, getActivity());
                finalObjectItemAntennaHeight.leftImage.setImageResource(R.drawable.ic_upload_blue_36dp);
                finalObjectItemAntennaHeight.mainText.setText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT));
                finalObjectItemAntennaHeight.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));

                // right button only when a local value is set
                if (PreferenceHelper.getFloat(getActivity(), "GEO_ANTENNA_HEIGHT_LOCAL", -1) >= 0) {
                    initAntennaHeightButton(finalObjectItemAntennaHeight);
                }
                else {
                    finalObjectItemAntennaHeight.rightButton.setVisibility(View.GONE);
                }

                object.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAntennaHeightDialog(v);
                    }
                });

                layout.addView(object);

                // Stays null unless GNSS_SPEED_CHECK is set. The unit handler checks for that.
                SettingsObject finalObjectItemSpeedLimit = null;
                // Speed limit object
                if (PreferenceHelper.getBoolean(getActivity(), "GNSS_SPEED_CHECK")) {
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    finalObjectItemSpeedLimit = new SettingsObject(object, getActivity());
                    finalObjectItemSpeedLimit.leftImage.setImageResource(R.drawable.ic_truck_blue_36dp);
                    finalObjectItemSpeedLimit.mainText.setText(getCustomString(R.string.CYDANIA_SPEED_LIMIT));
                    finalObjectItemSpeedLimit.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));

                    // right button only when a local value is set
                    if (PreferenceHelper.getFloat(getActivity(), "GEO_SPEED_LIMIT_LOCAL", -1) >= 0) {
                        initSpeedLimitButton(finalObjectItemSpeedLimit);
                    }
                    else {
                        finalObjectItemSpeedLimit.rightButton.setVisibility(View.GONE);
                    }

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showSpeedLimitDialog(v);
                        }
                    });

                    layout.addView(object);
                }

                // AutoRecording distance , ONLY IF SETTINGS COLLECTOR AUTO RECORDING
                SettingsObject finalObjectItemAutoRecording = null;
                // Both conditions must hold. A distance of 0 or less hides the row even when auto
                // recording is on, and autoRecDistanceText then stays null.
                if (GeoDataHandler.getCurrentAutoRecDistance(getActivity()) > 0 &&
                        PreferenceHelper.getBoolean(getActivity(), "COLLECTOR_AUTORECORDING")) {

                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    finalObjectItemAutoRecording = new SettingsObject(object, getActivity());
                    finalObjectItemAutoRecording.leftImage.setImageResource(R.drawable.ic_distance_point_blue_36dp);
                    finalObjectItemAutoRecording.mainText.setText(getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE));
                    finalObjectItemAutoRecording.subText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));

                    // This is kept in a field so the label can be reached outside onCreateView. It
                    // stays null when this row is not built.
                    autoRecDistanceText = finalObjectItemAutoRecording.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showAutoRecDistanceDialog();
                        }
                    });

                    layout.addView(object);
                }

                // only RTK Measures object
                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemRTKOnly = new SettingsObject(object, getActivity());
                objectItemRTKOnly.leftImage.setImageResource(R.drawable.ic_my_location_blue);
                objectItemRTKOnly.mainText.setText(getCustomString(R.string.GEO_RTK_ONLY));
                objectItemRTKOnly.subText.setVisibility(View.GONE);
                objectItemRTKOnly.checkBox.setVisibility(View.VISIBLE);
                // The box shows the local override when one is stored, else the module-wide
                // ONLY_RTK_MEASUREMENT setting.
                objectItemRTKOnly.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                        "ONLY_RTK_MEASUREMENT_LOCAL", MomentApp.getBooleanSetting(
                                "ONLY_RTK_MEASUREMENT", getActivity())));
                objectItemRTKOnly.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // toggle the locally stored value, falling back to the module setting
                        boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                "ONLY_RTK_MEASUREMENT_LOCAL", MomentApp.getBooleanSetting(
                                        "ONLY_RTK_MEASUREMENT", getActivity()));


                        // The first click writes the local key. From then on the local value takes
                        // precedence over ONLY_RTK_MEASUREMENT, so later changes to the module
                        // setting no longer show in this row.
                        PreferenceHelper.saveBoolean(getActivity(), "ONLY_RTK_MEASUREMENT_LOCAL", !preValue);

                    }
                });

                layout.addView(object);

                //stonex settings - will only be displayed for stonex-devices with tilt data
                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                // The null check must come first; the && short-circuits so hasTiltData is never
                // called on a missing device. These rows are decided once, from the device state
                // at the time the view is built.
                if (!(BluetoothDataHandler.getInstance().getStonex() == null) && BluetoothDataHandler.getInstance().getStonex().hasTiltData()) {
                    layout.addView(ViewHelpers.getSimpleTextView(getActivity(), AbstractBluetoothGeoDevice.Type.STONEX.getReadableName(), R.style.myTextViewStyleMainBold));
                    //tilt-data
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectTiltData = new SettingsObject(object, getActivity());
                    settingsObjectTiltData.leftImage.setImageResource(R.drawable.ic_pencil_blue_36dp);
                    settingsObjectTiltData.mainText.setText(getCustomString(R.string.STONEX_TILT_DATA));
                    settingsObjectTiltData.subText.setVisibility(View.GONE);
                    settingsObjectTiltData.checkBox.setVisibility(View.VISIBLE);
                    settingsObjectTiltData.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                            "TILT_DATA_ENABLED", false));
                    settingsObjectTiltData.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // toggle the stored value
                            boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                    "TILT_DATA_ENABLED", false);


                            PreferenceHelper.saveBoolean(getActivity(), "TILT_DATA_ENABLED", !preValue);
                            // The preference and the device flag get the same inverted value. The
                            // device is looked up again at click time, not captured from view
                            // creation.
                            BluetoothDataHandler.getInstance().getStonex().setCalculateTiltDataPosition(!preValue);

                        }
                    });

                    layout.addView(object);

                    //tilt-bubble
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectTiltBubble = new SettingsObject(object, getActivity());
                    settingsObjectTiltBubble.leftImage.setImageResource(R.drawable.ic_crosshairs_gps_blue_36dp);
                    settingsObjectTiltBubble.mainText.setText(getCustomString(R.string.STONEX_TILT_BUBBLE));
                    settingsObjectTiltBubble.subText.setVisibility(View.GONE);
                    settingsObjectTiltBubble.checkBox.setVisibility(View.VISIBLE);
                    settingsObjectTiltBubble.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                            "TILT_SHOW_BUBBLE", false));
                    settingsObjectTiltBubble.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // toggle the stored value
                            boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                    "TILT_SHOW_BUBBLE", false);


                            PreferenceHelper.saveBoolean(getActivity(), "TILT_SHOW_BUBBLE", !preValue);
                            // As with tilt data, the stored flag and the device display setting
                            // are set to the same inverted value.
                            BluetoothDataHandler.getInstance().getStonex().setTiltBubbleDisplay(!preValue);
                        }

                    });
                    layout.addView(object);

                    // tilt-angle
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectAngle = new SettingsObject(object, getActivity());
                    settingsObjectAngle.leftImage.setImageResource(R.drawable.momentspinnerstyle_btn_radio_on_focused_holo_light);
                    settingsObjectAngle.mainText.setText(getCustomString(R.string.STONEX_MAX_TILT_ANGLE));
                    settingsObjectAngle.subText.setText(GeoDataHandler.getCurrentTiltAngleString(getActivity()));

                    // This is kept in a field so the label can be reached outside onCreateView. It
                    // stays null when there is no Stonex device with tilt data.
                    maxTiltAngleText = settingsObjectAngle.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMaxTiltAngleDialog();
                        }
                    });

                    layout.addView(object);

                    //recording-mode
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    final SettingsObject objectRecordingMode = new SettingsObject(object, getActivity());
                    objectRecordingMode.leftImage.setImageResource(R.drawable.ic_star_blue_36dp);
                    objectRecordingMode.mainText.setText(getCustomString(R.string.STONEX_TILT_MODE));
                    objectRecordingMode.subText.setText(getRecordingModeText(BluetoothDataHandler.getInstance().getStonex().getTiltRecordingMode()));

                    // The click handler updates the label through this field rather than through
                    // objectRecordingMode.
                    tiltRecordingModeText = objectRecordingMode.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View unitItemView) {

                            // cycle to the next recording mode
                            TiltRecordingMode recordingMode = BluetoothDataHandler.getInstance().getStonex().getTiltRecordingMode();
                            // Cycles TILT_ONLY, then ASK_USER, then ALWAYS_RECORD, then back to
                            // TILT_ONLY. Any other mode goes through the default branch unchanged
                            // and is written back as it was.
                            switch (recordingMode) {
                                case TILT_ONLY:
                                    recordingMode = TiltRecordingMode.ASK_USER;
                                    break;
                                case ASK_USER:
                                    recordingMode = TiltRecordingMode.ALWAYS_RECORD;
                                    break;
                                case ALWAYS_RECORD:
                                    recordingMode = TiltRecordingMode.TILT_ONLY;
                                    break;
                                default:
                                    break;
                            }

                            String modeName = getRecordingModeText(recordingMode);

                            // The device gets the new mode before the label and the stored int are
                            // updated, so the device already holds the clicked mode when the
                            // preference is written.
                            BluetoothDataHandler.getInstance().getStonex().setTiltRecordingMode(recordingMode);

                            tiltRecordingModeText.setText(modeName);

                            // The mode is stored by its ordinal. Reordering or inserting
                            // TiltRecordingMode constants therefore changes which mode an already
                            // saved int maps back to.
                            PreferenceHelper.saveInt(getActivity(), "STONEX_TILT_RECORDING_MODE", recordingMode.ordinal());
                        }
                    });

                    layout.addView(object);
                    //stonex-settings end
                    layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                }

                // general settings including unit and module commons settings
                layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.MODULE_GENERAL), R.style.myTextViewStyleMainBold));


                // UNITS object
                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemUnit = new SettingsObject(object, getActivity());
                objectItemUnit.leftImage.setImageResource(R.drawable.ic_distance);
                objectItemUnit.mainText.setText(getCustomString(R.string.CYDANIA_UNIT_LENGTH));
                objectItemUnit.subText.setText(UnitHelper.getCurrentSetUnit(getActivity()).toString());
                // These are copied into final locals so the anonymous listener below can capture
                // them. finalObjectItemSpeedLimit and finalObjectItemAutoRecording are assigned
                // twice, so Java would not let the listener capture them directly.
                final SettingsObject finalObjectItemAntennaHeight2 = finalObjectItemAntennaHeight;
                final SettingsObject finalObjectItemSpeedLimit2 = finalObjectItemSpeedLimit;
                final SettingsObject finalObjectItemAutoRecording2 = finalObjectItemAutoRecording;
                object.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View unitItemView) {
                        // get next unit and store it

                        int unit = UnitHelper.getNextUnitId(getActivity());
                        // The unit is saved before the summaries are rebuilt, because
                        // getCurrentSetUnit and the GeoDataHandler string getters below read the
                        // stored unit. Reversing the order would show the previous unit.
                        PreferenceHelper.saveInt(getActivity(), "UNITS_LOCAL", unit);

                        // update summary
                        SettingsObject objectItemUnit = new SettingsObject(unitItemView, getActivity());
                        String unitText = UnitHelper.getCurrentSetUnit(getActivity()) == UnitHelper.Unit.Metric ?
                                getCustomString(R.string.UNIT_METRIC) : getCustomString(R.string.UNIT_IMPERIAL);
                        objectItemUnit.subText.setText(unitText);

                        // update entries where units are used
                        if (finalObjectItemAntennaHeight2 != null)
                            finalObjectItemAntennaHeight2.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));

                        if (finalObjectItemSpeedLimit2 != null)
                            finalObjectItemSpeedLimit2.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));

                        if (finalObjectItemAutoRecording2 != null)
                            finalObjectItemAutoRecording2.subText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));

                        // The map scale is refreshed only when hosted by ActCydania. The stored
                        // unit has already changed either way.
                        if (getActivity() instanceof ActCydania)
                            ((ActCydania) getActivity()).updateMapUnitScale();

                    }
                });

                layout.addView(object);

                // Big Button view for cydania option
                View objectOptionButton = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemOptionButton = new SettingsObject(objectOptionButton, getActivity());
                objectItemOptionButton.leftImage.setImageResource(R.drawable.ic_arrow_up_bold_circle_blue_36dp);
                objectItemOptionButton.mainText.setText(getCustomString(R.string.CYDANIA_LARGE_OPTION_BUTTON));
                objectItemOptionButton.subText.setText(getCustomString(R.string.CYDANIA_LARGE_OPTION_BUTTON_DESCRIPTION));
                objectItemOptionButton.checkBox.setVisibility(View.VISIBLE);
                objectItemOptionButton.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                        "LARGE_OPTION_BUTTON", false));

                objectItemOptionButton.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // save option
                        PreferenceHelper.saveBoolean(getActivity(), "LARGE_OPTION_BUTTON", isChecked);
                    }
                });

                layout.addView(objectOptionButton);

                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
            }

            // Location sources: ppm, trimble tmm, nmea, location manager
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.GPS_GNSS_SOURCE), R.style.myTextViewStyleMainBold));

            // ppm Commander
            if (BluetoothDataHandler.getInstance().isPpmActive()) {

                object = inflater.inflate(R.layout.value_list_item, null, false);
                // This field is assigned only while ppm is active. Otherwise it stays null, as
                // does objectItemTrimble when Trimble is not active.
                objectItemPpm = new SettingsObject(object, getActivity());
                objectItemPpm.mainText.setText("ppm Commander");
                objectItemPpm.subText.setVisibility(View.GONE);
                objectItemPpm.checkBox.setVisibility(View.VISIBLE);
                objectItemPpm.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "LOCATION_PPM_COMMANDER", true));

                objectItemPpm.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The preference is saved before the listener callbacks, so anything
                        // reading LOCATION_PPM_COMMANDER during them sees the new value. The icon
                        // status is updated last.
                        PreferenceHelper.saveBoolean(getActivity(), "LOCATION_PPM_COMMANDER", isChecked);

                        listener.onLocationSourceChanged();
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                        updateLocationIconStatus();
                    }
                });

                layout.addView(object);
            }

            // Trimble Mobile Manager TMM
            if (BluetoothDataHandler.getInstance().isTrimbleActive()) {
                object = inflater.inflate(R.layout.value_list_item, null, false);
                objectItemTrimble = new SettingsObject(object, getActivity());
                objectItemTrimble.mainText.setText("Trimble Mobile Manager");
                objectItemTrimble.subText.setVisibility(View.GONE);
                objectItemTrimble.checkBox.setVisibility(View.VISIBLE);
                objectItemTrimble.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "LOCATION_TRIMBLE_TMM", true));

                objectItemTrimble.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The order is the same as for ppm: save, notify the source change,
                        // refresh the position, then update the icon status.
                        PreferenceHelper.saveBoolean(getActivity(), "LOCATION_TRIMBLE_TMM", isChecked);

                        listener.onLocationSourceChanged();
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                        updateLocationIconStatus();
                    }
                });

                layout.addView(object);
            }

            // NMEA Streaming source
            object = inflater.inflate(R.layout.value_list_item, null, false);
            // The NMEA and location manager rows are always built, so unlike the ppm and Trimble
            // fields these two are never null after onCreateView.
            objectItemNMEA = new SettingsObject(object, getActivity());
            objectItemNMEA.mainText.setText("NMEA Bluetooth device");
            objectItemNMEA.subText.setVisibility(View.GONE);
            objectItemNMEA.checkBox.setVisibility(View.VISIBLE);
            // first initalization
            objectItemNMEA.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "LOCATION_NMEA", true));

            objectItemNMEA.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "LOCATION_NMEA", isChecked);

                    listener.onLocationSourceChanged();
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                    updateLocationIconStatus();
                }
            });

            layout.addView(object);

            // mock location, gps, network, location manager
            object = inflater.inflate(R.layout.value_list_item, null, false);
            objectItemLocationManager = new SettingsObject(object, getActivity());
            objectItemLocationManager.mainText.setText("Network, GPS, Mock location");
            objectItemLocationManager.subText.setVisibility(View.GONE);
            objectItemLocationManager.checkBox.setVisibility(View.VISIBLE);
            // first initalization
            objectItemLocationManager.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "LOCATION_LOCATIONMANAGER", true));

            objectItemLocationManager.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "LOCATION_LOCATIONMANAGER", isChecked);

                    // notify listener
                    listener.onLocationSourceChanged();
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                    updateLocationIconStatus();
                }
            });

            layout.addView(object);

            objectItemNoLocationSource = ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.NO_ACTIVE_LOCATION_SOURCE),
                    R.style.myTextViewStyleInfoBold);
            layout.addView(objectItemNoLocationSource);

            // This is called only after every source row and the no-source label have been
            // assigned. Calling it earlier would run while those fields are still null.
            updateLocationIconStatus();

            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.DEVSTATGPS), R.style.myTextViewStyleMainBold));

            // The row appears only when cydaniaMode is 1 and the accuracy distance is greater
            // than 0. A missing preference reads as 0 and hides the row.
            if (cydaniaMode == 1 &&
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                            "GEO_INSPECTION_DISTANCE_ACCURACY", 0) > 0) {

                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemDistanceCircle = new SettingsObject(object, getActivity());
                objectItemDistanceCircle.leftImage.setVisibility(View.GONE);
                objectItemDistanceCircle.mainText.setText(getCustomString(R.string.GEO_DISTANCE_CIRCLE));
                objectItemDistanceCircle.subText.setVisibility(View.GONE);
                objectItemDistanceCircle.checkBox.setVisibility(View.VISIBLE);
                objectItemDistanceCircle.checkBox.setChecked(MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", getActivity()));
                objectItemDistanceCircle.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // This inverts the stored value instead of using isChecked, then redraws
                        // the position so the circle follows the new value.
                        boolean enabled = MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", getActivity());
                        PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_CIRCLE", !enabled);

                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                    }
                });

                layout.addView(object);
            }

            // show own position
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject omShowOwnPositionTrans = new SettingsObject(object, getActivity());
            omShowOwnPositionTrans.leftImage.setVisibility(View.GONE);
            omShowOwnPositionTrans.mainText.setText(getCustomString(R.string.GEO_SHOW_MYPOS));
            omShowOwnPositionTrans.subText.setVisibility(View.GONE);
            omShowOwnPositionTrans.checkBox.setVisibility(View.VISIBLE);
            omShowOwnPositionTrans.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_GPS_SHOW_OWN", true));
            omShowOwnPositionTrans.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    boolean enabled = MomentApp.getBooleanSetting("GEO_GPS_SHOW_OWN", getActivity());
                    // This inverts the stored value rather than using isChecked, then redraws the
                    // position.
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_GPS_SHOW_OWN", !enabled);

                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                }
            });
            // the own position item is not added to the layout

            // GPS LOCATION ACCURACY CIRCLE
            // accuracy circle
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemGPSAccuracyCircle = new SettingsObject(object, getActivity());
            objectItemGPSAccuracyCircle.leftImage.setVisibility(View.GONE);
            objectItemGPSAccuracyCircle.mainText.setText(getCustomString(R.string.GEO_GPS_ACCURACY_CIRLCE));
            objectItemGPSAccuracyCircle.subText.setVisibility(View.GONE);
            objectItemGPSAccuracyCircle.checkBox.setVisibility(View.VISIBLE);
            objectItemGPSAccuracyCircle.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_DISTANCE_CIRCLE", true));

            objectItemGPSAccuracyCircle.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // This row shares the GEO_DISTANCE_CIRCLE key with the distance circle row
                    // above, so both checkboxes write one value. This one saves isChecked directly
                    // and treats an unset key as true.
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_CIRCLE", isChecked);
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                }
            });

            layout.addView(object);

            // GPS LOCATION ACCURACY DISTANCE LABELS
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemGPSAccuracyDistanceLabel = new SettingsObject(object, getActivity());
            objectItemGPSAccuracyDistanceLabel.leftImage.setVisibility(View.GONE);
            objectItemGPSAccuracyDistanceLabel.mainText.setText(getCustomString(R.string.GEO_GPS_DISTANCE_LABEL));
            objectItemGPSAccuracyDistanceLabel.subText.setVisibility(View.GONE);
            objectItemGPSAccuracyDistanceLabel.checkBox.setVisibility(View.VISIBLE);
            objectItemGPSAccuracyDistanceLabel.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_DISTANCE_LABEL", false));
            objectItemGPSAccuracyDistanceLabel.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_LABEL", isChecked);
                    // The new state is passed to the listener directly instead of being read back
                    // from preferences.
                    listener.onDistanceLabelChanged(isChecked);
                }
            });

            layout.addView(object);

            // GPS Z Coordinate
            if (PreferenceHelper.getBoolean(getActivity(), "COLLECTOR_ZCOORDINATE_DISPLAY")) {

                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemZCoordinate = new SettingsObject(object, getActivity());
                objectItemZCoordinate.leftImage.setVisibility(View.GONE);
                objectItemZCoordinate.mainText.setText(getCustomString(R.string.GEO_Z_COORDINATE));
                objectItemZCoordinate.subText.setVisibility(View.GONE);
                objectItemZCoordinate.checkBox.setVisibility(View.VISIBLE);
                objectItemZCoordinate.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "GEO_Z_COORDINATE", true));
                objectItemZCoordinate.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The new state is saved before the position refresh, so the redraw can
                        // read it.
                        PreferenceHelper.saveBoolean(getActivity(), "GEO_Z_COORDINATE",
                                isChecked);
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                    }
                });

                layout.addView(object);
            }
            // Only the settings list goes into the ScrollView. The header and the back button are
            // passed to the dialog layout separately.
            sv.addView(layout);

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), R.string.Menu_Back, R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every row saves its change immediately, so closing needs no separate commit
                    // step.
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), titleLayout, buttons, sv, false);
        }
    }

}
