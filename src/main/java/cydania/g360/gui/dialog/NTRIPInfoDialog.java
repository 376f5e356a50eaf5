/*
 * Shows which NTRIP profiles, APN and RTK, are in effect: a local profile saved as a private file,
 * or a default from shared preferences. The user can edit either profile or delete a local one.
 * The edit buttons open NTRIPConfigDialog with the current settings from the Stonex object. Its
 * result returns through onConfigFinished, which pushes the JSON to the device, saves it to the
 * matching private file and refreshes the view. checkAndUpdateViews is the one refresh path. It
 * reads both files, toggles the warnings and delete buttons, and passes the chosen texts to
 * buildDefaultSettings. The accept button only notifies Listener, since edits are applied as soon
 * as they are finished.
 */
package cydania.g360.gui.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.Settings;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.util.FileHelper;

import java.util.Map;

public class NTRIPInfoDialog extends MomentDialogFragment implements ViewHelpers.DialogButtonListener, NTRIPConfigDialog.Callback {

    /**
     * Names of the private files that hold the locally saved JSON profiles.
     */
    public static final String APN_LOCAL = "apn.local";
    public static final String RTK_LOCAL = "rtk.local";

    public interface Listener {
        void onConfigAccepted();
    }

    private Listener listener;

    public static NTRIPInfoDialog newInstance(Listener listener) {
        NTRIPInfoDialog dialog = new NTRIPInfoDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout strHeader = ViewHelpers.createAlternativeDialogHeader(inflater.getContext(), "NTRIP Configuration", R.drawable.ic_wrench_white_48dp);

        View content = inflater.inflate(R.layout.dialog_ntrip_info, container, false);
        // Runs before the edit buttons are wired, so the device defaults are built from file or
        // preference text before any settings are read for editing.
        checkAndUpdateViews(content);

        ((Button) content.findViewById(R.id.BtnRtkConf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs both a connected device and a Stonex object; otherwise only a
                // toast is shown.
                if(!checkStonex())  {
                    Toast.makeText(getActivity(), R.string.NTRIP_STONEX_INIT_NOK, Toast.LENGTH_SHORT).show();
                    return;
                }
                showChangeConfigDialog(BluetoothDataHandler.getInstance().getStonex().getNtrip().getRtkSettings());
            }
        });

