/*
 * Hosts a FormsFragment and passes launch extras into it: a mode, vehicle and resource ids and a
 * cost resource id, with the current resource from ResourceDataHandler as the fallback resource.
 * The fragment, found by its container id through getFragment, is the shared state that the save,
 * back and handler paths read. Each exit shown here ends in finish with RESULT_OK. A FORMS or
 * NEWDATA extra tells the caller how the activity ended.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.gui.fragments.FormsFragment;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import java.util.UUID;

public class ActForms extends ActMoment {

    public static final int MODE_NEW = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_FINISHED = 3;
    public static final int SCANMODE_FORMS = 4;
    /**
     * Read from the launch extras and written to the instance state under the same key, so a
     * recreated activity still knows the caller set this flag.
     */
    static final String BUNDLE_MAIN_CALLING = "main_calling";

    private boolean isMainCalling;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated and the flag was set, the form is not rebuilt. The
        // fragment restored by super.onCreate supplies the mode and resource id for the FORMS
        // result, and the return ends the activity before a second fragment is created.
        if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_MAIN_CALLING, false)) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("FORMS", true);
            returnIntent.putExtra("MODE", getFragment().getMode());
            returnIntent.putExtra("RESID", getFragment().getR_oid());
            setResult(RESULT_OK, returnIntent);
            finish();
            return;
        }

        // On every other path a fresh fragment is built and filled from the extras before it is
        // attached.
        FormsFragment mFragment = FormsFragment.newInstance();

        // Check if passed in data
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            mFragment.setMode(extras.getInt("FORMS"));
            mFragment.setV_oid((UUID) extras.getSerializable("VEHICLE"));
            mFragment.setR_oid((UUID) extras.getSerializable("USER"));

            this.isMainCalling = extras.getBoolean(BUNDLE_MAIN_CALLING);

            // USER takes priority. RESOURCEPOSITIONLINK is read only when USER is absent, and the
            // handler's parkey below is used only when both are absent.
            if (mFragment.getR_oid() == null) {
                mFragment.setR_oid((UUID) extras.getSerializable("RESOURCEPOSITIONLINK"));
            }
            mFragment.setCost_resource_id((UUID) extras.getSerializable("RESID"));
        }

        // After the fallback, a recreated activity takes the mode saved in onSaveInstanceState
        // over the one in the extras. Then replace puts the new fragment in place of any fragment
        // already restored into the container.
        if (mFragment.getR_oid() == null) {
            // Get current resource
            mFragment.setR_oid(ResourceDataHandler.getInstance().getParkey());
        }

        // reset mode
        if (savedInstanceState != null)
            mFragment.setMode(savedInstanceState.getInt("FORMS"));

        // Execute the transaction
        getSupportFragmentManager().beginTransaction().replace(R.id.FLActFormsContainer, mFragment).commit();
    }

    /**
     * Saves the fragment's current mode under FORMS so onCreate can restore it, plus the flag that
     * triggers the early return there. An exception here, such as from a null result of
     * getFragment, is only printed, so super.onSaveInstanceState still runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putBoolean(ActForms.class.getName(), true);
            outState.putBoolean(BUNDLE_MAIN_CALLING, isMainCalling);
            outState.putInt("FORMS", getFragment().getMode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 15 registers the foreground service again with the forms title, whatever
        // result code came back.
        if (requestCode == 15) {
            ((MomentApp) getApplication()).setForegroundService(this, getText(R.string.OVFORMS).toString());
        }
    }

    @Override
    protected void initActivityData() {

    }

    /**
     * Back and home share one path, in which the fragment's changed flag and newData decide what
     * the caller is told.
     */
    @Override
    public void onBackPressed() {
        back2Home();
    }

    @Override
    public void back2Home() {
        showOverview(getFragment().isFormChanged());
    }

    /**
     * Inflates act_forms only to keep its LLActForms view. It then replaces the content with
     * layoutcontainer and moves that view into LLMainBody, so the form sits inside the common
     * action-bar frame.
     */
    @Override
    protected void initGui(int guiMode) {

        // Inflate forms layout
        setContentView(R.layout.act_forms);

        // store inflated View for embedding
        LinearLayout v = (LinearLayout) findViewById(R.id.LLActForms);

        // Inflate layoutcontainer layout for actionBar (theme) support
        setContentView(R.layout.layoutcontainer);

        // hide the moment action bar in gui mode 1
        if (guiMode == 1)
            disableMomentActionBar();

        ((LinearLayout) findViewById(R.id.LLMainBody)).addView(v);
    }

    @Override
    protected void onNavigationDrawerInit() {
        super.setNavigationClickView(findViewById(R.id.ABImageHome));
    }

    @Override
    protected void onDrawerLayoutNavigationInit(NavigationItem main) {
        main.addItem(new NavigationItem(getString(R.string.Menu_Back), "id:back", 1,
                R.drawable.ic_arrow_left_bold_circle_blue_36dp));
    }

    @Override
    protected void initMenu() {
        ((TextView) findViewById(R.id.ABInfoText)).setText(getCustomString(R.string.OVFORMS));
    }

    /**
     * Looks the fragment up in the fragment manager each time, so it returns a restored fragment
     * as well as one added in onCreate.
     */
    public FormsFragment getFragment() {
        return (FormsFragment) getSupportFragmentManager().findFragmentById(R.id.FLActFormsContainer);
    }

    @Override
    protected String getSettingsGroupName() {
        return "FORMHANDLING";
    }

    @Override
    protected String getActivityName() {
        return getCustomString(R.string.OVFORMS);
    }

    @Override
    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Message 19 starts request type 1 and message 1 starts type 3, both passing this same handler
     * so their results arrive here. 22 marks new forms. 28 and 29 close the wait dialog after a
     * report request succeeds or fails.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 19) {
                    doMomentWebServiceRequest(getHandler(), 1, null, false);
            } else if (msg.what == 1) {
                doMomentWebServiceRequest(getHandler(), 3, null, false);
            } else if (msg.what == 22) {
                Toast.makeText(ActForms.this, R.string.OVFORMS_NEWFORMS, Toast.LENGTH_SHORT).show();
                getFragment().refreshView();
                // Recorded so showOverview reports NEWDATA even when the form itself was not
                // edited.
                newData = true;
            } else if (msg.what == 28) {
                hideWaitDialog();
                handleReportRequest(msg.getData(), 2, findViewById(R.id.LLFormMain));
                Toast.makeText(ActForms.this, getCustomString(R.string.REPORT_REQUEST_OK), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 29) {
                hideWaitDialog();
                Toast.makeText(ActForms.this, getCustomString(R.string.REPORT_REQUEST_NOK), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Example: with no edits and no message 22, the caller gets RESULT_OK without data; either one
     * adds NEWDATA=true.
     */
    @Override
    public void showOverview(boolean dataChanged) {
        if (!dataChanged && !newData) {
            setResult(RESULT_OK);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("NEWDATA", true);
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }
}
