/*
 * Shows a list of login user entries inside a dialog fragment and reports the one the user taps
 * back to the hosting activity. The entries come from newInstance, and the host activity is bound
 * as listener when the fragment attaches. Both must be in place before the view is built and
 * clicked. Tapping an entry sends it through the callback and dismisses the dialog. The back
 * button only dismisses.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.LoginInfoAdapter;

import java.util.List;

public class LoginInfoDialog extends MomentDialogFragment {

    /**
     * Set only by newInstance and handed to the adapter in onCreateView.
     */
    private List<LoginUserInfo> loginInfos;

    private IOnLoginPicked listener;

    public static LoginInfoDialog newInstance(List<LoginUserInfo> loginUserInfos) {
        LoginInfoDialog dialog = new LoginInfoDialog();
        dialog.loginInfos = loginUserInfos;
        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Failing at attach time catches a host without the callback before any item click would
        // call listener.
        if (activity instanceof IOnLoginPicked) {
            this.listener = (IOnLoginPicked) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginInfoDialog.IOnLoginPicked interface");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(
                getActivity(), getCustomString(R.string.NFC_CHOOSE_USER),
                R.drawable.ic_account_plus_white_48dp);

        final View v = inflater.inflate(R.layout.simple_listview, container, false);
        final ListView listView = (ListView) v.findViewById(R.id.ListView);
        listView.setAdapter(new LoginInfoAdapter(getActivity(), loginInfos));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked entry is read back from the list's adapter at that position and
                // reported before the dialog closes.
                listener.onLoginInfoPicked((LoginUserInfo)parent.getAdapter().getItem(position));
                dismiss();
            }
        });

        LinearLayout bottomLayout = ViewHelpers.createDialogButtons(
                getActivity(), getCustomString(R.string.Menu_Back),
                R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
        // This button closes the dialog without reporting any choice to the listener.
        bottomLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The final flag is true when the fragment is not being shown as a dialog.
        return ViewHelpers.generateDialogLayout(
                getActivity(), headerLayout, bottomLayout, v, !this.getShowsDialog());
    }

    /**
     * Implemented by the host activity to receive the chosen entry.
     */
    public interface IOnLoginPicked {
        void onLoginInfoPicked(LoginUserInfo info);
    }
}