        ((Button) content.findViewById(R.id.BtnApnConf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkStonex())  {
                    Toast.makeText(getActivity(), R.string.NTRIP_STONEX_INIT_NOK, Toast.LENGTH_SHORT).show();
                    return;
                }
                showChangeConfigDialog(BluetoothDataHandler.getInstance().getStonex().getNtrip().getApnSettings());
            }
        });

        LinearLayout llButtons = ViewHelpers.createDialogButtons(inflater.getContext(), this,
                R.string.TAKE_VALUE, R.drawable.ic_check_circle_blue_48dp, R.string.Menu_Back, R.drawable.ic_arrow_left_bold_circle_blue_48dp);

        return ViewHelpers.generateDialogLayout(inflater.getContext(), strHeader, llButtons, content, !getShowsDialog());
    }

    /**
     * A missing or empty local file makes the profile fall back to the stored preference string,
     * which is an empty string if unset. In that case the warning shows, the default-profile label
     * is used and the delete button is hidden. A non-empty file wins over the preference.
     */
    private void checkAndUpdateViews(View v) {
        if(v == null) {
            return;
        }

        String apnText = FileHelper.readPrivateFileAsString(getActivity(), APN_LOCAL);
        TextView tv = (TextView) v.findViewById(R.id.TVNtripApnWarning);
        if(TextUtils.isEmpty(apnText)) {
            apnText = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("GEO_STONEX_APN_CONFIG", "");
            tv.setVisibility(View.VISIBLE);
            tv.setText(getCustomString(R.string.NTRIP_NO_LOCAL_CONFIG));
            ((TextView) v.findViewById(R.id.TVNtripApn)).setText(getCustomString(R.string.NTRIP_DEFAULT_PROFILE));
            v.findViewById(R.id.BtnApnConfDelete).setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.TVNtripApn)).setText(getCustomString(R.string.NTRIP_LOCAL_PROFILE));
            ImageButton btnApnDelete = ((ImageButton) v.findViewById(R.id.BtnApnConfDelete));
            btnApnDelete.setVisibility(View.VISIBLE);
            btnApnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a successful delete, the refresh finds no file and switches this
                    // profile back to the preference text.
                    if(FileHelper.deletePrivateFile(getActivity(), APN_LOCAL)) {
                        Toast.makeText(getActivity(), R.string.FILE_DELETE_OK, Toast.LENGTH_SHORT).show();
                        checkAndUpdateViews(getView());
                    } else {
                        Toast.makeText(getActivity(), R.string.FILE_DELETE_NOK, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        String rtkText = FileHelper.readPrivateFileAsString(getActivity(), RTK_LOCAL);
        tv = (TextView) v.findViewById(R.id.TVNtripRtkWarning);
        if(TextUtils.isEmpty(rtkText)) {
            rtkText = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("GEO_STONEX_RTK_CONFIG", "");
            tv.setVisibility(View.VISIBLE);
            tv.setText(getCustomString(R.string.NTRIP_NO_LOCAL_CONFIG));
            ((TextView) v.findViewById(R.id.TVNtripRtk)).setText(getCustomString(R.string.NTRIP_DEFAULT_PROFILE));
            v.findViewById(R.id.BtnRtkConfDelete).setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.TVNtripRtk)).setText(getCustomString(R.string.NTRIP_LOCAL_PROFILE));
            ImageButton btnRtkDelete = ((ImageButton) v.findViewById(R.id.BtnRtkConfDelete));
            btnRtkDelete.setVisibility(View.VISIBLE);
            btnRtkDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(FileHelper.deletePrivateFile(getActivity(), RTK_LOCAL)) {
                        Toast.makeText(getActivity(), R.string.FILE_DELETE_OK, Toast.LENGTH_SHORT).show();
                        checkAndUpdateViews(getView());
                    } else {
                        Toast.makeText(getActivity(), R.string.FILE_DELETE_NOK, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Skipped without a device, so the texts read above are then used only for the labels.
        if(checkStonex()) {
            BluetoothDataHandler.getInstance().getStonex().getNtrip().buildDefaultSettings(rtkText, apnText);
        }
    }

    /**
     * Stricter than the check in NTRIPConfigDialog: a connected Bluetooth device is also required.
     */
    private boolean checkStonex() {
        return BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null &&
                BluetoothDataHandler.getInstance().getStonex() != null;
    }

    private void showChangeConfigDialog(Settings settings) {
        NTRIPConfigDialog dialog = NTRIPConfigDialog.newInstance(settings);
        // Routes the edited values back to onConfigFinished.
        dialog.setCallback(this);

        ((ActMoment) getActivity()).showDialogFragment(dialog, "frag_change_config", true);
    }

    @Override
    public void onLeftButtonClicked(View v) {
        if(listener != null) {
            listener.onConfigAccepted();
        }
        dismiss();
    }

    @Override
    public void onRightButtonClicked(View v) {
        dismiss();
    }

    @Override
    public void onConfigFinished(int mode, Map<String, String> values) {
        // An empty map, or no device, discards the edit. A mode of -1 matches neither branch but
        // still refreshes the view.
        if(checkStonex() && !values.isEmpty()) {
            Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
            Gson gson = new Gson();

            if(mode == NTRIPConfigDialog.MODE_RTK) {
                // The same JSON string goes to the device and into rtk.local. The next refresh
                // therefore reports a local profile, and buildDefaultSettings receives that text.
                String json = gson.toJson(values);
                stonex.getNtrip().updateRTKSettings(json);
                FileHelper.writeToPrivateTextFile(getActivity(), json, RTK_LOCAL);
            } else if(mode == NTRIPConfigDialog.MODE_APN) {
                String json = gson.toJson(values);
                stonex.getNtrip().updateAPNSettings(json);
                FileHelper.writeToPrivateTextFile(getActivity(), json, APN_LOCAL);
            }
            // getView may be null here, in which case checkAndUpdateViews returns without doing
            // anything.
            checkAndUpdateViews(getView());
        }
    }
}
