/*
 * Shows the live position status bar and its expandable detail panel, filling a cached set of
 * labels from an Android Location or from a manually entered Coordinate. updateView is the main
 * path: it formats coordinates, speed, satellites, accuracy and fix data from the Location and its
 * extras Bundle, projects the position through calculatePosition, and then adds tilt or device
 * details depending on the provider name. updateViewWithGeopoint fills the same labels for a
 * manual point, and updateBatteryLevel and updateSignalLevel change single labels on their own.
 * Every label field is assigned in onCreateView (lblSignal through StonexViewHolder), so the
 * update methods need the view to exist; updateView and updateViewWithGeopoint return early when
 * it does not.
 */
package cydania.g360.cydania.view;

import android.app.Fragment;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltMessages;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationStatusBarFragment extends Fragment {
    /**
     * Mean Earth radius in meters, used by haversineError to turn a central angle into an arc
     * length.
     */
    private final static double EARTH_RADIUS = 6371000;
    /**
     * All formatters use US symbols, so the decimal separator is a point in every device language;
     * latitude and longitude keep eight decimals, for example 48.123456789 becomes "48.12345679".
     */
    private static final DecimalFormat latlongFormat = new DecimalFormat("#0.00000000", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat defaultFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat tiltFormat = new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat angleFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    private TextView lblLatitude;
    private TextView lblLongitude;
    private TextView lblProvider;
    private TextView lblX;
    private TextView lblY;
    private TextView lblSpeed;
    private TextView lblSpeedName;
    private TextView lblSatellites;
    private TextView lblAltitude;
    private TextView lblAltitudeStatusBar;
    private TextView lblSignal;
    private TextView lblHeightAcc;
    private TextView lblAccuracy;
    private TextView lblAccuracyAddi;
    private TextView lblBattery;
    private TextView lblTime;
    /**
     * Groups the tilt, offset and orientation labels that are shown only for some providers; its
     * constructor also assigns the outer lblSignal field.
     */
    private StonexViewHolder sViewHolder;
    private LinearLayout statusBar;
    private LinearLayout infoView;
    private ImageView iconBluetooth;
    private LocationStatusBarClickListener clickListener;
    private View vRoot;
    /**
     * When true, updateView and updateBatteryLevel hide the bluetooth icon and battery label
     * whatever the connection state is.
     */
    private boolean isTrimble = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps clickListener and isTrimble across configuration changes,
        // while onCreateView still runs again and rebinds all label fields to the new view.
        setRetainInstance(true);
    }

    /**
     * The listener is told about the new panel state after every tap on the bar; it may be null,
     * and the click handler checks for that.
     */
    public void setClickListener(LocationStatusBarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setIsTrimble(boolean isTrimble){
        this.isTrimble = isTrimble;
    }

    /**
     * Walks the view tree depth first and sets the size on every TextView it reaches; views that
     * are neither TextView nor ViewGroup are skipped.
     */
    private void setTextViewTextSize(View view, float size){
        if (view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) view;
            int viewCount = viewGroup.getChildCount();
            for(int i = 0; i< viewCount; i++){
                View viewChild = viewGroup.getChildAt(i);
                if(viewChild instanceof TextView){
                    ((TextView)viewChild).setTextSize(size);
                }else if(viewChild instanceof ViewGroup){
                    setTextViewTextSize(viewChild, size);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, and each label is looked
        // up once here so later updates do not search the tree again.
        View view = inflater.inflate(R.layout.location_status_bar, container, false);
        vRoot = view;
        lblLatitude = (TextView) view.findViewById(R.id.TVSBLatValue);
        lblLongitude = (TextView) view.findViewById(R.id.TVSBLonValue);
        lblX = (TextView) view.findViewById(R.id.TVSBXValue);
        lblY = (TextView) view.findViewById(R.id.TVSBYValue);
        lblSpeed = (TextView) view.findViewById(R.id.TVSBSpeedValue);
        lblSpeedName = (TextView) view.findViewById(R.id.TVSBSpeed);
        lblSatellites = (TextView) view.findViewById(R.id.TVSBSatellitesValue);
        lblAltitude = (TextView) view.findViewById(R.id.TVSBAltitudeValue);
        lblAltitudeStatusBar= (TextView) view.findViewById(R.id.TVSBHeightAccStatusBar);

        lblAccuracy = (TextView) view.findViewById(R.id.TVSBAccuracy);
        lblAccuracyAddi = (TextView) view.findViewById(R.id.TVSBAccuracyAddi);
        lblTime = (TextView) view.findViewById(R.id.TVSBTime);
        lblHeightAcc = (TextView) view.findViewById(R.id.TVSBHeightAccValue);
        lblProvider = (TextView) view.findViewById(R.id.TVSBProvider);

        // Must run before any call to updateSignalLevel or updateView's ppm10xx branch, because
        // lblSignal is only assigned inside this constructor.
        sViewHolder = new StonexViewHolder(view);


        iconBluetooth = (ImageView) view.findViewById(R.id.IVSBBluetooth);
        lblBattery = (TextView) view.findViewById(R.id.TVSBBattery);
        statusBar = (LinearLayout) view.findViewById(R.id.statusBar);
        infoView  = (LinearLayout) view.findViewById(R.id.LLSBInfoContainer);

        // Must come after lblSpeedName is found, because setCustomStrings ends by calling
        // updateMeasurementUnit, which writes to that label.
        setCustomStrings(view);
        // same text size across all languages
        setTextViewTextSize(view, 18);
        // A tap anywhere on the bar toggles the detail panel between GONE and VISIBLE and then
        // passes the new state to the listener (true means expanded).
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(infoView.getVisibility()==View.GONE) {
                    infoView.setVisibility(View.VISIBLE);
                }else{
                    infoView.setVisibility(View.GONE);
                }if(clickListener!=null){clickListener.onLocationStatusBarClicked(infoView.getVisibility()== View.VISIBLE);}
            }
        });
        // The grid label is shown only when the project names a geoid grid file, also has a grid
        // file name, and that geoid file exists in the public Downloads folder; a missing current
        // project throws and leaves the label hidden.
        boolean isGridFileDownloaded=false;
        try{
        if(GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName()!=null){
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString()+"/"+
                    GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName());
            if(GeoDataHandler.getInstance().getCurrentProjectView().getGridFileName()!=null) {
                if (file.exists()) isGridFileDownloaded = true;
            }
        }
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        TextView TVGridView =view.findViewById(R.id.TVGrid);
        TVGridView.setVisibility(isGridFileDownloaded?View.VISIBLE:View.GONE);
        // Same pattern for the SpotPrime label: if there is no current project the exception
        // leaves guard false and the label hidden.
        boolean guard = false;
        try{
            guard=GeoDataHandler.getInstance().getCurrentProjectView().getSpotPrime();

        }catch (NullPointerException e){
            e.printStackTrace();

        }
        TextView TVSpotPrime = view.findViewById(R.id.TVSpotprime);

        TVSpotPrime.setVisibility(guard?View.VISIBLE:View.GONE);

        return view;
    }


    /*
    strings have to be set into status bar widget
     */
    private void setCustomStrings(View view){
        ((TextView)view.findViewById(R.id.TVSBAltitude)).setText("H");
        ((TextView)view.findViewById(R.id.TVSBHeightAcc)).setText(ActMoment.getCustomString(getActivity(), R.string.zdeviation));

        ((TextView)view.findViewById(R.id.TVSBSatellites)).setText(ActMoment.getCustomString(getActivity(), R.string.satellites));

        ((TextView)view.findViewById(R.id.TVSBLat)).setText(ActMoment.getCustomString(getActivity(), R.string.LAT_SHORT));

        ((TextView)view.findViewById(R.id.TVSBLon)).setText(ActMoment.getCustomString(getActivity(), R.string.LONG_SHORT));

        ((TextView)view.findViewById(R.id.TVSBOrientation)).setText(ActMoment.getCustomString(getActivity(), R.string.STONEX_ORIENTATION));

        ((TextView)view.findViewById(R.id.TVSBSignal)).setText(ActMoment.getCustomString(getActivity(), R.string.STONEX_SIGNALLEVEL));

        ((TextView)view.findViewById(R.id.TVSTILTSTATUS)).setText(ActMoment.getCustomString(getActivity(), R.string.STONEX_TILT_STATUS));

        updateMeasurementUnit(UnitHelper.getCurrentSetUnit(getActivity()));
    }

    /**
     * With a null location every value label is reset to "-" and the detail sections are hidden;
     * the bluetooth icon is updated in both cases.
     */
    public void updateView(Location location){
        if(getView() == null){
            return;
        }
        if(statusBar!=null){
           statusBar.setVisibility(View.VISIBLE);
        }

        // -1 marks "no height accuracy", and the labels below test for values above -1.
        double hAcc = -1;

        if (location != null) {
            UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(getView().getContext());
            lblLatitude.setText(latlongFormat.format(location.getLatitude()));
            lblLongitude.setText(latlongFormat.format(location.getLongitude()));

            // Speed from Location is in meters per second, so multiplying by 3.6 gives kilometers
            // per hour before unit conversion; 5 m/s becomes 18.00, which is parsed back to 18.0.
            // Without speed, -1 makes setLblSpeed show "-".
            double speed = location.hasSpeed() ? Double.valueOf(defaultFormat.format(
                    UnitHelper.ensureUnitsLarge(location.getSpeed() * 3.6, currentUnit)).replace(',', '.')) : -1;
            setLblSpeed(speed, currentUnit);

            NTRIP.FIX_QUALITY fixType = NTRIP.FIX_QUALITY.INVALID;
            Bundle bundle = location.getExtras();
            if(bundle!=null) {
                // The satellite count, fix quality, height accuracy, diffAge, name and tilt values
                // all come from Bundle extras that the device layer puts on the Location.
                int satelliteCount = bundle.getInt("satellites", 0);
                // A reported count of 31 is shown as "-", the same as zero.
                if(satelliteCount == 31) satelliteCount = 0;
                lblSatellites.setText(satelliteCount != 0 ? String.valueOf(satelliteCount) : "-");
                // The "quality" extra is used directly as the ordinal of FIX_QUALITY, so when the
                // key is missing it picks the constant at index 0.
                fixType = NTRIP.FIX_QUALITY.values()[bundle.getInt("quality", 0)];
                hAcc = bundle.getDouble("heightAcc", -1);
            }else{
                lblSatellites.setText("-");
                lblHeightAcc.setText("-");
            }

            if (location.hasAccuracy()) {

                String acc = "";
                // Accuracy below one meter is shown in the small unit: 0.4567 m rounds to 0.46,
                // times 100 gives 46, and that is converted and rounded to two decimals with the
                // short unit label.
                if (location.getAccuracy() < 1) {
                    acc = round(UnitHelper.ensureUnitsSmall((int)(round(location.getAccuracy(),2)*100), currentUnit)
                        ,2) + UnitHelper.lengthUnitShort(currentUnit);
                } else {
                    // From one meter up the value is converted with the normal length unit and two
                    // decimals, for example "1.25" plus the long unit label.
                    acc = defaultFormat
                            .format(UnitHelper.ensureUnits(location.getAccuracy(), currentUnit))
                            + UnitHelper.lengthUnit(currentUnit);
                }

                lblAccuracy.setText(String.format("\u00B1%s", acc));

                lblHeightAcc.setText(hAcc > -1 ? defaultFormat.format(hAcc) : "-");
                // diffAge is rounded to one decimal: 3.456 becomes round(34.56) = 35, then 3.5;
                // when the key or the Bundle is missing the result is -1.0.
                double diffAge = bundle != null ? (double) Math.round(bundle.getDouble("diffAge", -1)*10) / 10 : -1;

                // The fix text and correction age appear only when a fix type other than INVALID
                // was decoded, for example "RTK_FIXED - 1.2s" style output built from the enum
                // name.
                if(fixType != NTRIP.FIX_QUALITY.INVALID){
                    lblAccuracyAddi.setText(String.format("%s - ", fixType) + diffAge + "s");
                    lblAccuracyAddi.setVisibility(View.VISIBLE);
                }else{
                    lblAccuracyAddi.setVisibility(View.GONE);
                }
                // Colors the accuracy label from the preference and project thresholds, which
                // setAccuracyBackGround compares in centimeters.
                setAccuracyBackGround(location);
            }
            else {
                lblAccuracy.setBackground(null);
                lblAccuracy.setText("-");
                lblHeightAcc.setText(hAcc > -1 ? defaultFormat.format(hAcc) : "-");
            }
            // Fills X, Y and height labels; the height status bar label is also updated from here.
            calculatePosition(location, currentUnit);

            // The height accuracy label and its caption are shown or hidden together, based on
            // whether the value text is "-".
            if(lblHeightAcc.getText().toString().equals("-")) {
                lblHeightAcc.setVisibility(View.GONE);
                getView().findViewById(R.id.TVSBHeightAcc).setVisibility(View.GONE);
            }else{
                lblHeightAcc.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.TVSBHeightAcc).setVisibility(View.VISIBLE);
            }

            // The "name" extra wins; otherwise a provider equal to "ppm10xx" in any case is shown
            // as lowercase "ppm10xx", and any other provider name is uppercased.
            lblProvider.setText(bundle != null && bundle.getString("name")!= null ? bundle.getString("name") : location.getProvider().equalsIgnoreCase("ppm10xx") ? "ppm10xx" : location.getProvider().toUpperCase());

            // The tilt and offset sections start hidden on every update, and only the provider
            // branches below make them visible again.
            sViewHolder.lblAngle.setVisibility(View.GONE);
            sViewHolder.dXdYContainer.setVisibility(View.GONE);
            sViewHolder.orientationContainer.setVisibility(View.GONE);

            // The tilt details apply only when the provider name matches the STONEX device type
            // and the extras carry a "tiltData" parcel.
            if (location.getProvider().equalsIgnoreCase(AbstractBluetoothGeoDevice.Type.STONEX.name())) {
                if(bundle!=null) {
                    if(bundle.containsKey("tiltData")) {
                        TiltData tiltData = bundle.getParcelable("tiltData");
                        if (tiltData == null) {
                            // Returning here also skips the ppm10xx branch, the time label and the
                            // bluetooth icon update for this call.
                            return;
                        }

                        // Latitude and longitude then show the antenna position followed by the
                        // ground point in parentheses, both with eight decimals.
                        lblLatitude.setText(latlongFormat.format(location.getLatitude()) + " (" + latlongFormat.format(tiltData.getGndLat()) + ")");
                        lblLongitude.setText(latlongFormat.format(location.getLongitude()) + " (" + latlongFormat.format(tiltData.getGndLon()) + ")");


                        Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
                        double tiltAngle = tiltData.getTiltAngle();
                        // With no connected device, the maximum tilt is 0, so setAngleBackGround
                        // colors any angle of 0 or more as orange or red.
                        double maxTiltAngle = stonex != null ? stonex.getMaxTiltLevel() : 0;
                        setAngleBackGround(tiltAngle, maxTiltAngle);
                        calculateDistanceError(tiltData.getGndLatStdDev(), tiltData.getGndLonStdDev(), tiltData.getGndHeightStdDev());
                        sViewHolder.lblAngle.setText(tiltFormat.format(tiltAngle) + "°");
                        sViewHolder.lblTiltStatus.setText("OK");
                        // On a not-OK status the angle turns red and the "OK" text is replaced by
                        // the localized messages for each flag, joined by commas; flags with no
                        // match here add nothing, and an empty list gives an empty label.
                        if(tiltData.getTiltStatus() == TiltStatus.STATUS_NOT_OK){
                            sViewHolder.lblAngle.setBackgroundResource(R.drawable.bg_red_round);
                            List<String> tiltStatusList = new ArrayList<>();
                            for(TiltMessages status : tiltData.TiltStatusInfo){
                                if(status == TiltMessages.SHAKE){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_NEED_SHAKING));
                                }
                                if(status == TiltMessages.INACCURATE){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_TILT_INACURATE));
                                }
                                if(status == TiltMessages.TILT_REJECT){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_TILT_ANGLE_TOO_HIGH));
                                }
                                if(status == TiltMessages.GNSS_REJECT){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_GNSS_INACCURATE));
                                }
                                if(status == TiltMessages.NEED_MOVING){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_NEED_MOVING));
                                }
                                if(status == TiltMessages.GNSS_LOST){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_GNSS_LOST));
                                }
                                if(status == TiltMessages.ACC_OVER_RANGE){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_MOVING_TOO_FAST));
                                }
                                if(status == TiltMessages.MAG_ENV_CHANGE){
                                    tiltStatusList.add(ActMoment.getCustomString(getActivity(),
                                            R.string.TILT_USED_FOR_CALIBRATIONS));
                                }
                            }
                            String tiltStatusText = String.join(",", tiltStatusList);
                            sViewHolder.lblTiltStatus.setText(tiltStatusText);
                        }
                        sViewHolder.lblAngle.setVisibility(View.VISIBLE);

                        // The offsets are multiplied by 100 before the small-unit conversion, so a
                        // dx of 0.015 becomes "1.50" plus the short unit.
                        sViewHolder.lbldX.setText(defaultFormat.format(UnitHelper.ensureUnitsSmall(tiltData.getDx()*100, currentUnit))+" "+ UnitHelper.lengthUnitShort(currentUnit));
                        sViewHolder.lbldY.setText(defaultFormat.format(UnitHelper.ensureUnitsSmall(tiltData.getDy()*100, currentUnit))+" "+ UnitHelper.lengthUnitShort(currentUnit));
                        sViewHolder.lbldZ.setText(defaultFormat.format(UnitHelper.ensureUnitsSmall(tiltData.getDz()*100, currentUnit))+" "+ UnitHelper.lengthUnitShort(currentUnit));
                        sViewHolder.orientationContainer.setVisibility(View.VISIBLE);
                        // The orientation is shown as an absolute value with its compass sector
                        // from getDirectionText, for example -100 shows "100.00°" with the sector
                        // for 260 degrees.
                        sViewHolder.lblOrientation.setText(" " + defaultFormat.format(Math.abs(tiltData.getTiltOrientation())) + "° (" + getDirectionText(tiltData.getTiltOrientation()) + ")");
                        sViewHolder.dXdYContainer.setVisibility(View.VISIBLE);

                    }
                }
            }

            // For providers starting with "ppm10xx" the detail rows are reused for device state:
            // tilt status, NTRIP and RTCM state, connection state, power supply and battery, with
            // the captions renamed to match.
            if(location.getProvider().startsWith("ppm10xx")) {
                sViewHolder.dXdYContainer.setVisibility(View.VISIBLE);
                sViewHolder.orientationContainer.setVisibility(View.VISIBLE);
                //hier Statustext in lblTiltStatus anzeigen (Anzeige of ein 'hackhakerl'+ Farbcodiert )
                String strTiltStatusValue = bundle.getString("tiltStatus");
                boolean bTiltActive = bundle.getBoolean("tiltActive");
                String strTiltStatusText = strTiltStatusValue + " " + (bTiltActive ? "\u2713" : "\u2717");
                android.text.SpannableString ColorTiltStatusText = new android.text.SpannableString(strTiltStatusText);
                // The span covers exactly one character, the check or cross mark that follows the
                // status text and a space; for "FIXED ✓" it covers index 6 to 7.
                ColorTiltStatusText.setSpan(new ForegroundColorSpan(bTiltActive ? Color.GREEN : Color.RED), strTiltStatusValue.length()+1, strTiltStatusValue.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sViewHolder.lblTiltStatus.setText(ColorTiltStatusText);
                sViewHolder.lbldX.setText("");
                //hier Statustext für RTK-Kanal gefärbt anzeigen ('hackhakerl'+ Farbcodiert )
                boolean bNtripConnected = bundle.getBoolean("ntripConnected");
                boolean bRtcmProcessing= bundle.getBoolean("rtcmProcessing");
                String strNtripText = "NTRIP " + (bNtripConnected ? "\u2713" : "\u2717");
                android.text.SpannableString ColorNtripText = new android.text.SpannableString(strNtripText);
                // In "NTRIP ✓" the mark sits at index 6, and in "RTCM ✓" below at index 5, so each
                // span colors only the mark green or red.
                ColorNtripText.setSpan(new ForegroundColorSpan(bNtripConnected ? Color.GREEN : Color.RED), 6, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                String strRtcmText = "RTCM " + (bRtcmProcessing ? "\u2713" : "\u2717");
                android.text.SpannableString ColorRtcmText = new android.text.SpannableString(strRtcmText);
                ColorRtcmText.setSpan(new ForegroundColorSpan(bRtcmProcessing ? Color.GREEN : Color.RED), 5, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                android.text.SpannableStringBuilder RtkText = new android.text.SpannableStringBuilder();
                RtkText.append(ColorNtripText);
                RtkText.append(" | ");
                RtkText.append(ColorRtcmText);
                sViewHolder.lbldY.setText(RtkText);
                //hier RTK Connection-state anzeigen
                String conState = bundle.getString("Connection");
                sViewHolder.lbldZ.setText(conState);
                //Anzeige des Signal States ersetzen durch BatteryLevel
                sViewHolder.lblOrientation.setText(" " + bundle.getString("powerSupply"));
                // The battery capacity arrives as a byte extra and is shown both in the signal row
                // and in the battery label with a percent sign.
                int battery = bundle.getByte("batteryCapacity");
                lblSignal.setText(" " + battery+"%");
                bundle.getByte("batteryCapacity");
                lblBattery.setVisibility(View.VISIBLE);
                lblBattery.setText(battery+"%");
                // Caption changes are wrapped so that a failed lookup or string fetch is logged
                // and the value labels set above stay in place.
                try {
                    ((TextView) vRoot.findViewById(R.id.TVSBOrientation)).setText(ActMoment.getCustomString(getActivity(), R.string.POWERSUPPLY));
                    ((TextView) vRoot.findViewById(R.id.TVSBSignal)).setText(ActMoment.getCustomString(getActivity(), R.string.POWERLEVEL));
                    ((TextView) vRoot.findViewById(R.id.TVSBDZ)).setText(ActMoment.getCustomString(getActivity(), R.string.GPS_INPUT_TYPE));
                    ((TextView) vRoot.findViewById(R.id.TVSBDY)).setText(ActMoment.getCustomString(getActivity(), R.string.GPS_RTK_STATUS));
                    ((TextView) vRoot.findViewById(R.id.TVSBDX)).setText("");
                }catch(Exception ex){
                    Log.e("Error: ", ex.getMessage());
                }
            }

            // The time label shows the moment of this update in the device locale, not a time
            // taken from the Location.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            lblTime.setText(df.format(System.currentTimeMillis()));


        }else{
            // With no location the values go back to "-" and all detail sections are hidden, but
            // the X/Y container and status bar keep their current visibility.
            lblAccuracy.setBackground(null);
            lblAccuracy.setText("-");
            lblTime.setText("-");
            lblSatellites.setText("-");
            lblProvider.setText("-");
            lblLatitude.setText("-");
            lblLongitude.setText("-");
            lblX.setText("-");
            lblY.setText("-");
            lblAltitude.setText("-");
            lblAltitudeStatusBar.setText("-");
            lblSpeed.setText("-");
            sViewHolder.lblAngle.setVisibility(View.GONE);
            sViewHolder.orientationContainer.setVisibility(View.GONE);
            sViewHolder.dXdYContainer.setVisibility(View.GONE);
            lblAccuracyAddi.setVisibility(View.GONE);
            lblHeightAcc.setVisibility(View.GONE);
            getView().findViewById(R.id.TVSBHeightAcc).setVisibility(View.GONE);
        }


        // For a non-isTrimble setup the bluetooth icon follows the connection state on every call,
        // including calls with a null location.
        boolean connected = BluetoothDataHandler.getInstance().isDeviceConnected();
        if(isTrimble){
            iconBluetooth.setVisibility(View.GONE);
            lblBattery.setVisibility(View.GONE);
        }else{
            iconBluetooth.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the panel toggled by the bar's click handler; it requires onCreateView to have run,
     * because infoView is assigned there.
     */
    public boolean isInfoViewVisible(){
        return infoView.getVisibility()== View.VISIBLE;
    }

    /**
     * The text is written first with the unit and then replaced by "-" for negative speeds; a
     * green or red background appears only when the GNSS_SPEED_CHECK preference is on and the
     * speed limit is not zero.
     */
    private void setLblSpeed(double speed, UnitHelper.Unit unit) {
        lblSpeed.setText(speed + " " + UnitHelper.speedUnit(unit));
        double speedLimit = GeoDataHandler.getCurrentSpeedLimit(getActivity());
        // Negative speed is the "unknown" marker from updateView; with a limit of 30, a speed of
        // 30 is green and 30.5 is red.
        if (speed < 0) {
            lblSpeed.setText("-");
            lblSpeed.setBackgroundResource(R.drawable.bg_transparent);
        } else if (PreferenceHelper.getBoolean(getActivity().getApplicationContext(), "GNSS_SPEED_CHECK") && speedLimit != 0.0) {
            if (speed <= speedLimit) {
                lblSpeed.setBackgroundResource(R.drawable.bg_green_round);
            } else {
                lblSpeed.setBackgroundResource(R.drawable.bg_red_round);
            }
        }else{
            lblSpeed.setBackgroundResource(R.drawable.bg_transparent);
        }
    }

    /**
     * Squares each standard deviation and passes the results to haversineError, so inputs of 0.02,
     * 0.03 and 0.05 become 0.0004, 0.0009 and 0.0025.
     */
    public static double calculateDistanceError(double latError, double lonError, double heightError) {
        double latVar = Math.pow(latError, 2);
        double lonVar = Math.pow(lonError, 2);
        double heightVar = Math.pow(heightError, 2);
        return haversineError(latVar, lonVar, heightVar);
    }
    /**
     * Treats the first two values as angle deltas in degrees, computes the haversine central angle
     * c, turns it into an arc length EARTH_RADIUS * c in meters, and combines that with heightVar
     * as the root of a sum of squares.
     */
    private static double haversineError(double latVar, double lonVar, double heightVar) {
        double a = Math.pow(Math.sin(Math.toRadians(latVar/2)), 2) +
                Math.cos(Math.toRadians(latVar)) * Math.cos(Math.toRadians(latVar)) *
                        Math.pow(Math.sin(Math.toRadians(lonVar/2)), 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle for a between 0 and 1; all
        // zero inputs give a = 0, c = 0 and a result of 0.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return Math.sqrt(Math.pow(EARTH_RADIUS * c, 2) + heightVar);
    }

    /**
     * Without a project EPSG code, the X/Y row is hidden and height comes straight from the
     * Location altitude; with one, the position is projected and the projected Z replaces the
     * height.
     */
    private void calculatePosition(Location location, UnitHelper.Unit currentUnit){
        String strX = "";
        String strY = "";
        // Computed before projection so the height still shows if the projection throws; in that
        // case X and Y stay empty strings.
        String strH = location.hasAltitude()? defaultFormat.format(UnitHelper.ensureUnits(location.getAltitude(), currentUnit)) : "";
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null) {
            getView().findViewById(R.id.LLSBXYMain).setVisibility(View.VISIBLE);
            try {
                Coordinate coordinate;

                    // Missing altitude is passed as 0 to the projection, but the final height
                    // still becomes "-" because hasAltitude is checked again at the end.
                    coordinate = Projection.Transformation(
                            GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null ? GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString() : null,
                            location.getLatitude(), location.getLongitude(), location.hasAltitude()?location.getAltitude():0);
                strX = defaultFormat.format(coordinate.X);

                strY = defaultFormat.format(coordinate.Y);

                // Antenna height is subtracted only when altitude is present, the projected Z is
                // non-zero and the antenna height setting is enabled; Z 312.40 with a 1.80 antenna
                // gives 310.60.
                if(location.hasAltitude() && coordinate.Z !=0 &&
                        GeoDataHandler.isAntennaHeightEnabled(getActivity())){
                    float antennaHeight = GeoDataHandler.getCurrentAntennaHeight(getActivity());
                    // subtract the antenna height
                    coordinate.Z -=antennaHeight;

                }

                strH = defaultFormat.format(UnitHelper.ensureUnits(coordinate.Z, currentUnit));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getView().findViewById(R.id.LLSBXYMain).setVisibility(View.GONE);
        }
        // The unit label is appended only when altitude is present, and the same string goes to
        // both the detail label and the status bar height label.
        strH = location.hasAltitude() ? strH + UnitHelper.lengthUnit(currentUnit)  : "-";
        lblAltitude.setText(strH);
        updateStatusBarZCoordinate(strH);
        lblX.setText(strX);
        lblY.setText(strY);
    }
    /**
     * Called once from setCustomStrings when the view is built; the caption changes only when this
     * is called again with a new unit.
     */
    public void updateMeasurementUnit(UnitHelper.Unit unit){
        if(unit == UnitHelper.Unit.Imperial){
            lblSpeedName.setText(R.string.GEO_SPEED_SHORT_IMPERIAL);
        }else{
            lblSpeedName.setText(R.string.GEO_SPEED_SHORT);
        }
    }
    /**
     * Brings the angle into the range 0 to 360, then maps it to eight 45 degree sectors centered
     * on the compass points, so 725 becomes 5 and reads north, and -30 becomes 330 and reads
     * north-west.
     */
    public String getDirectionText(double direction) {
        while (direction < 0) {
            direction += 360; // Normalize to handle negative angles
        }
        while (direction >= 360) {
            direction -= 360; // Normalize to handle angles beyond 360
        }

        // North wraps around 0, covering from 337.5 up to 360 and from 0 to below 22.5.
        if (direction >= -22.5 && direction < 22.5 || direction >= 337.5) {
            return ActMoment.getCustomString(getActivity(),
                    R.string.GEO_NORTH);
        } else if (direction >= 22.5 && direction < 67.5) {
            return ActMoment.getCustomString(getActivity(),
                    R.string.GEO_NORTH_EAST);
        } else if (direction >= 67.5 && direction < 112.5) {
            return ActMoment.getCustomString(getActivity(),
                    R.string.GEO_EAST);
    } else if (direction >= 112.5 && direction < 157.5) {
        return ActMoment.getCustomString(getActivity(),
                R.string.GEO_SOUTH_EAST);
    } else if (direction >= 157.5 && direction < 202.5) {
        return ActMoment.getCustomString(getActivity(),
                R.string.GEO_SOUTH);
    } else if (direction >= 202.5 && direction < 247.5) {
        return ActMoment.getCustomString(getActivity(),
                R.string.GEO_SOUTH_WEST);
    } else if (direction >= 247.5 && direction < 292.5 || direction >= -112.5 && direction < -67.5) {
        return ActMoment.getCustomString(getActivity(),
                R.string.GEO_WEST);
    } else if (direction >= 292.5 && direction < 337.5 || direction >= -67.5 && direction < -22.5) {
        return ActMoment.getCustomString(getActivity(),
                R.string.GEO_NORTH_WEST);
    } else {
        return "";
    }
}
    /**
     * The band from maxTiltLevel - 5 to maxTiltLevel is orange; with a maximum of 15, 8 is green,
     * 12 is orange and 16 is red. Negative angles match no branch and keep the previous
     * background.
     */
    private void setAngleBackGround(double tiltAngle, double maxTiltLevel) {
        if (tiltAngle >= 0 && tiltAngle < maxTiltLevel - 5) {
            sViewHolder.lblAngle.setBackgroundResource(R.drawable.bg_green_round);
        } else if (tiltAngle >= maxTiltLevel - 5 && tiltAngle <= maxTiltLevel) {
            sViewHolder.lblAngle.setBackgroundResource(R.drawable.bg_orange_round);
        } else if (tiltAngle > maxTiltLevel) {
            sViewHolder.lblAngle.setBackgroundResource(R.drawable.bg_red_round);
        }
    }
    /**
     * Both thresholds are in centimeters and default to 100; positive values from the current
     * project's type replace the warning and lock preferences.
     */
    private void setAccuracyBackGround(Location location) {
        float blockerSettingInCM = PreferenceHelper.getInt(getActivity(),
                "GEO_ACCURACY_CENTIMETER_BLOCKER", 100);
        float warningSettingInCM = PreferenceHelper.getInt(getActivity(),
                "GEO_ACCURACY_CENTIMETER", 100);
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning() > 0){
            warningSettingInCM = GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning();
        }
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock() > 0){
            blockerSettingInCM = (int) GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock();
        }
        // Location accuracy is in meters, so it is multiplied by 100 for the comparison: 0.8 m is
        // 80 cm, which is green with both thresholds at 100 and orange with a warning of 50.
        if(blockerSettingInCM< location.getAccuracy()*100){
            lblAccuracy.setBackgroundResource(R.drawable.bg_red_round);
        }else if (warningSettingInCM < location.getAccuracy()*100) {
            lblAccuracy.setBackgroundResource(R.drawable.bg_orange_round);
        }else{
            lblAccuracy.setBackgroundResource(R.drawable.bg_green_round);
        }
    }

    /**
     * Uses half-up rounding on the exact binary value of the double, so 0.125 rounds to 0.13 at
     * scale 2.
     */
    private double round(double value, int scale) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Binds the detail views once per inflated layout; onCreateView creates a new holder each time
     * the view is rebuilt.
     */
    private class StonexViewHolder {
        private TextView lblAngle, lbldX, lbldY, lbldZ, lblOrientation, lblTiltStatus;
        private LinearLayout orientationContainer;
        private LinearLayout dXdYContainer;

        public StonexViewHolder(View view) {
            lbldX = (TextView) view.findViewById(R.id.TVSBDXValue);
            lbldY = (TextView) view.findViewById(R.id.TVSBDYValue);
            lbldZ = (TextView) view.findViewById(R.id.TVSBDZValue);
            orientationContainer = (LinearLayout) view.findViewById(R.id.LLSBOrientationMain);
            lblAngle = (TextView) view.findViewById(R.id.TVSBAngle);
            lblTiltStatus = (TextView) view.findViewById(R.id.TVSTILTSTATUSValue);
            lblOrientation = (TextView) view.findViewById(R.id.TVSBOrientationValue);
            dXdYContainer = (LinearLayout) view.findViewById(R.id.LLSBStonexDivMain);
            // lblSignal belongs to the outer fragment but is bound here, so it shares the holder's
            // lifetime.
            lblSignal = (TextView) view.findViewById(R.id.TVSBSignalValue);
        }
    }

    /**
     * The status bar height label appears only when the GEO_Z_COORDINATE setting is on, and shows
     * "H " before the height text; when the setting is off the label is hidden.
     */
    private void updateStatusBarZCoordinate(String strH){
        if (MomentApp.getBooleanSetting(
                "GEO_Z_COORDINATE",getActivity())){

            if(strH!=null) {
                String StrH = "H "
                        + strH;
                lblAltitudeStatusBar.setText(StrH);
                lblAltitudeStatusBar.setVisibility(View.VISIBLE);
            }else{
                lblAltitudeStatusBar.setText("-");
            }

        }else{
            lblAltitudeStatusBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the labels from a manually entered point, where Y is the latitude and X the longitude;
     * a null coordinate makes the bar invisible and collapses the panel until the next non-null
     * update.
     */
    public void updateViewWithGeopoint(Coordinate coordinate){
        if(getView() == null){
            return;
        }
        if(coordinate != null) {
            UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(getActivity());
            if(statusBar!=null){
                // Only an INVISIBLE bar is made visible here, so a bar in any other state keeps
                // its current visibility.
                if(statusBar.getVisibility()== View.INVISIBLE) {
                    statusBar.setVisibility(View.VISIBLE);
                }
            }
            lblLatitude.setText(latlongFormat.format(coordinate.Y));
            lblLongitude.setText(latlongFormat.format(coordinate.X));

            // The coordinate is turned into a Location so the same projection and height logic as
            // live positions applies; the height labels it sets are then replaced with the
            // coordinate's own Z below.
            calculatePosition(coordinate.toLocation(), currentUnit);

            lblSpeed.setBackgroundResource(R.drawable.bg_transparent);
            lblSpeed.setText("-");
            lblAccuracy.setText("-");

            // The manual height uses the eight decimal format, for example 312.4 becomes
            // "312.40000000" plus the unit label.
            String altitude = latlongFormat.format(UnitHelper.ensureUnits(coordinate.Z, currentUnit)) + UnitHelper.lengthUnit(currentUnit);

            lblAltitude.setText(altitude);
            updateStatusBarZCoordinate(altitude);
            lblSatellites.setText("-");
            lblProvider.setText(ActMoment.getCustomString(getActivity(),R.string.DH_InputManual));
            // The time comes from the Controller clock rather than from the system clock that
            // updateView uses.
            Date time = new Date(Controller.get().clock_getCurrentTimeMillis());
            SimpleDateFormat dateTime = new SimpleDateFormat("HH:mm:ss");
            lblTime.setText(dateTime.format(time.getTime()));
        }else{
            statusBar.setVisibility(View.INVISIBLE);
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * A value of "none" hides the label; a value with "|" shows two levels, so "80|" becomes "80%
     * | N/a" and "|55" becomes "N/a | 55%".
     */
    public void updateBatteryLevel(String devLevel){
        if(isTrimble){
            lblBattery.setVisibility(View.GONE);
        }else {
            lblBattery.setVisibility(devLevel.equals("none") ? View.GONE : View.VISIBLE);
            if (devLevel.contains("|")) {
                String str1 = devLevel.substring(0, devLevel.indexOf("|"));
                String str2 = devLevel.substring(devLevel.indexOf("|") + 1);
                str1 = str1.isEmpty() ? "N/a" : str1 + "%";
                str2 = str2.isEmpty() ? "N/a" : str2 + "%";
                lblBattery.setText(new StringBuilder(str1).append(" | ").append(str2));

            } else {
                lblBattery.setText(devLevel + "%");
            }
        }
    }

    /**
     * An empty string hides the label, and any other value is shown with a leading space.
     */
    public void updateSignalLevel(String sigLevel){
        lblSignal.setVisibility(!"".equals(sigLevel)? View.VISIBLE : View.GONE);
        lblSignal.setText(" "+sigLevel);
    }



}
