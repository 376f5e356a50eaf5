/*
 * Builds and runs the team time-recording dialogs. One fragment class serves many screens, and the
 * integer `type` passed to newInstance picks the screen. The setters must be called before the
 * view is created, because onCreateView sends `type` to one of the create/handle builders, and
 * those builders read the fields that the setters filled. Each builder attaches click handlers
 * that dismiss this instance. A handler then does one of three things: it opens a new instance
 * with another type to chain warnings or choices, it calls the listener, or it runs the
 * state-switch and finish helpers at the bottom. Those helpers save history entries, update the
 * state machine, sync and refresh. onCreate, onDismiss and onDetach switch the notification
 * handler's team-context timer check on and off.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.DayRecordingInfo;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateDependency;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.state.WorkingTimeModel;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TourInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.TimesGuiHandler.TimeObject;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs.AutoCloseDialog;
import cydania.g360.gui.dialog.PickerDialogHandler.DateTimePickerDialog;
import cydania.g360.gui.dialog.PickerDialogHandler.TextPickerDialog;
import cydania.g360.gui.dialog.VehicleDialogHandler.LogoffVehicleDialog;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IVehicleDialogListener;
import cydania.g360.listAdapters.UserStateInfoListAdapter;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.logic.datahandler.TourDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The pin-code text picker and the date-time picker both report back to this instance, through
 * onTextPicked and onDateTimePicked.
 */
public class Time4TeamDialogHandler extends MomentDialogFragment implements PickerDialogHandler.OnDateTimePickedListener,PickerDialogHandler.OnTextPickedListener {

	/**
	 * Open state handed in for the two service-warning screens. When no current state is passed,
	 * createDayStateInfoView also falls back to it to draw the state line.
	 */
	private StateRequestInfo openStateInfo;
	/**
	 * The user whose recording the single-user screens show and change. It may arrive through
	 * setInfo or be filled in lazily from the data handler. Several builders reassign it.
	 */
	private ResourceStateInfo actUserInfo;
	private IMADialogListener listener;
	/**
	 * End time chosen in the date-time picker, in milliseconds. A value of 0 means nothing was
	 * picked: the row then shows the "not set" text, and the 0 is handed on unchanged to the
	 * listener or to setEndTimeUser.
	 */
	private long endTimeUser;
	/**
	 * Copy of the STATE_ONFINISH_TASKCHECK mode that blocked a finish. The FINISHTASK screen picks
	 * its header text by this value, and also whether finishing is offered at all.
	 */
	private int finishTaskType;
	private Handler messageHandler;
	/**
	 * preventTimerCheckReset keeps the team-context timer check on after dismiss. isMulti picks
	 * finishing all recordings over one. isAdminMode skips every pin prompt. checkOpenState makes
	 * the single-user screen act as if no state is running.
	 */
	private boolean preventTimerCheckReset,isMulti,isManualInfo, isAdminMode, checkOpenState;
	/**
	 * Target state description id for the change warning and for the FINISHTASK screen. When it is
	 * null, the FINISHTASK screen finishes instead of switching.
	 */
	private UUID toState;
	/**
	 * sessionCheck mirrors the exit checkbox and starts true whenever the box is shown. The two
	 * warn flags are set while the change warning is built, and read when Accept is pressed, to
	 * save the matching history entries.
	 */
	private boolean sessionCheck,warnMaxPauseReached,warnMinPauseNotReached,allowMoveAll;
	/**
	 * Precomputed per-recording-type day durations. When the list is non-empty, the header uses
	 * these numbers instead of computing totals from today's states.
	 */
	private ArrayList<DayRecordingInfo> dayInfos;
	private Resource coDriver;
	private UUID r_oid;
	/**
	 * Package-private dialog type. It selects the screen in onCreateView, and some handlers also
	 * pass it on to handleSingleMA and MADialogHandler.setT4TDialogType.
	 */
	int type;
	
	/**
	 * Dialog type codes for newInstance. onCreateView maps each code to a builder.
	 * DIALOG_TIME4TEAM_USERFORREPORT has no branch there, so an instance with that code gets the
	 * superclass view.
	 */
	public final static int DIALOG_TIME4TEAM_NEWUSER=112;
	public final static int DIALOG_TIME4TEAM_SHOWINFO=113;
	public final static int DIALOG_TIME4TEAM_USERFORREPORT=115;
	public final static int DIALOG_TIME4TEAM_USERS_ACTIVE=134;
	public final static int DIALOG_TIME4TEAM_FINISHMULTI_WARNING=135;
	public final static int DIALOG_TIME4TEAM_CHANGESTATE=136; 
	public final static int DIALOG_TIME4TEAM_FINISHTASK=138;
	/**
	 * The only pin mode. onTextPicked acts on a correct pin only when this mode was stored by
	 * showPinCodePicker.
	 */
	private static final int PINCODE_START_OWN = 1;
	public static final int DIALOG_TIME4TEAM_FINISHSINGLE_WARNING = 139;
	public static final int DIALOG_TIME4TEAM_CHANGEWARNING = 140;
	public static final int DIALOG_TIME4TEAM_STARTWARNING = 141;
	public static final int DIALOG_TIME4TEAM_LONGSTATEWARNING = 142;
	public static final int DIALOG_TIME4TEAM_OPENSTATESERVICEWARNING = 143;
	public static final int DIALOG_TIME4TEAM_STATESERVICEERRORWARNING = 144;
	public static final int DIALOG_TIME4TEAM_REGISTER_CO_DRIVER = 145;
	
	
	/**
	 * Factory for every screen. The type must be stored before checkCancelable runs, because
	 * checkCancelable decides from it whether back and outside touches may close the dialog.
	 */
	public static Time4TeamDialogHandler newInstance(int type,IMADialogListener listener) {
		Time4TeamDialogHandler dlg = new Time4TeamDialogHandler();
		dlg.listener=listener;
		dlg.type=type;
		dlg.checkCancelable();
		return dlg;
	}
	
	/**
	 * Fills a caller-supplied layout with a running state's name, colour and icon, then registers
	 * a live timer with the activity's time GUI handler, counting up from the state's begin time.
	 * The layout must contain the state-info ids, the activity must be an ActMoment, and the
	 * state's description must exist in the model.
	 */
	public static View createRunningStateInfoView(StateModel actsm,MState state,LayoutInflater inflater,final Activity activity,LinearLayout content){
		content.findViewById(R.id.actStateImage).setVisibility(View.GONE);
		TextView name = (TextView) content.findViewById(R.id.actStateName);
		StateDescription sd = actsm.getStateDescriptionById(state.getStateDescriptionId());
		// The trailing colon separates the state name from the elapsed time shown next to it.
		name.setText(sd.getName((ActMoment) activity)+":");
		int recordingType = actsm.getStateDescriptionById(state.getStateDescriptionId()).getRecordingType();
		
		content.findViewById(R.id.LLT4TStateInfo).setBackgroundResource(StateDescription.getBackGroundColorRoundForRecordingType(recordingType));
		((ImageView)content.findViewById(R.id.actStateActionImage)).setImageResource(StateDescription.getIconWhiteForRecordingType(recordingType));
		((ActMoment)activity).getTimeGuiHandler().addTimer(new TimeObject((TextView)content.findViewById(R.id.inStateTime),
				state.getBeginTime(), MomentConfig.getTimeModeForSetting(activity),PreferenceManager.getDefaultSharedPreferences(activity).getString("STATE_TIMESTRINGS", "d;h;m;s")));
		return content;
	}
	
	/**
	 * Sets the user that the next view build and the click handlers work on. Used when chaining to
	 * a new instance for the same user.
	 */
	public void setInfo(ResourceStateInfo rsInfo){
		this.actUserInfo=rsInfo;
	}
	/**
	 * The new-user screen and the single finish warning must be closed through their own buttons,
	 * so cancelling is switched off for them. Every other type keeps the default.
	 */
	private void checkCancelable(){
		if(type==Time4TeamDialogHandler.DIALOG_TIME4TEAM_NEWUSER||
				type==Time4TeamDialogHandler.DIALOG_TIME4TEAM_FINISHSINGLE_WARNING){ 
			setCancelable(false);
		}		
	}
	
	/**
	 * While a dialog of this class is alive, the team-context timer check is enabled, but only if
	 * the team module preference is on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs.getBoolean("MODULE_TIME4TEAMS_ACTIVE", false)){
			((MomentApp)getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(true);
		}
	}

	/**
	 * The timer check is switched off again on dismiss unless a handler set preventTimerCheckReset
	 * first (the report item does this). Errors are printed so that the superclass dismiss still
	 * runs.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		try{
			if(!preventTimerCheckReset){
				((MomentApp)getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDismiss(dialog);
	}
	
	/**
	 * Reports a user interaction, applies the same timer reset rule as onDismiss and unregisters
	 * this dialog from the application. Everything is inside one try, so one failure skips the
	 * remaining steps but does not stop the detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try{
			getActivity().onUserInteraction();
			if(!preventTimerCheckReset){
				((MomentApp)getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
			}
			((MomentApp)getActivity().getApplication()).removeDialog(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The setters below configure an instance between newInstance and showing it. The builders
	 * read these fields only while creating the view, so a later call does not change a view that
	 * already exists.
	 */
	public void setMessageHandler(Handler handle) {
		this.messageHandler=handle;	
	}
	
	public void setFinishTaskType(int type) {
		finishTaskType = type;
	}
	
	public void setMultiHandling(boolean isMulti) {
		this.isMulti = isMulti;
	}
	public void setManualInfoCall(boolean manualinfo) {
		this.isManualInfo = manualinfo;
	}
	
	public void setToState(UUID state) {
		this.toState=state;
	}
	
	public void setOpenStateInfo(StateRequestInfo stri) {
		this.openStateInfo=stri;
	}
	
	public void setDayInfos(ArrayList<DayRecordingInfo> dayInfos) {
		this.dayInfos=dayInfos;
	}
	
	public void setAdminMode(boolean isAdmin) {
		isAdminMode = isAdmin;
	}
	
	public void setCheckOpenState(boolean checkOpen){
		this.checkOpenState=checkOpen;
	}
	
