/*
 * Shows one task slot and lets the user step it through its states. initActivityData loads the
 * slot and, for the "Kombinierte Wartung" task key, its child slots. It then calls
 * updateViewState, which every mode switch also calls. The viewMode field picks which of three
 * containers is shown and which show method refills it. The same method then redraws the status
 * header and the mode buttons. Starting a task opens data recording through form selection and
 * ActFormInstance, while finishing a task may first collect a report and signature before handing
 * off to TaskDataHandler and syncing.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.tk.data.TKSafetyItem;
import cydania.g360.tk.logic.TKDataHandler;
import cydania.g360.tk.logic.TKSafetyExtendedListAdapter;
import cydania.g360.tk.view.TKSafetyItemViewGroup;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Class for showing and handling task slot details **/

public class ActTaskDetails extends ActMoment
{
	/**
	 * ID of the slot to show, read from the "TASKID" intent extra; stays null when the intent has
	 * no extras.
	 */
	private UUID slotId;

	/**
	 * Slot loaded with all its info in initActivityData; most methods read its client status, so
	 * it must be loaded before any view is drawn.
	 */
	private TaskSlot actSlot;
	/**
	 * Child slot chosen in the picker that onResume shows for combined tasks; null until a choice
	 * is made.
	 */
	private TaskSlot subSlot;
	/**
	 * TK safety groups, created once on first entry to risk mode and then kept, so states the user
	 * sets survive switching modes and rebuilding the adapter.
	 */
	private List<TKSafetyItemViewGroup> safetyItems;
	
	/** Current view mode, one of the MODE_ constants. **/
	private int viewMode;
	/**
	 * Mode values compared against viewMode by identity of int value; they are not final, so the
	 * comparisons rely on them keeping these distinct numbers.
	 */
	public static int MODE_DETAILS = 1;
	public static int MODE_PLACE = 2;
	public static int MODE_EDIT = 3;
	public static int MODE_RISK = 4;
	public static int MODE_COMMENT = 5;
	
	/**
	 * Three containers for the modes: details view, shared action list (used by place, edit and
	 * comment modes) and the TK safety list.
	 */
	private LinearLayout llTaskDetails;
	private LinearLayout llTaskActions;
	private ExpandableListView tkSafetyListView;
	/**
	 * Renders the task detail layout; set to ignore the planned date of the task.
	 */
	private TaskGuiRenderer taskGuiHandler;
	
	/**
	 * Reads the slot ID before calling the superclass, so any initialization hook the superclass
	 * runs, such as initActivityData, already sees it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		if (this.getIntent().getExtras() != null)
		{	
			this.slotId = (UUID) this.getIntent().getExtras().getSerializable("TASKID");
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * For a combined task that has child slots, offers a picker of those children on each resume.
	 * It uses actSlot before super.onResume, so the slot must already be loaded by
	 * initActivityData.
	 */
	@Override
	protected void onResume() 
	{		
		if (actSlot.getTask().getTaskDescription().getTaskKey().equals("Kombinierte Wartung") && actSlot.countSubTasks() > 0)
		{
			TaskDialogHandler.TaskPickerDialog dialog = TaskDialogHandler.TaskPickerDialog.newInstance(new TaskDialogHandler.OnTaskPickedListener() {
				
				@Override
				public void onTaskPicked(TaskSlot slot) {
					subSlot = slot;
				}

				@Override
				public void onAlternativeTextPicked(String text) {}
			});
			// The picker lists only the child slots added in initActivityData, and the chosen one
			// is kept in subSlot.
			dialog.setActSlot(actSlot.getSubTasks());
			dialog.setHeaderInfo("Anlage w\u00e4hlen");

			this.showDialogFragment(dialog, "chooselift");

		}
		super.onResume();
	}

