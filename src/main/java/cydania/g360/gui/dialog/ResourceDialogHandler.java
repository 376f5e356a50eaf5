/*
 * Builds the dialog fragments used to show, pick and act on resources, together with the listener
 * interfaces through which they report back. Each dialog is made by a static newInstance factory
 * that stores its arguments in fields, may be configured by setters before it is shown, and
 * assembles header, content and buttons in onCreateView through ViewHelpers.generateDialogLayout.
 * ResourceOptionsDialog is the hub: it opens the state-machine, details, forms, picker and viewer
 * dialogs and implements their listener interfaces so their results come back to it. State changes
 * go through StateMachineHandler, and form and history records through DaoFactory DAOs. The picker
 * keeps its selection in each Resource's selected flag and clears those flags when it reports a
 * result or is dismissed.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.resources.ResourceContact;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateDependency;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.listAdapters.ExpandableResourceAdapter;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.listAdapters.ResourceListAdapter;
import cydania.g360.listAdapters.ResourcePickerAdapter;
import cydania.g360.listAdapters.ResourcePositionLinkListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.MyFavoritesDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Has no members of its own; it only groups the nested dialog fragments and listener interfaces,
 * so none of them needs an instance of it.
 */
public abstract class ResourceDialogHandler {
	/**
	 * Read-only view of one resource: the rendered main view inside a scroll view plus a single
	 * back button that dismisses.
	 */
	public static class SingleResourceInfoDialog extends MomentDialogFragment {
		private Resource resource;
		private ResourceDescription rd;
		private String headerText;

		/**
		 * The resource and description are stored straight into fields rather than into an
		 * arguments bundle, so they exist only on this fragment instance.
		 */
		public static SingleResourceInfoDialog newInstance(Resource r,
				ResourceDescription rd) {
			SingleResourceInfoDialog srid = new SingleResourceInfoDialog();
			srid.resource = r;
			srid.rd = rd;
			return srid;
		}
		
		/**
		 * Must be called before the view is created; if it is left null, the header shows the type
		 * name taken from the ResourceDescription.
		 */
		public void setHeaderText(String text){
			this.headerText = text;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), 
					headerText == null ?  
							ResourceDescription.getNameByType(getActivity(),
							resource.getResType(), rd) : headerText, R.drawable.ic_clipboard_text_white_48dp);
			
			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			LinearLayout resInfo = (LinearLayout)inflater.inflate(R.layout.resource, container, false);
			resInfo.setBackgroundResource(R.drawable.bg_white);
			
