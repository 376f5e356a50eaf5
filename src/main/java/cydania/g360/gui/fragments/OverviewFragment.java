/*
 * Shows the overview screen. onCreateView inflates it, shows the admin-mode marker when the
 * application reports admin mode, fills in the time of the last successful sync and wires the sync
 * and upgrade buttons to the MomentApp instance. onResume asks the Controller whether an app
 * update exists and shows or hides the upgrade button, so the button is checked again each time
 * the screen returns to the front. When the Controller is not initialized, the sync-time update
 * does nothing and the upgrade button is hidden.
 */
package cydania.g360.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

public class OverviewFragment extends Fragment {
    private static final String TAG = "OverviewFragment".toUpperCase();
    private MomentApp momentApp;
    private TextView lastSync;
    private Button upgradeButton;

    public static OverviewFragment newInstance(MomentApp momentApp) {
        OverviewFragment fragment = new OverviewFragment();
        fragment.momentApp = momentApp;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("OnCreateView called");
        final View overviewContentView = inflater.inflate(R.layout.frag_overview, container, false);
        
        lastSync = (TextView) overviewContentView.findViewById(R.id.TVOverviewLastSync);
        // When the framework recreates the fragment through its no-argument constructor,
        // newInstance is not called and momentApp is null, so it is taken from the activity's
        // application.
        if (momentApp == null) {
            momentApp = (MomentApp) getActivity().getApplication();
        }

        if(((MomentApp)getActivity().getApplication()).isAdminMode()) {
        	overviewContentView.findViewById(R.id.TVOverviewAdminMode).setVisibility(TextView.VISIBLE);
        } else {
        	overviewContentView.findViewById(R.id.TVOverviewAdminMode).setVisibility(TextView.GONE);
        }
        
        updateLastSync();
        
        //Button
        overviewContentView.findViewById(R.id.BTNOverviewSync).setOnClickListener(
        		new View.OnClickListener() {				
        			@Override
        			public void onClick(View v) {
        				momentApp.doSync();
        			} 
        		}
        	);

        upgradeButton = (Button) overviewContentView.findViewById(R.id.BTNOverviewUpgrade);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                momentApp.performUpdate(getActivity());
            }
        });

        return overviewContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean updateAvail;
        if ( Controller.isInitialized()) {
            updateAvail = Controller.get().appData_hasUpdate();
        } else {
            updateAvail = false;
        }

        // upgradeButton is assigned in onCreateView, which the fragment lifecycle runs before
        // onResume.
        updateAvailable(updateAvail);
    }

    public void updateLastSync() {
        // If the Controller is not ready, the text keeps whatever the layout holds. lastSync must
        // already have been set by onCreateView.
        if (!Controller.isInitialized()) {
            return;
        }
        lastSync.setText(String.format(ActMoment.getCustomString(getActivity(), R.string.FRAG_OVERVIEW_LAST_SYNC),
        		DateHelpers.getDateTimeFromTime(Controller.get().Mosys_getLastSuccessfulSync(), getActivity())));
    }

    private void updateAvailable(boolean available) {
        if (available) {
            upgradeButton.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.GONE);
        }
    }
}
