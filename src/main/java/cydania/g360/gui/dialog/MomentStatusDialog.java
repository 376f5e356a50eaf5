/*
 * Builds a read-only list of client status rows for login, HTTP connection, sync, push, GPS and
 * database size, and shows it in a dialog with a single Back button. The raw status codes come
 * from a StatusModel handed to newInstance, or, when the dialog is recreated without one, from the
 * default shared preferences. generateStatus maps each code through a switch to a display text, a
 * small state number and optionally a caption with a date, pulling names and timestamps from the
 * global Controller when it reports ready. The push row appears only when push is enabled, the GPS
 * row only when the controller is ready and GPS is enabled.
 */
package cydania.g360.gui.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.gui.TimesIntentAction;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.StatusListAdapter;
import cydania.g360.logic.ClientStatus;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;

public class MomentStatusDialog extends MomentDialogFragment {
    /**
     * Snapshot of raw status codes read by generateStatus; set by newInstance and otherwise filled
     * in onCreateView, so it must be non-null before generateStatus runs.
     */
    private TimesIntentAction.StatusModel state;


    /**
     * The state is set here; a dialog that the system recreates reads it in onCreateView.
     */
    public static MomentStatusDialog newInstance(TimesIntentAction.StatusModel state){
        MomentStatusDialog dialog = new MomentStatusDialog();

        // assign state
        dialog.state = state;

        return dialog;
    }