			ResourceGuiRenderer.renderResourceMainView(resource, rd,resInfo, getActivity(), 0, false);
			sv.addView(resInfo);
			
			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0) {
					dismiss();
				}
			});

			// The final argument is true when the fragment is embedded rather than shown as a
			// dialog, because getShowsDialog() is negated.
			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, sv, !getShowsDialog());
		}
		
	}

	/**
	 * Lists the transitions that lead out of the resource's current state, plus an end row when
	 * the state permits it. Picking a row closes the forms of the current state, switches or
	 * finishes the state, syncs, dismisses and tells the listener, which is ResourceOptionsDialog
	 * when that dialog opened this one.
	 */
	public static class ResourceStateMachineDialog extends MomentDialogFragment {
		private Resource resource;
		private ResourceDescription rd;
		private IOnResourceStateListener listener;

		public static ResourceStateMachineDialog newInstance(Resource r,
				ResourceDescription rd, IOnResourceStateListener listener) {
			ResourceStateMachineDialog rsmd = new ResourceStateMachineDialog();
			rsmd.resource = r;
			rsmd.rd = rd;
			rsmd.listener = listener;
			return rsmd;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), ResourceDescription.getNameByType(getActivity(),
							resource.getResType(), rd), R.drawable.ic_home_white_48dp);
			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setGravity(Gravity.LEFT);
			dialogLayout.setBackgroundColor(getResources().getColor(R.color.White));

			LinearLayout resInfo = (LinearLayout)inflater.inflate(R.layout.resource, container, false);
			resInfo.setBackgroundResource(R.drawable.bg_white);
			
			ResourceGuiRenderer.renderResourceMainView(resource, rd,resInfo, getActivity(), 2, false);
			// The resource view only opens the details dialog when the resource has details;
			// otherwise it has no click handler.
			if(resource.hasDetails()){
				resInfo.setOnClickListener(new Button.OnClickListener(){
		    		public void onClick(View arg0) {
		    			ResourceDetailsDialog rddialog = ResourceDetailsDialog.newInstance(resource, rd);
		    			rddialog.show(getActivity().getSupportFragmentManager(), "resDetails");
		    		}
		    	});
			}
			dialogLayout.addView(resInfo);

			// The option rows are built only when a current state exists, because
			// renderResourceStateOptions reads the current state's description id without checking
			// it for null.
			if (resource.hasCurrentResourceState()) {
				StateModel model = StateMachineHandler.getInstance()
						.getResourceTypeModel(resource.getResType());
				renderResourceStateOptions(dialogLayout,model);
			}
			
			sv.addView(dialogLayout);

			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0) {
					dismiss();
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, sv, !getShowsDialog());
		}

		/**
		 * Adds one row for each StateDependency that starts at the current state description. A
		 * row's icon depends on the recording type of its target description: 2 gives the pause
		 * icon and any other value the play icon. The end row is added after the loop when there
		 * is no model or when the current description is an end state, so an end state can show
		 * both kinds of row.
		 */
		private void renderResourceStateOptions(LinearLayout dialogLayout,
				final StateModel model) {
			
			if(model != null){
				List<StateDependency> dependencies = model.getStateDependenciesFromId(resource.getCurrentResourceState().getStateDescriptionId());
				if(dependencies != null && dependencies.size() > 0){
					for(StateDependency dep : dependencies){
						int recType = model.getStateDescriptionById(dep.getToState()).getRecordingType();
						LinearLayout optionLayout =ViewHelpers.createExtendedListLayout(getActivity(),  
								R.drawable.selector_main, dep.getName(), R.style.myTextViewStyleBold, 
								null, -1, recType == 2 ? 
										R.drawable.ic_pause_circle_white_48dp : R.drawable.ic_play_circle_white_48dp, 
										R.drawable.ic_chevron_right_white_24dp);
						// The target state id is stored as the view tag, and the click handler
						// reads it back from the view it receives instead of capturing the loop
						// variable.
						optionLayout.setTag(dep.getToState());
						optionLayout.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View v) {
								final UUID selectedStateDescriptionId = (UUID)v.getTag();
								MState newState = null;
								// closeForms looks up form instances by the current state id, so
								// it has to run before setCurrentResourceState replaces that
								// state.
								if(resource.hasCurrentResourceState()){
									closeForms();
								}
								// Two switch paths exist. If open state info is present, its user
								// end time is stamped with the controller clock and the overload
								// taking the current state id, the model and the resource id is
								// used. Otherwise the overload taking the MState, the
								// driver-assignment resource id from MomentApp and the activity is
								// used.
								if (resource.getOpenStateInfo() != null) {
									resource.getOpenStateInfo().setEndTimeUser(
											Controller.get().clock_getCurrentTimeMillis());
									newState = StateMachineHandler
											.getInstance()
											.handleStateSwitch(
													resource.getCurrentResourceStateId(),
													selectedStateDescriptionId,
													model, resource.getId(),null);
								} else {
									newState = StateMachineHandler
											.getInstance()
											.handleStateSwitch(
													resource.getCurrentResourceState(),
													selectedStateDescriptionId,
													((MomentApp)getActivity().getApplication()).getCurrentDriverAssignmentResourceId(), 
													getActivity());
								}
								
								// Whatever handleStateSwitch returns becomes the current state,
								// including null. Only after that is the toast shown, a sync
								// started and the dialog dismissed.
								resource.setCurrentResourceState(newState);
								Toast.makeText(getActivity(), getCustomString(R.string.STATENEWSTARTED), Toast.LENGTH_SHORT).show();
								((MomentApp)(getActivity().getApplication())).doSync();
								dismiss();
								// The ternary yields getOpenStateInfo() in both cases, so the
								// listener receives the open info or null.
								listener.onResourceStateChanged(resource.getOpenStateInfo() != null ? resource.getOpenStateInfo() : null);
							}
						});
						dialogLayout.addView(optionLayout);
						dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
					}
				}
			}
			// When model is non-null this reads the current state's description, which relies on
			// the hasCurrentResourceState check made by the caller before this method runs.
			if(model == null || (model != null && model.getStateDescriptionById(resource.getCurrentResourceState().getStateDescriptionId()).isEndState())){
				LinearLayout optionLayout =ViewHelpers.createExtendedListLayout(getActivity(),  
						R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_END), R.style.myTextViewStyleBold, 
						null, -1, R.drawable.ic_check_circle_white_48dp, 
						R.drawable.ic_chevron_right_white_24dp);
				optionLayout.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View arg0) {
						dismiss();
						// The TIME_RECORDING_STOPPED history entry is made from the current state,
						// so it must be saved before setCurrentResourceState(null) clears it. It
						// is saved only when no open state info exists.
						if(resource.getOpenStateInfo() == null){
							DaoFactory.getInstance().createEntityHistoryDao().save(resource.getCurrentResourceState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STOPPED));
						}
						if(resource.hasCurrentResourceState()){
							closeForms();
						}
						if(resource.getOpenStateInfo() == null){
							// With open state info the state is not finished or synced here; it is
							// only cleared locally, and the open info goes to the listener
							// instead.
							StateMachineHandler.getInstance().handleStateFinished(resource.getCurrentResourceState(),getActivity());
							((MomentApp)(getActivity().getApplication())).doSync();
						}
						// The activity is cast to ActMoment to show the auto-close confirmation,
						// so this dialog must be hosted by an ActMoment or the cast throws.
						resource.setCurrentResourceState(null);
						((ActMoment)getActivity()).showTimeRecordingAutoClose(resource.getName(), R.drawable.ic_file_check_white_48dp,
								getCustomString(R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_24dp, 
								R.drawable.bg_chosen, true);
						listener.onResourceStateChanged(resource.getOpenStateInfo() != null ? resource.getOpenStateInfo() : null);
					}
				});
				dialogLayout.addView(optionLayout);
			}	
		}

		/**
		 * Marks every form instance linked to the current state id with status 1 and the
		 * controller's current time as finish date, then saves each one. A null or empty result
		 * changes nothing.
		 */
		private void closeForms() {
			List<FormInstance> fis = DaoFactory.getInstance().createFormInstanceDao()
					.getFormInstancesForStateId(resource.getCurrentResourceStateId());
			if(fis != null && fis.size() > 0){
				for(FormInstance fi : fis){
					fi.setStatus(1);
					fi.setDateFinished(Controller.get().clock_getCurrentTimeMillis());
					DaoFactory.getInstance().createFormInstanceDao().save(fi);
				}
			}
		}

	}

	/**
	 * Shows a list of resource position links through ResourcePositionLinkListAdapter, which
	 * receives the view mode and the listener unchanged. When the link list is null or empty, a
	 * no-data info view is shown instead.
	 */
	public static class ResourcePositionLinkHistoryDialog extends
			MomentDialogFragment {
		private List<ResourcePositionLink> links;
		private int viewMode;
		/**
		 * The two view-mode constants are only passed on to the adapter; this class does not
		 * branch on them.
		 */
		public static final int VIEWMODE_SINGLE = 1;
		public static final int VIEWMODE_MULTI = 2;

		private IResourcePositionLinkListener listener;

		public static ResourcePositionLinkHistoryDialog newInstance(
				IResourcePositionLinkListener listener, int viewMode) {
			ResourcePositionLinkHistoryDialog rpld = new ResourcePositionLinkHistoryDialog();
			rpld.listener = listener;
			rpld.viewMode = viewMode;
			return rpld;
		}

		/**
		 * Must be called before onCreateView, which reads the list only once while building the
		 * view.
		 */
		public void setResourcePositionLinks(List<ResourcePositionLink> links) {
			this.links = links;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), ResourceDescription.getNameByType(getActivity(),
							12, null), R.drawable.ic_link_variant_white_48dp);

			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setGravity(Gravity.LEFT);
			dialogLayout.setBackgroundColor(getResources().getColor(R.color.White));

			if (links != null && links.size() > 0) {
				ResourcePositionLinkListAdapter adapter = new ResourcePositionLinkListAdapter(
						getActivity(), links, viewMode, listener);
				ListView listview = new ListView(getActivity());
				listview.setAdapter(adapter);
				dialogLayout.addView(listview);
			} else {
				View errorLayout = ViewHelpers.createInfoView(getActivity(), 
						getCustomString(R.string.RESOURCES_NODATA),
						R.color.White, R.drawable.ic_alert_blue_48dp, false);
				dialogLayout.addView(errorLayout);
			}
			
			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0){
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader, layoutButtons, dialogLayout,
					!getShowsDialog());
		}
	}

	/**
	 * Stacks the sections of one resource: its main view, its body drawn by ResourceGuiRenderer,
	 * the address, the main contact and an entry for active task slots. A divider is added before
	 * a section only when that section is actually shown, so an absent address leaves no empty
	 * divider.
	 */
	public static class ResourceDetailsDialog extends MomentDialogFragment {
		private Resource resource;
		private ResourceDescription rd;
		private List<TaskSlot> slots;
		private TaskDialogHandler.OnTaskPickedListener listener;
		
		public static ResourceDetailsDialog newInstance(Resource r,
				ResourceDescription rd) {
			ResourceDetailsDialog rsmd = new ResourceDetailsDialog();
			rsmd.resource = r;
			rsmd.rd = rd;
			return rsmd;
		}
		
		/**
		 * Optional. A non-null slot list adds the slot entry, and picking a slot there forwards it
		 * to this listener, so the listener must be set whenever slots are.
		 */
		public void setResourceSlots(List<TaskSlot> slots, TaskDialogHandler.OnTaskPickedListener listener){
			this.slots = slots;
			this.listener = listener;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), ResourceDescription.getNameByType(getActivity(),
							resource.getResType(), rd),
					R.drawable.ic_information_white_48dp);
			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setGravity(Gravity.LEFT);
			dialogLayout.setBackgroundColor(getResources().getColor(R.color.White));
			dialogLayout.setPadding(5, 5, 5, 5);

			LinearLayout resInfo = (LinearLayout)inflater.inflate(R.layout.resource, container, false);
			ResourceGuiRenderer.renderResourceMainView(resource, rd,resInfo, getActivity(), 0, true);
			
			dialogLayout.addView(resInfo);

			// The body is drawn only when both a description and a body exist. The activity is
			// cast to IResourceClickListener, so the host must implement it.
			if (rd != null && resource.getBody() != null) {
				dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
						2));
				LinearLayout li = new LinearLayout(getActivity());
				li.setOrientation(LinearLayout.VERTICAL);
				li.setPadding(5, 5, 5, 5);
				ResourceGuiRenderer rgr = new ResourceGuiRenderer(getActivity(), resource, rd, (IResourceClickListener)getActivity());
				rgr.drawLayout(li, 1);
				dialogLayout.addView(li);
			}

			// Any of the three signals starts the address section, but drawAddressDetails can
			// still return null, for example when the oid lookup finds nothing and the resource is
			// not geocoded; then nothing is added.
			if (resource.getMainAddress() != null || resource.getMainAddressOid() != null || resource.isGeoCoded()) {
				LinearLayout addressLayout = drawAddressDetails(inflater);
				if(addressLayout != null){
					dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							2));
					dialogLayout.addView(addressLayout);
				}
			}

			if (resource.getMainContact() != null || resource.getMainContactOid() != null) {
				// A contact known only by oid is loaded once and cached on the resource. If the
				// lookup returns null, the section is skipped.
				if(resource.getMainContactOid() != null && resource.getMainContact() == null){
					resource.setMainContact(DaoFactory.getInstance().createContactDao().getById(resource.getMainContactOid()));
				}
				if(resource.getMainContact() != null){
					dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							2));
					dialogLayout.addView(drawContactDetails(inflater));
				}
			}
			
			if(slots != null){
				dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							2));
				// The row label is the active-filter text, a space and the slot count; for 3 slots
				// that is the text followed by " 3".
				View slotLayout = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TFilter_Active)+" "+slots.size(), null,
						R.drawable.ic_file_check_blue_36dp);
				slotLayout.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						TaskDialogHandler.TaskPickerDialog dialog = TaskDialogHandler.TaskPickerDialog.newInstance(
								new TaskDialogHandler.OnTaskPickedListener(){
									public void onTaskPicked(TaskSlot slot) {
										// Picking a task forwards the slot to the caller's
										// listener and then dismisses this details dialog.
										// Alternative-text picks are ignored.
										listener.onTaskPicked(slot);
										dismiss();
									}
									public void onAlternativeTextPicked(String text) {
										
									}
								});
						dialog.setActSlot(slots);
						dialog.show(getFragmentManager(), "tasklist");
					}
				});
				dialogLayout.addView(slotLayout);
			}

			sv.addView(dialogLayout);

			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0) {
					dismiss();
				}
			});

			
			// Only logs the measured display height; the layout does not use the value.
			Log.i("DIALOG", String.format("Display Height: %d",ViewHelpers.getMeasuredTotalDisplayHeight(getActivity())));
			
			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader, layoutButtons, sv,
					!getShowsDialog());
		}
		
		/**
		 * Returns one of three results. With an address object it shows the address text, the
		 * coordinates if the address is geocoded, and the door, floor and stair rows. With no
		 * address but a geocoded resource it shows the resource's own coordinates, and a click
		 * passes the resource name. Otherwise it returns null, and the caller adds no section.
		 */
		private LinearLayout drawAddressDetails(LayoutInflater inflater) {
			LinearLayout addressLayout = (LinearLayout) inflater
					.inflate(R.layout.resourceaddress, null);
			// An address known only by oid is loaded through the DAO and cached on the resource
			// before it is read.
			if(resource.getMainAddressOid() != null && resource.getMainAddress() == null){
				resource.setMainAddress(DaoFactory.getInstance().createResourceAddressDao().getById(resource.getMainAddressOid()));
			}
			ResourceAddress ra = resource.getMainAddress();
			if (ra != null) { 
				((TextView) addressLayout.findViewById(R.id.addressText))
						.setText(ra.getMainAdressString());
	
				if (ra.isGeoCoded()) {
					// The click passes longitude before latitude to onAddressClick, while the
					// displayed text puts latitude first.
					addressLayout.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							((IResourceClickListener)getActivity())
									.onAddressClick(
											resource.getMainAddress().getMainAdressString(),
											resource.getMainAddress().getLongitude(),
											resource.getMainAddress().getLatitude(), v);
						}
					});
					((TextView) addressLayout.findViewById(R.id.addressPositionText))
							.setText(ra.getLatitude() + " "
									+ resource.getMainAddress().getLongitude());
				} else {
					addressLayout.findViewById(R.id.LLAddressPosition).setVisibility(
							View.GONE);
				}
	
				// Each detail that is null hides both its text and its label. With a null floor,
				// for example, the floor pair disappears while the door and stair rows stay.
				if (ra.hasAddressDetails()) {
					if (ra.getDoor_number() != null) {
						((TextView) addressLayout.findViewById(R.id.addressDoorText))
								.setText(ra.getDoor_number());
					} else {
						addressLayout.findViewById(R.id.addressDoorText).setVisibility(
								View.GONE);
						addressLayout.findViewById(R.id.addressDoorLabel).setVisibility(
								View.GONE);
					}
					if (ra.getFloor() != null) {
						((TextView) addressLayout.findViewById(R.id.addressFloorText))
								.setText(ra.getFloor());
					} else {
						addressLayout.findViewById(R.id.addressFloorText).setVisibility(
								View.GONE);
						addressLayout.findViewById(R.id.addressFloorLabel).setVisibility(
								View.GONE);
					}
					if (ra.getStair_case() != null) {
						((TextView) addressLayout.findViewById(R.id.addressStairText))
								.setText(ra.getStair_case());
					} else {
						addressLayout.findViewById(R.id.addressStairText).setVisibility(
								View.GONE);
						addressLayout.findViewById(R.id.addressStairLabel).setVisibility(
								View.GONE);
					}
				} else {
					addressLayout.findViewById(R.id.LLAddressDetails).setVisibility(
							View.GONE);
				}
	
			} else if (ra == null && resource.isGeoCoded()) {
				// In this branch the address text and the details block are hidden, and the
				// coordinate line is restyled as the main address line.
				addressLayout.findViewById(R.id.addressText).setVisibility(View.GONE);
				addressLayout.findViewById(R.id.LLAddressDetails).setVisibility(
						View.GONE);
				((TextView) addressLayout.findViewById(R.id.addressPositionText))
						.setTextAppearance(getActivity(), R.style.myTextViewStyleAddress);
				((TextView) addressLayout.findViewById(R.id.addressPositionText))
						.setText(resource.getLatitude() + " " + resource.getLongitude());
				addressLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((IResourceClickListener)getActivity())
						.onAddressClick(resource.getName(),
										resource.getLongitude(), resource.getLatitude(), v);
					}
				});
			} else {
				return null;
			}
			return addressLayout;
		}
	
		/**
		 * Each contact field is shown only when it is neither null nor empty, and its view is
		 * hidden otherwise. Phone numbers, mail addresses and the homepage forward clicks to the
		 * activity's IResourceClickListener, while fax is display-only. The handlers read the
		 * contact from the resource again when clicked rather than using the local variable.
		 */
		private LinearLayout drawContactDetails(LayoutInflater inflater) {
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.resourcecontact, null);
			
			ResourceContact rc = resource.getMainContact();
			if(rc != null){
				((TextView)ll.findViewById(R.id.contactText)).setText(rc.getDisplay_name());
				if(rc.getPhone_fixed() != null && !rc.getPhone_fixed().equals("")){
					((TextView)ll.findViewById(R.id.contactPhoneMainText)).setText(rc.getPhone_fixed());
					ll.findViewById(R.id.contactPhoneMainText).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onPhoneNumberClick(resource.getMainContact().getPhone_fixed(), view);
						}
					});
				} else {
					ll.findViewById(R.id.contactPhoneMainText).setVisibility(View.GONE);
				}
				if(rc.getPhone_mobile() != null && !rc.getPhone_mobile().equals("")){
					((TextView)ll.findViewById(R.id.contactPhoneMobileText)).setText(rc.getPhone_mobile() +  " "+"("+getCustomString(R.string.CONTACT_PHONEMOBILE)+")");
					ll.findViewById(R.id.contactPhoneMobileText).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onPhoneNumberClick(resource.getMainContact().getPhone_mobile(), view);
						}
					});
				} else {
					ll.findViewById(R.id.contactPhoneMobileText).setVisibility(View.GONE);
				}
				if(rc.getPhone_work() != null && !rc.getPhone_work().equals("")){
					((TextView)ll.findViewById(R.id.contactPhoneWorkText)).setText(rc.getPhone_work() + " "+"("+getCustomString(R.string.CONTACT_PHONEWORK)+")");
					ll.findViewById(R.id.contactPhoneWorkText).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onPhoneNumberClick(resource.getMainContact().getPhone_work(), view);
						}
					});
				} else {
					ll.findViewById(R.id.contactPhoneWorkText).setVisibility(View.GONE);
				}
				if(rc.getEmail1() != null && !rc.getEmail1().equals("")){
					((TextView)ll.findViewById(R.id.contactMail1Text)).setText(rc.getEmail1());
					ll.findViewById(R.id.contactMail1Text).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onMailClick(resource.getMainContact().getEmail1(), view);
						}
					});
				} else {
					ll.findViewById(R.id.contactMail1Text).setVisibility(View.GONE);
				}
				if(rc.getEmail2() != null && !rc.getEmail2().equals("")){
					((TextView)ll.findViewById(R.id.contactMail2Text)).setText(rc.getEmail2());
					ll.findViewById(R.id.contactMail2Text).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onMailClick(resource.getMainContact().getEmail2(), view);
						}
					});
				} else {
					ll.findViewById(R.id.contactMail2Text).setVisibility(View.GONE);
				}
				if(rc.getFax() != null && !rc.getFax().equals("")){
					((TextView)ll.findViewById(R.id.contactFaxText)).setText(rc.getFax()+" "+"("+getCustomString(R.string.CONTACT_FAX)+")");
				} else {
					ll.findViewById(R.id.contactFaxText).setVisibility(View.GONE);
				}
				if(rc.getHomepage_url() != null && !rc.getHomepage_url().equals("")){
					// The underline span covers the whole URL, from 0 to its length.
					SpannableString ss = new SpannableString(rc.getHomepage_url());
					ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
					((TextView)ll.findViewById(R.id.contactURLText)).setText(ss);
					ll.findViewById(R.id.contactURLText).setOnClickListener(new Button.OnClickListener(){
						public void onClick(View view) {
							((IResourceClickListener)getActivity()).onURLClick(resource.getMainContact().getHomepage_url());
						}
					});
				} else {
					ll.findViewById(R.id.contactURLText).setVisibility(View.GONE);
				}
			}
			return ll;
		}
		
	}

	/**
	 * Lists the form descriptions, sorted, through FormsNewListAdapter in simple mode. A tap
	 * reports the first FormInfo whose description key equals the tapped description's key and
	 * then dismisses whether or not a match was found.
	 */
	public static class ResourceAvailableFormsDialog extends
			MomentDialogFragment {
		private IOnResourceFormClickedListener listener;
		private List<FormDescription> formDescriptions;
		private FormsNewListAdapter adapter;
		private List<FormInfo> forms;

		public static ResourceAvailableFormsDialog newInstance(
				IOnResourceFormClickedListener listener,
				List<FormDescription> descriptions) {
			ResourceAvailableFormsDialog svfd = new ResourceAvailableFormsDialog();
			svfd.formDescriptions = descriptions;
			svfd.listener = listener;
			return svfd;
		}

		/**
		 * Must be set before any tap, because the click handler iterates this list.
		 */
		public void setForms(List<FormInfo> forms) {
			this.forms = forms;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(),  getCustomString(R.string.OVFORMS),
					R.drawable.ic_clipboard_text_white_48dp);
			// The field holds the list that was passed to newInstance, so the caller's list is
			// reordered in place.
			Collections.sort(this.formDescriptions);

			ListView layoutFormList = new ListView(getActivity());
			adapter = new FormsNewListAdapter(getActivity(), formDescriptions);
			adapter.setSimpleMode(true);
			adapter.setForms(forms);
			layoutFormList.setAdapter(adapter);

			layoutFormList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							FormDescription fdoid = adapter
									.getItem(position);
							for (FormInfo fi : forms) {
								if (fi.getFormDescription().getKey()
										.equals(fdoid.getKey())) {
									listener.onResourceFormPicked(fi);
									break;
								}
							}
							dismiss();
						}
					});
			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null,
					-1);

			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new Button.OnClickListener() {
						public void onClick(View arg0) {
							dismiss();
						}
					});

			// The last argument is true when there are more than five entries; for example, 6
			// forms give true and 5 give false.
			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, layoutFormList, adapter != null
							&& adapter.getCount() > 5);
		}

	}

	/**
	 * The main menu for one resource: its main view, sub-resource access, state-machine actions
	 * and place options. It implements the state, pick and form listener interfaces so the child
	 * dialogs it opens report back to it, and it forwards the results to its own
	 * IOnResourceOptionPickedListener.
	 */
	public static class ResourceOptionsDialog extends MomentDialogFragment
			implements IOnResourceStateListener, OnResourcePickedListener, 
			IOnResourceFormClickedListener {
		private Resource resource;
		private ResourceDescription rd;
		private IOnResourceOptionPickedListener listener;
		private IMADialogListener malistener;
		/**
		 * Set only by renderStateMachineInfo, in its branch for an existing current state.
		 * initPlaceOptions and handleStateFormRecording read this field, so they depend on that
		 * method having run first.
		 */
		private StateModel model;
		private List<Resource> subRes;
		private List<FormDescription> placeForms;
		private String headerText;
		private List<EntityBlob> files;

		public static ResourceOptionsDialog newInstance(Resource r,
				ResourceDescription rd, IOnResourceOptionPickedListener listener) {
			ResourceOptionsDialog rod = new ResourceOptionsDialog();
			rod.resource = r;
			rod.rd = rd;
			rod.listener = listener;
			return rod;
		}

		public void setMalistener(IMADialogListener mlistener) {
			this.malistener = mlistener;
		}

		/**
		 * Copies only the open state info onto the resource. Must be called after newInstance
		 * because it dereferences the stored resource.
		 */
		public void setResourceStateInfos(ResourceStateInfo srsi) {
			this.resource.setOpenStateInfo(srsi.getOpenStateInfo());
		}
		
		public void setHeaderText(String text){
			this.headerText = text;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), headerText == null ? 
							ResourceDescription.getNameByType(getActivity(),
							resource.getResType(), rd) : headerText, Resource.getMenuIconForResource(
							resource.getResType(), true));

			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setGravity(Gravity.LEFT);
			dialogLayout.setBackgroundColor(getResources().getColor(R.color.White));

			LinearLayout resInfo = (LinearLayout) inflater.inflate(R.layout.resource, container, false);
			resInfo.setBackgroundResource(R.drawable.bg_white);
			ResourceDataHandler dh = ResourceDataHandler.getInstance();
			// Sub-resources are loaded first. When the state-machine preference is on and the list
			// is non-empty, it is narrowed by getPlannableResourcesWithModel using the model for
			// the resource type.
			this.subRes = dh.getSubResourcesForResource(resource, resource.getType());
			if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)){
				if (this.subRes != null && this.subRes.size() > 0) {
					this.subRes = dh.getPlannableResourcesWithModel(StateMachineHandler.getInstance().getResourceTypeModel(resource.getResType()), this.subRes);
				}
			}
			ResourceGroup rg = dh.getResourceGroupForRes(resource);
			ResourceGuiRenderer.renderResourceMainViewWithSubRes(resource, rd, rg, ResourceDataHandler.getResourceViewHolder(resInfo), getActivity(), 2, false, subRes, false);
			
			if (subRes != null && subRes.size() > 0){
				// PLACE_SUBPLACE_MANUAL_SELECT defaults to true and then opens a picker with this
				// dialog as listener, taking the resource type from the first sub-resource.
				// Otherwise a read-only list viewer opens.
				resInfo.findViewById(R.id.LLResourceSubRes).setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						if(PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getBoolean("PLACE_SUBPLACE_MANUAL_SELECT", true)){
							ResourceListPickerDialog rpsub = ResourceListPickerDialog.newInstance(
								ResourceOptionsDialog.this);
							rpsub.setResources(subRes, subRes.get(0).getResType());
							rpsub.setShowResourceState(true);
							rpsub.show(getActivity().getSupportFragmentManager(), "res_pick_subres");		
						} else {
							ResourceListViewerDialog rsubd = ResourceListViewerDialog.newInstance();
							rsubd.setResources(ResourceOptionsDialog.this.subRes);
							rsubd.show(getActivity().getSupportFragmentManager(), "res_show_subres");		
						}
					}
				});
			}
			if(resource.hasDetails()){
				// The selector background is used only when the view is clickable, replacing the
				// plain white set above.
				resInfo.setBackgroundResource(R.drawable.selector_white);
				resInfo.setOnClickListener(new Button.OnClickListener(){
		    		public void onClick(View arg0) {
		    			ResourceDetailsDialog rddialog = ResourceDetailsDialog.newInstance(resource, rd);
		    			rddialog.show(getActivity().getSupportFragmentManager(), "resDetails");
		    		}
		    	});
			}
			dialogLayout.addView(resInfo);

			if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)){
				// This local model hides the field of the same name; the field is not set here.
				StateModel model = StateMachineHandler.getInstance().getResourceTypeModel(resource.getResType());
				// state actions are only offered for plannable states or when no model exists
				if ((resource.getCurrentResourceState() == null && model != null && model.getBeginStateDescriptions().get(0).isPlannable())
						|| model == null
						|| (resource.getCurrentResourceState() != null && model.getStateDescriptionById(resource.getCurrentResourceState().getStateDescriptionId()) != null && model.getStateDescriptionById(resource.getCurrentResourceState().getStateDescriptionId()).isPlannable())) {
					// The block gets the id LLStateActions so onResourceStateChanged can find and
					// refill it, and it is added only when renderStateMachineInfo reports content.
					// With a null model the condition above passes, but renderStateMachineInfo
					// returns false in both of its branches, so no block is added.
					LinearLayout optionsLayout = new LinearLayout(getActivity());
					optionsLayout.setOrientation(LinearLayout.VERTICAL);
					optionsLayout.setId(R.id.LLStateActions);
					optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					if(renderStateMachineInfo(optionsLayout)){
						dialogLayout.addView(optionsLayout);
					}
				}
			}
			// Place options are built only for resources whose type is 11.
			if(resource.getResType() == 11){
				initPlaceOptions(dialogLayout);
			}
			
			sv.addView(dialogLayout);
			
			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null,
					-1);

			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new Button.OnClickListener() {
						public void onClick(View arg0) {
							dismiss();
						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, sv, !getShowsDialog());
		}

		/**
		 * Adds up to three independent sections, each gated by its own preference: place forms,
		 * documents, and the employee link row.
		 */
		private void initPlaceOptions(LinearLayout dialogLayout) {
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean( "PLACE_FORMS_ACTIVE", false))	{
				List<FormDescription> formDescrips = FormDataHandler.getInstance().getActiveFormDescriptionsForType(getActivity(), 
						5);
				placeForms = new ArrayList<FormDescription>();
				// With the state machine on and a model set, descriptions that the model binds to
				// a state are dropped. placeForms serves as scratch space and is cleared again;
				// for A, B and C where B is a state form, formDescrips becomes A and C.
				if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)
						&& model != null){
					for (FormDescription fd : formDescrips){
						if(!model.hasStateFormDescription(fd.getKey())){
							placeForms.add(fd);
						}
					}
					formDescrips.clear();
					formDescrips.addAll(placeForms);
					placeForms.clear();
				}
				List<ResourceGroup> rgs = DaoFactory.getInstance().createResourceGroupDao().getResourceGroupsForResId(resource.getId());
				// A description that has resource groups is kept only when one of this resource's
				// groups matches. A description without groups is kept in every case.
				for (FormDescription fd : formDescrips){
					if(fd.hasResGroups()){
						if(fd.isInResGroup(rgs)){
							placeForms.add(fd);
						}
					} else {
						placeForms.add(fd);
					}
				}
				if(!CollectionHelper.isEmpty(placeForms)){
					dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							R.color.White, 2));
					LinearLayout formsLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main,
							getCustomString(R.string.Menu_Werte), R.style.myTextViewStyleBold, null, -1,
							R.drawable.ic_clipboard_text_white_48dp, -1);
					formsLayout.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							// A null instance is passed, so the listener decides which form to
							// open.
							listener.onShowResourceForms(resource, null); 
							dismiss();
						}
					});
					dialogLayout.addView(formsLayout);
				}
			}			
			if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("DOCUMENTS_ALLOW_PLACE_REQUEST", false)){
				FileDataHandler fdh = FileDataHandler.getInstance();
				// Kept in a field so that the click handler shows the same list whose size is on
				// the row.
				this.files = fdh.getFilesForResource(resource.getId());
				if(this.files != null && this.files.size() > 0){
					dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							R.color.White, 2));
					LinearLayout filesLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main,
		            		getCustomString(R.string.DOCUMENTS), R.style.myTextViewStyleBold,
							String.valueOf(files.size()), R.style.myTextViewStyle, R.drawable.ic_attachment_white_48dp, -1);
		            filesLayout.setOnClickListener(new Button.OnClickListener(){
		            	public void onClick(View arg0) {
		            		FileDialogHandler fdh =  new FileDialogHandler();
		            		fdh.setFiles(files);
		            		fdh.setDialogTitle(getCustomString(R.string.DOCUMENTS));
		            		fdh.showFileDialog((ActMoment)getActivity(), 1, true);
		            	}
		            });
		            dialogLayout.addView(filesLayout);
				}
			}
			// The link row appears only when linking is allowed, the resource has no parent, and
			// PLACE_ALLOW_LINK_IN_LIST is on (it defaults to true).
			if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("PLACE_ALLOW_LINK_EMPLOYEE", false)						
					&& resource.getParent_oid() == null && PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("PLACE_ALLOW_LINK_IN_LIST", true)){
				dialogLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White,
						2));
				LinearLayout linkLayout = null;
				ResourcePositionLink rpl = ResourcePositionLinkHandler.getInstance().getActivePlaceLink();
				// The label depends on whether the active place link targets this resource.
				// setRelease on the shared handler is set while the dialog is built, not when the
				// row is clicked. Both labels lead to the same listener call.
				if (rpl == null || rpl.getTarget_oid() == null || !rpl.getTarget_oid().equals(resource.getId())){
					linkLayout = ViewHelpers.createExtendedListLayout(getActivity(),
		            		R.drawable.selector_main, getCustomString(R.string.LINK_PLACE_MA),
		            		R.style.myTextViewStyleBold, null, -1, R.drawable.ic_account_plus_white_48dp, -1);
					ResourcePositionLinkHandler.getInstance().setRelease(false);
				} else {
					linkLayout = ViewHelpers.createExtendedListLayout(getActivity(),
		            		R.drawable.selector_main, getCustomString(R.string.UNLINK_PLACE_MA),
		            		R.style.myTextViewStyleBold, null, -1, R.drawable.ic_account_plus_white_48dp, -1);
					ResourcePositionLinkHandler.getInstance().setRelease(true);
				}
				linkLayout.setOnClickListener(new Button.OnClickListener(){
	            	public void onClick(View arg0) {
	            		listener.onResourceRequestEmployeeLink(resource, true);
	            		dismiss();
					}
				});	
				dialogLayout.addView(linkLayout);
			}
		}

		/**
		 * Returns whether an options block should be shown. With a current state it returns false
		 * for a missing model, an unknown description or a non-plannable one. Otherwise it adds a
		 * change-state row when the state has no forms or all mandatory inputs are recorded, adds
		 * a forms row when the filtered forms are non-empty, and returns true. Without a current
		 * state it adds one start row for each begin description and returns true, or returns
		 * false when there is no model.
		 */
		private boolean renderStateMachineInfo(LinearLayout optionsLayout) {
			if (resource.getCurrentResourceState() != null){
				this.model = StateMachineHandler.getInstance().getResourceTypeModel(resource.getResType());
				
				if (model == null || model.getStateDescriptionById(resource.getCurrentResourceStateDescription()) == null
						|| !model.getStateDescriptionById(resource.getCurrentResourceStateDescription()).isPlannable()){
					return false;
				}
				
                StateDescription sd = model.getStateDescriptionById(resource.getCurrentResourceStateDescription());
                if (sd == null){
					return false;
                }
				
				// the state may only be changed once all mandatory form values are recorded
				if (sd.getFormDescriptions() == null || sd.getFormDescriptions().size() == 0 
						|| !requireMandatoryInputsForFormDescriptionAndState(getActivity(),getFormDescriptionsForCurrentState(sd), resource.getCurrentResourceStateId())) {
					LinearLayout stateChangeLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main, getCustomString(R.string.CHANGESTATE), 
							R.style.myTextViewStyleBold, null, -1, R.drawable.ic_refresh_white_36dp, -1);
					stateChangeLayout.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							ResourceStateMachineDialog rsmd = ResourceStateMachineDialog.newInstance(resource, rd, ResourceOptionsDialog.this);
							rsmd.show(getActivity().getSupportFragmentManager(), "showDialog");
							
						}
					});
					optionsLayout.addView(stateChangeLayout);
				}

                if (sd.getFormDescriptions() == null){
					return true;
                }
				if (sd.getFormDescriptions().size() == 0){
					return true;
                }
				
				// The keys of the state are narrowed to active descriptions that match the
				// resource groups, so this can be empty even when the state lists keys; then no
				// forms row appears.
				final List<FormDescription> formsInState = getFormDescriptionsForCurrentState(sd);
				if(formsInState != null && formsInState.size() > 0){
					optionsLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
							R.color.White, 2));
					LinearLayout formsLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.selector_main,
							getCustomString(R.string.Menu_Werte), R.style.myTextViewStyleBold, null, -1,
							R.drawable.ic_pencil_white_36dp, -1);
					formsLayout.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							handleStateFormRecording();
						}
					});
					optionsLayout.addView(formsLayout);
				}
                
                return true;
				
				
			} else {
				// Returns true whenever a model exists, even if its begin list is empty and no row
				// was added.
				final StateModel model = StateMachineHandler.getInstance().getResourceTypeModel(resource.getResType());
				if(model != null){
					for (final StateDescription sd : model.getBeginStateDescriptions()){
						optionsLayout.addView(ViewHelpers.createDividerLayout(getActivity(),
								R.color.White, 2));
						LinearLayout stateStartLayout =ViewHelpers.createExtendedListLayout(getActivity(),  
								R.drawable.selector_main, getCustomString(R.string.TIME4TEAMS_START) + " ("+sd.getName((ActMoment)getActivity())+")", R.style.myTextViewStyleBold, 
								null, -1, R.drawable.ic_play_circle_white_48dp, -1);
						optionsLayout.addView(stateStartLayout);
						stateStartLayout.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View v) {
								startTimeRecording(model, sd.getId());
								dismiss();
								
							}
						});
					}	
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Starts a state for the model's id and version, adds the resource to favorites, makes the
		 * new state current, saves a TIME_RECORDING_STARTED history entry built from that state,
		 * and then notifies the listener.
		 */
		private void startTimeRecording(StateModel model, UUID stateDescriptionId) {
			MState state = StateMachineHandler.getInstance().handleStateStart(model.getId(), 
					model.getModelVersion(), resource.getId(), null, stateDescriptionId);
			((MomentApp)getActivity().getApplication()).getFavoriteHandler().addFavorite(resource);
			resource.setCurrentResourceState(state);
			
			DaoFactory.getInstance().createEntityHistoryDao().save(state.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STARTED));
			listener.onResourceStartedTimeRecording(resource);
			
		}

		/**
		 * With more than one form it pairs each description with its existing instance for the
		 * current state (matched by description id), loads that instance's values and its history
		 * newest first, and opens the picker. With exactly one form it passes a null instance, so
		 * showFormRecording creates and saves a new one. With none it does nothing.
		 */
		private void handleStateFormRecording() {
			final List<FormDescription> formDescriptions = getFormDescriptionsForCurrentState(model.getStateDescriptionById(resource.getCurrentResourceState().getStateDescriptionId()));
			if(!EntityHelper.listIsNullOrEmpty(formDescriptions) && formDescriptions.size() > 1){
				List<FormInfo> forms = new ArrayList<FormInfo>();
				List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForStateId(resource.getCurrentResourceState().getId());
				for( FormDescription fd : formDescriptions){
					FormInfo fi = new FormInfo();
					FormInstance instance = null;
					if(instances != null){
						for(FormInstance fin : instances){
							if(fin.getFd_oid().equals(fd.getId())){
								instance = fin;
								break;
							}
						}
					}
					if(instance != null){
						fi.setFormInstance(instance);
						fi.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(instance.getId()));
						// History is selected by the entityGuid field for this instance id and
						// ordered by timeStamp descending.
						fi.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid", 
								EntityHelper.entityToList(instance.getId()), "", "timeStamp desc"));
					}
					fi.setFormDescription(fd);
					forms.add(fi);
				}
				ResourceAvailableFormsDialog dialog = ResourceAvailableFormsDialog.newInstance(new IOnResourceFormClickedListener(){

					public void onResourceFormPicked(FormInfo fi) {
						// The picked form's existing instance is passed on; without one,
						// showFormRecording creates and saves a new instance for the picked form.
						showFormRecording(fi.getFormInstance(), fi.getFormDescription());
						
					}
					
				}, formDescriptions);
				dialog.setForms(forms);
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_taskforms");
			} else if (!CollectionHelper.isEmpty(formDescriptions)){
				showFormRecording(null, formDescriptions.get(0));
			}
			
		}

		/**
		 * If no instance is given, a new one is built with a random id, the description id, status
		 * 0 and the controller's current time. It is linked to this resource and the current
		 * state, gets the driver-assignment id only when one exists and the parkey as r_oid, and
		 * is saved before the listener is called.
		 */
		private void showFormRecording(FormInstance fi, FormDescription fd) {
			if(fi == null){
				fi = new FormInstance(UUID.randomUUID(), fd.getId(), 0, true, null, Controller.get().clock_getCurrentTimeMillis());
				fi.setCost_resource_oid(resource.getId());
				fi.setState_id(resource.getCurrentResourceState().getId());
				if(((MomentApp)getActivity().getApplication()).getCurrentDriverAssignmentResourceId() != null){
					fi.setV_oid(((MomentApp)getActivity().getApplication()).getCurrentDriverAssignmentResourceId());
				}
				Log.i("TASKRUNFORM", "FORM TO BE SAVED");
				fi.setR_oid(ResourceDataHandler.getInstance().getParkey());
				DaoFactory.getInstance().createFormInstanceDao().save(fi);
				Log.i("TASKRUNFORM", "FORM SAVED");
			}
			listener.onShowResourceForms(resource, fi); 
		}

		/**
		 * Resolves the state's form keys to active descriptions, then keeps only those that apply
		 * to this resource's groups.
		 */
		private List<FormDescription> getFormDescriptionsForCurrentState(final StateDescription sd){
			List<ResourceGroup> rgs = DaoFactory.getInstance().createResourceGroupDao().getResourceGroupsForResId(resource.getId());
			FormDataHandler fhandler = FormDataHandler.getInstance();
			List<FormDescription> currentStateFormDescriptions = fhandler.getActiveFormDescriptionsByKeySet(sd.getFormDescriptions());
			currentStateFormDescriptions = FormDataHandler.getFormDescriptionsForResource(rgs, currentStateFormDescriptions);
			return currentStateFormDescriptions;
		}

		/**
		 * Tells the outer listener first. If open state info is set and an IMADialogListener is
		 * present, it finishes that info and clears it. Then it redraws the main view, empties and
		 * refills the LLStateActions block, and, if the new state's model has a PositionLink entry
		 * action for the state, asks for tracking and dismisses. The view and the LLStateActions
		 * block must exist.
		 */
		public void onResourceStateChanged(StateRequestInfo srsi) {
			this.listener.onResourceStateChanged();
			if (resource.getOpenStateInfo() != null && malistener != null) {
				malistener.doOpenStateFinish(resource.getOpenStateInfo());
				resource.setOpenStateInfo(null);
			}
			ResourceGuiRenderer.renderResourceMainView(resource, rd, (LinearLayout) getView().findViewById(R.id.LLResource), 
			        getActivity(), 2, false);
			((LinearLayout) getView().findViewById(R.id.LLStateActions)).removeAllViews();
			renderStateMachineInfo((LinearLayout)getView().findViewById(R.id.LLStateActions));
			StateModel model = (resource.getCurrentResourceState() != null ?StateMachineHandler.getInstance().
					getStateModelById(resource.getCurrentResourceState().getModelId(),resource.getCurrentResourceState().getSDModelVersion()) : null);
			if(model != null && model.hasEntryActionForStateDescription(resource.getCurrentResourceState().getStateDescriptionId(),"PositionLink")){
				listener.onResourceShowTracking(resource);
				dismiss();
			}
		}

		/**
		 * Only the first picked resource is forwarded, so the list must not be empty; the
		 * sub-resource picker is single-choice unless it was set otherwise.
		 */
		public void onResourcePicked(List<Resource> resources) {
			listener.onResourceSubResChosen(resources.get(0));
			dismiss();
			
		}

		// Returns true if any form of the state still lacks an instance or a mandatory value.
		private static boolean requireMandatoryInputsForFormDescriptionAndState(
				final Context con, final List<FormDescription> sf,
				final UUID statusId) {
			// Descriptions are initialised lazily, and those without mandatory values are skipped.
			// For a mandatory form the result is true if no instance list exists, if its instance
			// has no values, if any mandatory value description has no value, or if the form has
			// no instance. For example, with mandatory X and Y and a stored value only for X, the
			// result is true.
			for (final FormDescription fd : sf) {
				if (fd != null && !fd.isFormInit()) {
					fd.initForm(con);
				}
				if (fd != null && fd.getMandatoryDescriptions().size() > 0) {
					// The instance list for the state is queried again for every form that has
					// mandatory values.
					List<FormInstance> mFormInstance = DaoFactory.getInstance()
							.createFormInstanceDao()
							.getFormInstancesForStateId(statusId);

					if (mFormInstance == null) {
						return true;
					}

					boolean formInstance = false;
					for (final FormInstance current : mFormInstance) {
						if (current.getFd_oid().equals(fd.getId())) {
							final List<Value> mValues = DaoFactory
									.getInstance()
									.createValueDao()
									.getValuesForFormId(current.getId());
							if (mValues.size() == 0) {
								return true;
							}

							for (final ValueDescription mVDs : fd
									.getMandatoryDescriptions()) {
								boolean aVD = false;
								for (final Value mVs : mValues) {
									if (mVs.get_vdOid().equals(mVDs.getId())) {
										aVD = true;
										break;
									}
								}
								if (!aVD) {
									return true;
								}
							}
							formInstance = true;
						}
					}

					if (!formInstance) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Called when this dialog is the listener of a ResourceAvailableFormsDialog; it opens the
		 * picked form the same way handleStateFormRecording does.
		 */
		public void onResourceFormPicked(FormInfo fi) {
			showFormRecording(fi.getFormInstance(), fi.getFormDescription());
			
		}

	}

	/**
	 * Receives the open state info, or null, after a state switch or end in
	 * ResourceStateMachineDialog.
	 */
	public interface IOnResourceStateListener {
		void onResourceStateChanged(StateRequestInfo srsi);
	}

	public interface IOnResourceFormClickedListener {
		void onResourceFormPicked(FormInfo fi);
	}

	/**
	 * Callbacks through which ResourceOptionsDialog hands each user choice back to its host.
	 */
	public interface IOnResourceOptionPickedListener {
		void onResourceRequestEmployeeLink(Resource resource, boolean b);

		void onResourceShowTracking(Resource resource);

		void onResourceSubResChosen(Resource resource);

		void onShowResourceForms(Resource resource, FormInstance instance);

		void onResourceStartedTimeRecording(Resource resource);

		void onResourceStateChanged();
	}

	/**
	 * Read-only resource list. Tapping a resource that has details opens ResourceDetailsDialog
	 * with the description looked up by the resource's type; other taps do nothing.
	 */
	public static class ResourceListViewerDialog extends MomentDialogFragment {
		private List<Resource> resources;
		private String headerText;
		private int headerIcon;

		public static ResourceListViewerDialog newInstance() {
			ResourceListViewerDialog dialog = new ResourceListViewerDialog();
			return dialog;
		}

		public void setResources(List<Resource> resources) {
			this.resources = resources;
		}
		
		public void setHeaderText(String text){
			this.headerText = text;
		}
		
		/**
		 * 0, the default, selects the built-in header icon.
		 */
		public void setHeaderIcon(int res){
			this.headerIcon = res;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layoutHeader = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), headerText == null ? 
					getCustomString(R.string.RESOURCES) : headerText,
					headerIcon == 0 ? R.drawable.ic_account_box_blue_24dp : headerIcon);

			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout
					.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
			dialogLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setBackgroundColor(getResources().getColor(R.color.White));

			ListView listResources = new ListView(getActivity());
			ResourceListAdapter adapter = new ResourceListAdapter(getActivity(),
					resources, false);
			listResources.setAdapter(adapter);
			listResources
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(resources.get(position).hasDetails()){
								ResourceDetailsDialog rddialog = ResourceDetailsDialog
										.newInstance(resources.get(position), ResourceDataHandler.getInstance().getResourceDescriptionForType(resources.get(position).getResType()));
								rddialog.show(getActivity().getSupportFragmentManager(), "resdetails");
							}
						}
					});

			dialogLayout.addView(listResources);

			LinearLayout layoutButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null,
					-1);

			layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new Button.OnClickListener() {
						public void onClick(View arg0) {
							dismiss();
						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, dialogLayout, !getShowsDialog());
		}

	}

	/**
	 * Pick dialog for resources in flat or grouped form, with single or multi choice. The
	 * selection lives in each Resource's selected flag. Single choice reports as soon as something
	 * is selected; multi choice reports through the accept button. Optional features are search,
	 * favorites, sort modes, PIN checks and a highlighted main-assignment row at the top.
	 */
	public static class ResourceListPickerDialog extends MomentDialogFragment
			implements IListActionListener, PickerDialogHandler.OnTextPickedListener,
			MyFavoritesDataHandler.OnFavoriteMenuClickListener {
		private List<Resource> resources;
		private ResourcePickerAdapter adapter;
		private OnResourcePickedListener listener;
		private boolean isMultiChoice;
		private Resource mainResource;
		private String mainResourceLabel;
		private int resType;
		private String headerText;
		private boolean hasSearch;
		private TextView searchInfo;
		private List<Resource> clonedList;
		private boolean sortTree;
		private boolean checkPinCode;
		private Resource currentRes;
		private List<ResourceGroup> resGroups;
		private ExpandableResourceAdapter exAdapter;
		/**
		 * Tag of the main-assignment row, so onListElementChosen can find it with findViewWithTag.
		 */
		public static final int ID_CUR_ASSIGNMENT = 110000;
		private boolean showResourceState;
		private boolean allowSortState;
		/**
		 * Sort mode last applied to the resources; the sort menu maps the tree entry to 3, the
		 * name entry to 1 and the state entry to 2.
		 */
		private int compareMode;

		public static ResourceListPickerDialog newInstance(
				OnResourcePickedListener listener) {
			ResourceListPickerDialog dialog = new ResourceListPickerDialog();
			dialog.listener = listener;
			// Search is on by default, so clonedList exists unless setHasSearch(false) is called
			// before the view is built.
			dialog.setHasSearch(true);
			return dialog;
		}

		/**
		 * Sorts the caller's list in place now and again in onCreateView, after the optional
		 * switch to tree mode.
		 */
		public void setResources(List<Resource> resources, int resType) {
			this.resources = resources;
			this.resType = resType;
			Collections.sort(resources);
		}

		public void setResourceGroups(List<ResourceGroup> resGroups) {
			this.resGroups = resGroups;
		}

		/**
		 * In onCreateView every resource is then switched to compare mode 3 and has its tree
		 * string computed before the sort.
		 */
		public void setSortTree() {
			this.sortTree = true;
		}
		
		public void setHeaderText(String text){
			this.headerText = text;
		}

		public void setHasSearch(boolean bool) {
			this.hasSearch = bool;
		}

		public void setMultiChoice(boolean bool) {
			this.isMultiChoice = bool;
		}
		
		public void setCheckPinCode(boolean bool) {
			this.checkPinCode = bool;
		}
		
		public void setShowResourceState(boolean bool){
			this.showResourceState = bool;
		}
		
		public void setAllowSortState(boolean bool) {
			this.allowSortState = bool;
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			ResourceDescription rd = ResourceDataHandler.getInstance().getResourceDescriptionForType(resType);
			
			
			LinearLayout layoutHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(), 
							headerText == null ? ResourceDescription.getNameByType(getActivity(),
									resType, rd) : headerText, R.drawable.ic_clipboard_text_white_48dp);

			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout
					.setBackgroundColor(getResources().getColor(R.color.White));
			dialogLayout.setGravity(Gravity.LEFT);
			dialogLayout.setFocusable(true);
			dialogLayout.setFocusableInTouchMode(true);

			// The main-assignment row, if one is set, is placed above the search box and the list.
			renderCurrentAssignment(inflater, dialogLayout, rd);

			// A null or empty list shows only the no-data view; favorites buttons, search and list
			// are built only when resources exist.
			if (!CollectionHelper.isEmpty(this.resources)) {
				((MomentApp)(getActivity().getApplication())).getFavoriteHandler().addFavoriteButtons(dialogLayout,
						getActivity(), this, resType);
				if(sortTree){
					compareMode = 3;
					for(Resource r : resources){
						r.setCompareMode(3);
						r.calculateResourceTreeString();
					}					
				}
				Collections.sort(this.resources);
				if(hasSearch || allowSortState){
					
					LinearLayout searchbox = (LinearLayout) inflater
							.inflate(R.layout.edittextbox, dialogLayout, false);
					searchbox.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
					if (this.hasSearch) {
						// clonedList leaves out the main resource so it is not listed twice; for
						// 10 resources including it, the count label shows 9.
						clonedList = new ArrayList<Resource>();
						for (Resource r : resources) {
							if (mainResource != null && r.getId().equals(mainResource.getId())) {
								continue;
							}
							clonedList.add(r);
						}
						EditText searchfield = (EditText) searchbox
								.findViewById(R.id.editTextSearch);
						searchfield.setHint(getCustomString(R.string.TFilter_Search) + "...");
						searchfield.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
						searchfield.addTextChangedListener(new TextWatcher() {
							public void onTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {
							}
		
							public void beforeTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {
							}
		
							// In grouped mode the groups are rebuilt from the database and
							// searched; in flat mode the adapter's filter runs. Either way the
							// count label is updated.
							public void afterTextChanged(Editable arg0) {
								if(resGroups != null){
									exAdapter.search(initResourceGroups(), arg0.toString());
									searchInfo.setText(getCustomString(R.string.LIST_COUNT)
											+ ": " + exAdapter.getTotalChildCount());
								} else {
									adapter.getFilter().filter(arg0);
									searchInfo.setText(getCustomString(R.string.LIST_COUNT)
											+ ": " + adapter.getCount());
									Log.i("LISTSEARCH", 
											"RESULT ITEMS: "+adapter.getCount());
								}
							}
						});
		
						searchInfo = ((TextView) searchbox
								.findViewById(R.id.editTextLabel));
						searchInfo.setVisibility(View.VISIBLE);
						searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": "
								+ clonedList.size());
						
						
					}
					if(allowSortState){
						searchbox.findViewById(R.id.EditTextFilterButton).setVisibility(View.VISIBLE);
						searchbox.findViewById(R.id.EditTextFilterButton).setOnClickListener(new View.OnClickListener(){
							public void onClick(View arg0) {
								showSortMenu(arg0);
								
							}
						});
					} 
					
					dialogLayout.addView(searchbox);

				}
				

				// Grouped mode: groups are sorted and all expanded, and a child click toggles the
				// resource through exAdapter and then reports the new state.
				if(resGroups != null){
					List<ResourceGroup> resgrouplist = initResourceGroups();
					Collections.sort(resgrouplist);
					ExpandableListView list = new ExpandableListView(getActivity());
					exAdapter = new ExpandableResourceAdapter(resgrouplist, getActivity(), rd, this, checkPinCode);
					exAdapter.setMultiChoice(isMultiChoice);
					exAdapter.setShowResourceStateInfo(showResourceState);
					list.setAdapter(exAdapter);
					list.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition, long id) {
							Resource r = exAdapter.getChild(groupPosition, childPosition);
							exAdapter.onResourceSelected(r);
							onListElementChosen(r.isSelected());
							return true;
						}
					});
					for(int i=0; i < exAdapter.getGroupCount(); i++){
						list.expandGroup(i);
					}
					dialogLayout.addView(list);
				} else {
					ListView listResources = new ListView(getActivity());
					// The flat list shows clonedList when search is on, otherwise the full list.
					// Fast scroll is off for type -1 or when states are shown.
					adapter = new ResourcePickerAdapter(getActivity(),
							hasSearch ? clonedList : resources, rd);
					adapter.setShowResourceState(showResourceState);
					listResources.setAdapter(adapter);
					listResources.setFastScrollEnabled(resType == -1 || showResourceState? false : true);
					listResources
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Resource r = (Resource)parent.getItemAtPosition(position);
									// A PIN is asked for only when selecting (deselecting never
									// needs one), PIN checking is on, and the resource has a
									// non-empty PIN.
									if(r.isSelected() || !checkPinCode ||  (r.getPinCode() == null || r.getPinCode().equals(""))){
										setCheckedState(r);
									} else {
										showPinCodePicker(r);
									}
								}
			
							});
					dialogLayout.addView(listResources);
				}


			} else {
				dialogLayout.addView(ViewHelpers.createInfoView(getActivity(),
						getCustomString(R.string.RESOURCES_NODATA), getResources().getColor(R.color.White),
						R.drawable.ic_alert_blue_48dp, false));
			}

			LinearLayout layoutButtons = null;
			// Multi choice with resources shows accept on the left and back on the right. Accept
			// starts highlighted if some item is already selected.
			if ((resources != null && resources.size() > 0) && isMultiChoice) {
				layoutButtons = ViewHelpers.createDialogButtons(getActivity(),
						getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, 
						getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
				if(adapter != null && adapter.hasSelected()){
					((ImageView)layoutButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
					((TextView)layoutButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
					layoutButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
				} else if(exAdapter != null && exAdapter.hasSelected()){
					((ImageView)layoutButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
					((TextView)layoutButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
					layoutButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
				}
				layoutButtons.findViewById(R.id.LLDBRight).setOnClickListener(
						new Button.OnClickListener() {
							public void onClick(View arg0) {
								// Back clears every selected flag before dismissing, so no
								// selection made here stays on the resource objects.
								if(resources != null){
									for(Resource r: resources){
										if(r.isSelected()){
											r.setSelected(false);
										}
									}
								}
								dismiss();
							}
						});
				layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
						new Button.OnClickListener() {
							public void onClick(View arg0) {
								// Accept dismisses first, then collects and clears the selected
								// resources and reports them; the list may be empty.
								dismiss();
								List<Resource> result = new ArrayList<Resource>();
								if(resources != null){
									for(Resource r: resources){
										if(r.isSelected()){
											result.add(r);
											r.setSelected(false);
										}
									}
								}
								if(listener != null){
									listener.onResourcePicked(result);
								}
							}
						});
			} else {
				// Single choice or an empty list shows only a back button, which also clears
				// selected flags.
				layoutButtons = ViewHelpers.createDialogButtons(getActivity(),
						getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp,
						null,
						-1);
				layoutButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
						new Button.OnClickListener() {
							public void onClick(View arg0) {
								if(resources != null){
									for(Resource r: resources){
										if(r.isSelected()){
											r.setSelected(false);
										}
									}
								}
								dismiss();
							}
						});
			}

			return ViewHelpers.generateDialogLayout(getActivity(), layoutHeader,
					layoutButtons, dialogLayout, !getShowsDialog());
		}
		
		/**
		 * Works only on the flat adapter. In single choice all items are cleared first: with A
		 * selected, tapping B leaves only B selected and reports it. Tapping the selected A
		 * instead clears it, sets it to false, and reports nothing.
		 */
		private void setCheckedState(Resource r) {
			boolean state = r.isSelected();
			if (!isMultiChoice) {
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).setSelected(false);
				}
			}
			r.setSelected(!state);
			adapter.notifyDataSetChanged();
			
			if (isMultiChoice) {
				onListElementChosen(adapter.hasSelected());
			} else {
				onListElementChosen(r.isSelected());
			}
		}

		/**
		 * The resource is kept in currentRes so that onTextPicked knows which one the entered PIN
		 * is for.
		 */
		private void showPinCodePicker(Resource r) {
			currentRes = r;
			PickerDialogHandler.TextPickerDialog tpd = PickerDialogHandler.TextPickerDialog
	                .newInstance(this);
	            tpd.setInputMode(1);
	            tpd.setPasswordField(true);
	            tpd.setHeaderIcon(R.drawable.ic_key_blue_48dp);
	            tpd.setHeaderText(r.getName());
	            tpd.setTextLabel(getCustomString(R.string.PINCODE));
	            tpd.show(getActivity().getSupportFragmentManager(), "pincodedialog");
		}

		/**
		 * The state sort entry appears only when the state-machine preference is on. Choosing the
		 * mode already in use does nothing.
		 */
		private void showSortMenu(View anchor) {
			QuickActionBar qab = new QuickActionBar(getActivity());
			qab.setViewMode(1);
			QuickAction qa = new QuickAction(getActivity(), "id:change", R.drawable.ic_format_list_bulleted_blue_24dp, getCustomString(R.string.RESOURCETREE));
			qa.setShowSeperator(false);
			qab.addQuickAction(qa);
			qa = new QuickAction(getActivity(), "id:prio", R.drawable.ic_textbox_blue_24dp, getCustomString(R.string.MAP_OBJECT_NAME));
			qa.setShowSeperator(false);
			qab.addQuickAction(qa);
			if(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)){
				qa = new QuickAction(getActivity(), "id:time", R.drawable.ic_checkbox_multiple_blank_blue_24dp, getCustomString(R.string.STATE));
				qa.setShowSeperator(false);
				qab.addQuickAction(qa);
			}
			qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener(){
				public void onQuickActionClicked(QuickActionWidget widget,
						int position) {
					QuickAction qa = widget.getQuickAction(position);
					String id = qa.getId();
					if(id.equals("id:change")){
						if(compareMode != 3){
							changeCompareMode(3);
						}
					} else if(id.equals("id:prio")){
						if(compareMode != 1){
							changeCompareMode(1);
						}
					} else if(id.equals("id:time")){
						if(compareMode != 2){
							changeCompareMode(2);
						}
					}
				}
			});
			qab.show(anchor);
		}

		/**
		 * Re-sorts clonedList when it exists, otherwise the full list, and refreshes whichever
		 * adapter is in use.
		 */
		private void changeCompareMode(int comparemode) {
			compareMode = comparemode;
			if(clonedList != null){
				for(Resource r : clonedList){
					r.setCompareMode(compareMode);
				}
				Collections.sort(clonedList);
			} else {
				for(Resource r : resources){
					r.setCompareMode(compareMode);
				}
				Collections.sort(resources);
			}
			if(exAdapter != null){
				exAdapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Drawn only when setMainResource was called before the view was built. In multi choice a
		 * tap swaps mainResource for the matching object from the list, so the flag toggles on the
		 * instance the list shows, then recolours the row. In single choice a tap reports it at
		 * once and dismisses.
		 */
		private void renderCurrentAssignment(LayoutInflater inflater,
				LinearLayout dialogLayout, ResourceDescription rda) {
			if (mainResource != null) {
				TextView caption = new TextView(getActivity());
				caption.setTextAppearance(getActivity(),
						R.style.myTextViewStyleMainSmallBold);
				caption.setText(mainResourceLabel);
				caption.setPadding(8, 5, 5, 5);
				dialogLayout.addView(caption);

				LinearLayout resInfo = (LinearLayout)inflater.inflate(R.layout.resource,
						dialogLayout, false);
				resInfo.findViewById(R.id.ResourceSubText).setVisibility(View.GONE);
				resInfo.setTag(ID_CUR_ASSIGNMENT);
				ResourceGuiRenderer.renderResourceMainView(mainResource, rda, resInfo, getActivity(), 1, false);
				TextView ts = (TextView) resInfo.findViewById(R.id.ResourceMainText);
				ts.setBackgroundResource(R.drawable.bg_orange_round);
				ts.setPadding(5, 5, 5, 5);
				ts.setTextAppearance(getActivity(), R.style.myTextViewStyle);
				ts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link_variant_blue_24dp, 0, 0, 0);
				ts.setCompoundDrawablePadding(5);
				resInfo.setBackgroundResource(R.drawable.selector_white);
				resInfo.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View arg0) {
								if (isMultiChoice && resources != null) {
									for (Resource r : resources) {
										if (r.getId().equals(
												mainResource.getId())) {
											mainResource = r;
											break;
										}
									}
									mainResource.setSelected(!mainResource
											.isSelected());
									arg0.setBackgroundResource(
											mainResource.isSelected() ? R.drawable.selector_chosen : R.drawable.selector_white);
									if (mainResource.isSelected()) {
										highlightOkButton(true);
									} else {
										onListElementChosen(false);
									}
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									} else if (exAdapter != null) {
										exAdapter.notifyDataSetChanged();
									}
									
								} else {
									if (listener != null) {
										listener.onResourcePicked(new ArrayList<Resource>() {
											{
												add(mainResource);
											}
										});
										dismiss();
									}
								}

							}
						});

				dialogLayout.addView(resInfo);
				dialogLayout.addView(ViewHelpers
						.createDividerLayout(getActivity(), 2));
			}
		}

		/**
		 * Ignored once the view is gone. In single choice a selection is collected, cleared,
		 * reported and the dialog dismissed. Otherwise, in multi choice, a false argument is
		 * checked again against all resources, the main row's colour follows its list twin, and
		 * the accept button is highlighted accordingly.
		 */
		public void onListElementChosen(boolean hasSelected) {
			if (getView() == null) {
				return;
			}
			if (!isMultiChoice && hasSelected) {
				List<Resource> result = new ArrayList<Resource>();
				if(resources != null){
					for(Resource r: resources){
						if(r.isSelected()){
							result.add(r);
							r.setSelected(false);
						}
					}
				}
				if(listener != null){
					listener.onResourcePicked(result);
				}
				dismiss();
			} else {
				if (isMultiChoice && !hasSelected) {
					for (Resource r : resources) {
						if (r.isSelected()) {
							hasSelected = true;
							break;
						}
					}
				}
				boolean selectedMainAssignment = (mainResource != null);
				if (selectedMainAssignment && resources != null) {
					LinearLayout ll = (LinearLayout) getView().findViewWithTag(
							ID_CUR_ASSIGNMENT);
					for (Resource r : resources) {
						if (r.getId().equals(mainResource.getId())) {
							if (r.isSelected()) {
								ll.setBackgroundResource(
										R.drawable.selector_chosen);
								break;
							} else if (!r.isSelected()) {
								ll.setBackgroundResource(R.drawable.selector_white);
								break;
							}
						}
					}
				}
				highlightOkButton(hasSelected);
			}
		}

		/**
		 * Styles the left button as chosen or plain; it does nothing when the view no longer
		 * exists.
		 */
		private void highlightOkButton(boolean hasValidChoice) {
			if (getView() != null) {
				if (hasValidChoice) {
					getView().findViewById(R.id.LLDBLeft).setBackgroundResource(
							R.drawable.selector_chosen);
					((ImageView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
					((TextView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
				} else {
					getView().findViewById(R.id.LLDBLeft).setBackgroundResource(
							R.drawable.selector_white);
					((ImageView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_blue_48dp);
					((TextView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
				}
			}
		}

		/**
		 * Must be called before the view is created for the main row to appear and be left out of
		 * the search list.
		 */
		public void setMainResource(Resource r, String label) {
			this.mainResource = r;
			this.mainResourceLabel = label;
		}
		
		/**
		 * A matching PIN toggles the remembered resource through the flat adapter. Any other
		 * result, including a null text, refreshes the list and shows a wrong-PIN auto-close
		 * dialog.
		 */
		public void onTextPicked(String text) {
			if(currentRes != null && text != null 
					&& currentRes.getPinCode().equals(text) && adapter != null){
				setCheckedState(currentRes);
			} else if (currentRes != null) {
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				GeneralDialogs.AutoCloseDialog acd = GeneralDialogs.AutoCloseDialog.newInstance(currentRes.getName(), R.drawable.ic_key_blue_48dp, 
						getCustomString(R.string.PINCODE_WRONG), 0);
				acd.setBackGround(R.drawable.buttons_red);
				acd.setWhiteColor();
				acd.show(getActivity().getSupportFragmentManager(), "dialog_autoclose");
			}
		}
		
		/**
		 * Puts clonedList back into the flat adapter and shows the search box again; without
		 * clonedList the list is left unchanged.
		 */
		public void onShowAllClicked() {
				((MomentApp)(getActivity().getApplication())).getFavoriteHandler().setAllViewActive(this);
			if (clonedList != null) {
				adapter.clear();
				for (Resource r : clonedList) {
					adapter.add(r);
				}
				if(hasSearch){
					getView().findViewById(R.id.LLEditTextBox).setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
			
		}

		/**
		 * Rebuilds clonedList from all resources, which now includes the main resource, hides the
		 * search box, and lets the adapter order it by the favorites of this type.
		 */
		public void onShowFavoriteClicked() {
			((MomentApp)(getActivity().getApplication())).getFavoriteHandler()
										.setFavoriteViewActive(this);
			clonedList = new ArrayList<Resource>();
			for (Resource r : resources) {
				clonedList.add(r);
			}
			if(hasSearch){
				getView().findViewById(R.id.LLEditTextBox).setVisibility(View.GONE);
			}
			adapter.sortByFavorites(clonedList, 
					((MomentApp)getActivity().getApplication())
						.getFavoriteHandler()
							.getFavoritesByType(resType));
		}

		/**
		 * Each group is emptied and refilled from the database, and a child group gets the path
		 * "parent\child" from its parent's name. Only non-empty groups are kept, each sorted.
		 * Resources found in none of them go to an extra group, so resources A and B with only A
		 * in a group put B in it.
		 */
		private List<ResourceGroup> initResourceGroups(){
			List<ResourceGroup> result = new ArrayList<ResourceGroup>();
			for (ResourceGroup rg : this.resGroups){
				rg.setResources(null);
				if(rg.getParent_oid() != null){
					for(ResourceGroup prg : resGroups){
						if(prg.getId().equals(rg.getParent_oid())){
							rg.setNamePath(prg.getName()+"\\"+rg.getName());
						}
					}
				}
				List<Resource> rgres = DaoFactory.getInstance().createResourceDao().getResourcesForResGroup(rg.getId());
				rg.addResources(rgres);
				if(rg.getResources() != null && rg.getResources().size() > 0){
					Collections.sort(rg.getResources());
					result.add(rg);
				}
			}
			// resources without any group are collected in an extra group
			ResourceGroup others = new ResourceGroup();
			others.setName(getCustomString(R.string.RESOURCEGROUPOTHERS));
			for(Resource r : resources){
				boolean found = false;
				searchGroups: for(ResourceGroup rg : result){
					for (Resource gr : rg.getResources()){
						if(gr.getId().equals(r.getId())){
							found = true;
							break searchGroups;
						}
					}
				}
				if(!found){
					others.addResource(r);
				}
			}
			if(others.getResources() != null && others.getResources().size() > 0){
				result.add(others);
			}
			return result;
		}
	}

	public interface OnResourcePickedListener {
		void onResourcePicked(List<Resource> pickedResources);
	}
}
