/*
 * Builds an editable form for one NTRIP settings object: an APN profile (address, username,
 * password) or an RTK profile that adds a port and a mountpoint. The entered values are handed
 * back through Callback. Create it with newInstance, because settings and mode must be set before
 * onCreateView. The mode decides which rows ViewHolder binds and shows. In RTK mode, when a Stonex
 * object is present, the dialog registers itself as the mountpoint callback and sends the current
 * form values as JSON to request a mountpoint list. The user can then pick from that list or type
 * a mountpoint. getValues gathers the form by reflection, and the same map feeds both the
 * mountpoint request and the accept callback.
 */
package cydania.g360.gui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.APNSettings;
import cydania.g360.cydania.bluetooth.stonex.RTKSettings;
import cydania.g360.cydania.bluetooth.stonex.Settings;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.util.EntityHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NTRIPConfigDialog extends MomentDialogFragment implements ViewHelpers.DialogButtonListener, Stonex.MountPointCallback,
        PickerDialogHandler.StringListPickerDialog.StringPicker, PickerDialogHandler.OnTextPickedListener {
    private static final String TAG = "NTRIPConfigDialog";

    public static final int MODE_APN = 0;
    public static final int MODE_RTK = 1;

    public interface Callback {
        void onConfigFinished(int mode, Map<String, String> values);
    }

    private Callback callback;

    private ViewHolder holder;

    /**
     * One of MODE_APN, MODE_RTK or -1. With -1 the header and address label use the RTK wording,
     * but the port and mountpoint rows stay hidden and unbound.
     */
    private int mode;
    private Settings settings;

    /**
     * Null until onMountPointsReceived fills it. While it is null or empty, tapping the mountpoint
     * field opens a free-text picker instead of a list.
     */
    private List<String> mountPoints;

    /**
     * The mode comes from the runtime type of settings. A null or unknown settings object gives
     * mode -1, and a null one also skips prefilling.
     */
    public static NTRIPConfigDialog newInstance(Settings settings) {
        NTRIPConfigDialog dialog = new NTRIPConfigDialog();
        dialog.settings = settings;
        dialog.mode = getModeFromSetting(settings);
        return dialog;
    }

    private static int getModeFromSetting(Settings settings) {
        if(settings instanceof APNSettings) {
            return MODE_APN;
        } else if(settings instanceof RTKSettings) {
            return MODE_RTK;
        } else {
            return -1;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout strHeader = ViewHelpers.createAlternativeDialogHeader(inflater.getContext(),
                (mode == MODE_APN ? "APN Settings" : "RTK Settings"),
                R.drawable.ic_wrench_white_48dp);

        View view = inflater.inflate(R.layout.dialog_rtk_config, container, false);
        // The holder must exist before the labels below are set. Outside RTK mode its port,
        // mountpoint and button fields stay null, so every use of them sits behind a mode check.
        holder =  new ViewHolder(view, mode);

        holder.lAddress.setText(mode == MODE_APN ? R.string.MAP_OBJECT_NAME : R.string.T_address);
        holder.lUsername.setText(getCustomString(R.string.username));
        holder.lPassword.setText(getCustomString(R.string.T_Password));

        if(mode == MODE_RTK) {
            view.findViewById(R.id.LLPort).setVisibility(View.VISIBLE);
            holder.lPort.setText(getCustomString(R.string.PORT));
            view.findViewById(R.id.LLMountpoint).setVisibility(View.VISIBLE);
            holder.mpButton.setVisibility(View.VISIBLE);
            holder.mpButton.setText(getCustomString(R.string.NTRIP_GET_MOUNTPOINTS));
            holder.lMountpoint.setText(getCustomString(R.string.NTRIP_MOUNTPOINT));

            // Listeners are attached only if a Stonex object exists when the view is built.
            // Otherwise the mountpoint button and field are shown but do nothing when tapped.
            if(checkStonex()) {
                BluetoothDataHandler.getInstance().getStonex().setMpCallback(this);

                holder.mpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends whatever is currently typed, keyed as getValues builds it. The
                        // list arrives later through onMountPointsReceived, because this dialog
                        // was registered as the mountpoint callback just above.
                        Map<String, String> values = getValues();
                        String json = new Gson().toJson(values);

                        BluetoothDataHandler.getInstance().requestMountPoints(json);
                    }
                });

                holder.mountpoint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a loaded list, the user types a mountpoint by hand. With one,
                        // they pick from it. Either picker reports back through onTextPicked or
                        // onStringPicked.
                        if(EntityHelper.listIsNullOrEmpty(mountPoints)) {
                            PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(NTRIPConfigDialog.this);
                            dialog.setHeaderText(getCustomString(R.string.INSERT_MOUNTPOINT));
                            ((ActMoment) getActivity()).showDialogFragment(dialog, "frag_mp_picker", true);
                        } else {
                            ((ActMoment) getActivity()).showDialogFragment(
                                    PickerDialogHandler.StringListPickerDialog.newInstance(NTRIPConfigDialog.this, mountPoints), "frag_string_picker", true);
                        }
                    }
                });
            }
        }

        if(settings != null) {
            preFillFields();
        }

        LinearLayout llButtons = ViewHelpers.createDialogButtons(inflater.getContext(), this,
                R.string.Menu_Accept, R.drawable.ic_check_circle_blue_48dp, R.string.Menu_Cancel, R.drawable.ic_arrow_left_bold_circle_blue_48dp);

        return ViewHelpers.generateDialogLayout(inflater.getContext(), strHeader, llButtons, view, !getShowsDialog());
    }

    /**
     * Username and password are set for any settings type. For APN settings the APN name goes into
     * the address field, so getValues later exports it under the key "address".
     */
    private void preFillFields() {
        holder.username.setText(settings.getUsername());
        holder.password.setText(settings.getPassword());

        if(settings instanceof RTKSettings) {
            RTKSettings rtkSettings = (RTKSettings) settings;
            holder.address.setText(rtkSettings.getAddress());
            holder.port.setText(rtkSettings.getPort());
            holder.mountpoint.setText(rtkSettings.getMountpoint());
        } else if(settings instanceof APNSettings) {
            APNSettings apnSettings = (APNSettings) settings;
            holder.address.setText(apnSettings.getApn());
        }
    }

    /**
     * The left button is Accept. Values are read before dismiss so the views still exist. With no
     * callback set, the dialog simply closes.
     */
    @Override
    public void onLeftButtonClicked(View v) {
        if(callback != null) {
            Map<String, String> configValues = getValues();
            callback.onConfigFinished(mode, configValues);
        }

        dismiss();
    }

    //returns a map with all @Export values (see ViewHolder class)
    private Map<String, String> getValues() {
        // Keys are the ViewHolder field names, so renaming a field changes the key that is sent
        // out. In RTK mode the map has address, username, password, port and mountpoint. In APN
        // mode it has only the first three, because the other fields are null and skipped.
        Map<String, String> map = new HashMap<>();

        for(Field f : ViewHolder.class.getDeclaredFields()) {
            if(f.getAnnotation(Export.class) != null) {
                try {
                    // The cast relies on every @Export field being a TextView; EditText is a
                    // subclass.
                    TextView field = (TextView) f.get(holder);
                    if(field != null) {
                        map.put(f.getName(), field.getText().toString());
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return map;
    }

    /**
     * Only requires a Stonex object; no connected device is checked here.
     */
    private boolean checkStonex() {
        return BluetoothDataHandler.getInstance().getStonex() != null;
    }

    @Override
    public void onRightButtonClicked(View v) {
        dismiss();
    }

    @Override
    public void onMountPointsReceived(String[] mountPoints) {
        if(mountPoints != null) {
            Toast.makeText(getActivity(), R.string.NTRIP_MOUNTPOINTS_LOADED, Toast.LENGTH_SHORT).show();
            this.mountPoints = EntityHelper.arrayToList(mountPoints);
            if(mountPoints.length > 0) {
                holder.mountpoint.setText(mountPoints[0]);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the mountpoint callback so Stonex stops reporting to a closed dialog.
        if(checkStonex()) {
            BluetoothDataHandler.getInstance().getStonex().setMpCallback(null);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // When embedded rather than shown as a dialog, the dialog-dismiss path does not run, so
        // the callback is cleared here instead.
        if(!getShowsDialog() && checkStonex()) { //fragment is in activity, not popup
            BluetoothDataHandler.getInstance().getStonex().setMpCallback(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStringPicked(String value) {
        // Ignores a pick that arrives when no view has been built.
        if(holder == null) return;
        holder.mountpoint.setText(value);
    }

    @Override
    public void onTextPicked(String value) {
        if(holder == null) return;
        holder.mountpoint.setText(value);
    }

    /**
     * Runtime retention is required for getAnnotation in getValues. Without it the map would
     * always come back empty.
     */
    @Retention(RetentionPolicy.RUNTIME)
    private @interface Export {
    }

    /**
     * Every row reuses the same child ids (ETTextField, TVLabel), so each lookup is scoped to its
     * row container first.
     */
    private class ViewHolder {

        @Export
        EditText address;
        TextView lAddress;

        @Export
        EditText username;
        TextView lUsername;

        @Export
        EditText password;
        TextView lPassword;

        @Export
        EditText port;
        TextView lPort;

        /**
         * A TextView rather than an EditText; its value comes from the pickers or from the
         * mountpoint reply.
         */
        @Export
        TextView mountpoint;
        TextView lMountpoint;

        Button mpButton;

        public ViewHolder(View view, int mode) {
            View child = view.findViewById(R.id.LLAddress);
            this.address = (EditText) child.findViewById(R.id.ETTextField);
            this.lAddress = (TextView) child.findViewById(R.id.TVLabel);

            child = view.findViewById(R.id.LLUsername);
            this.username = (EditText) child.findViewById(R.id.ETTextField);
            this.lUsername = (TextView) child.findViewById(R.id.TVLabel);

            child = view.findViewById(R.id.LLPassword);
            this.password = (EditText) child.findViewById(R.id.ETTextField);
            this.password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.lPassword = (TextView) child.findViewById(R.id.TVLabel);

            if(mode == MODE_RTK) {
                child = view.findViewById(R.id.LLPort);
                this.port = (EditText) child.findViewById(R.id.ETTextField);
                this.lPort = (TextView) child.findViewById(R.id.TVLabel);
                child = view.findViewById(R.id.LLMountpoint);
                this.mountpoint = (TextView) child.findViewById(R.id.TVMountpoint);
                this.lMountpoint = (TextView) child.findViewById(R.id.TVLabel);
                this.mpButton = (Button) child.findViewById(R.id.BtnAction);
            }

        }
    }
}
