/*
 * Shows a pressure measurement: live, start, min, max and barometer values, run status, remaining
 * time, and a done marker per measurement type. The host ActMeasurement receives the toggle button
 * click and drives the screen through the public methods: startManualMeasurement locks the mode
 * and interval spinners, updateViews and updateTimeLabel refresh readings, resetValues unlocks
 * everything. Finished results are kept in a map from measurement type name to value. On view
 * creation that map is reloaded from the stored form Value identified by vOid, as JSON, and the
 * done markers are set from its keys. The view holders exist only after onCreateView, so the
 * public update methods need the view to have been created.
 */
package cydania.g360.cydania.measurement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import cydania.g360.R;
import cydania.g360.activities.ActMeasurement;
import cydania.g360.data.value.Value;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementFragment extends Fragment {

    public TextHolder holder;
    public SpinnerHolder spinners;
    private UUID vOid;
    private Map<String, String> results;

    private Button toggleMeasurementBtn;

    public MeasurementFragment() {

    }

    /**
     * The id is both set directly and stored in the arguments Bundle, so onCreate can recover it
     * after the system recreates the fragment without this factory.
     */
    public static MeasurementFragment newInstance(UUID vOid) {

        MeasurementFragment fragment = new MeasurementFragment();
        fragment.setVOid(vOid);
        Bundle args = new Bundle();
        args.putSerializable("vOid", vOid);
        fragment.setArguments(args);
        return fragment;
    }

    private void setVOid(UUID oid){

        this.vOid = oid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("vOid")) {
            vOid = (UUID) getArguments().getSerializable("vOid");
        }

        // Starts empty so getResults and newMeasurement work even when no stored value exists;
        // checkAndUpdateValue may replace it.
        results = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View measurementView = inflater.inflate(R.layout.gas_measurement_fragment, container, false);

        instantiateViewElements(measurementView);

        initializeView();

        // Mode positions 0 to 2 use the gas interval list; the interval spinner is enabled only
        // for 1 and 2. Position 3 swaps in the installation interval list and always enables it.
        // The selection is reset to 0 because the list has just been replaced.
        spinners.mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i != 3) {
                    spinners.setInterval(getResources().getStringArray(R.array.gas_measuring_intervals));
                    spinners.interval.setEnabled((i==1 || i==2));
                } else {
                    spinners.setInterval(getResources().getStringArray(R.array.installing_measuring_intervals));
                    spinners.interval.setEnabled(true);
                }
                spinners.interval.setSelection(0, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        toggleMeasurementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((ActMeasurement) getActivity()).onButtonClicked(view);
            }
        });


        return measurementView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the holders that updateMeasurementsDone writes to already
        // exist.
        checkAndUpdateValue();
    }

    private void checkAndUpdateValue() {
        if (vOid != null) {
            Value value = FormDataHandler.getInstance().getCurrentFormInfo().getValueById(vOid);
            if (value != null) {
                try {
                    if (!isJSONValid(value.getValue())) {
                        // Stored text that is neither a JSON object nor an array is overwritten
                        // with "{}" on the form Value itself, so it parses as an empty map.
                        value.setValue("{}");
                    }
                    results = new Gson().fromJson(value.getValue(), new HashMap<String, String>().getClass());
                    // Every key must be a TYPE constant name; an unknown key makes valueOf throw,
                    // the catch logs it, and the remaining keys get no done marker.
                    for(String typKey: results.keySet()) {
                        updateMeasurementsDone(S4600ST_BlueLine.TYPE.valueOf(typKey), true);
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }
    }

    private boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats as zero-padded mm:ss, e.g. 125 gives "02:05". Minutes are not capped, so 6000 gives
     * "100:00".
     */
    private String convertSecToMinAndSec(long totalSeconds) {

        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        String min = (minutes < 10 ? "0" : "") + (minutes);
        String sec = (seconds < 10 ? "0" : "") + (seconds);

        return String.format("%s:%s", min, sec);
    }

    public void updateViews(MeasurementResult result) {

        // The first incoming reading re-enables the toggle button.
        if(!toggleMeasurementBtn.isEnabled())
            toggleMeasurementBtn.setEnabled(true);

        setDeviceName(result.getDevice());

        holder.current.setText(String.format(getString(R.string.pressure_current), result.getCurrentVal() + " mbar"));
        holder.max.setText(String.format(getString(R.string.pressure_max), result.getMaxVal() + " mbar"));
        holder.min.setText(String.format(getString(R.string.pressure_min), result.getMinVal() + " mbar"));
        holder.barometer.setText(String.format(getString(R.string.pressure_barometer), result.getBarometer() + " hPa"));
    }

    private void initializeView() {

        holder.device.setText(String.format(getString(R.string.bluetooth_status_label), "-"));
        holder.status.setText(String.format(getString(R.string.measuring_status_label),
                getString(R.string.measurement_status_stopped)));
        holder.timeLeft.setText(String.format(getString(R.string.measuring_time_left_label), "-"));

        holder.status.setTextAppearance(getActivity(),R.style.myTextViewStyleLargeDark);
        holder.timeLeft.setTextAppearance(getActivity(), R.style.myTextViewStyleLargeDark);
        holder.stateContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        resetMeasurementValues();
    }

    private void resetMeasurementValues() {

        holder.start.setText(String.format(getString(R.string.pressure_start),"-"));
        holder.current.setText(String.format(getString(R.string.pressure_current),"-"));
        holder.min.setText(String.format(getString(R.string.pressure_min),"-"));
        holder.max.setText(String.format(getString(R.string.pressure_max),"-"));
        holder.barometer.setText(String.format(getString(R.string.pressure_barometer),"-"));
    }

    /**
     * DENSITY and DENSITY_EXISTING share the densityDone marker, so either one marks it; types not
     * listed change nothing.
     */
    public void updateMeasurementsDone(S4600ST_BlueLine.TYPE type, boolean done) {
        switch (type) {
            case STRENGTH:
                holder.strengthDone.setCompoundDrawablesWithIntrinsicBounds(
                        (done ? R.drawable.i22_done_green : R.drawable.ic_close_circle_grey_24dp), 0, 0, 0);
                holder.strengthDone.setCompoundDrawablePadding(5);
                break;
            case DENSITY:
                holder.densityDone.setCompoundDrawablesWithIntrinsicBounds(
                        (done ? R.drawable.i22_done_green : R.drawable.ic_close_circle_grey_24dp), 0, 0, 0);
                holder.densityDone.setCompoundDrawablePadding(5);
                break;
            case DENSITY_EXISTING:
                holder.densityDone.setCompoundDrawablesWithIntrinsicBounds(
                        (done ? R.drawable.i22_done_green : R.drawable.ic_close_circle_grey_24dp), 0, 0, 0);
                holder.densityDone.setCompoundDrawablePadding(5);
                break;
            case INDOOR_INSTALLATION:
                holder.meterDone.setCompoundDrawablesWithIntrinsicBounds(
                        (done ? R.drawable.i22_done_green : R.drawable.ic_close_circle_grey_24dp), 0, 0, 0);
                holder.meterDone.setCompoundDrawablePadding(5);
                break;
            default:
                break;
        }
    }

    /**
     * Caches the layout's text views once so the update methods avoid repeated findViewById
     * lookups.
     */
    private static class TextHolder {

        TextView start, current, max, min, barometer, device, status, timeLeft;
        TextView strengthDone, densityDone, meterDone;
        LinearLayout stateContainer;

        TextHolder(View view) {

            this.start = (TextView) view.findViewById(R.id.TVStartPressure);
            this.current = (TextView) view.findViewById(R.id.TVCurrent);
            this.max = (TextView) view.findViewById(R.id.TVPressureMax);
            this.min = (TextView) view.findViewById(R.id.TVPressureMin);
            this.barometer = (TextView) view.findViewById(R.id.TVPressureBarometer);
            this.device = (TextView) view.findViewById(R.id.TVBluetoothStatus);
            this.status = (TextView) view.findViewById(R.id.TVMeasuringStatus);
            this.timeLeft = (TextView) view.findViewById(R.id.TVMeasuringTimeLeft);
            this.stateContainer = (LinearLayout) view.findViewById(R.id.LLMeasuringStateContainer);
            this.strengthDone = (TextView) view.findViewById(R.id.tv_strength_done);
            this.densityDone = (TextView) view.findViewById(R.id.tv_density_done);
            this.meterDone = (TextView) view.findViewById(R.id.tv_meter_done);
        }
    }


    public static class SpinnerHolder {

        public Spinner mode;
        public Spinner interval;
        ArrayAdapter<String> spinnerAdapter;

        SpinnerHolder(Context context, View view) {

            mode = (Spinner) view.findViewById(R.id.SpinnerMeasuringModes);
            interval = (Spinner) view.findViewById(R.id.SpinnerMeasuringIntervals);

            // Only the interval spinner gets this adapter; it starts with the gas intervals,
            // matching mode positions 0 to 2 in the listener.
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAdapter.addAll(context.getResources().getStringArray(R.array.gas_measuring_intervals));
            interval.setAdapter(spinnerAdapter);
        }

        /**
         * Replaces the interval choices in place on the same adapter, so the spinner keeps its
         * adapter but its selection must be reset by the caller.
         */
        public void setInterval(String[] values) {
            spinnerAdapter.clear();
            spinnerAdapter.addAll(values);
        }
    }

    private void instantiateViewElements(View view) {

        holder = new TextHolder(view);
        spinners = new SpinnerHolder(getActivity(), view);
        toggleMeasurementBtn = (Button) view.findViewById(R.id.btn_request_data);
    }

    public void startManualMeasurement() {

        resetMeasurementValues();

        holder.status.setText(String.format(getString(R.string.measuring_status_label),
                getText(R.string.measurement_status_running)));

        holder.stateContainer.setBackgroundResource(R.drawable.bg_orange_round);


        holder.status.setTextAppearance(getActivity(),R.style.myTextViewStyleLarge);
        holder.timeLeft.setTextAppearance(getActivity(), R.style.myTextViewStyleLarge);

        // Both spinners stay locked while a measurement runs so its mode and interval cannot
        // change until resetValues.
        spinners.interval.setEnabled(false);
        spinners.mode.setEnabled(false);
        toggleMeasurementBtn.setText(getText(R.string.measurement_button_stop_label));
        toggleMeasurementBtn.setBackgroundResource(R.drawable.buttons_orange);
    }

    public void resetValues() {

        spinners.mode.setEnabled(true);
        // Mirrors the mode listener: every mode except position 0 gets an active interval spinner.
        spinners.interval.setEnabled(spinners.mode.getSelectedItemPosition() != 0);

        holder.device.setText(String.format(getString(R.string.bluetooth_status_label), "-"));
        holder.status.setText(String.format(getString(R.string.measuring_status_label),
                getString(R.string.measurement_status_stopped)));
        holder.timeLeft.setText(String.format(getString(R.string.measuring_time_left_label),"-"));

        holder.stateContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        holder.status.setTextAppearance(getActivity(),R.style.myTextViewStyleLargeDark);
        holder.timeLeft.setTextAppearance(getActivity(),R.style.myTextViewStyleLargeDark);

        toggleMeasurementBtn.setText(getText(R.string.measurement_button_start_label));
        toggleMeasurementBtn.setBackgroundResource(R.drawable.buttons_main);

    }

    public void updateTimeLabel(long millis) {

        String remainingMinAndSec;

        long seconds = millis / 1000;

        // Under one second shows "00:00"; otherwise e.g. 65432 ms gives 65 s and "01:05 min".
        if(millis < 1000) {
            remainingMinAndSec = "00:00";
        } else {
            remainingMinAndSec = convertSecToMinAndSec(seconds);
        }

        holder.timeLeft.setText(getString(R.string.measuring_time_left_label, remainingMinAndSec + " min"));
    }

    public void setStartVal(double start) {

        holder.start.setText(String.format(getString(R.string.pressure_start), start + " mbar"));
    }

    public void enableButton() {

        toggleMeasurementBtn.setEnabled(true);
    }

    public void setDeviceName(String deviceName) {
        holder.device.setText(String.format(getString(R.string.bluetooth_status_label), deviceName));
    }

    /**
     * Returns the fragment's own map, not a copy, so changes by the caller show up here too.
     */
    public Map<String, String> getResults() {
        return results;
    }

    public void newMeasurement(S4600ST_BlueLine.TYPE type, String value) {
        // A repeated type overwrites its earlier value, keeping one result per type.
        results.put(type.name(), value);
        updateMeasurementsDone(type, true);
    }

    /**
     * Spinner positions 0 to 3 map to STRENGTH, DENSITY, DENSITY_EXISTING and INDOOR_INSTALLATION,
     * the same order the mode listener treats position 3 as the installation mode.
     */
    public boolean chosenModeAlreadyMeasured() {
        switch (spinners.mode.getSelectedItemPosition()) {
            case 0:
                return results.containsKey(S4600ST_BlueLine.TYPE.STRENGTH.name());
            case 1:
                return results.containsKey(S4600ST_BlueLine.TYPE.DENSITY.name());
            case 2:
                return results.containsKey(S4600ST_BlueLine.TYPE.DENSITY_EXISTING.name());
            case 3:
                return results.containsKey(S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION.name());
            default:
                return false;
        }
    }

    public void setTitle(String title) {
        
    }
}
