/*
 * Shows a dialog where the user types a config domain and ticks whether it is a test config. On
 * accept, ConfigHelper turns the two into a config URL, which goes to the hosting activity before
 * the dialog closes. The activity is stored as the callback in onAttach, which throws unless it
 * implements IOnConfigPicked. The domain given to newInstance prefills the text field when the
 * view is built.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.util.ConfigHelper;

public class ConfigPickerDialog extends MomentDialogFragment{

    public interface IOnConfigPicked{
        void onConfigPicked(String selectedConfig);
    }

    private IOnConfigPicked listener;
    /**
     * Set only by newInstance as a plain field, not through fragment arguments; a null value
     * leaves the field empty.
     */
    private String config;

    public static ConfigPickerDialog newInstance(String config){
        ConfigPickerDialog dialog = new ConfigPickerDialog();
        dialog.config = config;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here at attach time means listener is set before any accept click can call it.
        if(activity instanceof IOnConfigPicked){
            listener = (IOnConfigPicked) activity;
        }else{throw new ClassCastException(activity.toString()
                +" must implement LoginInfoDialog.IOnLoginPicked interface");}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout llDialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), "Choose config", R.drawable.ic_earth_white_48dp);
        View rootView = inflater.inflate(R.layout.config_picker,container,false);
        // get config text edit and config checkbox
        final EditText etConfigDomain = (EditText) rootView.findViewById(R.id.etConfigDomain);
        final CheckBox cbTestConfig = (CheckBox) rootView.findViewById(R.id.cbTestConfig);

        // Only the left button gets a click listener below.
        LinearLayout llDialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, null, -1);

        // fill in previously entered config
        etConfigDomain.setText(config);

        // set listeners
        llDialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore the click while no domain is entered
                if(etConfigDomain.getText().length()==0){
                    return;
                }

                final String configDomain = etConfigDomain.getText().toString();
                final boolean testConfig = cbTestConfig.isChecked();

                // The URL comes from both the typed domain and the checkbox state, so the same
                // domain can give different URLs.
                final String confUrl = ConfigHelper.getConfigUrlFromDomain(configDomain, testConfig);

                listener.onConfigPicked(confUrl);
                // The listener is called first, so the activity has the URL before the dialog
                // closes.
                dismiss();
            }
        });

        // The last argument is true when this fragment is not shown as a dialog.
        return ViewHelpers.generateDialogLayout(getActivity(), llDialogHeader, llDialogButtons, rootView, !getShowsDialog());
    }

}
