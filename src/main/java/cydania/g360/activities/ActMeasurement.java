/*
 * Runs timed pressure measurements against a Bluetooth LE device and hands the saved results back
 * to the caller as JSON. Picking a device creates a Brsp link. Its callback turns link events into
 * messages 113, 114 and 115, which the handler processes on the main thread. A run resets the
 * result and polls with "DATA1\r" until the first complete data string arrives. That string fixes
 * the start value and starts a countdown, whose ticks request more data until the end value is
 * validated and the result is stored in the fragment. The flags manualMeasurementRunning and
 * connectionGranted are shared between the main thread and the background request tasks.
 */
package cydania.g360.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blueradios.Brsp;
import com.blueradios.BrspCallback;
import com.google.gson.Gson;

import cydania.g360.R;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.cydania.measurement.DATA1StringHelper;
import cydania.g360.cydania.measurement.MeasurementFragment;
import cydania.g360.cydania.measurement.MeasurementHelper;
import cydania.g360.cydania.measurement.MeasurementResult;
import cydania.g360.cydania.measurement.MeasurementState;
import cydania.g360.cydania.measurement.S4600ST_BlueLine;
import cydania.g360.gui.dialog.BluetoothDevicesDialog;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ActMeasurement extends ActMoment implements BluetoothDevicesDialog.OnBluetoothDevicePickedListener {
    private static final String TAG = "ActMeasurement";
    /**
     * Counts timer ticks between data requests; with the 1000 ms tick interval used for the timer,
     * 5 ticks are about 5 seconds.
     */
    private static final int MEASUREMENT_INTERVAL = 5;    //seconds

    /**
     * Positions of the mode spinner; getInterval compares the selected position against
     * MODE_INSTALLING.
     */
    public static final int MODE_STRENGTH = 0;
    public static final int MODE_DENSITY = 1;
    public static final int MODE_DENSITY_EXISTING = 2;
    public static final int MODE_INSTALLING = 3;

    private static final int TICK = 1;  //second

    /**
     * Serializes the fragment's result list into the "results" extra in onBackPressed.
     */
    private Gson gson = new Gson();

    /**
     * Null until a device is picked; onBluetoothDevicePicked replaces it with a new instance for
     * each pick.
     */
    private Brsp brsp;

    private BluetoothDevice selectedBTGasDevice;

    /**
     * Created on demand in startManualMeasurement and set to null in stopManualMeasurement, so the
     * next run builds a timer with the interval chosen at that time.
     */
    private MeasurementTimer timer;
    /**
     * Length of the current run in seconds, as returned by getInterval.
     */
    private int selectedInterval;
    private MeasurementFragment fragment;
    /**
     * Reused across runs and reset at each start; collectData fills it from the received strings.
     */
    private MeasurementResult measurementResult;
    /**
     * Set when a start was requested while the link was down, so the next ready message (113)
     * starts the run instead of only requesting data.
     */
    private boolean waitUntilReady;
    /**
     * Volatile because the RequestTask polling loop reads it on a pool thread while the main
     * thread clears it.
     */
    private volatile boolean manualMeasurementRunning;
    /**
     * False from the start of a run until the first complete data string arrives; while it is
     * false, RequestTask keeps polling the device.
     */
    private volatile boolean connectionGranted;
    private double maxDifferenceStrength;

    /**
     * Drops the link and cancels the countdown so neither stays active while the activity is
     * paused; the timer field itself is not cleared here.
     */
    protected void onPause() {
        doDisconnect();
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void initGui(int inflateID) {
        setContentView(R.layout.act_measurement);
        LinearLayout frag = findViewById(R.id.LLFragMeasurement);
        setContentView(R.layout.layoutcontainer);
        LinearLayout mainBody = findViewById(R.id.LLMainBody);
        mainBody.addView(frag);
    }

    @Override
    protected void initMenu() {
        ImageView ivHome = findViewById(R.id.ABImageHome);
        ivHome.setImageResource(R.drawable.ic_arrow_left_bold_circle_white_48dp);

        LinearLayout llHome = findViewById(R.id.LLABHome);
        llHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActMeasurement.this.onBackPressed();
            }
        });
        LinearLayout llOptions = findViewById(R.id.LLABOptions);
        llOptions.setVisibility(View.GONE);

        LinearLayout llActionB0 = findViewById(R.id.LLABAction0);
        llActionB0.setVisibility(View.VISIBLE);
        ImageView ivAction0 = findViewById(R.id.ABAction0Image);
        ivAction0.setImageResource(R.drawable.ic_bluetooth_white_36dp);
        llActionB0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity, which implements the picker listener, is passed in so a chosen
                // device can reach onBluetoothDevicePicked.
                showBluetoothPicker(BluetoothDataHandler.getInstance().getBluetoothService(), null, true, true, ActMeasurement.this, true );
            }
        });

        LinearLayout llActionB1 = findViewById(R.id.LLABAction1);
        llActionB1.setVisibility(View.GONE);

        LinearLayout llActionB2 = findViewById(R.id.LLABAction2);
        llActionB2.setVisibility(View.GONE);
    }

    @Override
    protected void initActivityData() {
        UUID vdoForm = (UUID) getIntent().getSerializableExtra("vdoid");
        UUID iso = (UUID) getIntent().getSerializableExtra("void");

        setTitle(FormDataHandler.getInstance().getCurrentFormInfo().getValueDescriptionByID(vdoForm).getLabel(this));

        // commit() adds the fragment asynchronously; getFragment later finds it by its container
        // id.
        getSupportFragmentManager().beginTransaction().add(R.id.FLMeasuringContainer, MeasurementFragment.newInstance(iso)).commit();
        selectedInterval = 0;
        manualMeasurementRunning = false;

        // Without BLE support only a toast is shown and no connection is attempted.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(
                    this,
                    getCustomString(this, R.string.ble_not_supported),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!BluetoothService.isBluetoothEnabled()) {
            enableBluetooth();
            return;
        }

        // With no connected device, Bluetooth is started and the picker opens at once.
        if (!BluetoothDataHandler.getInstance().isBluetoothUp() ||
                BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
            BluetoothDataHandler.getInstance().startUpBluetooth(this, null );
            showBluetoothPicker(BluetoothDataHandler.getInstance().getBluetoothService(), null, true, true, this, true );
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Clearing the cached fragment forces getFragment to look it up again from the fragment
        // manager.
        super.onSaveInstanceState(outState);
        fragment = null;
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView tvTitle = findViewById(R.id.ABInfoText);
        if (!TextUtils.isEmpty(title) && tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else if (tvTitle != null) {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Receives timer messages and the codes posted by the Brsp callback; every message is ignored
     * while the fragment is missing or not added.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeasurementFragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                // arg1 carries the remaining milliseconds, cast to int by MeasurementTimer.onTick.
                if (msg.what == MeasurementTimer.MESSAGE_ONTICK && msg.arg1 >= 0) {
                    long millisUntilFinished = msg.arg1;
                    getFragment().updateTimeLabel(millisUntilFinished);

                } else if (msg.what == MeasurementTimer.MESSAGE_FINISHED) {
                    onMeasurementFinished();

                } else if (msg.what == 113) {
                    // device connected and ready
                    Toast.makeText(ActMeasurement.this, getCustomString(ActMeasurement.this, R.string.CLIENT_PUSH_CON), Toast.LENGTH_SHORT).show();
                    fragment.enableButton();
                    // A run requested while the link was down starts now; otherwise a single data
                    // request is made, and because no run is active its answer only sets the
                    // device name.
                    if (waitUntilReady) {
                        startManualMeasurement();
                        waitUntilReady = false;
                    } else {
                        runRequestTask();
                    }

                    Logger.info("Device ready = " + brsp.getConnectionState());
                } else if (msg.what == 114) {
                    // connection lost
                    showDeviceNotReadyDialog();

                } else if (msg.what == 115 && msg.obj != null) {
                    // complete data string received
                    String str = (String) msg.obj;
                    Log.d(TAG, "DATA received: " + str);
                    endOfString(str);
                }
            }
        }
    };

    /**
     * Declared after handler on purpose: field initializers run in textual order, so declared
     * earlier it would capture a null handler.
     */
    private BrspCallback brspCallback = new CydaniaBRSPCallback(handler);

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        MeasurementFragment fragment = getFragment();
        if (fragment != null && !fragment.getResults().isEmpty()) {
            String jsonArray = gson.toJson(fragment.getResults());
            result.putExtra("results", jsonArray);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Toggles a run: starts one through the connection and duplicate checks when idle, and stops
     * the current one otherwise.
     */
    public void onButtonClicked(View view) {
        if (!manualMeasurementRunning) {
            checkMeasurementPossible();
        } else {
            stopManualMeasurement();
        }
    }

    /**
     * Writes the request only while the BRSP state is 1; returns false for any other state or when
     * the write throws. Called from RequestTask on a pool thread.
     */
    public boolean requestData() {
        int state = brsp.getBrspState();
        // 1: BRSP initialized
        if (state != 1) {
            return false;
        }

        Logger.info("REQUESTING DATA");
        try {
            byte[] c = "DATA1\r".getBytes();
            brsp.writeBytes(c);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onBluetoothDevicePicked( BluetoothDevice btd ) {
        // The link to the device picked before is disconnected, then a new Brsp instance is
        // created for the picked device and connected.
        selectedBTGasDevice = btd;
        doDisconnect();
        brsp = new Brsp(brspCallback, 10000, 10000);
        doConnect();
    }

    /**
     * Caches the fragment found in FLMeasuringContainer; onSaveInstanceState clears the cache.
     */
    private MeasurementFragment getFragment() {
        if (fragment == null) {
            fragment = (MeasurementFragment) getSupportFragmentManager().findFragmentById(R.id.FLMeasuringContainer);
        }
        return fragment;
    }

    /**
     * Returns false for empty data; otherwise passes the data, tagged with the result's type, to
     * the fragment and returns true even when no fragment is found.
     */
    private boolean collectMeasurement(String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }

        S4600ST_BlueLine.TYPE type = measurementResult.getType();
        MeasurementFragment fragment = getFragment();
        if (fragment != null) {
            fragment.newMeasurement(type, data);
        }
        return true;
    }

    /**
     * Does nothing unless the fragment is added, a device is picked and the link is disconnected;
     * the bond state is only logged, and a throwing connect is logged with result false.
     */
    private void doConnect() {
        if (!getFragment().isAdded()) return;
        Log.d(TAG, "Attempting to connect.");
        if (selectedBTGasDevice != null && brsp.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
            String bondState = "";
            switch (selectedBTGasDevice.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    bondState = "BOND_BONDING";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    bondState = "BOND_BONDED";
                    break;
                case BluetoothDevice.BOND_NONE:
                    bondState = "BOND_NONE";
                    break;
            }
            Log.d(TAG, "Bond State:" + bondState);

            boolean result = false;
            try {
                result = brsp.connect(this.getApplicationContext(), selectedBTGasDevice);
            } catch (Exception e) {
                Log.w(TAG, "Unable to connect to device! " + e.getLocalizedMessage());
            }
            Log.d(TAG, "Connect result:" + result);
        }
    }

    /**
     * A no-op when no Brsp exists or the link is already disconnected.
     */
    private void doDisconnect() {
        Log.d(TAG, "Attempting to disconnect");
        if (brsp == null || brsp.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
            return;
        }

        brsp.disconnect();
    }

    /**
     * With a live link, or with no Brsp yet, the run starts (after confirmation if this mode
     * already has a value). With a disconnected link it reconnects and leaves the start to the 113
     * message through waitUntilReady.
     */
    private void checkMeasurementPossible() {
        if (brsp == null || brsp.getConnectionState() != BluetoothGatt.STATE_DISCONNECTED) {
            if (chosenModeAlreadyMeasured()) {
                showAlreadyMeasuredDialog();
            } else {
                startManualMeasurement();
            }
        } else {
            waitUntilReady = true;
            doDisconnect();
            doConnect();
        }
    }

    /**
     * The order matters: running is set to true and connectionGranted to false before RequestTask
     * launches, so its polling loop runs. A 180 s interval gives a 180000 ms timer; the timer is
     * started later in endOfString, not here.
     */
    private void startManualMeasurement() {
        if (measurementResult == null) {
            measurementResult = new MeasurementResult();
        }
        measurementResult.reset();
        selectedInterval = getInterval();
        if (timer == null) {
            timer = new MeasurementTimer(handler, selectedInterval * 1000, 1000L);
        }
        manualMeasurementRunning = true;
        connectionGranted = false;
        // Cancelling the wait dialog aborts the run.
        showWaitDialog(getCustomString(this, R.string.ensuring_connection), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopManualMeasurement();
            }
        });
        getFragment().startManualMeasurement();
        runRequestTask();
    }

    /**
     * Uses the thread pool because the polling task sleeps in a loop; on the serial executor the
     * tick-triggered requests would queue behind it.
     */
    private void runRequestTask() {
        new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean chosenModeAlreadyMeasured() {
        MeasurementFragment fragment = getFragment();
        return fragment != null && fragment.chosenModeAlreadyMeasured();
    }

    /**
     * In installing mode, interval position 0 gives 180 s and any other gives 270 s. Other modes
     * read the selected text as minutes, so "10" gives 600 s.
     */
    private int getInterval() {
        MeasurementFragment.SpinnerHolder holder = getFragment().spinners;
        if (holder.mode.getSelectedItemPosition() == MODE_INSTALLING) {
            int selected = holder.interval.getSelectedItemPosition();
            if (selected == 0) {
                return 180;
            } else {
                return 270;
            }
        }

        return ParserHelper.parseInt(holder.interval.getSelectedItem().toString()) * 60;
    }

    private void setDeviceName(String deviceName) {
        MeasurementFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setDeviceName(deviceName);
        }
    }

    /**
     * Ignored when no run is active, so repeated finish messages after a stop have no effect.
     * checkCurrentValue(true) may already stop the run and show a failure dialog; only an InRange
     * result is serialized and stored.
     */
    private void onMeasurementFinished() {
        if (!manualMeasurementRunning) return;
        Logger.info("measurement finished... checking values");
        MeasurementState currentValidation = checkCurrentValue(true);
        stopManualMeasurement();
        measurementResult.setEndDateTime(Controller.get().clock_getCurrentTimeMillis());
        boolean measurementOk = currentValidation == MeasurementState.InRange;
        if (measurementOk) {
            String initialMessage = getFragment().spinners.mode.getSelectedItem().toString();
            JSONObject jsonObj = measurementResult.toJson();
            // A null JSON object or an empty string both lead to the "could not be saved" message.
            if (jsonObj == null || !collectMeasurement(jsonObj.toString())) {
                showMeasurementFinishedDialog(initialMessage, getCustomString(this, R.string.measurement_could_not_be_saved));
            } else {
                showMeasurementFinishedDialog(initialMessage, getCustomString(this, R.string.measurement_saved));
            }
        }
    }

    /**
     * MinReached offers a second run. For the GAS type, MaxReached, GasLeak and NoStartVal each
     * show their own dialog; every other case shows the re-measure dialog with the MaxReached
     * limit.
     */
    private void handleIndoorInstallationFailure(MeasurementState currentState) {
        if (currentState == MeasurementState.MinReached) {
            showSecondRunDialog();
        } else {
            S4600ST_BlueLine.IndoorInstallationType indoorType = getIIType(S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION);
            if (indoorType == S4600ST_BlueLine.IndoorInstallationType.GAS && currentState == MeasurementState.MaxReached) {
                showGasLeakDialog();
            } else if (indoorType == S4600ST_BlueLine.IndoorInstallationType.GAS && currentState == MeasurementState.GasLeak) {
                showGasLeakDialog2();
            } else if (indoorType == S4600ST_BlueLine.IndoorInstallationType.GAS && currentState == MeasurementState.NoStartVal) {
                showNoStartVal();
            } else if (indoorType == S4600ST_BlueLine.IndoorInstallationType.GAS && currentState == MeasurementState.NotGoodReDo) {
                showReMeasurementNeededDialog(MeasurementState.MaxReached, true);
            } else {
                showReMeasurementNeededDialog(MeasurementState.MaxReached, true);
            }
        }
    }

    /**
     * During a run (checkEndValue false) the installation type always reports InRange, so each
     * data line is checked only for the other types. At the end, the installation type is judged
     * by checkEndValue instead. Any other state stops the run and shows the matching dialog.
     */
    private MeasurementState checkCurrentValue(boolean checkEndValue) {
        S4600ST_BlueLine.TYPE type = measurementResult.getType();
        S4600ST_BlueLine.IndoorInstallationType indoorType = getIIType(type);
        MeasurementState currentValidation = MeasurementHelper.checkCurrentValue(type, measurementResult, indoorType);

        if (checkEndValue && type == S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION) {
            currentValidation = MeasurementHelper.checkEndValue(type, measurementResult, indoorType);
        }

        boolean isInstallation = type == S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION;
        if (isInstallation && !checkEndValue) {
            return MeasurementState.InRange;
        }

        if (currentValidation != MeasurementState.InRange) {
            stopManualMeasurement();

            if (isInstallation) {
                handleIndoorInstallationFailure(currentValidation);
            } else {
                showReMeasurementNeededDialog(currentValidation, checkEndValue);
            }
        }

        return currentValidation;
    }

    /**
     * Runs once, when the first current value becomes the start value; a value outside the allowed
     * range stops the run and shows the minimum and maximum.
     */
    private void checkStartingValue() {
        S4600ST_BlueLine.TYPE type = measurementResult.getType();
        S4600ST_BlueLine.IndoorInstallationType indoorType = getIIType(type);
        if (!MeasurementHelper.checkStartValue(type, measurementResult.getStartVal(), indoorType)) {
            stopManualMeasurement();
            showStartNotPossibleDialog(MeasurementHelper.getMinStartValForType(type, indoorType),
                    MeasurementHelper.getMaxStartValForType(type, indoorType));
        }
    }

    /**
     * Position 0 of the interval spinner means GAS, and any other position means AIR. These are
     * the same positions that getInterval maps to 180 s and 270 s.
     */
    private S4600ST_BlueLine.IndoorInstallationType getIIType(S4600ST_BlueLine.TYPE type) {
        if (type != S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION) {
            return S4600ST_BlueLine.IndoorInstallationType.NONE;
        } else {
            if (getFragment().spinners.interval.getSelectedItemPosition() == 0) {
                return S4600ST_BlueLine.IndoorInstallationType.GAS;
            } else {
                return S4600ST_BlueLine.IndoorInstallationType.AIR;
            }
        }
    }

    /**
     * Safe to call repeatedly; cancelling and clearing the timer makes the next start build one
     * with the current interval.
     */
    private void stopManualMeasurement() {
        hideWaitDialog();
        manualMeasurementRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        getFragment().resetValues();
    }

    /**
     * collectData may stop the run and clear the timer, hence the null checks. The first string of
     * a run hides the wait dialog, starts the countdown and sets connectionGranted, which ends the
     * polling loop. Strings arriving after the countdown ended post the finished message again.
     */
    private void endOfString(String data) {
        if (manualMeasurementRunning) {
            collectData(data);
            getFragment().updateViews(measurementResult);
            if (timer != null && timer.hasFinished()) {
                timer.onMeasurementFinished();
            } else {
                if (timer != null && !connectionGranted) {
                    hideWaitDialog();
                    timer.start();
                    connectionGranted = true;
                }
            }
        } else {
            // Outside a run, an incoming string only updates the device name.
            setDeviceName(DATA1StringHelper.getValue(data, 241));
        }
    }

    /**
     * Splits on LF or CRLF and matches each line against the keys by prefix; only the first
     * matching key applies to a line. Each current-value line triggers a mid-run check.
     */
    private void collectData(String data) {
        String[] entries = data.split("\\r?\\n");

        for (String cursor : entries) {
            if (cursor.startsWith(S4600ST_BlueLine.Key.DEVICE.toString())) {
                measurementResult.setDevice(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.DEVICE.toString()));
            } else if (cursor.startsWith(S4600ST_BlueLine.Key.SERIAL.toString())) {
                measurementResult.setSerial(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.SERIAL.toString()));
            } else if (cursor.startsWith(S4600ST_BlueLine.Key.CURRENT_HPA.toString())) {
                measurementResult.setCurrentVal(ParserHelper.parseDouble(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.CURRENT_HPA.toString())));
                checkCurrentValue(false);
            } else if (cursor.startsWith(S4600ST_BlueLine.Key.MAX_HPA.toString())) {
                measurementResult.setMaxVal(ParserHelper.parseDouble(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.MAX_HPA.toString())));
            } else if (cursor.startsWith(S4600ST_BlueLine.Key.MIN_HPA.toString())) {
                measurementResult.setMinVal(ParserHelper.parseDouble(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.MIN_HPA.toString())));
            } else if (cursor.startsWith(S4600ST_BlueLine.Key.BAROMETER.toString())) {
                measurementResult.setBarometer(ParserHelper.parseInt(DATA1StringHelper.getValue(cursor, S4600ST_BlueLine.Key.BAROMETER.toString())));
            }
        }
        // The first string of a run fixes the type, start time and start value. The mode spinner
        // position indexes TYPE.values(), so position 3 selects the fourth constant and the two
        // orders must match.
        if (measurementResult.getStartVal() == null) {
            measurementResult.setType(S4600ST_BlueLine.TYPE.values()[getFragment().spinners.mode.getSelectedItemPosition()]);
            measurementResult.setStartDateTime(Controller.get().clock_getCurrentTimeMillis());
            measurementResult.setStartVal(measurementResult.getCurrentVal());
            getFragment().setStartVal(measurementResult.getStartVal());
            checkStartingValue();
        }
    }

    /**
     * Shown on message 114: stops any run and resets the displayed device name to "-".
     */
    private void showDeviceNotReadyDialog() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(null);
        dialog.setHeaderIcon(R.drawable.ic_alert_white_36dp);
        dialog.setHeaderText(getCustomString(this, R.string.ATTENTION));
        dialog.setInfoText(getCustomString(this, R.string.BT_READERDISCONNECTED));
        showDialogFragment(dialog, "frag_connection_lost", true);
        stopManualMeasurement();
        setDeviceName("-");
        Logger.info("Device ready = " + brsp.getConnectionState());
    }

    /**
     * Confirming overwrites the existing value by starting a run directly; dismissing does
     * nothing.
     */
    private void showAlreadyMeasuredDialog() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
            @Override
            public void onInfoConfirmed() {
                startManualMeasurement();
            }

            @Override
            public void onInfoDismissed() {
            }
        });
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setInfoText(getCustomString(this, R.string.override_measurement));
        dialog.setOkText(getCustomString(this, R.string.proceed));
        showDialogFragment(dialog, "frag_already_measured", true);
    }

    private void showMeasurementFinishedDialog(String header, String message) {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance();
        dialog.useSingleButton();
        dialog.setHeaderText(header);
        dialog.setInfoText(message);
        showDialogFragment(dialog, "frag_measurement_finished", true);
    }

    /**
     * Confirming marks the result as a second measurement, then goes through the same connection
     * check as the start button.
     */
    private void showSecondRunDialog() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
            @Override
            public void onInfoConfirmed() {
                measurementResult.setSecondMeasurement(true);
                checkMeasurementPossible();
            }

            @Override
            public void onInfoDismissed() {

            }
        });
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setInfoText(getCustomString(this, R.string.second_run_binneninstallatie));
        dialog.setOkText(getCustomString(this, R.string.Menu_Start));
        showDialogFragment(dialog, "frag_second_run", true);
    }

    private void showGasLeakDialog() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance();
        dialog.useSingleButton();
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setInfoText(getCustomString(this, R.string.gas_pressure_leak));
        dialog.setOkText(getCustomString(this, R.string.T_OK));
        showDialogFragment(dialog, "frag_gas_leak", true);
    }

    private void showGasLeakDialog2() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance();
        dialog.useSingleButton();
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setInfoText(getCustomString(this, R.string.gas_pressure_leakhigh));
        dialog.setOkText(getCustomString(this, R.string.T_OK));
        showDialogFragment(dialog, "frag_gas_leak", true);
    }

    private void showNoStartVal() {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance();
        dialog.useSingleButton();
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setInfoText("No Start Value! Error");
        dialog.setOkText(getCustomString(this, R.string.T_OK));
        showDialogFragment(dialog, "frag_no_gas_leak", true);
    }

    /**
     * Shows the absolute difference between start and current value. For example, start 20.50 and
     * current 19.75 give 0.75. US symbols keep the decimal point regardless of the device locale.
     * The time text is the interval spinner text with " min" when gasPressure is set, and the
     * elapsed time otherwise.
     */
    private void showReMeasurementNeededDialog(MeasurementState currentState, boolean gasPressure) {
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        double startValue = measurementResult.getStartVal();
        double endValue = measurementResult.getCurrentVal();
        String timeString;
        if (gasPressure) {
            timeString = getFragment().spinners.interval.getSelectedItem().toString() + " min";
        } else {
            timeString = MeasurementHelper.getTimeElapsedString(measurementResult);
        }
        double delta = endValue > startValue ? endValue - startValue : startValue - endValue;
        String message = String.format(
                getCustomString(this, R.string.measurement_values_out_of_bounds),
                timeString,
                decimalFormat.format(delta),
                decimalFormat.format(MeasurementHelper.getMaxDiffForType(currentState, measurementResult)))
                + "\n" + getCustomString(this, R.string.measurement_repeat_question);
        String okText = getCustomString(this, R.string.measurement_remeasure);
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
            @Override
            public void onInfoConfirmed() {
                checkMeasurementPossible();
            }

            @Override
            public void onInfoDismissed() {
                // Declining only tells the user that nothing was saved.
                Toast.makeText(ActMeasurement.this, R.string.measurement_not_saved, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setHeaderText(getCustomString(this, R.string.values_out_of_range));
        dialog.setInfoText(message);
        dialog.setOkText(okText);
        showDialogFragment(dialog, "frag_remeasure", true);
    }

    /**
     * Formats the allowed minimum and maximum start values into the message.
     */
    private void showStartNotPossibleDialog(int min, int max) {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(null, String.format(getCustomString(R.string.gas_measurement_start_val_not_met), min, max));
        dialog.setHeaderText(getFragment().spinners.mode.getSelectedItem().toString());
        dialog.setOkText(getString(android.R.string.ok));
        showDialogFragment(dialog, "frag_start_not_possible");
    }

    @Override
    protected String getActivityName() {
        return "Gasmessung";
    }

    /**
     * With connectionGranted already set it sends one request. Otherwise it sends a request every
     * 3 s until the first string arrives or the run stops. The result is true only when the run is
     * still active and the last write succeeded.
     */
    private class RequestTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            if (connectionGranted) {
                success = requestData();
            } else {
                while (!connectionGranted && manualMeasurementRunning) {
                    success = requestData();
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return manualMeasurementRunning && success;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Logger.info("REQUESTING DATA successful =  " + aBoolean);
        }
    }


    /**
     * Brsp calls these methods off the main thread; they only log or post messages, so all UI work
     * happens in the activity's handler.
     */
    private class CydaniaBRSPCallback extends BrspCallback {
        private final String TAG = CydaniaBRSPCallback.class.getSimpleName();
        private Handler handler;
        /**
         * Holds a partial string across data chunks until a terminating zero byte arrives.
         */
        private StringBuilder resultBuilder;

        CydaniaBRSPCallback(Handler handler) {

            this.handler = handler;
            resultBuilder = new StringBuilder();
        }

        public void onSendingStateChanged(Brsp brsp) {
            Log.d(TAG, "onSendingStateChanged thread id:" + android.os.Process.myTid());
        }

        public void onConnectionStateChanged(Brsp brsp) {
            Log.d(TAG, "onConnectionStateChanged state:" + brsp.getConnectionState() + " thread id:" + android.os.Process.myTid());
        }

        public void onDataReceived(Brsp brsp) {
            super.onDataReceived(brsp);
            Log.d(TAG, "onDataReceived thread id:" + android.os.Process.myTid());

            // read data
            readData(brsp);
        }

        public void onError(Brsp brsp, Exception e) {
            Log.d(TAG, "onError:" + e.getMessage() + " thread id:" + android.os.Process.myTid());
            super.onError(brsp, e);
        }

        public void onBrspModeChanged(Brsp brsp) {
            Log.d(TAG, "onBrspModeChanged");
            super.onBrspModeChanged(brsp);
        }

        public void onRssiUpdate(Brsp brsp) {
            Log.d(TAG, "onRssiUpdate thread id:" + android.os.Process.myTid());
            super.onRssiUpdate(brsp);
            Log.d(TAG, "Remote device RSSI:" + brsp.getLastRssi());
        }

        public void onBrspStateChanged(Brsp brsp) {
            // State 1 posts 113 (ready) and state 0 posts 114 (lost); other states are only
            // logged. An RSSI read is requested on every change.
            super.onBrspStateChanged(brsp);
            final int state = brsp.getBrspState();
            Log.d(TAG, "onBrspStateChanged thread id:" + android.os.Process.myTid() + " state: " + state);
            brsp.readRssi();

            if (state == 1) {
                Logger.info("Connection established");
                handler.sendEmptyMessage(113);
            } else if (state == 0) {
                Logger.info("Connection lost");
                handler.sendEmptyMessage(114);
            }


        }

        // collects the bytes between leading and terminating zero bytes; a terminating zero completes the string
        private void readData(Brsp brsp)
        {
            byte[] read = brsp.readBytes();
            int start = -1, end = -1;
            // Leading zero bytes are skipped and the first zero after data ends the string. For
            // example, chunk [0,'A','B'] appends "AB" and waits; the next chunk ['C',0] gives
            // start 0 and end 1, appends "C" and posts "ABC".
            for (int i = 0, length = read.length; i < length; i++) {
                if (start == -1 && read[i] == 0) {
                    continue;
                }
                if (start != -1 && read[i] == 0) {
                    end = i;
                    break;
                }
                if (start == -1) {
                    start = i;
                }
            }

            byte[] msg = Arrays.copyOfRange(read, start == -1 ? 0 : start, end == -1 ? read.length : end);
            // The bytes are decoded with the platform default charset.
            resultBuilder.append(new String(msg));

            if (end != -1) {
                Log.d(TAG, "END OF STRING REACHED");
                String result = resultBuilder.toString();
                handler.obtainMessage(115, result).sendToTarget();
                // Cleared after posting, so the next string starts empty.
                resultBuilder.setLength(0);
            }

        }
    }

    /**
     * Counts down the run on the main thread, posts the remaining time each tick and triggers
     * periodic data requests.
     */
    private class MeasurementTimer extends CountDownTimer {

        static final int MESSAGE_ONTICK = 4242;
        static final int MESSAGE_FINISHED = 4243;

        private Handler handler;
        private boolean timerFinished;
        private int secondsCounter;

        MeasurementTimer(Handler handler, long millisInFuture, long countDownInterval) {
            // One extra second is added, so a 180 s run counts down 181000 ms at 1000 ms ticks.
            super(millisInFuture + 1000L, countDownInterval);
            this.handler = handler;
            timerFinished = false;
            secondsCounter =0;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            handler.obtainMessage(MESSAGE_ONTICK, (int) millisUntilFinished, -1).sendToTarget();
            // request new data every MEASUREMENT_INTERVAL ticks and once more right before the end
            if(secondsCounter==MEASUREMENT_INTERVAL||millisUntilFinished<=1000) {
                runRequestTask();
                secondsCounter=0;
            }
            secondsCounter++;
        }

        @Override
        public void onFinish() {
            // Posts a final tick with 0 so the label shows zero before the finished message.
            handler.obtainMessage(MESSAGE_ONTICK, 0, -1).sendToTarget();
            onMeasurementFinished();
            // Set after posting, but the handler runs the message later on the same main thread,
            // so endOfString already sees this flag as true.
            timerFinished = true;
        }

        void onMeasurementFinished() {
            handler.sendEmptyMessage(MESSAGE_FINISHED);
        }

        boolean hasFinished() {
            return timerFinished;
        }
    }
}
