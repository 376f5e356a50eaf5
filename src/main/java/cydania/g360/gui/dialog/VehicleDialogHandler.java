/*
 * Builds one of six vehicle dialogs, chosen by the type code given to newInstance, and reports the
 * user's choice to an IVehicleDialogListener. The chooser screen loads the logged-in resource's
 * open driver assignment and its assignment history from the DAO. It then offers either the
 * previous vehicle through a checkbox row or a vehicle from a filterable VehicleAdapter list. The
 * adapter and the favorites menu call back into this fragment so the previous-vehicle row, the
 * list selection and the confirm button stay consistent. The warning screens read the vehicle info
 * held by MomentApp. The nested LogoffVehicleDialog only asks for logoff confirmation.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.interfaces.IVehicleDialogListener;
import cydania.g360.listAdapters.VehicleAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.MyFavoritesDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * VehicleAdapter is constructed with this instance and reports row selection through
 * onListElementChosen; the favorites callbacks switch the list between all vehicles and
 * favorite-sorted vehicles.
 */
public class VehicleDialogHandler extends MomentDialogFragment implements IListActionListener, MyFavoritesDataHandler.OnFavoriteMenuClickListener{

	/**
	 * Type codes given to newInstance and matched in onCreateView; any other value makes
	 * onCreateView return null, so no view is built.
	 */
	public static final int DIALOG_VEHICLE_NEW_ASSIGNMENT_WARN = 97;
	public static final int DIALOG_VEHICLE_EXPIRED_ASSIGNMENT_WARN = 98;
	public static final int DIALOG_VEHICLE = 93;
	public static final int DIALOG_VEHICLE_STOP_WAR = 94;
	public static final int DIALOG_VEHICLE_NOTOUR_WARN = 95;
	public static final int DIALOG_VEHICLE_OPEN_ASSIGNMENT_WARN = 96;
	/**
	 * Created only in createVehicleView when at least one vehicle exists; the checkbox listener,
	 * search filter and confirm button all read it, and onShowFavoriteClicked returns early while
	 * it is null.
	 */
	VehicleAdapter adapter;
	/**
	 * Vehicle list from ResourceDataHandler; when an assignment is open, the assigned vehicle is
	 * removed from this list before the adapter receives it, and getVehicleById searches this
	 * list.
	 */
	private List<Resource> vehicles;
	private IVehicleDialogListener listener;
	/**
	 * Row for the vehicle of drivingList element 0, inflated only when that vehicle is found in
	 * vehicles; onListElementChosen touches it only under the same condition.
	 */
	private View lastV;
	/**
	 * Open assignment of the logged-in resource, null when there is none; createVehicleView always
	 * reloads it, while createVehicleStopView loads it only if setDriver left it null.
	 */
	private DriverAssignment driver;
	/**
	 * True while the previous-vehicle checkbox is checked; the confirm button then uses
	 * drivingList element 0 instead of the adapter selection.
	 */
	private boolean isLastChosen;
	/**
	 * Assignment history loaded by parkey; the code treats element 0 as the previous vehicle.
	 */
	private List<DriverAssignment> drivingList;
	/**
	 * Header showing a vehicle count, rewritten after filtering and after the current vehicle is
	 * removed.
	 */
	private TextView text1;
	private int type;
	TextView text;
	/**
	 * Used only by the no-tour warning's confirm button, so setV_oid must be called before that
	 * dialog is shown.
	 */
	private UUID v_oid;
	/**
	 * Snapshot of the vehicle list that onShowAllClicked refills the adapter from; the copy made
	 * in createVehicleView is taken before the current vehicle is removed, so it still holds that
	 * vehicle.
	 */
	private List<Resource> clonedList;
	
	/**
	 * Listener and type are assigned directly to fields rather than passed in an arguments Bundle;
	 * the dialog style has no title bar.
	 */
	public static VehicleDialogHandler newInstance(int type,IVehicleDialogListener listener){
		VehicleDialogHandler dial = new VehicleDialogHandler();
		dial.listener = listener;
		dial.type = type;
		dial.setStyle(STYLE_NO_TITLE,
				android.R.style.Theme_Dialog);		
		return dial;
		
	}
	
	/**
	 * Only createVehicleStopView keeps a preset assignment; createVehicleView replaces it with the
	 * one loaded from the DAO.
	 */
	public void setDriver(DriverAssignment driver){
		this.driver = driver;
	}
	
