/*
 * Hosts a single ReportFragment full screen and tells the calling screen whether report data
 * changed. onCreate configures the fragment from the intent extras and adds it to
 * FLReportContainer, where getFragment later finds it again. The message handler starts follow-up
 * web service requests and sets the inherited newData flag. Pressing back goes through
 * setResultBack, which joins that flag with the fragment's own hasDataChanged into the result.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.util.PreferenceHelper;

import java.util.UUID;

public class ActReport extends ActMoment {

	public static final int DIALOG_WAIT = 0;

	public static final int MODE_TIMERECORDING_DAY = 1;
	public static final int MODE_VALUES = 2;
	public static final int MODE_TIMERECORDING_WEEK = 3;
	public static final int MODE_SESSION = 4;
	public static final int MODE_PROJECT_DAY = 5;
	public static final int MODE_PROJECT_WEEK = 6;
	public static final int MODE_TASK_DAY = 7;
	public static final int MODE_TASK_WEEK = 8;
	public static final int MODE_DASHBOARD = 9;
	public static final int MODE_RESOURCEPOSITIONLINK_DAY = 10;

	/**
	 * Message 19 starts request type 1, message 1 starts request type 3 only while
	 * MODULE_FORMS_ACTIVE is set (default true), and message 22 shows a toast. Other codes are
	 * ignored.
	 */
	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 19) {
				doMomentWebServiceRequest(getHandler(),
						1, null, false);
			} else if (msg.what == 1) {

				if (PreferenceHelper.getBoolean(ActReport.this, "MODULE_FORMS_ACTIVE", true)) {
					doMomentWebServiceRequest(getHandler(),
							3, null, false);
				}

			} else if (msg.what == 22) {
				Toast.makeText(ActReport.this,
						R.string.OVFORMS_NEWFORMS,
						Toast.LENGTH_SHORT).show();
				
				// Setting this makes setResultBack return NEWDATA even when the fragment itself
				// reports no change.
				newData = true;
			}
		};
	};

	protected String getActivityName() {
		return getCustomString(R.string.Menu_Report);
	}

	@Override
	protected void initMenu() {}

	@Override
	protected void initActivityData() {		
	}

	@Override
	public void back2Home() {}

	@Override
	protected void initGui(int mode) {
		// act_report is inflated only to get its LLFragReport view, which is then moved into
		// LLMainBody of layoutcontainer. The container IDs exist only after the second
		// setContentView, so the lookups must come after it.
		this.setContentView(R.layout.act_report);
		LinearLayout main = (LinearLayout) this.findViewById(R.id.LLFragReport);

		this.setContentView(R.layout.layoutcontainer);
		this.findViewById(R.id.LLActionBar).setVisibility(View.GONE);
		this.findViewById(R.id.layoutStatusbar).setVisibility(View.GONE);

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.LLMainBody);
		container.addView(main);
	}

	@Override
	public Handler getHandler() {
		return this.messageHandler;
	}

	@Override
	public void onBackPressed() {
		this.setResultBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity closes itself instead of rebuilding, so the fragment is only ever
		// set up from a fresh intent.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		ReportFragment frag = ReportFragment.newInstance(this);

		if (getIntent().getExtras() != null ) {
			Bundle extras = getIntent().getExtras();
			frag.setUserId((UUID)extras.getSerializable("USER"));
			frag.setShowUserInfo(extras.getBoolean("VALUE"));

			// A missing MODE extra falls back to the daily time recording report. A missing VALUE
			// gives false.
			frag.setMode(extras.getInt("MODE", MODE_TIMERECORDING_DAY));

			// Only the project-day report reads EDITMODE (default true) and TASKID. A null TASKID
			// leaves the fragment's slot id as it was.
			if (frag.getActMode() == MODE_PROJECT_DAY){
				frag.setAllowEdit(extras.getBoolean("EDITMODE", true));
				if (extras.getSerializable("TASKID") != null) {
					frag.setSlot_id((UUID) extras.getSerializable("TASKID"));
				}
			}

		}

		getSupportFragmentManager().beginTransaction().add(R.id.FLReportContainer, frag).commit();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opens the app's own menu anchored to the options view and returns true so the menu
		// counts as handled.
		showMenu(findViewById(R.id.LLABOptions));
		return true;
	}

	@Override
	protected void onNavigationDrawerInit() {
		((ImageView) findViewById(R.id.IVImageLeft)).setImageResource(R.drawable.ic_menu_white_36dp);
		super.setNavigationClickView(findViewById(R.id.IVImageLeft));
	}

	@Override
	protected void onDrawerLayoutNavigationInit(NavigationItem parent) {
		parent.addItem(new NavigationItem(getString(R.string.Menu_Overview),  "id:back",1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));

	}

	public void setResultBack() {
		((MomentApp) getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
		// The result is RESULT_OK in both branches. Only the NEWDATA extra tells the caller to
		// reload. getFragment must still find the fragment here.
		if (getFragment().hasDataChanged() ||
                newData) {
			Intent i = new Intent();
			i.putExtra("NEWDATA", true);
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_OK, null);
		}
		this.finish();
	}

	public ReportFragment getFragment(){
		return (ReportFragment)getSupportFragmentManager().findFragmentById(R.id.FLReportContainer);
	}



}