	/**
	 * Looks up the three mode containers, sets up the renderer, starts in details mode and loads
	 * the slot before updateViewState. updateViewState needs both the views and actSlot, so this
	 * order must hold.
	 */
	@Override
	protected void initActivityData() 
	{
		llTaskDetails = (LinearLayout) this.findViewById(R.id.LLTaskDetailsView);
		llTaskActions = (LinearLayout) this.findViewById(R.id.LLTDTaskActions);
		tkSafetyListView = (ExpandableListView) this.findViewById(R.id.TDSafetyItemsLV);
		
		taskGuiHandler = new TaskGuiRenderer(this, this, this.getLayoutInflater());
		taskGuiHandler.setIgnoreTaskPlannedDate(true);
		
		this.viewMode = MODE_DETAILS;
		
		this.actSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(this.slotId, this);
		
		// For combined tasks, each row whose "parent_slot_oid" equals this slot's ID is reloaded
		// with all its info and attached as a child. For example, three such rows give
		// countSubTasks() == 3, which later drives the picker and the header text.
		if (actSlot.getTask().getTaskDescription().getTaskKey().equals("Kombinierte Wartung"))
		{
			List<TaskSlot> tempTS = DaoFactory.getInstance().createTaskSlotDao().getAllByGuid("parent_slot_oid", actSlot.getId());
			
			for (TaskSlot ts : tempTS)
			{
				actSlot.addSubTask(DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(ts.getId(), this));
			}			
		}
		
		this.updateViewState();
	}

	/**
	 * Inflates the task detail layout only to take its LLTaskDetails view, then swaps in the
	 * shared container layout and places that view inside its LLMainBody.
	 */
	@Override
	protected void initGui(int viewId) 
	{
		this.setContentView(R.layout.taskdetails);
		
		View coreView = this.findViewById(R.id.LLTaskDetails);
		this.setContentView(R.layout.layoutcontainer);
		LinearLayout bodyView = (LinearLayout) this.findViewById(R.id.LLMainBody);
		bodyView.addView(coreView);
	}

	/**
	 * Colours the action bar with the task description's signal colour when one is set;
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the value
	 * must be a colour string such as "#RRGGBB".
	 */
	@Override
	protected void initMenu() 
	{
		if (!TextUtils.isEmpty(this.actSlot.getTask().getTaskDescription().getSignal_color()))
		{
			
			this.findViewById(R.id.LLActionBar).
			setBackgroundColor(Color.parseColor(this.actSlot.getTask().getTaskDescription().getSignal_color()));
		}
		((TextView) this.findViewById(R.id.ABInfoText)).setText(this.actSlot.getTask().getTaskDescription().getTaskKey(this));
		
		// Shows the options slot with a magnifier icon and hides the bar's bottom border.
		this.findViewById(R.id.LLABOptions).setVisibility(View.VISIBLE);
		((ImageView) this.findViewById(R.id.ABOptionsImage)).setImageResource(R.drawable.ic_magnify_white_48dp);
		this.findViewById(R.id.ActionBarBorder).setVisibility(View.GONE);
	}

	@Override
	protected String getActivityName() 
	{
		return "ActTaskDetails";
	}

	@Override
	protected void onNavigationDrawerInit() 
	{
		super.setNavigationClickView(this.findViewById(R.id.ABImageHome));
		
	}

	/**
	 * Adds a single back entry to the navigation drawer, using the "id:back" action key.
	 */
	@Override
	protected void onDrawerLayoutNavigationInit(NavigationItem rootItem) 
	{
		rootItem.addItem(new NavigationItem(this.getString(R.string.OVTASK_LIST), "id:back", 1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));
	}

	/**
	 * Returns no handler for this screen.
	 */
	@Override
	public Handler getHandler() 
	{
		return null;
	}
	