	public void setV_oid(UUID vid){
		this.v_oid = vid;
	}
	
	
	/**
	 * The inflater is not used; each builder creates its own layout, and the switch picks the
	 * builder from the type set in newInstance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		switch (type) {
		case DIALOG_VEHICLE:
			return createVehicleView();
		case DIALOG_VEHICLE_STOP_WAR:
			return createVehicleStopView();
		case DIALOG_VEHICLE_NOTOUR_WARN:
			return createVehicleNoTourWarning();
		case DIALOG_VEHICLE_OPEN_ASSIGNMENT_WARN:
			return createVehicleOpenAssignmentWarning();
		case DIALOG_VEHICLE_NEW_ASSIGNMENT_WARN:
			return createVehicleNewAssignmentWarning();
		case DIALOG_VEHICLE_EXPIRED_ASSIGNMENT_WARN:
			return createVehicleExpiredAssignmentWarning();
			
		default:
			break;
		}
		
		return null;
		
	}
	
	private View createVehicleView() {
		
		// Looks up the open assignment by the login resource's id and type, then loads the full
		// history by parkey; driver decides most wording and behavior below.
		Resource driverResource = ResourceDataHandler.getInstance().getMobileLoginResource();
		driver = DaoFactory.getInstance().createDriverAssignmentDao().getCurrentDriverAssignmentForResourceId(driverResource.getId(), driverResource.getResType());
		drivingList = DaoFactory.getInstance().createDriverAssignmentDao().getAllDriverAssigmentsForResourceId(ResourceDataHandler.getInstance().getParkey());
		
		LinearLayout topLayout;
		// The header reads "choose" when no assignment is open and "change" when one is.
		if(driver == null){
			topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE), R.drawable.ic_truck_white_48dp);
		}else
			topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVDRIVER_CHANGEVEHICLE), R.drawable.ic_truck_white_48dp);
		
		
		
		
		LinearLayout main = new LinearLayout(getActivity());
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.LEFT);
		
		
		vehicles = ResourceDataHandler.getInstance().getResourcesForType(2);
		
		// With no vehicles, an info view replaces the list and only a back button is offered.
		if(vehicles.size()> 0){
			
			// Copies element by element, so the later removal does not change this snapshot.
			clonedList = new ArrayList<Resource>();
			for(Resource r: vehicles){
				clonedList.add(r);
			}
			
			if(drivingList != null && drivingList.size() > 0){
				// The previous vehicle is shown only if it is still among the listed vehicles;
				// otherwise getVehicleById returns null and no row is added.
				Resource lastVehicle = getVehicleById(drivingList.get(0).getV_oid());
				if(lastVehicle != null){
					text = new TextView(getActivity());
					text.setBackgroundResource(R.color.mainColor);
					text.setPadding(5, 0, 0, 0);
					text.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
					if(driver == null)
						text.setText(getCustomString(R.string.OVDRIVER_LASTSELECTION));
					else
						text.setText(getCustomString(R.string.OVDRIVER_ACTSELECTION));
			
					main.addView(text);
					
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					lastV = vi. inflate(R.layout.value_list_item, main, false);
					
					
					// With an open assignment the row is greyed and never gets a checkbox, so it
					// can't be chosen again; it only shows the current vehicle.
					if(driver != null){
						lastV.findViewById(R.id.listImageValue).setVisibility(View.GONE);
						lastV.setBackgroundResource(R.drawable.bgrey);
					}
					
					lastV.findViewById(R.id.listImageValue).setVisibility(View.GONE);
					
					((ImageView) lastV.findViewById(R.id.valueImageType)).setImageResource(R.drawable.ic_car_blue_24dp);
					
					((TextView) lastV.findViewById(R.id.valueListElementTextMain)).setText(lastVehicle.getName());
					
					// The description line appears only when the DRIVING_SHOWMODEL preference is
					// on (default true) and the description is non-empty; otherwise the sub-text
					// view is hidden.
					if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DRIVING_SHOWMODEL", true)		
							&& lastVehicle.getDescription() != null && !lastVehicle.getDescription().equals("")){
						((TextView) lastV.findViewById(R.id.valueListElementTextSub)).setText(lastVehicle.getDescription());
					}else{
						lastV.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
					}
					
					// The checkbox is offered only when no assignment is open, so isLastChosen can
					// become true only in that case.
					if(driver == null){
						lastV.findViewById(R.id.LLValueListItemRight).setVisibility(View.VISIBLE);
						lastV.findViewById(R.id.valueListCheckBox).setVisibility(View.VISIBLE);
						
						((CheckBox) lastV.findViewById(R.id.valueListCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								
								// Checking the box clears the adapter selection with
								// setActPos(-1), so only one choice is active at a time; the
								// getView checks guard against a callback before the view is
								// attached.
								isLastChosen = isChecked;
								
								if(isChecked && getView() != null){
									lastV.setBackgroundResource(R.drawable.selector_chosen);
									adapter.setActPos(-1);
									adapter.notifyDataSetChanged();
									getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
								}
								else if(getView() != null){
									lastV.setBackgroundResource(R.color.White);
									getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_white);
								}
							}
						});
						
					}
						
					
					main.addView(lastV);
				}
				
			}
			
			text1 = new TextView(getActivity());
			text1.setBackgroundResource(R.color.mainColor);
			text1.setPadding(5, 0, 0, 0);
			text1.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
			if(driver == null)
				text1.setText(getCustomString(R.string.OVDRIVER_ALLVEHICLES) + " (" + vehicles.size() + ")");
			else
				text1.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE) + " (" + vehicles.size() + ") :");
			
			main.addView(text1);
			
			// The search box appears only when the DRIVING_SEARCH preference is on (default
			// false).
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DRIVING_SEARCH", false)){
				
				EditText edittext = new EditText(getActivity());
				edittext.setHint(getCustomString(R.string.CHAT_SEARCH));
				edittext.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
				edittext.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Filtering runs through the adapter's Filter; the completion callback
						// rewrites the header with the filtered count. For example, if a search
						// narrows 12 vehicles to 3, the header shows "(3)".
						adapter.getFilter().filter(s, new Filter.FilterListener() {
							
							@Override
							public void onFilterComplete(int count) {
								if(driver == null)
									text1.setText(getCustomString(R.string.OVDRIVER_ALLVEHICLES) + " (" + count + ")");
								else
									text1.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE) + " (" + count + ") :");
							}
						});
					}
				});
				
				main.addView(edittext);
			}
			
			//remove the currently assigned vehicle if a driver is logged in
			if(driver != null){
				// Linear search for the first vehicle whose id equals the open assignment's
				// vehicle id. If found, it is removed and the count is refreshed; for example, 10
				// vehicles become "(9) :".
				int rem = -1;
				for(int i = 0;i<vehicles.size();i++){
					if(vehicles.get(i).getId().equals(driver.getV_oid())){
						rem = i;
						break;
					}
				}
				if(rem != -1){
					vehicles.remove(rem);
					text1.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE) + " (" + vehicles.size() + ") :");
				}
			}
			
			// The adapter is built after the removal, so the list does not offer the currently
			// assigned vehicle.
			adapter = new VehicleAdapter(getActivity(),vehicles,this);
			
			ListView lv = new ListView(getActivity());
			lv.setAdapter(adapter);
			lv.setFastScrollEnabled(true);
			
			main.addView(lv);
		}else{
			View noVehicles = ViewHelpers.createInfoView(getActivity(),getCustomString(R.string.OVDRIVER_NOVEHICLEAVAILABLE), -1, R.drawable.ic_alert_blue_48dp, false);
			main.addView(noVehicles);
		}
		
		LinearLayout buttons;
		if(vehicles != null && vehicles.size() > 0 ){
			buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSE), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			// The right button is the back button and only closes the dialog.
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			// The confirm button has three cases: previous vehicle checked, a list row selected,
			// or nothing selected.
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					
					if(isLastChosen){
						
						// The web service call is made here only when needDayTourWarningForVehicle
						// returns false; when it returns true, this code makes no call.
						if(!((MomentApp)getActivity().getApplication()).needDayTourWarningForVehicle(drivingList.get(0).getV_oid(),listener, getActivity()))
							listener.doVehicleWebServiceCall(drivingList.get(0).getV_oid());
					
					}else if(adapter.getActPos() != -1){

						// Before another vehicle is requested, the open assignment is ended:
						// date_to is set to the controller clock's current time and the assignment
						// is saved.
						if(driver != null){
							driver.setDate_to(Controller.get().clock_getCurrentTimeMillis());
							DaoFactory.getInstance().createDriverAssignmentDao().save(driver);
						}
						
						if(!((MomentApp)getActivity().getApplication()).needDayTourWarningForVehicle(adapter.getItem(adapter.getActPos()).getId(),listener, getActivity()))
							listener.doVehicleWebServiceCall(adapter.getItem(adapter.getActPos()).getId());
					}			
					else{
						// Nothing was chosen, so only a toast is shown; the dialog is already
						// dismissed at this point.
						Toast.makeText(getActivity(), getCustomString(R.string.OVDRIVER_VEHICLECHOSEN_NO), Toast.LENGTH_SHORT).show();
					}
				
				}
			});
		}else{
			// Without vehicles, a single back button is built and no confirm handler exists.
			buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		// The last argument is true when the fragment is not shown as a dialog.
		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, main, !getShowsDialog());
	}
	
	/**
	 * Needs an open assignment, either preset or loaded here; a null driver would fail at the
	 * resource lookup below.
	 */
	private View createVehicleStopView(){

		LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVDRIVER_ENDWARNING), R.drawable.ic_information_white_48dp);
		
		Resource driverResource = ResourceDataHandler.getInstance().getMobileLoginResource();
		
		if(driver == null)
			driver = DaoFactory.getInstance().createDriverAssignmentDao().getCurrentDriverAssignmentForResourceId(driverResource.getId(), driverResource.getResType());
		
		Resource vehicle;
		
		// When the login resource has type code 2, the resource shown is read from getE_oid;
		// otherwise it is read from getV_oid.
		if(driverResource.getResType() == 2){
			vehicle = ResourceDataHandler.getInstance().getResource(driver.getE_oid());
		}else
			vehicle = ResourceDataHandler.getInstance().getResource(driver.getV_oid());
		
		
		LinearLayout content = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.resource,null);
		
		content.setBackgroundResource(R.color.White);
		
		ResourceGuiRenderer.renderResourceMainView(vehicle,
				ResourceDataHandler.getInstance().getResourceDescriptionForType(vehicle.getResType()), content,
				getActivity(), 0, false);
		
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Beenden), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
		((TextView)buttons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		
		// Final copy so the click listener can read the resource id.
		final Resource v = vehicle;

		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View view) {
				dismiss();
				
				// If any form descriptions exist for input mode arguments 3 and 8, form recording
				// is started for this resource; otherwise the listener is told directly that the
				// vehicle stopped.
				List<?> desc = FormDataHandler.getInstance().getFormDescriptionsForInputMode(getActivity(), 3, 8);
				if(desc.size() > 0)
					listener.showVehicleFormRecording(8, v.getId());
				else
					listener.onVehicleStopped(driver);
					
			}
		});
		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content , !getShowsDialog());
	}
	
	/**
	 * Confirming passes the v_oid field straight to the web service call, without a day-tour
	 * check.
	 */
	private View createVehicleNoTourWarning(){
		
		LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TOUR_NODATA), R.drawable.ic_information_white_48dp);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.doVehicleWebServiceCall(v_oid);
			}
		});
		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		LinearLayout content = ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.VEHICLE_NODAYTOUR), R.color.White, -1, false);
		
		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content, !getShowsDialog());
		
	}
	
	private View createVehicleOpenAssignmentWarning(){
		// Reads the vehicle info held by MomentApp, so that info must be set before this dialog is
		// shown; its id names the header resource and is passed on when confirming.
		Resource veh = ResourceDataHandler.getInstance().getResource(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
		LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), veh.getName(), R.drawable.ic_truck_white_48dp);
		
		LinearLayout content = new LinearLayout(getActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.LEFT);
		content.setBackgroundResource(R.color.White);
		
		// An orange row shows the user who holds the open assignment and the time they logged in.
		LinearLayout singleLog = (LinearLayout) ((LayoutInflater)getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.resource,content, false);
		
		((ImageView) singleLog.findViewById(R.id.ResourceImage)).setImageResource(R.drawable.ic_account_box_blue_24dp);
		((TextView) singleLog.findViewById(R.id.ResourceMainText)).setText(((MomentApp)getActivity().getApplication()).getVehicleInfo().getOpenAssignedUsername());
		((TextView) singleLog.findViewById(R.id.ResourceMainText)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		((TextView) singleLog.findViewById(R.id.ResourceSubText)).setText(getCustomString(R.string.CLIENT_LOGIN) + ": " +DateHelpers.getDateTimeSimpleFromTime(((MomentApp)getActivity().getApplication()).getVehicleInfo().getOpenAssignedSince(), getActivity()));
		((TextView) singleLog.findViewById(R.id.ResourceSubText)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmall);
		singleLog.findViewById(R.id.LLResourceLineSep).setVisibility(View.GONE);
		
		singleLog.setBackgroundResource(R.color.Orange);
		
		content.addView(singleLog);

		View info = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.VEHICLE_OPEN_ASSIGNMENT), -1, R.drawable.ic_alert_blue_24dp, false);
		
		content.addView(info);
		
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.bg_chosen);
		
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onNewVehicleChosen(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
			}
		});
		
		// Going back here also clears MomentApp's vehicle info; the new- and expired-assignment
		// warnings keep it.
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				((MomentApp)getActivity().getApplication()).setVehicleInfo(null);
			}
		});

		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content, !getShowsDialog());
	}
	
	/**
	 * Same buttons and confirm behavior as the open-assignment warning, but it shows only an info
	 * text.
	 */
	private View createVehicleNewAssignmentWarning(){
		
		Resource veh = ResourceDataHandler.getInstance().getResource(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
		
		LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), veh.getName(), R.drawable.ic_truck_white_48dp);
	
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.bg_chosen);
		
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onNewVehicleChosen(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
			}
		});
		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View content = ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.VEHICLE_NEW_ASSIGNMENT), R.color.White, -1, false);
		
		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content, !getShowsDialog());
	}
	
	/**
	 * Same as the new-assignment warning apart from the info text and the order of the two styling
	 * calls.
	 */
	private View createVehicleExpiredAssignmentWarning(){
		
		Resource veh = ResourceDataHandler.getInstance().getResource(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
		
		LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), veh.getName(), R.drawable.ic_truck_white_48dp);
	
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.bg_chosen);
		((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
		
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onNewVehicleChosen(((MomentApp)getActivity().getApplication()).getVehicleInfo().getId());
			}
		});
		
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View content = ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.VEHICLE_EXPIRED_ASSIGNMENT), R.color.White, -1, false);
		
		return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content, !getShowsDialog());
	}
	
	/**
	 * Returns the first vehicle with a matching id, or null. After the current vehicle is removed
	 * in createVehicleView, it can no longer be found here.
	 */
	private Resource getVehicleById(UUID v_oid){
		for(Resource v : vehicles){
			if(v.getId().equals(v_oid))
				return v;
		}
		return null;
	}

	/**
	 * Called by the adapter; isActive is true when a row is selected. Unchecking the box fires its
	 * listener, which whitens the row and the button. The button state is set afterwards, so a
	 * selected row still leaves the confirm button highlighted.
	 */
	@Override
	public void onListElementChosen(boolean isActive) {
		
		if(drivingList != null && drivingList.size() > 0){
			Resource veh = getVehicleById(drivingList.get(0).getV_oid());
			
			if(isActive && veh != null){
				isLastChosen = false;
				lastV.setBackgroundResource(R.drawable.bgblue);
				((CheckBox) lastV.findViewById(R.id.valueListCheckBox)).setChecked(false);
			}
		}
		
		if(isActive && getView() != null){
			getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
		}
		else if(getView() != null){
			getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_white);
		}
		
	}
	
	/**
	 * Confirming notifies the listener only when one was given and then dismisses; back only
	 * dismisses.
	 */
	public static class LogoffVehicleDialog extends MomentDialogFragment {

		private IVehicleDialogListener listener;

		public static LogoffVehicleDialog newInstance(IVehicleDialogListener listener) {
			LogoffVehicleDialog dialog = new LogoffVehicleDialog();
			dialog.listener = listener;
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout topLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					getCustomString(R.string.OVDRIVER_VEHICLECHOSEN), R.drawable.ic_alert_white_48dp);

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getCustomString(R.string.DRIVER_HAS_TO_END), R.drawable.bg_white, -1, false);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.T_OK), R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onLogoffConfirmed();
					dismiss();
				}
			});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), topLayout, buttons, content , !getShowsDialog());
		}
	}
	
	/**
	 * Marks the all-vehicles view active, then replaces the adapter contents with clonedList. For
	 * example, after a favorites sort of 5 vehicles, the 5 are re-added in snapshot order; nothing
	 * happens while clonedList is null.
	 */
	@Override
	public void onShowAllClicked() {
		((MomentApp) getActivity().getApplication()).getFavoriteHandler().setAllViewActive(this);
			
		if(clonedList != null){
			adapter.clear();
			for(Resource r: clonedList){
				adapter.add(r);
			}
			adapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Marks the favorites view active and takes a fresh snapshot of vehicles, so a later show-all
	 * can restore this list.
	 */
	@Override
	public void onShowFavoriteClicked() {
		((MomentApp) getActivity().getApplication()).getFavoriteHandler().setFavoriteViewActive(this);	
		
		if(adapter == null)
			return;
		
		clonedList = new ArrayList<Resource>();
		
		for(Resource r: vehicles){
			clonedList.add(r);
		}
		
		// Sorts using the favorites that the handler returns for type code 2, the same code used
		// to load the vehicle list.
		adapter.sortByFavorites(vehicles ,((MomentApp) getActivity().getApplication()).getFavoriteHandler().getFavoritesByType(2));
	}
}