	public void setCoDriver(Resource coDriver){
		this.coDriver = coDriver;
	}
	
	
	/**
	 * Dispatches on type. An exception thrown by a builder is printed and the superclass view is
	 * returned, so a failing screen does not crash the host.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			if (type == DIALOG_TIME4TEAM_NEWUSER) {
				return createSingleUserInfoView();
			} else if (type == DIALOG_TIME4TEAM_SHOWINFO) {
				return createAllUsersInfoView();
			} else if (type == DIALOG_TIME4TEAM_USERS_ACTIVE) {
				return createActiveUserDialog();
			} else if (type == DIALOG_TIME4TEAM_FINISHMULTI_WARNING) {
				return createFinishMultiWarning();
			} else if (type == DIALOG_TIME4TEAM_CHANGESTATE) {
				return createChangeStateView();
			} else if (type == DIALOG_TIME4TEAM_FINISHTASK) {
				return handleTimeRecordingFinishDialog();
			} else if (type == DIALOG_TIME4TEAM_FINISHSINGLE_WARNING) {
				return createFinishSingleWarning();
			} else if (type == DIALOG_TIME4TEAM_CHANGEWARNING) {
				return createChangeStateWarning();
			} else if (type == DIALOG_TIME4TEAM_STARTWARNING) {
				return createStartRecordingWarning();
			} else if (type == DIALOG_TIME4TEAM_LONGSTATEWARNING) {
				return createFinishLongStateWarning();
			} else if (type == DIALOG_TIME4TEAM_OPENSTATESERVICEWARNING) {
				// The open-state service warning has two forms. With end-time editing allowed, the
				// user picks an end time and finishes. Otherwise the full single-user screen is
				// shown, built from the open state.
				if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TIME_RECORDING_EDIT_ENDTIME_ON_LONGSTATE", false)){
					return createFinishOpenStateByService();
				}else{
					return createSingleUserInfoViewByServiceCall();
				}
			} else if (type == DIALOG_TIME4TEAM_STATESERVICEERRORWARNING) {
				return createStateServiceErrorWarning();
			} else if (type == DIALOG_TIME4TEAM_REGISTER_CO_DRIVER) {
				return createRegisterCoDriverDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Asks for a co-driver. The screen offers to start the given co-driver's recording, to pick
	 * any team member, or to continue without one.
	 */
	private View createRegisterCoDriverDialog() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TASK_NEED_CO_DRIVER), R.drawable.ic_account_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lpContent);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout activeUser = generateActiveUsersEntry(inflater);
		content.addView(activeUser);
		
		// The co-driver entry appears only if a co-driver was set, its resource type is 1 and it
		// has a name. Without these conditions the screen offers just the team actions and the
		// continue item.
		boolean isMaArrayReady = coDriver != null && coDriver.getType() == 1 && !StringHelpers.IsNullOrEmpty(coDriver.getName());
		if(isMaArrayReady){
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, String.format(getCustomString(R.string.START_TIMEREC_4_CO_DRIVER), coDriver.getName()), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The state info is looked up when the item is clicked, not when the view is
					// built, so the latest data is used.
					ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(coDriver.getId());
					if(rsi!=null){
						// Unless admin mode is on, a resource with a non-empty pin must pass the
						// pin picker first. onTextPicked then opens the recording. Without a pin,
						// the row becomes the current state info and its recording screen opens
						// directly.
						if(!isAdminMode && rsi.getResource().getPinCode()!=null && !rsi.getResource().getPinCode().equals("")){
							showPinCodePicker(PINCODE_START_OWN, rsi.getResource());	
						}else{				  
							dismiss();
							ResourceDataHandler.getInstance().setCurrentResourceStateInfo(rsi);
							((ActMoment)getActivity()).showTimeRecordingForUser(rsi);
						}
					}else{
						Toast.makeText(getActivity(), getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
					}
				}
			});	
			content.addView(item);
		}
		
		content.addView(generateLabel(inflater,getCustomString(R.string.TIME4TEAMS_CHOOSEMA)));
		LinearLayout teamView = generateTeamActions();
		content.addView(teamView);
		
		// Continuing without a co-driver reports this dialog's own type with no user and no state.
		// If no listener was set, the click does nothing and the dialog stays open.
		LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TASK_CONTINUE_WITHOUT_CO_DRIVER), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
		item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.handleSingleMA(DIALOG_TIME4TEAM_REGISTER_CO_DRIVER, null, null);
					dismiss();
				}
			}
		});	
		content.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
		content.addView(item);
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(content);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		// The last argument is true only when the fragment is not shown as a dialog, for example
		// when it is embedded in a layout.
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, sv,getShowsDialog()?false:true);
	}

	/**
	 * Team overview screen. It shows the active-user counter, optionally the logged-in user's own
	 * recording, and the team actions for picking a user.
	 */
	private View createAllUsersInfoView() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVTIME_TIMERECORDING), R.drawable.ic_timetable_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lpContent);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout userInfoAll = generateActiveUsersEntry(inflater);
		content.addView(userInfoAll);
		// The shortcut to the user's own recording is offered only when a mobile login resource
		// exists and has resource type 1.
		if(ResourceDataHandler.getInstance().getMobileLoginResource()!=null && ResourceDataHandler.getInstance().getMobileLoginResource().getType()==1){
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_MINE), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The user's own state info is found by the parkey string from the controller,
					// and again only when clicked.
					ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
					if(rsi!=null){
						if(!isAdminMode && rsi.getResource().getPinCode()!=null && !rsi.getResource().getPinCode().equals("")){
							showPinCodePicker(PINCODE_START_OWN, rsi.getResource());	
						}else{				  
							dismiss();
							ResourceDataHandler.getInstance().setCurrentResourceStateInfo(rsi);
							((ActMoment)getActivity()).showTimeRecordingForUser(rsi);
						}
					}else{
						Toast.makeText(getActivity(), getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
					}
				}
			});	
			content.addView(item);
		}
		content.addView(generateLabel(inflater,getCustomString(R.string.TIME4TEAMS_CHOOSEMA)));
		
		LinearLayout teamView = generateTeamActions();
		content.addView(teamView);
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(content);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, sv, false);
	}

	/**
	 * Lists every user with an open state. Depending on the edit rights, it also offers start,
	 * finish-all or change-all.
	 */
	private View createActiveUserDialog() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS), R.drawable.ic_timetable_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Admin editing comes from the preference or from admin mode. Any admin edit right also
		// grants manual edit, and manual edit can also be granted on its own.
		boolean adminEditEnabled = shared.getBoolean("TIME_RECORDING_ADMIN_EDIT", false) || isAdminMode;
		boolean manualEdit = adminEditEnabled || shared.getBoolean("TIME_RECORDING_ALLOW_MANUAL", false);
		// The action section and its start entry appear only with manual edit rights. The start
		// entry opens the team overview and passes admin mode along.
		if(manualEdit){
			LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.time4teams_action,content,false);
			((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.T_Actions));
			ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
			content.addView(ll);
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_START), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_account_plus_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					Time4TeamDialogHandler dlg=Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_SHOWINFO, listener);
					dlg.setAdminMode(isAdminMode);
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "dialog_teaminfo");
				}
			});	
			content.addView(item);
		}
		LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.time4teams_action,content,false);
		((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS));
		ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
		content.addView(ll);
		
		content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
		
		List<ResourceStateInfo> runningResources;
		// Without admin edit and without the count-all preference, only users with open states on
		// this device are listed. Otherwise users with open states from every device are listed.
		if(!adminEditEnabled && !shared.getBoolean("TIME_RECORDING_COUNT_ALL_IN_MODUL", false)){
			runningResources = ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStatesOnCurrentDevice();
		}else{
			runningResources = ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates();
		}
		
		// The list adapter is built with position 0 and false for its last argument; tapping a row
		// is wired below only with manual edit rights.
		UserStateInfoListAdapter adapt = new UserStateInfoListAdapter(getActivity(), runningResources,0, false);
		ListView lv = new ListView(getActivity());
		lv.setAdapter(adapt);
		if(manualEdit){
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Uses the same pin rule as the other user entries: pin-protected users go
					// through the picker unless admin mode is on.
					ResourceStateInfo stateInfo=((UserStateInfoListAdapter) parent.getAdapter()).getItem(position);
					if(!isAdminMode && stateInfo.getResource().getPinCode()!=null && !stateInfo.getResource().getPinCode().equals("")){
						showPinCodePicker(PINCODE_START_OWN, stateInfo.getResource());	
					}else{				  
						dismiss();
						ResourceDataHandler.getInstance().setCurrentResourceStateInfo(stateInfo);
						((ActMoment)getActivity()).showTimeRecordingForUser(stateInfo);
					}
				}
			});
		}else{
			// Without manual edit rights, the rows are set to read-only through the adapter and
			// have no click listener.
			adapt.setAllowEdit(false);
		}
		
		content.addView(lv);
		
		// Looks at every open-state user, not just the listed ones. A single user with a pin is
		// enough to remove the bulk action buttons below.
		boolean userWithPin=false;
		for(ResourceStateInfo rsi:ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates()){
			if(rsi.getResource().getPinCode()!=null && !rsi.getResource().getPinCode().equals("")){
				userWithPin = true;
			}
		}
		
		// Change-all is offered only to admin editors with more than one open user, and only when
		// every running state uses the same description. For example, descriptions A, A, A give
		// true and A, B give false. Users without a running state are skipped in the comparison.
		allowMoveAll=true;
		//only show move all for admins and more than 1 user
		if(adminEditEnabled && ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().size()>1){
			//move all is only allowed if all running states have the same state description
			UUID current = null;
			for(ResourceStateInfo resourceStateInfo:ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates()){
				if(resourceStateInfo.hasRunningState() && current==null){
					current=resourceStateInfo.getCurrentState().getStateDescriptionId();
				}else{
					if(resourceStateInfo.hasRunningState() && !resourceStateInfo.getCurrentState().getStateDescriptionId().equals(current)){
						allowMoveAll=false;
						break;
					}
				}
			}
		}else{
			allowMoveAll=false;
		}
		LinearLayout buttons;
		// Outside admin mode, a pin on any user or missing admin edit rights leaves only a Back
		// button, so bulk changes cannot bypass the pins.
		if(!isAdminMode && (userWithPin || !adminEditEnabled)){
			buttons = ViewHelpers.createDialogButtons(getActivity(),getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});	
		}else{
			// The left button either switches all users, when the states match, or finishes all of
			// them. Its label and icon follow allowMoveAll.
			buttons = ViewHelpers.createDialogButtons(getActivity(), allowMoveAll?getCustomString(R.string.Menu_Wechseln):getCustomString(R.string.TIME4TEAMS_FINISHALL), allowMoveAll?R.drawable.ic_autorenew_white_48dp:R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					// Before the finish-all warning opens, the task and tour check runs once for
					// the parkey resource. If that check opens its own blocking dialog, the flow
					// stops here.
					if(!allowMoveAll){
						//task check only applies to the device resource
						for(ResourceStateInfo rsi:ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates()){
							if(rsi.getResource().getId().equals(ResourceDataHandler.getInstance().getParkey())){
								if(!checkTimeRecordingFinish(true,null)){
									return;
								}
							}
						}
						//show finishdialog
						Time4TeamDialogHandler dlg=Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHMULTI_WARNING, listener);
						ActMoment act = (ActMoment) getActivity();
						act.showDialogFragment(dlg, "fragment_finisht4t");
					}else{
						//show changeDialog
						Time4TeamDialogHandler dlg=Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_CHANGESTATE, listener);
						ActMoment act = (ActMoment) getActivity();
						act.showDialogFragment(dlg, "fragment_changestate");						
					}					
				}
			});	
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});	
		}
		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, getShowsDialog()?false:true);
	}

	/**
	 * The single-user screen. It contains the day header, the state transitions allowed from the
	 * current state, an end item for end states or a start item when nothing is running, and the
	 * report options.
	 */
	private View createSingleUserInfoView(){
		tryFetchUserInfo();
		// With no user available from any source, a plain "not found" screen is returned instead.
		if(actUserInfo==null){
			return createNoUserInfoView();
		}
		// A running state decides the model and version to use. Without one, the first model for 1
		// is used.
		StateModel actsm=null;
		if(actUserInfo.hasRunningState()){
			actsm=StateMachineHandler.getInstance().getStateModelById(actUserInfo.getModelId(), actUserInfo.getModelVersion());	
		}else{
			//OVTIME no state? take first model and first possible states
			actsm = StateMachineHandler.getInstance().getFirstModel(1);
		}
				
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), actUserInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp);
		ScrollView sv = new ScrollView(getActivity());
		
		LinearLayout content = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lpContent);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);	
		// The header gets no current state when checkOpenState is set or nothing is running. It
		// then falls back to openStateInfo, or hides the state line.
		LinearLayout ll = createDayStateInfoView(actUserInfo,actsm,inflater,checkOpenState?null:actUserInfo.hasRunningState()?actUserInfo.getCurrentState():null);
		content.addView(ll);
		ll = (LinearLayout) inflater.inflate(R.layout.time4teams_action,content,false);
		((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.T_Actions));
		ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
		content.addView(ll);
		// Transitions are listed only for a running state and only when checkOpenState is off.
		// Each allowed dependency becomes one item, with a white divider under it.
		if(!checkOpenState && actUserInfo.hasRunningState()){
			List<StateDependency> dependencies=actsm.getStateDependenciesFromId(actUserInfo.getCurrentState().getStateDescriptionId());
			if(!CollectionHelper.isEmpty(dependencies)){
				for(StateDependency sdep:dependencies){
					// A target of recording type 2 gets the pause icon, and any other type gets
					// the play icon. This local variable hides the field type inside the loop.
					int type = actsm.getStateDescriptionById(sdep.getToState()).getRecordingType();
					LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, sdep.getName(), R.style.myTextViewStyleBold, null, -1, type==2?R.drawable.ic_pause_circle_white_48dp:R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
					// The tag carries the target description id into the shared click handler.
					item.setTag(sdep.getToState());
					item.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The handler refetches the user and model on click, because
							// actUserInfo can be reassigned after the view was built.
							UUID oid = (UUID) v.getTag();
							if(actUserInfo==null){
								tryFetchUserInfo();
							}
							if(actUserInfo!=null && actUserInfo.getCurrentState()!=null){
								StateModel actsm=null;
								if(actUserInfo.hasRunningState()){
									actsm=StateMachineHandler.getInstance().getStateModelById(actUserInfo.getModelId(), actUserInfo.getModelVersion());		
								}else{
									//OVTIME no state? take first model and first possible states
									actsm = StateMachineHandler.getInstance().getFirstModel(1);
								}
								WorkingTimeModel workModel = null;
								// Pause limits are checked only when CHECK_TIMEMODEL is on and the
								// user has a working model.
								if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHECK_TIMEMODEL", false) && actUserInfo.getWorkingModelId() != null) {
									workModel = StateMachineHandler.getInstance().getWorkingTimeModelById(actUserInfo.getWorkingModelId());
								}
								boolean isWarning = false;
								int currentStateInGroup = actsm.getStateDescriptionById(
										actUserInfo.getCurrentState().getStateDescriptionId()).getRecordingType();
								int nextStateInGroup = -1;
								StateDescription sd = actsm.getStateDescriptionById(oid);
								if (sd != null) {
									nextStateInGroup = sd.getRecordingType();
								}
									
								// Entering a type-2 state runs the task and tour check first, in
								// pause mode 0, with this target. A false result means that check
								// already showed its own dialog, so this one is just closed. It
								// then warns when today's total in the target state already
								// reached the maximum. Example: maximum 60, recorded 60 gives a
								// warning.
								if (nextStateInGroup == 2) {
									int pauseMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
											.getInt("TASK_PAUSE_MODE", 0);
									if (pauseMode == 0) {
										if (!checkTimeRecordingFinish(false, sd)) {
											dismiss();
											return;
										}
									}
									if (workModel != null) {
										int recordingDurationOnDate = actUserInfo.getUserStatesDurationForStateDescriptionOnDate(oid, new Date(Controller.get().clock_getCurrentTimeMillis()));
										if (recordingDurationOnDate >= workModel.getMax_minutes_pause_day()) {
											isWarning = true;
										}
									}
								} else if (currentStateInGroup == 2) {
									if (workModel != null) {
										int recordingDurationOnDate = actUserInfo.getUserStatesDurationForStateDescriptionOnDate(
												actUserInfo.getCurrentState().getStateDescriptionId(), 
												new Date(Controller.get().clock_getCurrentTimeMillis()));
										if (recordingDurationOnDate < workModel.getMin_minutes_pause_day()) {
											isWarning = true;
										}
									}
								}
								// STATE_CHANGECHECK sends every change through the confirmation
								// screen, even without a pause warning. The screen gets the target
								// id and the user.
								boolean forceCheckWarning=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_CHANGECHECK", false);
								if(isWarning || forceCheckWarning){
									Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_CHANGEWARNING, listener);
									dlg.setToState(oid);
				          			dlg.setInfo(actUserInfo);
									ActMoment act = (ActMoment) getActivity();
									act.showDialogFragment(dlg, "dialog_teaminfo");
								}else{
									changeSingleTimeRecordingState(oid,actUserInfo,(ActMoment) getActivity());
								}
								// Closes this screen after either path; the warning dialog or the
								// direct switch has already been started.
								dismiss();
							}else{
								Toast.makeText(getActivity(), R.string.USERINFO_NOT_FOUND, Toast.LENGTH_SHORT).show();
							}
						}
					});
					content.addView(item);
					LinearLayout line = new LinearLayout(getActivity());
					line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
					line.setBackgroundResource(R.color.White);
					content.addView(line);
				}
			}
			// A finish item appears only when the current state's description is marked as an end
			// state.
			if(actsm.getStateDescriptionById(actUserInfo.getCurrentState().getStateDescriptionId()).isEndState()){
				LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_END), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_check_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						// The task and tour check applies only when the shown user is the parkey
						// resource. For other users, the finish warning opens straight away with
						// the day infos and the user.
						if(actUserInfo!=null && actUserInfo.getResource().getId().equals(UUID.fromString(Controller.get().Mosys_GetParkey()))){
							if(!checkTimeRecordingFinish(false,null)){
								return;
							}
						}
						Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHSINGLE_WARNING, listener);
						dlg.setDayInfos(dayInfos);
	          			dlg.setInfo(actUserInfo);
						ActMoment act = (ActMoment) getActivity();
						act.showDialogFragment(dlg, "fragment_finisht4t");
					}
				});
				content.addView(item);
			}
		}else{
			// When nothing is running, or checkOpenState is set, a start item is offered only if
			// active models for 1 exist. Otherwise a no-data info view appears.
			if(StateMachineHandler.getInstance().hasActiveModels(1)){
				/////START SINGLE///////////////
				LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_START), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						StateModel actsm = StateMachineHandler.getInstance().getFirstModel(1);
						// With STATE_CHANGECHECK on, or more than one possible begin state, the
						// start goes through the start warning so that a state can be chosen.
						// Otherwise the listener starts the recording directly with this dialog's
						// type and no begin state.
						if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_CHANGECHECK", false) || 
								(actsm!=null && actsm.getBeginStateDescriptions().size()>1)){
							Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_STARTWARNING, listener);
		          			dlg.setInfo(actUserInfo);
							ActMoment act = (ActMoment) getActivity();
							act.showDialogFragment(dlg, "dialog_teaminfo");
						}else{
							listener.handleSingleMA(type, actUserInfo, null);
						}
					}
				});	
				content.addView(item);
			}else{
				content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.drawable.selector_white, R.drawable.ic_alert_blue_48dp, false));
			}
		}
		
		// The "more options" label is shown if either of the two items below will appear.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_ALLOW_REPORT", false) || actUserInfo.hasStates()){		
			ll = (LinearLayout) inflater.inflate(R.layout.time4teams_action,content,false);
			((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.MOREOPTIONS));
			ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
			content.addView(ll);		
		}
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_ALLOW_REPORT", false)){		
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.REPORT_OPTIONS), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_clipboard_text_white_48dp, R.drawable.ic_chevron_right_white_24dp);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ReportDataHandler.showReportMenu(((ActMoment)getActivity()), actUserInfo.getResource().getId(),v);
				}
			});
			content.addView(item);
		}	
		// The recording report defaults to enabled and needs at least one state. A divider
		// separates it from the project report item when that item is present too.
		if(actUserInfo.hasStates() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ENABLE_REPORT_TIMERECORDING", true)){
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_ALLOW_REPORT", false)){
				LinearLayout line = ViewHelpers.createDividerLayout(getActivity(), R.color.White,2);
				content.addView(line);
			}
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.Menu_Report), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_timetable_white_48dp, R.drawable.ic_chevron_right_white_24dp);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Keeps the team-context timer check running across this dismiss, because the
					// listener continues the flow with code 4.
					preventTimerCheckReset=true;
					dismiss();
					listener.handleSingleMA(4, actUserInfo, null);
				}
			});
			content.addView(item);
		}
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back closes the screen. If it was opened as a manual info call while the team
				// module is on, it returns to the team recording dialog.
				dismiss();
				//if called with mobile user and team module active, show choose dialog
				if(isManualInfo && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MODULE_TIME4TEAMS_ACTIVE", false)){
					((ActMoment)getActivity()).showTimeRecordingDialog();
				}
			}
		});		
		sv.addView(content);
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, sv, false);
	}
	
	/**
	 * Only fills actUserInfo when it is still null. A set r_oid takes priority over the data
	 * handler's current state info, and an existing value is never replaced.
	 */
	private void tryFetchUserInfo() {
		if(actUserInfo==null && r_oid!=null){
			actUserInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(r_oid);
		}else if(actUserInfo==null){
			actUserInfo = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
		}
	}

	/**
	 * Fallback screen with only a "not found" notice and a Back button. It is used when no user
	 * info could be resolved.
	 */
	private View createNoUserInfoView() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.ATTENTION), R.drawable.ic_alert_white_48dp);
		LinearLayout infoView = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.USERINFO_NOT_FOUND), R.color.White, -1, false);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismiss();
				
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, infoView, getShowsDialog()?false:true);
	}

	/**
	 * Confirms starting a recording. When the first model has more than one begin state, each
	 * begin state is listed so one can be picked.
	 */
	private View createStartRecordingWarning() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_START), R.drawable.ic_autorenew_white_48dp);
		StateModel firstModel = StateMachineHandler.getInstance().getFirstModel(1);
		LinearLayout content = null;
		// With one begin state or none, content stays null, so the layout has only the header and
		// buttons.
		if(firstModel.getBeginStateDescriptions().size()>1){
			content = new LinearLayout(getActivity());
			content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT);
			
			for(StateDescription state:firstModel.getBeginStateDescriptions()){
				LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, state.getName(), R.style.myTextViewStyleBold, null, -1, state.getRecordingType()==2?R.drawable.ic_pause_circle_white_48dp:R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
				item.setTag(state.getId());
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UUID stdid = (UUID) v.getTag();
						// A picked begin state is passed as the third argument. Accept below
						// passes null instead, leaving the begin state to the listener.
						listener.handleSingleMA(DIALOG_TIME4TEAM_NEWUSER, actUserInfo, stdid);
						dismiss();
					}
				});
				content.addView(item);
				LinearLayout line = new LinearLayout(getActivity());
				line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
				line.setBackgroundResource(R.color.White);
				content.addView(line);
			}
		}
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_white_48dp,getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
		((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.handleSingleMA(DIALOG_TIME4TEAM_NEWUSER, actUserInfo, null);				
			}
		});		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				dismiss();				
			}
		});
		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}
	
	/**
	 * Shown when the state service could not be reached. Retry repeats the service request for the
	 * current user.
	 */
	private View createStateServiceErrorWarning() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.RECORDING_NOTPOSSIBLE), R.drawable.ic_information_white_48dp);
		LinearLayout content  = new LinearLayout(getActivity());
		content.setBackgroundResource(R.drawable.bg_red);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lp);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(10, 50, 10, 50);
		
		TextView me = new TextView(getActivity());
		me.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lpMe = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		me.setLayoutParams(lpMe);
		me.setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
		me.setText(getCustomString(R.string.CLIENT_HTTP_NO_CONNECTION) + "\n"+getCustomString(R.string.CLIENT_HTTP_ERRORINFO));
		content.addView(me);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.MENU_RETRY), R.drawable.ic_autorenew_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The retry is sent only when a current state info exists. Its result arrives
				// through the Handler set with setMessageHandler.
				ResourceStateInfo resource = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
				if(resource!=null){
					((MomentApp)getActivity().getApplication()).doMomentServiceRequest(6, messageHandler, resource.getResource().getId());
				}
			}
		});		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});	
		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}	
	
	/**
	 * Confirmation before a single-user state change. It shows the pause-limit warnings, and
	 * Accept performs the switch. setToState must have been called, and the user must have a
	 * current state.
	 */
	private View createChangeStateWarning() {
		StateModel actsm;
		if(actUserInfo==null){
			actUserInfo = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
		}
		if(actUserInfo.hasRunningState()){
			actsm=StateMachineHandler.getInstance().getStateModelById(actUserInfo.getModelId(), actUserInfo.getModelVersion());
		}else{
			//OVTIME no state? take first model and first possible states
			actsm = StateMachineHandler.getInstance().getFirstModel(1);
		}
		// The header uses the dependency's name, or the generic change text when the name is null.
		StateDependency stateDependency = actsm.getStateDependency(actUserInfo.getCurrentState().getStateDescriptionId(), toState);
		String dep = stateDependency.getName();
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), dep==null?getCustomString(R.string.DH_CHANGESTATE):dep, R.drawable.ic_autorenew_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		int currentType = actsm.getStateDescriptionById(actUserInfo.getCurrentState().getStateDescriptionId()).getRecordingType();
		int newType = actsm.getStateDescriptionById(toState).getRecordingType();
		// Only one warning can apply: the maximum-pause check when entering a type-2 state, or the
		// minimum-pause check when leaving one. A warning shows the limit, then today's total,
		// with dividers between them.
		if(newType==2){
			WorkingTimeModel workingTimeModel = null;
			if(actUserInfo.getWorkingModelId() != null){
				workingTimeModel=StateMachineHandler.getInstance().getWorkingTimeModelById(actUserInfo.getWorkingModelId());	
			}
			if(workingTimeModel!=null){
				int recordingDurationOnDate = actUserInfo.getUserStatesDurationForStateDescriptionOnDate(toState, new Date(Controller.get().clock_getCurrentTimeMillis()));
				if(recordingDurationOnDate>=workingTimeModel.getMax_minutes_pause_day()){
					LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.color.DarkerRed,getCustomString(R.string.MAXPAUSEEXPIRED), R.style.myTextViewStyleBold, getCustomString(R.string.DH_CHANGESTATE), R.style.myTextViewStyleBold, R.drawable.ic_alert_blue_24dp, -1);
					content.addView(item);
					item = ViewHelpers.createExtendedListLayout(getActivity(),-1,getCustomString(R.string.MAXPAUSETIME), R.style.myTextViewStyleDark, DateHelpers.getDurationString(workingTimeModel.getMax_minutes_pause_day(), false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_clock_blue_24dp, -1);
					content.addView(item);
					
					LinearLayout line = ViewHelpers.createDividerLayout(getActivity(), R.color.White,2);
					content.addView(line);
					
					item = ViewHelpers.createExtendedListLayout(getActivity(), -1,getCustomString(R.string.TIMEPAUSESUM), R.style.myTextViewStyleWarning, DateHelpers.getDurationString(recordingDurationOnDate, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_24dp, -1);														
					content.addView(item);
					
					line = ViewHelpers.createDividerLayout(getActivity(), R.color.White,2);
					content.addView(line);
					// Remembered so that Accept can record that the limit was ignored.
					warnMaxPauseReached=true;
				}
			}
		}else if(currentType==2){
			WorkingTimeModel workingTimeModel = null;
			if(actUserInfo.getWorkingModelId() != null){
				workingTimeModel=StateMachineHandler.getInstance().getWorkingTimeModelById(actUserInfo.getWorkingModelId());	
			}
			if(workingTimeModel!=null){
				int currentDuration = actUserInfo.getUserStatesDurationForStateDescriptionOnDate(actUserInfo.getCurrentState().getStateDescriptionId(),new Date(Controller.get().clock_getCurrentTimeMillis()));
				if(currentDuration<workingTimeModel.getMin_minutes_pause_day()){
					LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.color.DarkerRed,getCustomString(R.string.MINPAUSEEXPIRED), R.style.myTextViewStyleBold, getCustomString(R.string.DH_CHANGESTATE), R.style.myTextViewStyleBold, R.drawable.ic_alert_blue_24dp, -1);
					content.addView(item);
					item = ViewHelpers.createExtendedListLayout(getActivity(),-1,getCustomString(R.string.MINPAUSETIME), R.style.myTextViewStyleDark, DateHelpers.getDurationString(workingTimeModel.getMin_minutes_pause_day(), false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_clock_blue_24dp, -1);
					content.addView(item);
					
					LinearLayout line = ViewHelpers.createDividerLayout(getActivity(), R.color.White,2);
					content.addView(line);
					
					item = ViewHelpers.createExtendedListLayout(getActivity(), -1,getCustomString(R.string.TIMEPAUSESUM), R.style.myTextViewStyleWarning, DateHelpers.getDurationString(currentDuration, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_24dp, -1);														
					content.addView(item);
					
					line = ViewHelpers.createDividerLayout(getActivity(), R.color.White,2);
					content.addView(line);
					
					warnMinPauseNotReached=true;
				}
			}
		}
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		((ImageView)buttons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
		((TextView)buttons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
		// Accept switches the state first, then saves the "ignored" history entries against the
		// state that is current after the switch.
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				changeTimeRecordingStateForUser(toState, actUserInfo, (ActMoment) getActivity());
				listener.refreshRelatedViews();
				if(warnMaxPauseReached){
					DaoFactory.getInstance().createEntityHistoryDao().save(actUserInfo.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_PAUSEEXCEEDED_IGNORED));
				}
				if(warnMinPauseNotReached){
					DaoFactory.getInstance().createEntityHistoryDao().save(actUserInfo.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_MINPAUSE_IGNORED));					
				}
				// The model is looked up again by the user's model id and version, and the
				// recording type is read from the state that is now current.
				StateModel actsm = StateMachineHandler.getInstance().getStateModelById(actUserInfo.getModelId(), actUserInfo.getModelVersion());
				
				int type = actsm.getStateDescriptionById(actUserInfo.getCurrentState().getStateDescriptionId()).getRecordingType();
				((ActMoment) getActivity()).showTimeRecordingAutoClose(
						actUserInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp,
						getCustomString(R.string.STATENEWSTARTED), type==1?R.drawable.ic_check_circle_white_48dp:R.drawable.ic_check_circle_blue_48dp,
					type==1?R.drawable.bg_orange:R.drawable.bg_white,type==1);
				((MomentApp)getActivity().getApplication()).doSync();
				//do projecttime
				if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_INTIMERECORDING", false) && type==1){
					listener.handleStateProjectTimeCall(actUserInfo.getCurrentState().getId(), actUserInfo.getResource().getId(), actsm.getStateDescriptionById(toState).getProjectActivityIds());
				}	
			}
		});		
		// Back does not just close the screen: it reopens the single-user screen for the same
		// user.
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_NEWUSER, listener);
      			dlg.setInfo(actUserInfo);
				ActMoment act = (ActMoment) getActivity();
				act.showDialogFragment(dlg, "dialog_teaminfo");
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}

	/**
	 * Last confirmation before finishing every open recording. When STATE_USERCHECKONEXIT is on,
	 * it also shows a confirmation checkbox.
	 */
	private View createFinishMultiWarning() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DH_Exit), R.drawable.ic_information_white_48dp);
		LinearLayout content  = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundColor(getResources().getColor(R.color.White));
		content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.TIME4TEAMS_FINISHALLWARNING), R.drawable.bg_white, R.drawable.ic_account_remove_blue_48dp, false));
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_USERCHECKONEXIT", false)){
			// The checkbox starts checked, so sessionCheck starts true and follows every toggle
			// after that.
			sessionCheck=true;
			LinearLayout ok = new LinearLayout(getActivity());
			ok.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			CheckBox check = new CheckBox(getActivity());
			check.setText(getCustomString(R.string.TIMERECORDING_OK));
			check.setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
			check.setChecked(true);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					sessionCheck=isChecked;
				}
			});
			ok.setGravity(Gravity.CENTER);
			ok.addView(check);
			content.addView(ok);
		}
		LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_chosen, getCustomString(R.string.Menu_Beenden), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_check_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The state info list is locked while it is scanned for the parkey resource. If
				// the task and tour check opens a blocking dialog, the method returns and the lock
				// is released on exit.
				List<ResourceStateInfo> runningUsers = ResourceDataHandler.getInstance().getResourceStateInfos();
				synchronized (runningUsers) {
					for(ResourceStateInfo user:runningUsers){
						if(user.getResource().getId().equals(UUID.fromString(Controller.get().Mosys_GetParkey()))){
							if(!checkTimeRecordingFinish(true,null)){
								return;
							}
						}
					}
				}
				finishMultipleTimeRecordings();	
			}
		});	
		content.addView(item);
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}
	
	/**
	 * Last confirmation before finishing one user. It shows the user's day header and, when
	 * STATE_USERCHECKONEXIT is on, a checkbox and a comment box.
	 */
	private View createFinishSingleWarning() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DH_Exit), R.drawable.ic_information_white_48dp);
		LinearLayout content  = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundColor(getResources().getColor(R.color.White));
		// Without setInfo, it falls back to the data handler's current state info. The model is
		// then looked up from that user's model id and version.
		if(actUserInfo==null){
			actUserInfo = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
		}
		StateModel mod=StateMachineHandler.getInstance().getStateModelById(actUserInfo.getModelId(), actUserInfo.getModelVersion());
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout dayInfo=createDayStateInfoView(actUserInfo, mod, inflater, actUserInfo.getCurrentState());
		// The third header line is hidden here. The empty click listener makes the header
		// clickable, so the selector shows press feedback and nothing else happens.
		dayInfo.findViewById(R.id.LLT4TLine3).setVisibility(View.GONE);
		dayInfo.setBackgroundResource(R.drawable.selector_main);
		dayInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		content.addView(dayInfo);
		
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_USERCHECKONEXIT", false)){
			sessionCheck=true;
			LinearLayout ok = new LinearLayout(getActivity());
			ok.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			ok.setOrientation(LinearLayout.VERTICAL);
			ok.setBackgroundColor(getResources().getColor(R.color.White));
			ok.setPadding(15, 15, 15, 15);
			CheckBox check = new CheckBox(getActivity());
			check.setText(getCustomString(R.string.TIMERECORDING_OK));
			check.setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
			check.setChecked(true);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					((MomentApp)getActivity().getApplication()).getNotificationHandler().refreshInactivityTimer();
					sessionCheck=isChecked;
				}
			});
			ok.setGravity(Gravity.CENTER);		
			ok.addView(check);
			
			LinearLayout commentLL = (LinearLayout) inflater.inflate(R.layout.edittextbox,content,false);
			((EditText)commentLL.findViewById(R.id.editTextSearch)).setHint(getCustomString(R.string.TCOMMENT1));
			// Comments are capped at 200 characters. Typing restarts the inactivity timer in the
			// same way.
			InputFilter[] filter = new InputFilter[1];
			filter[0] = new InputFilter.LengthFilter(200);
			((EditText)commentLL.findViewById(R.id.editTextSearch)).setFilters(filter);
			((EditText)commentLL.findViewById(R.id.editTextSearch)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			commentLL.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
			//if field changed restart inactivity timer
			((EditText)commentLL.findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					((MomentApp)getActivity().getApplication()).getNotificationHandler().refreshInactivityTimer();
				}
			});
			
			ok.addView(commentLL);
			content.addView(ok);
		}
		
		LinearLayout buttons;
		buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Beenden), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String comment=null;
				// The comment is read back by view id, and only when the checkbox section exists.
				// Otherwise null is passed.
				if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_USERCHECKONEXIT", false) && getView()!=null){
					comment = ((EditText)getView().findViewById(R.id.editTextSearch)).getText().toString();
				}
				// Finishes before dismissing, because the finish helper uses the activity passed
				// in and the listener.
				finishSingleTimeRecording(comment,(ActMoment) getActivity(), actUserInfo);		
				dismiss();				
			}
		});		
		
		// Back returns to the single-user screen for the same user instead of just closing.
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_NEWUSER, listener);
      			dlg.setInfo(actUserInfo);
				ActMoment act = (ActMoment) getActivity();
				act.showDialogFragment(dlg, "dialog_teaminfo");		
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}

	/**
	 * Switches every open-state user at once. The header shows how many users will be affected.
	 */
	private View createChangeStateView() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), getCustomString(R.string.Menu_Wechseln)+" ("+ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().size()+" "+getCustomString(R.string.TIME4TEAMS_USER)+")", R.drawable.ic_autorenew_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundColor(getResources().getColor(R.color.White));
		
		// Transitions come from the first model and the first open user's current description. The
		// caller shows this screen only when all running states share one description, and the
		// list must not be empty.
		List<StateDependency> dependencies=StateMachineHandler.getInstance().getFirstModel(1).getStateDependenciesFromId(ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().get(0).getCurrentState().getStateDescriptionId());
		if(dependencies!=null && dependencies.size()>0){
			for(StateDependency sdep:dependencies){
				LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, sdep.getName(), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
				item.setTag(sdep.getToState());
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each open user is switched to the same target, followed by one refresh,
						// one notice and one sync.
						final UUID stdid=(UUID) v.getTag();
						dismiss();
						for(ResourceStateInfo rsi:ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates()){
							changeTimeRecordingStateForUser(stdid, rsi, (ActMoment) getActivity());
						}
						listener.refreshRelatedViews();
						Toast.makeText(getActivity(), getCustomString(R.string.STATENEWSTARTED), Toast.LENGTH_SHORT).show();
  						((MomentApp)getActivity().getApplication()).doSync();
					}
				});
				content.addView(item);
				LinearLayout line = new LinearLayout(getActivity());
				line.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 2));
				line.setBackgroundResource(R.color.Black);
				content.addView(line);
			}
		}
		// When the shared description is an end state, a finish-all item is added. It runs the
		// parkey task and tour check before opening the finish-all warning.
		if(StateMachineHandler.getInstance().getFirstModel(1).getStateDescriptionById(ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().get(0).getCurrentState().getStateDescriptionId()).isEndState()){
			LinearLayout item = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_END), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_check_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for(ResourceStateInfo rsi:ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates()){
						if(rsi.getResource().getId().equals(ResourceDataHandler.getInstance().getParkey())){
							if(!checkTimeRecordingFinish(true,null)){
								return;
							}
						}
					}
					Time4TeamDialogHandler dlg=Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHMULTI_WARNING, listener);
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "fragment_finisht4t");
					dismiss();
				}
			});
			content.addView(item);
		}
		LinearLayout buttons;
		buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
	
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);		
	}
	
	/**
	 * Builds the user pickers shared by the overview and co-driver screens: an optional barcode
	 * entry, the last recorded users and all users.
	 */
	private LinearLayout generateTeamActions(){
		LinearLayout content = new LinearLayout(getActivity());
		content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		// The barcode entry appears only when TIME_RECORDING_EXTERNAL_MODE is 2.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("TIME_RECORDING_EXTERNAL_MODE", 0)==2){
			LinearLayout barcode = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main,getCustomString(R.string.Menu_Barcode), R.style.myTextViewStyleBold, null, -1,  R.drawable.ic_barcode_scan_white_48dp, R.drawable.ic_chevron_right_blue_24dp); 
			barcode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					((ActMoment)getActivity()).doBarcodeRecording(1,null,v);
				}
			});
			content.addView(barcode);
		}
		LinearLayout lastRecordedUsers = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_LASTMAS), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_timetable_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
		lastRecordedUsers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The user pickers report to the activity, which must implement IMADialogListener.
				// They receive admin mode, to skip pin checks, and this dialog's type.
				MADialogHandler new_dlg = MADialogHandler.newInstance(1, (IMADialogListener) getActivity());
				new_dlg.setDisableCheckUserPin(isAdminMode);
				new_dlg.setT4TDialogType(type);
		  		((ActMoment)getActivity()).showDialogFragment(new_dlg,"choose_user_last");
			}
		});	
		content.addView(lastRecordedUsers);
		
		content.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
		
		LinearLayout allUsers = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_ALLUSERS), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_magnify_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
		allUsers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				MADialogHandler new_dlg = MADialogHandler.newInstance(2, (IMADialogListener) getActivity());
				new_dlg.setDisableCheckUserPin(isAdminMode);
				new_dlg.setT4TDialogType(type);
		  		((ActMoment)getActivity()).showDialogFragment(new_dlg,"choose_user_all");
			}
		});		
		content.addView(allUsers);
		return content;
	}
	
	/**
	 * Inflates the action layout as a section label with its state-info block hidden. It is
	 * inflated without a parent, so the caller must add it.
	 */
	private LinearLayout generateLabel(LayoutInflater inflater,String text){
		LinearLayout label = (LinearLayout) inflater.inflate(R.layout.time4teams_action,null);
		((TextView)label.findViewById(R.id.t4tTopLabelText)).setText(text);
		label.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
		return label;
	}
	
	/**
	 * Shows how many users are recording. Above zero, it is an orange entry that opens the
	 * active-user list. At zero, it is only a label reading ": 0".
	 */
	private LinearLayout generateActiveUsersEntry(LayoutInflater inflater){
		int runningUsersCount=-1;
		
		// The count covers every device when TIME_RECORDING_COUNT_ALL_IN_MODUL is set, and only
		// this device otherwise. Since both are list sizes, the -1 start value is never shown.
		if(PreferenceHelper.getBoolean(getActivity(), "TIME_RECORDING_COUNT_ALL_IN_MODUL")){
			runningUsersCount=ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().size();
		}else{
			runningUsersCount=ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStatesOnCurrentDevice().size();
		}

		if(runningUsersCount>0){
			//ORANGE Selector
			LinearLayout ll = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_orange, getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS)+": "+runningUsersCount, R.style.myTextViewStyleBold, null, -1, R.drawable.ic_play_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
			ll.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					Time4TeamDialogHandler dlg=Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_USERS_ACTIVE, listener);
					dlg.setAdminMode(isAdminMode);
					((ActMoment)getActivity()).showDialogFragment(dlg, "time4team_chooseuser");		
				}
			});	
			return ll;
		}
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.time4teams_action,null);
		((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS)+": "+runningUsersCount);
		ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
		return ll;
	}

	/**
	 * Filled in by showPinCodePicker and read back in onTextPicked. Only one pin prompt is tracked
	 * at a time.
	 */
	private Resource pinRes;
	private int pinMode;

 	/**
 	 * Stores the resource and mode first, so that the picker's callback can check the pin. The
 	 * picker is shown as a password field, with the resource name as its header.
 	 */
 	private void showPinCodePicker(int pinMode,Resource pinRes) {
	   	this.pinRes=pinRes;
	   	this.pinMode=pinMode;
	    TextPickerDialog dlg = TextPickerDialog.newInstance(this);
	    dlg.setInputMode(1);
	    dlg.setPasswordField(true);
	    dlg.setHeaderIcon(R.drawable.ic_key_white_48dp);
	    dlg.setHeaderText(pinRes.getName());
	    dlg.setTextLabel(getCustomString(R.string.PINCODE));
	 	dlg.show(getActivity().getSupportFragmentManager(), "pincodedialog");
	}
	
	/**
	 * Success needs an exact string match with the stored resource's pin. For example, pin "1234"
	 * with input "1234" opens the recording, while "123" or a null input shows the red wrong-pin
	 * notice. The user's state info is looked up again when the pin matches.
	 */
	@Override
	public void onTextPicked(String text) {
		if(pinRes!=null && text!=null && pinRes.getPinCode().equals(text)){
			if(pinMode==PINCODE_START_OWN){
				dismiss();
				ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(pinRes.getId());
				((ActMoment)getActivity()).showTimeRecordingForUser(rsi);
			}
		}else{
				if(pinRes!=null){
					AutoCloseDialog dlg = AutoCloseDialog.newInstance(pinRes.getName(),R.drawable.ic_key_white_48dp, getCustomString(R.string.PINCODE_WRONG), 0);
					dlg.setBackGround(R.drawable.buttons_red);
					((ActMoment)getActivity()).showDialogFragment(dlg, "dialog_autoclose");			
				}
		}
	}
	
	/**
	 * Works only on the views that set the LLMaster id and the ENDTIME tag, that is the long-state
	 * and open-state finish screens. Highlighting the left button marks that a time was chosen.
	 */
	@Override
	public void onDateTimePicked(Date date) {
		endTimeUser=date.getTime();
		((TextView)getView().findViewById(R.id.LLMaster).findViewWithTag("ENDTIME").findViewById(R.id.valueListElementTextSub)).setText(DateHelpers.getDateTimeSimpleFromTime(endTimeUser,getActivity()));
		getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
	}	
	
	/**
	 * Warns that the parkey user's current state has run too long, and lets the user pick a real
	 * end time before finishing.
	 */
	private View createFinishLongStateWarning() {
		ResourceStateInfo rsi=ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
		// Building this view stamps the current state's end time with the current time. The range
		// row and the picker's upper bound both read this value.
		rsi.getCurrentState().setEndTime(Controller.get().clock_getCurrentTimeMillis());
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.STATEMAXDURATION), R.drawable.ic_information_white_48dp);
		Logger.warning("Ungueltige Zeiterfassung", rsi.getResource().getName());
		LinearLayout content  = new LinearLayout(getActivity());
		content.setId(R.id.LLMaster);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		
		// Uses the user's own model while a state runs, and the first model for 1 otherwise.
		StateModel actsm = rsi.hasRunningState()?StateMachineHandler.getInstance().getStateModelById(rsi.getModelId(), rsi.getModelVersion()):StateMachineHandler.getInstance().getFirstModel(1);
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout dayInfo=createDayStateInfoView(rsi, actsm, inflater, rsi.getCurrentState());
		content.addView(dayInfo);

		LinearLayout stateInfo = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.PROJECT_STATE),DateHelpers.getDateTimeSimpleFromTime(rsi.getCurrentState().getBeginTime(), getActivity())+" - "+DateHelpers.getDateTimeSimpleFromTime(rsi.getCurrentState().getEndTime(), getActivity()) ,R.drawable.ic_timetable_blue_48dp);
		stateInfo.findViewById(R.id.listImageValue).setVisibility(View.GONE);
		((TextView)stateInfo.findViewById(R.id.valueListElementTextMain)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
		((TextView)stateInfo.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleOrangeBold);
		content.addView(stateInfo);
		
			LinearLayout timeInfo = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TIME_CHANGEEND),endTimeUser==0?getCustomString(R.string.TIME_CHANGEEND_NOTSET):DateHelpers.getDateTimeSimpleFromTime(endTimeUser,getActivity()),R.drawable.ic_pencil_blue_48dp);
			timeInfo.setTag("ENDTIME");
			((TextView)timeInfo.findViewById(R.id.valueListElementTextMain)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
			((TextView)timeInfo.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
			timeInfo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().onUserInteraction();
					DateTimePickerDialog dlg = DateTimePickerDialog.newInstance(Time4TeamDialogHandler.this);
					dlg.setHeaderText(getCustomString(R.string.TIME_CHANGEEND));
					// The picker is limited to the span from the state's begin to the stamped end,
					// with a 1-minute step. It opens on the end time.
					dlg.setIntervalMin(1);
					MState curState = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey()).getCurrentState();
					dlg.setDate(new Date(curState.getEndTime())); 
					dlg.setMaxDate(new Date(curState.getEndTime()));
					dlg.setMinDate(new Date(curState.getBeginTime()));
	    			dlg.show(getFragmentManager(),"datetimepicker");
				}
			});
			content.addView(timeInfo);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Beenden), R.drawable.ic_check_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// If no time was picked, endTimeUser is still 0 and is passed to the listener as
				// it is.
				listener.doLongRunningStateFinish(endTimeUser);
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}

	/**
	 * Lets the user finish an open state reported by the service, with an optional end time.
	 * openStateInfo must be set before the view is built.
	 */
	private View createFinishOpenStateByService() {
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),getCustomString(R.string.TIME_OPENBOOKING), R.drawable.ic_information_white_48dp);
		LinearLayout content  = new LinearLayout(getActivity());
		content.setId(R.id.LLMaster);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundColor(getResources().getColor(R.color.White));
		
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout info = (LinearLayout) inflater.inflate(R.layout.time4teams_action,content,false);
		info.findViewById(R.id.actStateImage).setVisibility(View.GONE);
		((TextView)info.findViewById(R.id.actStateName)).setText(openStateInfo.getTeamLeaderName()+":");
		((TextView)info.findViewById(R.id.actStateName)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		
		((ImageView)info.findViewById(R.id.actStateActionImage)).setImageResource(R.drawable.ic_play_circle_white_24dp);	
		// The block is red for recording type 2 and orange for any other type.
		if(openStateInfo.getRecordingType()==2){
			info.findViewById(R.id.LLT4TStateInfo).setBackgroundResource(R.drawable.selector_red);
		}else{
			info.findViewById(R.id.LLT4TStateInfo).setBackgroundResource(R.drawable.selector_orange);
		}
		((TextView)info.findViewById(R.id.inStateTime)).setTextAppearance(getActivity(), R.style.myTextViewStyle);
		((TextView)info.findViewById(R.id.inStateTime)).setText(openStateInfo.getStateName());
		content.addView(info);

		// The state's begin time is held in UTC and converted to local time. The range runs up to
		// the current time.
		LinearLayout stateInfo = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.PROJECT_STATE),DateHelpers.getLocalDateTimeSimpleFromUTCDate(openStateInfo.getBeginTime())+" - "+DateHelpers.getDateTimeSimpleFromTime(Controller.get().clock_getCurrentTimeMillis(), getActivity()) ,R.drawable.ic_timetable_blue_48dp);
		stateInfo.findViewById(R.id.listImageValue).setVisibility(View.GONE);
		((TextView)stateInfo.findViewById(R.id.valueListElementTextMain)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
		((TextView)stateInfo.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleOrangeBold);
		content.addView(stateInfo);
		
			LinearLayout timeInfo = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TIME_CHANGEEND),endTimeUser==0?getCustomString(R.string.TIME_CHANGEEND_NOTSET):DateHelpers.getDateTimeSimpleFromTime(endTimeUser,getActivity()),R.drawable.ic_pencil_blue_48dp);
			timeInfo.setTag("ENDTIME");
			((TextView)timeInfo.findViewById(R.id.valueListElementTextMain)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
			((TextView)timeInfo.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
			timeInfo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().onUserInteraction();
					DateTimePickerDialog dlg = DateTimePickerDialog.newInstance(Time4TeamDialogHandler.this);
					dlg.setHeaderText(getCustomString(R.string.TIME_CHANGEEND));
					dlg.setIntervalMin(1);
					dlg.setDate(new Date(Controller.get().clock_getCurrentTimeMillis())); 
					dlg.setMaxDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
					// The picker's lower bound is the open state's begin in local time, and its
					// upper bound and start value are now.
					dlg.setMinDate(new Date(DateHelpers.getLocalDateTimeFromUTCDate(openStateInfo.getBeginTime())));
	    			dlg.show(getFragmentManager(),"datetimepicker");
				}
			});
			content.addView(timeInfo);
		
		LinearLayout endItem = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_chosen, getCustomString(R.string.TIME4TEAMS_END), R.style.myTextViewStyleDarkBold, null, -1, R.drawable.ic_check_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
		endItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The picked end time must be stored on openStateInfo before the listener closes
				// it. It is then dropped locally, so it is not offered or finished a second time.
				openStateInfo.setEndTimeUser(endTimeUser);
				listener.doOpenStateFinish(openStateInfo);	
				actUserInfo.setOpenStateInfo(null);
				// The notice shows the recorded resource's name when it is among the loaded
				// resources, and the team leader name otherwise.
				Resource resourceRecorded = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(openStateInfo.getUserId());
				((ActMoment)getActivity()).showTimeRecordingAutoClose(
						resourceRecorded!=null?resourceRecorded.getName():openStateInfo.getTeamLeaderName(), R.drawable.ic_timetable_white_48dp,
						getCustomString(R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_48dp,
					R.drawable.bg_chosen,true);
			}
		});	
		content.addView(endItem);
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(content);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, sv, false);}

	/**
	 * Single-user screen for an open state reported by the service. Its transitions start from the
	 * open state's description, not from a local running state.
	 */
	private View createSingleUserInfoViewByServiceCall(){
		// actUserInfo is replaced by a lookup of the open state's user id. The header gets no
		// current state, so it draws the state from openStateInfo.
		actUserInfo=ResourceDataHandler.getInstance().getResourceStateInfoForResource(openStateInfo.getUserId());
		StateModel actsm=StateMachineHandler.getInstance().getFirstModel(1);	
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), actUserInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp);
		LinearLayout content = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lpContent);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundColor(getResources().getColor(R.color.White));
		
		LinearLayout ll = createDayStateInfoView(actUserInfo,actsm,inflater,null);
		content.addView(ll);
		ll = (LinearLayout) inflater.inflate(R.layout.time4teams_action,content,false);
		((TextView)ll.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.T_Actions));
		ll.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
		content.addView(ll);
		
		// A missing first model leaves out the transitions, but the end item is still offered.
		if (actsm != null) {
			List<StateDependency> dependencies = actsm.getStateDependenciesFromId(openStateInfo.getSdOid());
			if (dependencies != null && dependencies.size() > 0) {
				for (StateDependency sdep : dependencies) {
					int type = actsm.getStateDescriptionById(sdep.getToState()).getRecordingType();
					LinearLayout item = ViewHelpers
							.createExtendedListLayout(getActivity(), R.drawable.selector_main, sdep.getName(),
									R.style.myTextViewStyleBold, null, -1, type == 2
											? R.drawable.ic_pause_circle_white_48dp : R.drawable.ic_play_circle_white_48dp,
									R.drawable.ic_chevron_right_white_24dp);
					item.setTag(sdep.getToState());
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final UUID stdid = (UUID) v.getTag();
							StateModel actsm = StateMachineHandler.getInstance().getFirstModel(1);
							// The recording type comes from the target description and is passed
							// to the service-call switch, which decides between the project-time
							// call and the notice.
							int type = actsm.getStateDescriptionById(stdid).getRecordingType();
							// The open state is closed first, then the new state is started from
							// it through the service-call switch. It is then dropped locally, so it
							// is not offered again.
							openStateInfo.setEndTimeUser(endTimeUser);
							listener.doOpenStateFinish(openStateInfo);
							changeSingleTimeRecordingStateWithServiceCall(actsm.getStateDescriptionById(stdid), actUserInfo, type, (ActMoment) getActivity());
							actUserInfo.setOpenStateInfo(null);
							dismiss();
						}
					});
					content.addView(item);
					LinearLayout line = new LinearLayout(getActivity());
					line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
					line.setBackgroundResource(R.color.White);
					content.addView(line);
				}
			}
		}
		
		LinearLayout endItem = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_END), R.style.myTextViewStyleBold, null, -1, R.drawable.ic_check_circle_white_48dp, R.drawable.ic_chevron_right_white_24dp);
		endItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order as the finish view: close the open state and drop it locally, then
				// sync, then show the notice.
				openStateInfo.setEndTimeUser(endTimeUser);
				listener.doOpenStateFinish(openStateInfo);	
				actUserInfo.setOpenStateInfo(null);
				((MomentApp)getActivity().getApplication()).doSync();
				Resource resourceRecorded = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(openStateInfo.getUserId());
				((ActMoment)getActivity()).showTimeRecordingAutoClose(
						resourceRecorded!=null?resourceRecorded.getName():openStateInfo.getTeamLeaderName(), R.drawable.ic_timetable_white_48dp,
						getCustomString(R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_48dp,
					R.drawable.bg_chosen,true);
				dismiss();
			}
		});	
		content.addView(endItem);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
	}
	
	
	
	/**
	 * The recording type is taken from the target description before switching. Type 1 with
	 * project time enabled hands over to the project time call; everything else shows
	 * the auto-close notice.
	 */
	public void changeSingleTimeRecordingState(UUID sdstate,ResourceStateInfo resourceStateInfo,ActMoment act){
		// With no user given, r_oid is tried. If still nothing is found, a toast is shown and no
		// switch happens.
		if(resourceStateInfo==null && r_oid!=null){
			resourceStateInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(r_oid);
		}
		if(resourceStateInfo==null){
			Toast.makeText(act, R.string.NO_USER_INFO, Toast.LENGTH_SHORT).show();
			return;
		}
		StateModel actsm;
		if(resourceStateInfo.hasRunningState()){
			actsm=StateMachineHandler.getInstance().getStateModelById(resourceStateInfo.getModelId(), resourceStateInfo.getModelVersion());	
		}else{
			//OVTIME no state? take first model and first possible states
			actsm = StateMachineHandler.getInstance().getFirstModel(1);
		}
		int type = actsm.getStateDescriptionById(sdstate).getRecordingType();
		changeTimeRecordingStateForUser(sdstate, resourceStateInfo, act);
		// Refresh and sync run before the project-time call or the notice, so both see the new
		// state.
		listener.refreshRelatedViews();
		((MomentApp)act.getApplication()).doSync();
		if(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PROJECTTIME_INTIMERECORDING", false) && type==1){
			// The project-time call uses the state that is current after the switch.
			listener.handleStateProjectTimeCall(resourceStateInfo.getCurrentState().getId(), resourceStateInfo.getResource().getId(), actsm.getStateDescriptionById(sdstate).getProjectActivityIds());
		} else {
			act.showTimeRecordingAutoClose(
					resourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp,
					act.getCustomString(R.string.STATENEWSTARTED), type==1?R.drawable.ic_check_circle_white_48dp:R.drawable.ic_check_circle_blue_48dp,
				type==1?R.drawable.bg_orange:R.drawable.bg_white,type==1);
		}		
	}
	
	/**
	 * Same flow as changeSingleTimeRecordingState, except the switch starts from openStateInfo and
	 * the caller supplies the recording type.
	 */
	public void changeSingleTimeRecordingStateWithServiceCall(StateDescription sd,ResourceStateInfo resourceStateInfo,int type,ActMoment act){
		changeTimeRecordingStateForServiceCallUser(sd.getId(), resourceStateInfo, act);
		listener.refreshRelatedViews();
		((MomentApp)act.getApplication()).doSync();
		if(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PROJECTTIME_INTIMERECORDING", false) && type==1){
			listener.handleStateProjectTimeCall(resourceStateInfo.getCurrentState().getId(), resourceStateInfo.getResource().getId(), sd.getProjectActivityIds());
		} else {
			act.showTimeRecordingAutoClose(
					resourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp,
					act.getCustomString(R.string.STATENEWSTARTED), type==1?R.drawable.ic_check_circle_white_48dp:R.drawable.ic_check_circle_blue_48dp,
				type==1?R.drawable.bg_orange:R.drawable.bg_white,type==1);
		}		
	}
	
	/**
	 * Ends one user's recording. The steps are: session check, history entry, state finish, parkey
	 * cleanup, cache clear, sync, refresh, notice. A null user with no r_oid match returns without
	 * doing anything.
	 */
	public void finishSingleTimeRecording(String comment,ActMoment the_act,ResourceStateInfo userInfo){
		
		if(userInfo==null && r_oid!=null){
			userInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(r_oid);
		}
		
		if(userInfo==null){
			return;
		}					
 		// The checkbox result and comment are stored on the current state before it is finished.
 		if(PreferenceManager.getDefaultSharedPreferences(the_act).getBoolean("STATE_USERCHECKONEXIT", false)){
 			userInfo.getCurrentState().setSessionCheck(sessionCheck, comment);
 		}
		// The stop entry is saved before handleStateFinished, while the current state is still the
		// one that just ended.
		DaoFactory.getInstance().createEntityHistoryDao().save(userInfo.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STOPPED,userInfo.getResource().getId()));
		StateMachineHandler.getInstance().handleStateFinished(userInfo.getCurrentState(),the_act);
		// Only the parkey resource clears the state machine's current state and rechecks GPS
		// tracking.
		if (userInfo.getResource().getId().equals(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()))) {
			StateMachineHandler.getInstance().setCurrentState(null);
			((MomentApp)the_act.getApplication()).checkMobisGPSTracking();
		}
		ResourceDataHandler.getInstance().clearResourceStateInfoCache();
		((MomentApp)the_act.getApplication()).doSync();
		listener.refreshRelatedViews();		
		the_act.showTimeRecordingAutoClose(userInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp, ActMoment.getCustomString(the_act,R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_48dp,R.drawable.bg_chosen,true);
					
	}
	
	/**
	 * Ends every open recording, but only when active models for 1 exist. Otherwise it shows a
	 * no-data toast.
	 */
	private void finishMultipleTimeRecordings() {
		if(StateMachineHandler.getInstance().hasActiveModels(1)){
			try {
				List<ResourceStateInfo> allOpen = ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates();
				// The count is taken before the loop, for the summary notice. For example, 3 open
				// users give a message formatted with 3.
				final int userCount = allOpen.size();
				for(ResourceStateInfo resourceStateInfo:allOpen){
					// Each user gets a stop entry, the optional session check with no comment, and
					// the state finish. The parkey resource also clears the machine's current
					// state and rechecks GPS.
					DaoFactory.getInstance().createEntityHistoryDao().save(resourceStateInfo.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STOPPED,resourceStateInfo.getResource().getId()));
					if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_USERCHECKONEXIT", false)){
			 			resourceStateInfo.getCurrentState().setSessionCheck(sessionCheck, null);
			 		}
					StateMachineHandler.getInstance().handleStateFinished(resourceStateInfo.getCurrentState(),getActivity());
					if (resourceStateInfo.getResource().getId().equals(UUID.fromString(Controller.get().Mosys_GetParkey()))) {
						StateMachineHandler.getInstance().setCurrentState(null);	
						((MomentApp)getActivity().getApplication()).checkMobisGPSTracking();
					}
				}		
				
				((MomentApp)getActivity().getApplication()).doSync();
				// After the sync, the list returned for open states is emptied and the current
				// state info is cleared, so no finished user stays selected.
				ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().clear();
				ResourceDataHandler.getInstance().setCurrentResourceStateInfo(null);
				listener.refreshRelatedViews();
				((ActMoment)getActivity()).showTimeRecordingAutoClose(getCustomString(R.string.HISTORY_TIMESTOPPED), 
					R.drawable.ic_timetable_white_48dp,  String.format(getCustomString(R.string.TIMEREC_FINISHED_MULTIPLE),userCount), 
					R.drawable.ic_check_circle_white_48dp, R.drawable.bg_chosen, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Toast.makeText(getActivity(), getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
		}
	}
		
	/**
	 * Switches from the service's open state (its id and description) instead of a local current
	 * state, always within the first model for 1.
	 */
	private void changeTimeRecordingStateForServiceCallUser(UUID changeToStateDescriptionId,ResourceStateInfo resourceStateInfo,ActMoment the_act){											
		StateModel actSM = StateMachineHandler.getInstance().getFirstModel(1);						
		int beginTimeType=actSM.getStateDescriptionById(openStateInfo.getSdOid()).getRecordingType();
		MState newState=StateMachineHandler.getInstance().handleStateSwitch(openStateInfo.getId(), changeToStateDescriptionId, actSM, resourceStateInfo.getResource().getId(),((MomentApp)the_act.getApplication()).getCurrentDriverAssignmentResourceId());
		resourceStateInfo.addState(newState);
		int type=actSM.getStateDescriptionById(newState.getStateDescriptionId()).getRecordingType();
		// History is written only when the recording type changes. A change into type 1 saves
		// STARTED, any other new type saves PAUSED. With TASK_PAUSE_MODE 2 and a current task, the
		// task is resumed or paused to match.
		if(type!=beginTimeType){
			if(type==1){						
				DaoFactory.getInstance().createEntityHistoryDao().save(newState.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STARTED,resourceStateInfo.getResource().getId()));
				if (PreferenceManager.getDefaultSharedPreferences(the_act).getInt("TASK_PAUSE_MODE", 0) == 2) {
					if (((MomentApp) the_act.getApplication()).getCurrentTaskId() != null) {
						listener.doPausedTaskStart();
					}
				}
			}else{	
				DaoFactory.getInstance().createEntityHistoryDao().save(newState.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_PAUSED,resourceStateInfo.getResource().getId()));
				if (PreferenceManager.getDefaultSharedPreferences(the_act).getInt("TASK_PAUSE_MODE", 0) == 2) {
					if (((MomentApp) the_act.getApplication()).getCurrentTaskId() != null) {
						listener.doRunningTaskPause();
					}
				}
			}
		}
		// Here the parkey comparison uses the data handler's parkey. A match makes the new state
		// the machine's current state.
		if (resourceStateInfo.getResource().getId().equals(ResourceDataHandler.getInstance().getParkey())) {
			StateMachineHandler.getInstance().setCurrentState(newState);
			((MomentApp)the_act.getApplication()).checkMobisGPSTracking();
		}	
	}
		
	/**
	 * Switches a user from its current state within its own model and version. The new state is
	 * added to the user's list, and the recording types before and after are compared.
	 */
	private void changeTimeRecordingStateForUser(UUID changeToStateDescriptionId,ResourceStateInfo resourceStateInfo,ActMoment the_act){											
		StateModel actSM = StateMachineHandler.getInstance().getStateModelById(resourceStateInfo.getModelId(), resourceStateInfo.getModelVersion());
		int beginTimeType=actSM.getStateDescriptionById(resourceStateInfo.getCurrentState().getStateDescriptionId()).getRecordingType();
		MState newState=StateMachineHandler.getInstance().handleStateSwitch(resourceStateInfo.getCurrentState(), changeToStateDescriptionId,((MomentApp)the_act.getApplication()).getCurrentDriverAssignmentResourceId(), the_act);
		resourceStateInfo.addState(newState);
		int type=actSM.getStateDescriptionById(newState.getStateDescriptionId()).getRecordingType();
		// Example: from type 2 to type 1 saves STARTED and, in task pause mode 2 with a current
		// task, resumes the paused task. From 1 to 2 saves PAUSED and pauses the running task.
		// From 1 to 1 writes nothing.
		if(type!=beginTimeType){
			if(type==1){						
				DaoFactory.getInstance().createEntityHistoryDao().save(newState.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STARTED,resourceStateInfo.getResource().getId()));
				if(PreferenceManager.getDefaultSharedPreferences(the_act).getInt("TASK_PAUSE_MODE", 0)==2){
					if(((MomentApp)the_act.getApplication()).getCurrentTaskId()!=null){
						listener.doPausedTaskStart();
					}
				}
			}else{	
				DaoFactory.getInstance().createEntityHistoryDao().save(newState.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_PAUSED,resourceStateInfo.getResource().getId()));
				if(PreferenceManager.getDefaultSharedPreferences(the_act).getInt("TASK_PAUSE_MODE", 0)==2){
					if(((MomentApp)the_act.getApplication()).getCurrentTaskId()!=null){
						listener.doRunningTaskPause();
					}
				}
			}
		}
		// A match with the parkey from the controller makes the new state the machine's current
		// state and rechecks GPS tracking.
		if (resourceStateInfo.getResource().getId().equals(UUID.fromString(Controller.get().Mosys_GetParkey()))) {
			StateMachineHandler.getInstance().setCurrentState(newState);
			((MomentApp)the_act.getApplication()).checkMobisGPSTracking();
		}	
	}
	
	/**
	 * Returns true when the finish or pause may go ahead. When something blocks it, this dialog is
	 * dismissed, a FINISHTASK dialog or the vehicle logoff dialog is shown, and the method returns
	 * false. checkAll is handed on as multi handling, and target as the next state.
	 */
	private boolean checkTimeRecordingFinish(boolean checkAll,final StateDescription target){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean checkTask=pref.getBoolean("MODULE_TASK_ACTIVE", false);
		boolean checkTour=pref.getBoolean("MODULE_TOUR_ACTIVE", false);
		int mode=0;
		// The mode is read only when the task or tour module is active, so with both off it stays
		// 0 and everything is allowed.
		if(checkTask || checkTour){
			mode = pref.getInt("STATE_ONFINISH_TASKCHECK",0);
		}
		if(mode==0){
			return true;
		}
		// Modes 1 and 2 block only while work is running. With the task module on, that means a
		// slot with client status 1 under multiple runs, or a current task otherwise. Tours are
		// checked only when the task module is off.
		if(mode==1 || mode==2){
			if (checkTask) {
				boolean tmpRun=false;
				if(pref.getBoolean("TASK_MULTIPLE_RUN", false)){
					List<TaskSlot> slots = ((MomentApp) getActivity().getApplication()).getSlots();
					for (TaskSlot taskSlot : slots) {
						if(taskSlot.getClientStatus()==1){
							//slot running
							tmpRun=true;
							break;
						}
					}
				}else{
					if(((MomentApp) getActivity().getApplication()).getCurrentTaskId()!=null){
						tmpRun=true;
					}
				}
				if(tmpRun){
					dismiss();
					Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHTASK, listener);
					dlg.setFinishTaskType(mode);
					dlg.setMultiHandling(checkAll);
					if(target!=null){
	          			dlg.setToState(target.getId());
					}
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "time4team_taskfinish");
					return false;
				}
			} else if (checkTour) {
				boolean tmpRun=false;
				List<TourInfo> tours = TourDataHandler.loadAllDayTours(
						new Date(Controller.get().clock_getCurrentTimeMillis()), getActivity());
				for (TourInfo tourInfo : tours) {
					if(tourInfo.countRunningSlots()>0){
						tmpRun=true;
						break;
					}
				}
				if(tmpRun){
					dismiss();
					Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHTASK, listener);
					dlg.setFinishTaskType(mode);
					dlg.setMultiHandling(checkAll);
					if(target!=null){
	          			dlg.setToState(target.getId());
					}
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "time4team_taskfinish");
					return false;
				}				
			}
		}
		// Modes above 2 block while any work is still open, whether running or not.
		if(mode>2){
			if(checkTask){
				boolean tmpOpen=false;
				List<TaskSlot> slots = ((MomentApp) getActivity().getApplication()).getSlots();
				for (TaskSlot taskSlot : slots) {
					if(!(taskSlot.getClientStatus()==2 || taskSlot.getClientStatus()==5)){
						// A slot counts as open unless its client status is 2 or 5, and only while
						// today falls between its valid-from and valid-to dates, both ends
						// included.
						if(taskSlot.getValidFrom()!=null && DateHelpers.compareDate(taskSlot.getValidFrom(),new Date(Controller.get().clock_getCurrentTimeMillis()))<=0 && DateHelpers.compareDate(taskSlot.getValidTo(),new Date(Controller.get().clock_getCurrentTimeMillis()))>=0){
							tmpOpen=true;
							break;
						}
					}
				}
				if(tmpOpen){
					dismiss();
					Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHTASK, listener);
					dlg.setFinishTaskType(mode);
					dlg.setMultiHandling(checkAll);
					if(target!=null){
	          			dlg.setToState(target.getId());
					}
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "time4team_taskfinish");
					return false;						
				}
			}else if(checkTour){
				boolean tmpOpen=false;
				List<TourInfo> tours = TourDataHandler.loadAllDayTours(new Date(Controller.get().clock_getCurrentTimeMillis()), getActivity());
				for (TourInfo tourInfo : tours) {					
					// A tour is open while it has fewer finished slots than slots in total.
					// Example: 4 of 5 finished blocks the finish, 5 of 5 does not.
					if(tourInfo.countFinishedSlots()>= tourInfo.getTourSlots().size()) {
						continue;
					}else{
						tmpOpen=true;
						break;
					}
				}
				if(tmpOpen){
					dismiss();
					Time4TeamDialogHandler dlg = Time4TeamDialogHandler.newInstance(DIALOG_TIME4TEAM_FINISHTASK, listener);
					dlg.setFinishTaskType(mode);
					dlg.setMultiHandling(checkAll);
					if(target!=null){
	          			dlg.setToState(target.getId());
					}
					ActMoment act = (ActMoment) getActivity();
					act.showDialogFragment(dlg, "time4team_taskfinish");
					return false;						
				}
				
			}
		}
		// When driving needs time recording, finishing without a target state, or while pausing if
		// CHECKDRIVING_ON_TIME_PAUSE is on, is blocked while a driver assignment exists. The
		// vehicle logoff dialog is shown instead.
		boolean drivingNeedsTimerecording = pref.getBoolean("DRIVING_NEEDTIMERECORDING", false);
		if (drivingNeedsTimerecording && pref.getBoolean("MODULE_DRIVING_ACTIVE", false)) {
			boolean checkDriverAssignmentCancel = pref.getBoolean("CHECKDRIVING_ON_TIME_PAUSE", true);
			if (checkDriverAssignmentCancel && target == null) {
				FragmentActivity activity = getActivity();
				if (((MomentApp) activity.getApplication()).getCurrentDriverAssignmentResourceId() != null) {
					// The logoff dialog gets the activity as listener only if the activity
					// implements the vehicle listener interface. Otherwise it gets null.
					LogoffVehicleDialog dialog = LogoffVehicleDialog.newInstance((activity instanceof IVehicleDialogListener) ? (IVehicleDialogListener) activity : null);
					dialog.show(activity.getSupportFragmentManager(), "frag_vehicle_open");
					return false;
				}
			}			
		}
		return true;
	}

	/**
	 * Shown when the task and tour check blocked a finish. The header names tasks or tours and
	 * says "running" for modes 1 and 2, or "active" otherwise.
	 */
	private View handleTimeRecordingFinishDialog() {
		LinearLayout headerLayout;
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MODULE_TASK_ACTIVE", false)){
			headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), finishTaskType==1||finishTaskType==2?getCustomString(R.string.TFilter_Running)+"!":getCustomString(R.string.TFilter_Active)+"!", R.drawable.ic_information_white_48dp);
		}else{
			headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), finishTaskType==1||finishTaskType==2?getCustomString(R.string.TOUR_RUNNING)+"!":getCustomString(R.string.TOUR_ACTIVE)+"!", R.drawable.ic_information_white_48dp);
		}
		// Modes 2 and 4 and above only explain that stopping is not possible. Modes 1 and 3 still
		// let the user finish anyway. Example: mode 2 shows only Back, mode 3 shows Finish and
		// Back.
		if(finishTaskType!=1 && finishTaskType!=3){
			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});		
			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, ViewHelpers.createInfoView(getActivity(),getCustomString(R.string.TIMESTOPNOTPOSSIBLE), R.drawable.bg_white, R.drawable.ic_account_remove_blue_48dp, false), false);
		}else{
			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT);
			
			content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.DH_Exit), R.drawable.bg_white, R.drawable.ic_account_remove_blue_48dp, false));
			
			// The exit checkbox is shown only when no target state is set, because only a finish,
			// not a switch, stores the session check.
			if(toState==null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("STATE_USERCHECKONEXIT", false)){
				sessionCheck=true;
				LinearLayout ok = new LinearLayout(getActivity());
				ok.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				CheckBox check = new CheckBox(getActivity());
				check.setText(getCustomString(R.string.TIMERECORDING_OK));
				check.setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
				check.setChecked(true);
				check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						sessionCheck=isChecked;
					}
				});
				ok.setGravity(Gravity.CENTER);
				ok.addView(check);
				content.addView(ok);
			}
				
			LinearLayout buttons;
			buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Beenden), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Multi finishes every open recording. With no target state, the single finish
					// ends the device's own recording. With a target, the
					// globally current user is switched.
					if(!isMulti){
						if(toState==null){
							finishSingleTimeRecording(null,(ActMoment) getActivity(),ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey()));
						}else{
							changeTimeRecordingStateForUser(toState, ResourceDataHandler.getInstance().getCurrentResourceStateInfo(),(ActMoment) getActivity());
							listener.refreshRelatedViews();
							Toast.makeText(getActivity(), getCustomString(R.string.STATENEWSTARTED), Toast.LENGTH_SHORT).show();
			  				((MomentApp)getActivity().getApplication()).doSync();
						}		
					}else{
						finishMultipleTimeRecordings();
					}
					dismiss();
				}
			});		
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});	
			
			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttons, content, false);
		}
	}

	/**
	 * Builds the day header. It holds the current state line, with a live timer and the project
	 * entry if there is one, and today's totals split by recording type. Either the totals come
	 * from dayInfos or they are computed from today's states.
	 */
	public LinearLayout createDayStateInfoView(ResourceStateInfo userInfo,StateModel actSM,LayoutInflater inflater,MState currentState){	
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.time4teams_header,null);
		ll.findViewById(R.id.actStateImage).setVisibility(View.GONE);
		boolean hasStateLine=false;
		if(currentState!=null){
			StateDescription sd=actSM.getStateDescriptionById(currentState.getStateDescriptionId());
			if(sd!=null){
				((TextView) ll.findViewById(R.id.actStateName)).setText(sd.getName((ActMoment)getActivity())+":");
				int type=sd.getRecordingType();
				ll.findViewById(R.id.LLT4TStateInfo).setBackgroundResource(StateDescription.getBackGroundColorRoundForRecordingType(type));
				((ImageView)ll.findViewById(R.id.actStateActionImage)).setImageResource(StateDescription.getIconWhiteForRecordingType(type));
			}		
			((ActMoment)getActivity()).getTimeGuiHandler().addTimer(new TimeObject((TextView)ll.findViewById(R.id.inStateTime),
					currentState.getBeginTime(), MomentConfig.getTimeModeForSetting(getActivity()),PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));	
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_INTIMERECORDING", false)){
				// The project entry here is looked up for the data handler's current state info,
				// not for userInfo.
				if(ResourceDataHandler.getInstance().getCurrentResourceStateInfo()!=null && ResourceDataHandler.getInstance().getCurrentResourceStateInfo().getCurrentState()!=null){
					ProjectTimeEntry projectTimeEntryForStateId = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForStateId(ResourceDataHandler.getInstance().getCurrentResourceStateInfo().getCurrentState().getId());
					if(projectTimeEntryForStateId!=null){
						ProjectTimeHandler.getProjectTimeEntryViewForActState(getActivity(),(LinearLayout) ll.findViewById(R.id.LLT4TProjectView),projectTimeEntryForStateId);
					}
				}
			}
			hasStateLine=true;
		}else if(openStateInfo!=null){
			((TextView) ll.findViewById(R.id.actStateName)).setText(openStateInfo.getStateName()+":");
			int type=1;
			if(actSM!=null){
				if(actSM.getStateDescriptionById(openStateInfo.getSdOid())!=null){
					type=actSM.getStateDescriptionById(openStateInfo.getSdOid()).getRecordingType();
				}
			}
			ll.findViewById(R.id.LLT4TStateInfo).setBackgroundResource(StateDescription.getBackGroundColorRoundForRecordingType(type));
			((ImageView)ll.findViewById(R.id.actStateActionImage)).setImageResource(StateDescription.getIconWhiteForRecordingType(type));
			((ActMoment)getActivity()).getTimeGuiHandler().addTimer(new TimeObject((TextView)ll.findViewById(R.id.inStateTime),DateHelpers.getLocalDateTimeFromUTCDate(openStateInfo.getBeginTime()),MomentConfig.getTimeModeForSetting(getActivity()),PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));			
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_INTIMERECORDING", false)){
				ProjectTimeEntry projectTimeEntryForStateId = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForStateId(openStateInfo.getId());
				if(projectTimeEntryForStateId!=null){
					ProjectTimeHandler.getProjectTimeEntryViewForActState(getActivity(),(LinearLayout) ll.findViewById(R.id.LLT4TProjectView),projectTimeEntryForStateId);
				}
			}
			hasStateLine=true;
		}
		if(!hasStateLine){
			ll.findViewById(R.id.LLT4THeaderCurrentState).setVisibility(View.GONE);
		}
		
		// From dayInfos, type 1 fills the second line and type 2 fills the extra field. If neither
		// type appears, the line is hidden. If only type 1 appears, the type-2 field is hidden.
		if(dayInfos!=null && dayInfos.size()!=0){
			boolean lzDone=false;
			boolean nlzDone=false;
			for(DayRecordingInfo drInfo:dayInfos){
				if(drInfo.getRecordingType()==1){
					((TextView)ll.findViewById(R.id.T4TLine2TextRight)).setText(DateHelpers.getDurationString(drInfo.getDurationMinutes(),false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
					((TextView)ll.findViewById(R.id.T4TLine2TextLeft)).setText(getCustomString(R.string.LZ_SHORTNAME)+":");
					lzDone=true;
				}else if(drInfo.getRecordingType()==2){
					((TextView)ll.findViewById(R.id.T4TNLZText)).setText(DateHelpers.getDurationString(drInfo.getDurationMinutes(),false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
					((TextView)ll.findViewById(R.id.T4TNLZLabel)).setText(getCustomString(R.string.NLZ_SHORTNAME)+":");
					nlzDone=true;
				}
			}
			if(!lzDone && !nlzDone){
				ll.findViewById(R.id.LLT4THeaderLine2).setVisibility(View.GONE);
			}else if(!nlzDone){
				ll.findViewById(R.id.T4TNLZ).setVisibility(View.GONE);
			}
		}else{
			// Without dayInfos, totals are computed from the user's states today.
			ArrayList<MState> allDayStates = userInfo.getUserStatesOnDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
			int allElements=allDayStates!=null?allDayStates.size():0;
			((TextView)ll.findViewById(R.id.T4TLine1TextLeft)).setText(getCustomString(R.string.Menu_Today)+":");
			if(allElements>0){
				// The type-2 duration is subtracted from the day's total. Example: total 8 h with
				// 30 min of type 2 shows 7 h 30 min and 30 min. With no type-2 time, only the
				// total appears, under the overall label.
				long nonWork = ReportDataHandler.calculateDurationInStateGroup(new Date(Controller.get().clock_getCurrentTimeMillis()), allDayStates, actSM, 2);
				if(nonWork>0){
					((TextView)ll.findViewById(R.id.T4TNLZText)).setText(DateHelpers.getDurationStringFromMillis(nonWork, MomentConfig.getTimeModeForSetting(getActivity()), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
					((TextView)ll.findViewById(R.id.T4TNLZLabel)).setText(getCustomString(R.string.NLZ_SHORTNAME));
					long work=ReportDataHandler.calculateDurationOnDate(new Date(Controller.get().clock_getCurrentTimeMillis()), allDayStates,MomentConfig.getTimeModeForSetting(getActivity()))-nonWork;
					((TextView)ll.findViewById(R.id.T4TLine2TextRight)).setText(DateHelpers.getDurationStringFromMillis(work,MomentConfig.getTimeModeForSetting(getActivity()), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
					((TextView)ll.findViewById(R.id.T4TLine2TextLeft)).setText(getCustomString(R.string.LZ_SHORTNAME)+":");
				}else{
					((TextView)ll.findViewById(R.id.T4TLine2TextRight)).setText(DateHelpers.getDurationStringFromMillis(ReportDataHandler.calculateDurationOnDate(new Date(Controller.get().clock_getCurrentTimeMillis()), allDayStates,MomentConfig.getTimeModeForSetting(getActivity())),MomentConfig.getTimeModeForSetting(getActivity()), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
					((TextView)ll.findViewById(R.id.T4TLine2TextLeft)).setText(getCustomString(R.string.T_Gesamt)+":");
					ll.findViewById(R.id.T4TNLZ).setVisibility(View.GONE);
				}
			}else{
				// With no states today, the whole header is hidden if there is also no state line.
				// Otherwise only the totals line is hidden.
				if(!hasStateLine){
					ll.findViewById(R.id.LLT4THeader).setVisibility(View.GONE);
				}else{
					ll.findViewById(R.id.LLT4THeaderLine2).setVisibility(View.GONE);
				}
			}
		}		
		return ll;
	}

}