    /**
     * Resolves state first because generateStatus reads its fields without null checks; the list
     * is built once per view creation, so the rows show the codes and controller values as of that
     * moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated through the default constructor: the states that the screen wrote to the
        // default preferences when it paused.
        if (state == null) {
            state = TimesIntentAction.StatusModel.fromPrefs(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }

        //Create header
        final LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.APP_NAME) + " " + getCustomString(R.string.CLIENTSTATE), R.drawable.ic_information_white_48dp);

        //Create field layout
        final View content = inflater.inflate(R.layout.simple_listview, container, false);
        final ListView lv = (ListView) content.findViewById(R.id.ListView);

        // Clears both the divider and its height so the rows sit flush against each other.
        lv.setDivider(null);
        lv.setDividerHeight(0);

        //Init List and Adapter
        final ArrayList<ClientStatus> clientStatus = generateStatus();

        StatusListAdapter adapter = new StatusListAdapter(getActivity(), clientStatus);
        lv.setAdapter(adapter);

        //Create Buttons
        //BackButton
        final LinearLayout buttonsCombo = ViewHelpers.createDialogButtons(
                getActivity(),
                getCustomString(R.string.Menu_Back),
                R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                null,
                -1
        );

        //Implement onClick
        buttonsCombo.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back is the only action; dismissing also unregisters the dialog from the
                // application through the base class.
                dismiss();
            }
        });

        // As in the other dialogs, the final flag is true when the fragment is embedded rather
        // than shown as a dialog.
        return ViewHelpers.generateDialogLayout(getActivity(), header, buttonsCombo, content, !this.getShowsDialog());
    }

    /**
     * Returns rows in fixed order: login, HTTP, sync, then push and GPS when their conditions
     * hold, and database last, so the list always has between four and six entries.
     */
    private ArrayList<ClientStatus> generateStatus () {
        ArrayList<ClientStatus> clientStatusTmp = new ArrayList<>();

        // Read once so every Controller lookup guarded by it within one build sees the same
        // answer.
        boolean controllerIsReady = Controller.isReady();

        // put login info to tmp list
        String loginInfoText = null;
        String loginLastAttemptText = null;
        Date loginLastAttemptDate = null;
        int loginInfoState;

        // Code 11 and any unlisted code yield the same row: the last login name, if the controller
        // is ready, prefixed to the login-ok text, state 0 and the last global login success date.
        // For example, with the controller not ready, code 11 gives just the login-ok text and a
        // null date. Code 0 and codes 13 and 15 carry no date or caption.
        switch (state.statusLogin) {
            case 0:
                loginInfoText = getCustomString(R.string.CLIENT_LOGIN_NO);
                loginInfoState = 2;
                break;
            case 11:
                // Declared in case 11 but also assigned in case 18 and the default, since all
                // cases of a switch share one scope; each case assigns it before use.
                String loginName = "";
                if (controllerIsReady) {
                    loginName = Controller.get().userDat_GetLastLogin() + " ";
                    loginLastAttemptDate = Controller.get().login_GetLastGlobalLoginSuccess();
                }
                loginInfoText = loginName + getCustomString(R.string.CLIENT_LOGINOK);
                loginLastAttemptText = getCustomString(R.string.CLIENT_LOGIN)  + ":";
                loginInfoState = 0;
                break;
            case 13:
            case 15:
                loginInfoText = getCustomString(R.string.CLIENT_LOGINERROR) + "!";
                loginInfoState = 3;
                break;
            // Local login differs from the global case only in its text, state 1 and the date of
            // the last local login success.
            case 18:
                loginName = "";
                if (controllerIsReady) {
                    loginName = Controller.get().userDat_GetLastLogin() + " ";
                    loginLastAttemptDate = Controller.get().login_GetLastLocalLoginSuccess();
                }
                loginInfoText = loginName + getCustomString(R.string.CLIENT_LOCALLOGIN);
                loginLastAttemptText = getCustomString(R.string.CLIENT_LOGIN)  + ":";
                loginInfoState = 1;
                break;
            default:
                loginName = "";
                if (controllerIsReady) {
                    loginName = Controller.get().userDat_GetLastLogin() + " ";
                    loginLastAttemptDate = Controller.get().login_GetLastGlobalLoginSuccess();
                }
                loginInfoText = loginName + getCustomString(R.string.CLIENT_LOGINOK);
                loginLastAttemptText = getCustomString(R.string.CLIENT_LOGIN)  + ":";
                loginInfoState = 0;
                break;
        }

        // Each row follows this pattern: title, derived state, raw code and date go to the
        // constructor, then text and caption are set; the caption stays null for cases that assign
        // none.
        ClientStatus loginStatus = new ClientStatus(getActivity(), 4, getCustomString(R.string.CLIENT_LOGINSTATE), loginInfoState, state.statusLogin, loginLastAttemptDate);
        loginStatus.setText(loginInfoText);
        loginStatus.setLastCheckString(loginLastAttemptText);
        clientStatusTmp.add(loginStatus);

        // put http info to tmp list
        String connInfoText = null;
        String connLastAttemptText = null;
        Date connLastAttemptDate = null;
        int connInfoState;

        // Codes 8 and 9 show the last connection attempt; 36 and 37 show only text; any unlisted
        // code gives the no-HTTP text with state 2.
        switch (state.statusHttp) {
            case 8:
                connInfoText = getCustomString(R.string.CLIENT_HTTP_ERROR);
                connLastAttemptText = getCustomString(R.string.CLIENT_HTTP_LASTATTEMPT) + ":";
                connLastAttemptDate = Controller.get().http_getLastConnectionAttempt();
                connInfoState = 1;
                break;
            case 9:
                connInfoText = getCustomString(R.string.CLIENT_HTTP_TIMEOUT);
                connLastAttemptText = getCustomString(R.string.CLIENT_HTTP_LASTATTEMPT) + ":";
                connLastAttemptDate = Controller.get().http_getLastConnectionAttempt();
                connInfoState = 1;
                break;
            case 36:
                connInfoText = getCustomString(R.string.CLIENT_HTTP_NO_CONNECTION);
                connInfoState = 2;
                break;
            case 37:
                connInfoText = getCustomString(R.string.CLIENT_HTTP_OK);
                connInfoState = 0;
                break;
            case 10:
                // the sync state refines the retrieved http state
                switch (state.statusSync) {
                    // Sync code 3 and any unlisted sync code both show HTTP ok with the last
                    // successful connection date and differ only in caption; sync codes 4 and 34
                    // show no date.
                    case 3:
                        connInfoText = getCustomString(R.string.CLIENT_HTTP_OK);
                        connLastAttemptText = getCustomString(R.string.CLIENT_HTTP_LAST_CONNECTION);
                        connLastAttemptDate = null;
                        if (controllerIsReady) {
                            connLastAttemptDate =  Controller.get().http_getLastSuccessfulConnection();
                        }
                        connInfoState = 0;
                        break;
                    case 4:
                        connInfoText = getCustomString(R.string.CLIENT_SYNC_ERROR);
                        connInfoState = 1;
                        break;
                    case 34:
                        connInfoText = getCustomString(R.string.CLIENT_HTTP_TIMEOUT);
                        connInfoState = 1;
                        break;
                    default:
                        connInfoText = getCustomString(R.string.CLIENT_HTTP_OK);
                        connLastAttemptText = getCustomString(R.string.CLIENT_HTTP_OKATTEMPT);
                        connLastAttemptDate = null;
                        if (controllerIsReady) {
                            connLastAttemptDate =  Controller.get().http_getLastSuccessfulConnection();
                        }
                        connInfoState = 0;
                        break;
                }
                break;
            default:
                connInfoText = getCustomString(R.string.CLIENT_HTTP_NO);
                connInfoState = 2;
                break;
        }

        ClientStatus connStatus = new ClientStatus(getActivity(), 0, getCustomString(R.string.CLIENT_HTTPSTATE), connInfoState, state.statusHttp, connLastAttemptDate);
        connStatus.setText(connInfoText);
        connStatus.setLastCheckString(connLastAttemptText);
        clientStatusTmp.add(connStatus);

        // put mosys info to tmp list
        String mosExtraInfo = null;
        int mosInfoState;
        Date mosLastInfoDate = null;
        String mosLastInfoText = null;
        // Sync codes 4 and 19 take their date from the last sync attempt and 3 from the last
        // successful sync; the long values from the controller are wrapped in Date, so they are
        // read as milliseconds since the epoch. Any other code shows the deactivated text with
        // state 2 and no date.
        switch (state.statusMosys) {
            case 4:
                mosExtraInfo = getCustomString(R.string.CLIENT_SYNC_ERROR);
                mosLastInfoDate = null;
                if (controllerIsReady) {
                    mosLastInfoDate = new Date(Controller.get().Mosys_getLastSyncAttempt());
                }
                mosLastInfoText = getCustomString(R.string.CLIENT_SYNC_LASTATTEMPT) + ":";
                mosInfoState = 1;
                break;
            case 19:
                mosExtraInfo = getCustomString(R.string.CLIENT_SYNC_RUNNING);
                mosLastInfoDate = null;
                if (controllerIsReady) {
                    mosLastInfoDate = new Date(Controller.get().Mosys_getLastSyncAttempt());
                }
                mosLastInfoText = getCustomString(R.string.CLIENT_SYNC_STARTEDAT) + ":";
                mosInfoState = 0;
                break;
            case 3:
                mosExtraInfo = "OK";
                mosLastInfoDate = null;
                if (controllerIsReady) {
                    mosLastInfoDate = new Date(Controller.get().Mosys_getLastSuccessfulSync());
                }
                mosLastInfoText = getCustomString(R.string.CLIENT_SYNC_LASTATTEMPT) + ":";
                mosInfoState = 0;
                break;
            default:
                mosExtraInfo = getCustomString(R.string.CLIENT_SYNC_DEACTIVATED) + "!";
                mosInfoState = 2;
                break;
        }

        ClientStatus mosysStatus = new ClientStatus(getActivity(), 1, getCustomString(R.string.CLIENT_SYNCSTATE), mosInfoState, state.statusMosys, mosLastInfoDate);
        mosysStatus.setText(mosExtraInfo);
        mosysStatus.setLastCheckString(mosLastInfoText);
        clientStatusTmp.add(mosysStatus);


        // GET PUSH STATE
        int pushState;
        String pushStateExtraInfo = null;
        Date pushStateLastInfoDate = null;
        String pushStateLastInfoText = null;

        // Codes 22 and 26 share the connection-time row; codes 27 and 25 carry no date or caption.
        switch (state.statusPush) {
            case 23:
                pushStateExtraInfo = getCustomString(R.string.CLIENT_PUSH_OK);
                if (controllerIsReady) {
                    pushStateLastInfoDate = Controller.get().Push_GetLastMessageTime();
                }
                pushStateLastInfoText = getCustomString(R.string.CLIENT_PUSH_LASTMES) + ":";
                pushState = 0;
                break;
            case 22:
            case 26:
                pushStateExtraInfo = getCustomString(R.string.CLIENT_PUSH_CON);
                if (controllerIsReady) {
                    pushStateLastInfoDate = Controller.get().Push_GetConnectionTime();
                }
                pushStateLastInfoText = getCustomString(R.string.CLIENT_PUSH_CONATTEMPT) + ":";
                pushState = 0;
                break;
            case 27:
                pushStateExtraInfo = getCustomString(R.string.CLIENT_PUSH_DISCON);
                pushState = 2;
                break;
            case 25:
                pushStateExtraInfo = getCustomString(R.string.CLIENT_PUSH_ERROR) + "!";
                pushState = 1;
                break;
            default:
                // unknown push states keep the text and state of the sync entry
                pushStateExtraInfo = mosExtraInfo;
                pushState = mosInfoState;
                break;
        }

        // The push switch runs even when push is disabled; its results are used only inside this
        // check.
        if (Controller.get().Push_Enabled()) {
            ClientStatus mpushStatus = new ClientStatus(getActivity(), 2, getCustomString(R.string.CLIENT_PUSHSTATE), pushState, state.statusPush, pushStateLastInfoDate);
            mpushStatus.setText(pushStateExtraInfo);
            mpushStatus.setLastCheckString(pushStateLastInfoText);
            clientStatusTmp.add(mpushStatus);
        }

        // GET GPS STATE
        if (controllerIsReady && Controller.get().GPS_isEnabled()) {
            int gpsInfoState;
            Date gpsInfoDate = null;
            String gpsInfoText = null;
            String gpsInfoExtra = null;

            // Three outcomes: listening with a valid fix shows ok plus the fix time if a location
            // exists; listening without a valid fix shows waiting with no date; not listening
            // shows tracking inactive with state 2 but still the last fix time when a location is
            // present.
            if (Controller.get().GPS_isListening()) {
                if (Controller.get().GPS_isValid()) {
                    gpsInfoText = getCustomString(R.string.CLIENT_GPS_OK);
                    if (Controller.get().GPS_getCurrentLocation() != null) {
                        gpsInfoDate = new Date(Controller.get().GPS_getCurrentLocation().getTime());
                        gpsInfoExtra = getCustomString(R.string.CLIENT_GPS_LASTSIGNAL) + ":";
                    }
                    gpsInfoState = 0;
                } else {
                    gpsInfoText = getCustomString(R.string.CLIENT_GPS_WAITING);
                    gpsInfoState = 0;
                }
            } else {
                gpsInfoText = getCustomString(R.string.GPS_TRACKING_NOT_ACTIVE);
                gpsInfoState = 2;
                if (Controller.get().GPS_getCurrentLocation() != null) {
                    gpsInfoDate = new Date(Controller.get().GPS_getCurrentLocation().getTime());
                    gpsInfoExtra = getCustomString(R.string.CLIENT_GPS_LASTSIGNAL) + ":";
                }
            }
            // Unlike the other rows, the raw code passed here is statusGps while the text and
            // state come only from the controller, not from that code.
            ClientStatus internalGPSStateLay = new ClientStatus(getActivity(), 3, getCustomString(R.string.CLIENT_GPSSTATE), gpsInfoState, state.statusGps, gpsInfoDate);
            internalGPSStateLay.setText(gpsInfoText);
            internalGPSStateLay.setLastCheckString(gpsInfoExtra);
            clientStatusTmp.add(internalGPSStateLay);
        }

        // put Database info to tmp list
        String databaseInfo;
        // A NullPointerException anywhere along the chain, such as a missing database object, or a
        // DBException from reading the size falls back to the failure text and logs a warning; a
        // size of 2048 shows as "2048 KB".
        try {
            databaseInfo = String.valueOf(Controller.get().getMosysDB().getDatabaseSizeKB()) + " KB";
        } catch (NullPointerException | DBException e){
            databaseInfo = getCustomString(R.string.FILE_WORK_NOK);
            Logger.warning("Could not read db size!", e);
        }

        // The database row has no state, code or date, passed as -1, -1 and null, and no caption
        // is set.
        ClientStatus databaseStatus = new ClientStatus(getActivity(), 6, getCustomString(R.string.CLIENT_DATABASE), -1, -1 , null);
        databaseStatus.setText(databaseInfo);
        clientStatusTmp.add(databaseStatus);

        return clientStatusTmp;
    }

}