	/** Method to initialize the view mode buttons. **/
	private void initTaskActionHeader()
	{
		//details button
		this.findViewById(R.id.TDButtonDetails).setBackgroundResource(this.viewMode == MODE_DETAILS ? R.drawable.selector_main : R.drawable.selector_trans);
		((ImageView) this.findViewById(R.id.TDButtonDetails)).setImageResource(this.viewMode == MODE_DETAILS ? R.drawable.ic_clock_white_36dp : R.drawable.ic_clock_blue_36dp);
		// Each mode button is highlighted when its mode is active, and a click only rebuilds the
		// views when the mode actually changes.
		this.findViewById(R.id.TDButtonDetails).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (viewMode != MODE_DETAILS)
				{
					viewMode = MODE_DETAILS;
					updateViewState();
				}
			}
		});
		
		//risk button
		this.findViewById(R.id.TDButtonRisk).setBackgroundResource((this.viewMode == MODE_PLACE || this.viewMode == MODE_RISK)? R.drawable.selector_main : R.drawable.selector_trans);
		((ImageView) this.findViewById(R.id.TDButtonRisk)).setImageResource((this.viewMode == MODE_PLACE || this.viewMode == MODE_RISK)? R.drawable.ic_information_white_36dp : R.drawable.ic_information_blue_36dp);
		// The risk button stays highlighted in both place and risk modes, but a click always
		// switches to place mode. For example, tapping it while in risk mode returns to place
		// mode, and tapping it in place mode does nothing.
		this.findViewById(R.id.TDButtonRisk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (viewMode != MODE_PLACE)
				{
					viewMode = MODE_PLACE;
					updateViewState();
				}
			}
		});
		
		//edit data button
		this.findViewById(R.id.TDButtonRecordedData).setBackgroundResource(this.viewMode == MODE_EDIT ? R.drawable.selector_main : R.drawable.selector_trans);
		((ImageView) this.findViewById(R.id.TDButtonRecordedData)).setImageResource(this.viewMode == MODE_EDIT ? R.drawable.ic_pencil_white_48dp : R.drawable.ic_pencil_blue_48dp);
		this.findViewById(R.id.TDButtonRecordedData).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (viewMode != MODE_EDIT)
				{
					viewMode = MODE_EDIT;
					updateViewState();
				}
			}
		});
		
		//messages button
		this.findViewById(R.id.TDButtonMessages).setBackgroundResource(this.viewMode == MODE_COMMENT ? R.drawable.selector_main : R.drawable.selector_trans);
		((ImageView) this.findViewById(R.id.TDButtonMessages)).setImageResource(this.viewMode == MODE_COMMENT ? R.drawable.ic_message_text_white_48dp : R.drawable.ic_message_text_blue_48dp);
		this.findViewById(R.id.TDButtonMessages).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (viewMode != MODE_COMMENT)
				{
					viewMode = MODE_COMMENT;
					updateViewState();
				}
			}
		});
	}
	
	/** Method to initialize task state views. **/
	private void initHeader()
	{		
		// For combined tasks the type line reads "Wartung 1/" plus the child count, so three
		// children give "Wartung 1/3".
		if (this.actSlot.getTask().getTaskDescription().getTaskKey().equals("Kombinierte Wartung"))
		{
			this.findViewById(R.id.LLTDTypeInfo).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.TDHeaderTypeInfo)).setText("Wartung 1/" + this.actSlot.countSubTasks());
		}
		else
		{
			this.findViewById(R.id.LLTDTypeInfo).setVisibility(View.GONE);
		}
		
		// Status 0 shows the planned date on a white background. Every other status takes its
		// colour, icon and text from TaskGuiRenderer.
		if (actSlot.getClientStatus() == 0)
		{
			findViewById(R.id.LLTDTimeInfo).setBackgroundColor(this.getResources().getColor(R.color.White));
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_blue_24dp, 0, 0, 0);
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setText(actSlot.getSlotPlannedDateString(this));
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setTextAppearance(this, R.style.myTextViewStyleDarkBold);
		}
		else
		{	
			findViewById(R.id.LLTDTimeInfo).setBackgroundColor(TaskGuiRenderer.getBackGroundColorForTaskState(actSlot.getClientStatus(), this));
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setCompoundDrawablesWithIntrinsicBounds(TaskGuiRenderer.getStatusIconForTaskState(actSlot.getClientStatus()), 0, 0, 0);
	
			String infoText = getCustomString(TaskGuiRenderer.getStatusTextForTaskState(actSlot.getClientStatus()));
			// For status 1 with a known start time, the text is replaced by the start time and the
			// elapsed whole minutes. For example, a start at 09:00 and a clock reading of 10:30
			// give 5,400,000 ms / 60000 = 90 minutes, formatted with the "hh;mm" pattern.
			if (actSlot.getClientStatus() == 1 && actSlot.getRecordingStartDate() != null)
			{
				 infoText = " " + getCustomString(R.string.OVTIME_STARTED) + ": " + DateHelpers.getDaytimeFromTime(actSlot.getRecordingStartDate().getTime(), 5);
				 infoText += " - " + DateHelpers.getDurationString((int)((Controller.get().clock_getCurrentTimeMillis() - actSlot.getRecordingStartDate().getTime()) / 60000), false, "hh;mm");
			}
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setText(infoText);
			((TextView) findViewById(R.id.TDHeaderStateInfo)).setTextAppearance(this, R.style.myTextViewStyleBold);
		}
	}
	
	/** Method called on view init and on mode change. This method shows the views for the current view mode. **/
	private void updateViewState()
	{
		// Each mode shows exactly one of the three containers and refills it. Place, edit and
		// comment modes share llTaskActions, so their show methods clear it first. A viewMode
		// matching no branch changes no container.
		if (this.viewMode == MODE_DETAILS)
		{
			this.llTaskDetails.setVisibility(View.VISIBLE);
			this.llTaskActions.setVisibility(View.GONE);
			this.tkSafetyListView.setVisibility(View.GONE);
			this.showTaskDetails();
		}
		else if (this.viewMode == MODE_EDIT)
		{
			this.llTaskDetails.setVisibility(View.GONE);
			this.llTaskActions.setVisibility(View.VISIBLE);
			this.tkSafetyListView.setVisibility(View.GONE);
			this.showEditActions();
		}
		else if (this.viewMode == MODE_PLACE)
		{
			this.llTaskActions.setVisibility(View.VISIBLE);
			this.llTaskDetails.setVisibility(View.GONE);
			this.tkSafetyListView.setVisibility(View.GONE);
			this.showPlaceOptions();
		}
		else if (this.viewMode == MODE_RISK)
		{
			this.llTaskActions.setVisibility(View.GONE);
			this.llTaskDetails.setVisibility(View.GONE);
			this.tkSafetyListView.setVisibility(View.VISIBLE);
			this.showTKSafetyItems();
		}
		else if (this.viewMode == MODE_COMMENT)
		{
			this.llTaskDetails.setVisibility(View.GONE);
			this.llTaskActions.setVisibility(View.VISIBLE);
			this.tkSafetyListView.setVisibility(View.GONE);
			this.showMessageOptions();
		}
		
		// The header and mode buttons are redrawn after every mode change, so the status text and
		// button highlight always follow viewMode and the current client status.
		this.initHeader();
		this.initTaskActionHeader();
	}
	
	/** Method to show task details of view mode "DETAILS" **/
	private void showTaskDetails()
	{
		try 
		{
			// Draws the task description's detail layout into LLTDTaskElement for this slot, using
			// the current clock time as the reference date.
			this.taskGuiHandler.drawTaskViewForLayout(this.actSlot.getTask().getTaskDescription().getTaskDetailsLayout(null), 
					 (LinearLayout) this.findViewById(R.id.LLTDTaskElement), 
					 this.actSlot, 
					 null,
					 false,
					 1,
					 false,
					 new Date(Controller.get().clock_getCurrentTimeMillis()));
			
			this.findViewById(R.id.LLTSCurrentStateInfo).setVisibility(View.GONE);
		} 
		catch (Exception e) 
		{
			// A rendering failure is only printed; the action button below is still shown.
			e.printStackTrace();
		}

		this.showTaskActionButton();
	}
	
	/** Method to show TK safety items for viewMode "RISK"**/
	private void showTKSafetyItems()
	{
		// Safety items are created only on the first call and reused afterwards, while a new
		// adapter is built on every call so state changes appear.
		if (safetyItems == null)
		{
			this.safetyItems = TKDataHandler.createSafetyItems();
		}
		
		TKSafetyExtendedListAdapter adapter = new TKSafetyExtendedListAdapter(safetyItems, this);
		
		this.tkSafetyListView.setAdapter(adapter);
		
		this.tkSafetyListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View childView,
					int groupPos, int childPos, long itemPos) 
			{
				// The group and child positions index straight into safetyItems and their item
				// lists, the same lists the adapter was given. Returning false leaves the click
				// unconsumed.
				showTKSafetyItemStateDialog(safetyItems.get(groupPos).getItemList().get(childPos));
				
				return false;
			}
		});
	}
	
	/** Method to show a dialog for selecting the state of a TK safety item. **/
	private void showTKSafetyItemStateDialog(final TKSafetyItem item)
	{
		// Only the first picked element is used: its key, converted with Integer.valueOf, becomes
		// the item's state, and the list is then rebuilt to show it. An empty or null pick leaves
		// the state unchanged.
		PickerDialogHandler.ItemListPickerDialog dialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {
			
			@Override
			public void OnListElementsPicked(List<Item> items) 
			{
				if (!(EntityHelper.listIsNullOrEmpty(items)))
				{
					item.setState(Integer.valueOf(items.get(0).getiKey()));
					showTKSafetyItems();
				}
			}

			@Override
			public void OnListDismissed() {}

			@Override
			public void OnComboBoxFilled(String text) {}
		});
		
		// The choices come from TKDataHandler, and the dialog title is the item's name.
		dialog.setItems(TKDataHandler.getTKSafetyItemList(this));
		dialog.setHeaderText(item.getItemName());
		
		this.showDialogFragment(dialog, "safetyitemstate");
		
	}
	
	/** Method to show task start / task finish button in view mode "DETAILS" **/
	private void showTaskActionButton()
	{		
		// The button label offers the next state. Status 0 shows the text and icon for state 1,
		// and status 1 shows them for state 2. At status 2 the button shows a signature prompt, or
		// is hidden once the slot is signed. Any other status keeps the previous label.
		TextView actionText = (TextView) findViewById(R.id.TDTaskActionStateInfo);
		
		this.findViewById(R.id.LLTaskActionButton).setVisibility(View.VISIBLE);
		
		if (actSlot.getClientStatus() == 0)
		{
			actionText.setText(actSlot.getStringForState(this, 1));
			actionText.setCompoundDrawablesWithIntrinsicBounds(TaskGuiRenderer.getStatusIconForTaskState(1), 0, 0, 0);
		}
		else if (actSlot.getClientStatus() == 1)
		{
			actionText.setText(actSlot.getStringForState(this, 2));
			actionText.setCompoundDrawablesWithIntrinsicBounds(TaskGuiRenderer.getStatusIconForTaskState(2), 0, 0, 0);
		}
		else if (actSlot.getClientStatus() == 2)
		{
			//Hide signature button, if task is already signed.
			if (!actSlot.isSigned())
			{
				actionText.setText(getCustomString(R.string.SIGNATURE));
				actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pencil_white_24dp, 0, 0, 0);
			}
			else
			{
				this.findViewById(R.id.LLTaskActionButton).setVisibility(View.GONE);
			}
		}
		
		// The listener re-reads the status at click time. A click at status 0 starts the task, a
		// click at status 1 finishes it with reset state 0 and no comment, and a click at any
		// other status does nothing.
		actionText.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (actSlot.getClientStatus() == 0)
				{
					setTaskRunning();
				}
				else if (actSlot.getClientStatus() == 1)
				{
					
					setTaskFinished(0, null);
				}
			}
		});
	}
	
	/** Method to show possible place options for current task slot. View mode "PLACE". **/
	private void showPlaceOptions()
	{
		// Rebuilds the place list from scratch in a fixed order: resource info, risk, contacts,
		// history.
		llTaskActions.removeAllViews();

		//resource information
		View actionView = ViewHelpers.createListLayout(this, "Anlageninfos", null, R.drawable.ic_information_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// The task attribute "Anlage" must carry a resource UUID as its key, because
				// UUID.fromString throws on a malformed string. A missing attribute or an unknown
				// resource shows nothing.
				if (actSlot.getTask().getTaskAttribute("Anlage") != null)
				{
					Resource resource = ResourceDataHandler.getInstance().getResource(UUID.fromString(actSlot.getTask().getTaskAttribute("Anlage").getKey()));
					
					if (resource != null)
					{
						ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(resource, ResourceDataHandler.getInstance().getResourceDescriptionForType(resource.getType()));
						showDialogFragment(dialog, "resdetails");
					}
				}
			}
		});
		llTaskActions.addView(actionView);

		//risk information
		actionView = ViewHelpers.createListLayout(this, "Risikoampel", null, R.drawable.ic_alert_blue_36dp);

		// Risk info switches to risk mode, which hides this list and shows the TK safety list
		// instead.
		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				viewMode = MODE_RISK;
				updateViewState();
			}
		});
		llTaskActions.addView(actionView);

		//contact information
		actionView = ViewHelpers.createListLayout(this, "Kontaktinfos", null, R.drawable.ic_account_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		llTaskActions.addView(actionView);

		//history information
		actionView = ViewHelpers.createListLayout(this, "Historie", null, R.drawable.ic_calendar_today_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		llTaskActions.addView(actionView);
	}
	
	/** Method to show possible action for current task slot. View mode "EDIT". **/
	private void showEditActions()
	{
		// Entries depend on the client status. Status 0 or 1 adds data recording. Status 2 adds a
		// repair entry when TKDataHandler allows it, and a recorded-values entry when values
		// exist. The remaining entries are always added.
		this.llTaskActions.removeAllViews();
		
		/** Add action button for recording data if the task is planned or running **/
		if (this.actSlot.getClientStatus() == 0 || this.actSlot.getClientStatus() == 1)
		{
			View actionView = ViewHelpers.createListLayout(this, getCustomString(this, R.string.T_RecordData), null, R.drawable.ic_clipboard_text_blue_36dp);
	
			actionView.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					// Starts the same form selection that setTaskRunning uses when editing on run
					// is enabled.
					handleDataRecordingWithForms();
				}
			});
			this.llTaskActions.addView(actionView);
		}
		
		/** Add action button for repair task if a TK repair task is allowed and the task is finished **/
		if (this.actSlot.getClientStatus() == 2 && TKDataHandler.allowRepairTask(actSlot))
		{
			View actionView = ViewHelpers.createListLayout(this, "Kleinreperatur starten", null, R.drawable.ic_clipboard_text_blue_36dp);
	
			actionView.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
				}
			});
			this.llTaskActions.addView(actionView);
		}

		/** Add action button for Reperatur Schnellbericht (RSB) **/
		View actionView = ViewHelpers.createListLayout(this, "Reperaturschnellbericht (RSB)", null, R.drawable.ic_clipboard_text_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		this.llTaskActions.addView(actionView);
		
		/** Add action button for Claim erstellen **/
		actionView = ViewHelpers.createListLayout(this, "Claim zu Anlage erstellen", null, R.drawable.ic_clipboard_text_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		this.llTaskActions.addView(actionView);
		
		/** Add action button for Offerte beauftragen **/
		actionView = ViewHelpers.createListLayout(this, "Kunden Offerte beauftragen", null, R.drawable.ic_clipboard_text_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		this.llTaskActions.addView(actionView);
		
		
		/** Add action button for viewing task values only if recorded data exists and the task is finished **/
		if (this.actSlot.getClientStatus() == 2 
				&& TaskDataHandler.hasRecordedValuesForTask(this, this.actSlot))
		{
			actionView = ViewHelpers.createListLayout(this, getCustomString(this, R.string.RECORDEDVALUES), null, R.drawable.ic_clipboard_text_blue_36dp);
	
			actionView.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{

				}
			});
			this.llTaskActions.addView(actionView);
		}
		
		/** Add action button for parts **/
		actionView = ViewHelpers.createListLayout(this, "Ersatzteile", null, R.drawable.ic_settings_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		this.llTaskActions.addView(actionView);
	}
	
	/** Method to show message actions. View mode "COMMENT". **/
	private void showMessageOptions()
	{
		// Rebuilds the comment-mode list. The entry for other technicians appears only when the
		// "TASK_RESOURCE_ENABLED" preference (default false) is on and the slot has slot
		// resources.
		this.llTaskActions.removeAllViews();
		
		View actionView = ViewHelpers.createListLayout(this, "Kommentare", null, R.drawable.ic_message_text_blue_36dp);

		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
			}
		});
		this.llTaskActions.addView(actionView);

		//Show option to view other technicians only if task resources are enabled and assigned
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_RESOURCE_ENABLED", false)
				&& this.actSlot.hasSlotResources())
		{
			actionView = ViewHelpers.createListLayout(this, "Andere Techniker anzeigen", null, R.drawable.ic_account_plus_blue_48dp);
			actionView.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{

				}
			});
			this.llTaskActions.addView(actionView);
		}	
		
		//Show invitation of other technicians
		actionView = ViewHelpers.createListLayout(this, "Techniker einladen", null, R.drawable.ic_account_plus_blue_36dp);
		actionView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{

			}
		});
		this.llTaskActions.addView(actionView);
	}
	
	/** Method to set task state to running.
	 * If user has auto action onTaskRunning enabled, the form entry will be rendered. **/
	private void setTaskRunning()
	{
		// Moves the slot to status 1 and writes it to the database before recording the history
		// action, so both see the running state.
		this.actSlot.setClientStatus(1, 0);
		this.actSlot.updateTaskSlotState(actSlot.getClientStatus(), ActTaskDetails.this);
		(DaoFactory.getInstance().createTaskSlotDao()).save(actSlot);
		
		TaskDataHandler.handleTaskSlotStateHistoryAction(this.actSlot, null);
	
		// A history entry for the start is saved unless the "TASK_ACTION_SAVE2HISTORY" preference
		// is set to false.
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskDetails.this).getBoolean("TASK_ACTION_SAVE2HISTORY", true))
		{
			DaoFactory.getInstance().createEntityHistoryDao().save(this.actSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STARTED));
		}
		
		// With "TASK_EDITONRUNNING" on (the default), the task goes straight into data recording.
		// If the task description has no active forms, it shows a toast and syncs, then returns
		// early because the final sync below would be skipped.
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskDetails.this).getBoolean("TASK_EDITONRUNNING", true))
		{
			if(FormDataHandler.getInstance().getActiveFormDescriptionsForTaskId(ActTaskDetails.this, this.actSlot.getTask().getTaskDescriptionId()).size() == 0)
			{
				Toast.makeText(ActTaskDetails.this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
				((MomentApp) getApplication()).doSync();
				return;
			}
			
			//rerender view
			updateViewState();
			//handling for recording data
			handleDataRecordingWithForms();
		}
		else
		{
			// Without editing on run, the view is only redrawn and a confirmation toast is shown.
			updateViewState();
			Toast.makeText(ActTaskDetails.this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
		}
		
		((MomentApp) getApplication()).doSync();	
	}
	
	/** Method to set task state to finished.
	 * If the task is not signed yet and has a report, then the report dialog is shown.**/
	private void setTaskFinished(int slotResetState, String comment)
	{
		// An unsigned slot whose description has a task report first shows the report dialog. The
		// requested reset state and comment are stored on the slot so that the dialog's callback
		// can pass them back into this method.
		if (!this.actSlot.isSigned() && this.actSlot.getTask().getTaskDescription().hasTaskReport())
		{
			//remember the requested state and comment until the report is finished
			this.actSlot.setTmpClientStatus(slotResetState, comment);
			
			TaskDialogHandler.TaskSlotReportDialog dialog = TaskDialogHandler.TaskSlotReportDialog.newInstance(this.actSlot, new TaskDialogHandler.OnTaskSlotReportFinishedListener() {
				@Override
				public void onTaskSlotReportFinished(Bitmap bitmap, TaskSlot reportedSlot) 
				{
					try 
					{
						// A returned signature bitmap is encoded as PNG. The blob record is saved
						// with its byte length, then the bytes are saved as content keyed by the
						// blob's ID and attached to the slot. A null bitmap clears the slot's
						// signature.
						if (bitmap != null)
						{
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] imageInByte = stream.toByteArray();
							
							EntityBlob signatureBlob = new EntityBlob(UUID.randomUUID(), 
									reportedSlot.getId(), 
									"TaskSlot", 
									getCustomString(R.string.SIGNATURE_FILENAME), 
									"png", 
									Controller.get().clock_getCurrentTimeMillis(), 
									imageInByte.length);
							signatureBlob.setCreationType(1);
							signatureBlob.setActive(true);
							
							DaoFactory.getInstance().createEntityBlobDao().save(signatureBlob);
							
							EntityBlobContent content = new EntityBlobContent(imageInByte, signatureBlob.getId());
							
							DaoFactory.getInstance().createEntityBlobContentDao().save(content);
							
							reportedSlot.setSignature(signatureBlob);
						}
						else
						{
							reportedSlot.setSignature(null);
						}
						
						// Re-enters this method with the remembered values, mapping a stored state
						// of 0 to -1. For example, a finish from the action button (state 0) comes
						// back as -1, while a stored 3 comes back as 3. The re-entry reaches the
						// finish branch only once isSigned() is true or the description has no
						// report.
						setTaskFinished(reportedSlot.getTmpClientStatus() != 0 ? reportedSlot.getTmpClientStatus() : -1,
								reportedSlot.getTmpComment());

					}
					catch (Exception e) 
					{
						// Any failure while storing the signature is only printed, and the task is
						// then not finished by this callback.
						e.printStackTrace();
					}
				}
			});
			dialog.initReportData(this);
			this.showDialogFragment(dialog, "fragment_taskreport");
		}
		else
		{
			// Finishes the task through TaskDataHandler with the given reset state, then records
			// the history action together with the comment.
			TaskDataHandler.finishTask(this.actSlot, slotResetState, this);
		
			TaskDataHandler.handleTaskSlotStateHistoryAction(this.actSlot, comment);
			// A non-empty comment yields a TaskComment whose author is the current user's
			// "surname, forename" and whose timestamps are the current clock time.
			if (comment != null && !comment.equals(""))
			{
				TaskComment newComment = new TaskComment(UUID.randomUUID(), 
						ResourceDataHandler.getInstance().getParkey(), 
						Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(), 
						comment, 
						Controller.get().clock_getCurrentTimeMillis(),
						0L);
				newComment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
			}
			((MomentApp) getApplication()).doSync();
			
			// After syncing, confirms with a toast, logs the complete-task analytics event and
			// redraws the views for the new status.
			Toast.makeText(this, getCustomString(R.string.TState_Finished), Toast.LENGTH_SHORT).show();
			eventLogger.logEvent(new AnalyticsEvent(Constants.COMPLETE_TASK_EVENT));
			
			this.updateViewState();
		}
	}
	
	/** Method that handles recording data of a task. If there are several possible forms for this task, the FormsDialog is shown
	 * to choose the correct form. **/
	
	private void handleDataRecordingWithForms()
	{
		// The number of form infos for the slot decides the path. More than one opens a chooser,
		// exactly one opens that form directly, and none shows a "no action" toast.
		final List<FormInfo> formInfos = FormDataHandler.getFormInfoForDescriptions(ActTaskDetails.this, this.actSlot);
		
		if (formInfos.size() > 1)
		{
			TaskDialogHandler.TaskAvailableFormsDialog dialog = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(new TaskDialogHandler.IOnTaskFormDescPickedListener() {

				@Override
				public void onTaskShowFormForDesc(FormDescription desc) 
				{			
					// Matches the picked description to its form info by description ID, skipping
					// infos without a description, and builds a form instance for the current
					// driver assignment resource.
					FormInfo selectedInfo = null;
					
					//get the correct form description
					for (FormInfo info : formInfos)
					{
						if (info.getFormDescription() != null && info.getFormDescription().getId().equals(desc.getId()))
						{
							selectedInfo = info;
							break;
						}
					}

					FormInstance newInstance = FormDataHandler.getFormForTaskAndDescription(selectedInfo, 
							ActTaskDetails.this.actSlot, 
							((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId(),
							ActTaskDetails.this);

					ActTaskDetails.this.showForm(newInstance.getId());
				}
			});
			
			dialog.setActSlot(this.actSlot);
			dialog.setForms(formInfos);
			
			dialog.show(getSupportFragmentManager(), "fragment_taskforms");
		}
		else if (formInfos.size() == 1)
		{
			// A single form reuses its existing instance when there is one, and a new one is built
			// otherwise.
			FormInstance newInstance = formInfos.get(0).getFormInstance();
			if (newInstance == null)
			{
				newInstance = FormDataHandler.getFormForTaskAndDescription(formInfos.get(0), 
						this.actSlot, 
						((MomentApp)getApplication()).getCurrentDriverAssignmentResourceId(),
						this);
				Log.i("TASKRUNFORM", "FORM SAVED");
			}
			this.showForm(newInstance.getId());
		}
		else
		{
			Toast.makeText(ActTaskDetails.this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Method to render current selected form for task slot. **/
	private void showForm(UUID formInstanceId)
	{
		Log.i("TASKRUNFORM", "SHOWFORM ENTRY CALLED");
		// Unregisters the app receiver before the form activity starts. The form instance ID
		// travels under "NEXTSTATE", the slot ID under "TASKID", and the activity is started with
		// request code 15.
		this.unregisterAppReceiver();
		Bundle bundle = new Bundle();
		bundle.putBoolean("FORMS", true);
		bundle.putSerializable("NEXTSTATE", formInstanceId);
		bundle.putSerializable("TASKID", this.actSlot.getId());
		final Intent intent = new Intent(ActTaskDetails.this, ActFormInstance.class);
		intent.putExtras(bundle);
		ActTaskDetails.this.startActivityForResult(intent, 15);
		Log.i("TASKRUNFORM", "SHOWFORM EXIT REACHED");
	}
}
