/*
 * Renders a task slot as Android views: a header of state, date, resource, project, geo object,
 * cost resource, sub-task, text and recorded-data rows, plus a body taken from attribute
 * descriptions or from an XML layout definition. drawTaskViewForLayout is the entry point and
 * stores mode, slot, group and date in fields that every private draw method reads, so those
 * fields must be set before any of them runs. The XML path runs drawLayout, then drawSingleLine,
 * then drawSingleElement, which resolves $placeholder$ text through parseContent and styles it
 * through initElementStyle and setElementStyle. drawLayout turns group mode and actGroupElement on
 * and off around repeated groups. Static helpers map a numeric slot status to colours, drawables
 * and string resources.
 */
package cydania.g360.gui.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskAddress;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.listAdapters.TaskSlotStateHistoryAdapter;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.XmlHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class TaskGuiRenderer {
	
	/**
	 * Render modes passed to drawTaskViewForLayout. MODE_DETAIL enables resource clicks without
	 * the preference and lists all attributes; MODE_LIST can hide the recorded-data row and the
	 * state row for status 0; MODE_GROUP keeps struck-through text off; MODE_MAP_SIMPLE draws only
	 * address and key when there is no body.
	 */
	public static final int MODE_LIST = 0;
	public static final int MODE_DETAIL = 1;
	public static final int MODE_GROUP = 2;
	public static final int MODE_MAP = 3;
	public static final int MODE_MAP_SIMPLE = 4;
	
	private Context context;
	
	public static final int ID_LEFT = 1000;
	/**
	 * True only while drawLayout repeats a group marked "multiple"; drawSingleElement then splits
	 * body paths into a group name and a child attribute name.
	 */
	private boolean isGroupMode;
	public static final int ID_TAB_BUTTON = 200;
	
	private int mode;
	/**
	 * Index into the list from getMultipleGroupAttribute for the repetition being drawn;
	 * drawLayout raises it once per repetition and sets it back to 0 when done.
	 */
	private int actGroupElement;
	/**
	 * Day the list is shown for; when the planned start or end falls on this day, only the time of
	 * day is printed for it.
	 */
	private Date actDate;
	private IResourceClickListener listener;
	private LayoutInflater inflater;
	/**
	 * Set through setIsPickerMode and never reset in this class; while set, drawMainInfo skips the
	 * recorded-data row.
	 */
	private boolean isPickerMode;
	private TaskSlot taskSlot;
	private TaskGroup taskGroup;
	/**
	 * Scratch slot for the resource drawn by the current type-13 element or by
	 * drawClientCreatedTaskInfo; it is reassigned before each use.
	 */
	private Resource currentRes;
	private TaskDialogHandler.TaskActionClickListener actionClickListener;
	/**
	 * Text to highlight in body values and geo object info; null or empty turns highlighting off.
	 */
	private String currentSearchString;
	/**
	 * Read once in the constructor, so later changes to the preference do not reach an existing
	 * renderer. It gates the recording time range for status 2 and the start-expired warning.
	 */
	private boolean isRunningTaskMode;
	/**
	 * Switches the header to a left status icon and a date-only planned range.
	 */
	private boolean useInspectionView;
	private TaskDialogHandler.IOnTaskSlotHeaderClickListener subTaskClickListener;
	private static final String TAG = "TaskGuiRenderer";
	/**
	 * When set, the recorded-data row also counts project time entries for the slot.
	 */
	private boolean isBookingMode;
	/**
	 * When set, drawPlannedDateInfo hides the date row and skips the expiry warnings as well.
	 */
	private boolean ignoreTaskPlannedDate;

	/**
	 * Returns a colour value for statuses 1, 2, 3 and 5; any other value, including 0 and
	 * negatives, falls back to mainColor.
	 */
	public static int getBackGroundColorForTaskState(int state, Context ctx) {

		switch (state) {
		case 1:
			return ctx.getResources().getColor(R.color.Orange);
		case 2:
			return ctx.getResources().getColor(R.color.Green);
		case 5:
			return ctx.getResources().getColor(R.color.DarkGrey);
		case 3:
			return ctx.getResources().getColor(R.color.Blue);
		}
		return ctx.getResources().getColor(R.color.mainColor);
	}

	/**
	 * The listener is passed on to attribute rendering and resource click handlers; the inflater
	 * is used only by the attribute-view path.
	 */
	public TaskGuiRenderer(Context context,
			IResourceClickListener listener, LayoutInflater inflater) {
		this.context = context;
		this.listener = listener;
		this.inflater = inflater;
		isRunningTaskMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_HASRUNNING", true);

	}

	public void setActionClickListener(TaskDialogHandler.TaskActionClickListener listener) {
		actionClickListener = listener;
	}

	/**
	 * One-way switch: no method turns picker mode off again, so a renderer used for a picker
	 * should not be reused for a normal list.
	 */
	public void setIsPickerMode() {
		isPickerMode = true;
	}
	
	public void setSubTaskClickListener(TaskDialogHandler.IOnTaskSlotHeaderClickListener listener) {
		subTaskClickListener = listener;
	}

	public void setUseInspectionView(boolean b) {
		this.useInspectionView = b;
		
	}

	public void setIsBookingMode() {
		isBookingMode = true;
		
	}

	public void setCurrentSearchString(String searchText) {
		currentSearchString = searchText;
	}

	public void setIgnoreTaskPlannedDate(boolean value) {
		ignoreTaskPlannedDate = value;
	}

	/**
	 * Draws one slot into parentLayout, which must already hold the header views and the
	 * LLTaskSlotContent container looked up by id below. Fields are overwritten on every call, so
	 * a renderer shared between rows always reflects the last drawn slot.
	 */
	public void drawTaskViewForLayout(kXMLElement body, LinearLayout parentLayout, TaskSlot taskSlot, TaskGroup taskGroup, boolean selected, int mode, boolean somethingChosen, Date date) throws Exception{
		long l = System.currentTimeMillis();
		this.mode = mode;
		this.taskSlot = taskSlot;
		this.taskGroup = taskGroup;
		// Absence slots replace the whole parent content and return before the task null check, so
		// they are drawn even without a task.
		if (taskSlot.isAbsence()) {
			drawAbsence(parentLayout);
			return;
		}


		// A slot without a task draws nothing and leaves parentLayout unchanged.
		if (taskSlot.getTask() == null)
			return;

		this.taskSlot.getTask().initXMLBody();
		// Sub-slots, which have a parent slot oid, never render the XML body; the attribute-view
		// branch below checks only hasTaskBody and so still renders for them.
		boolean hasTaskContent = this.taskSlot.getTask().hasTaskBody() && ( taskSlot.getParent_slot_oid() == null);
		this.actDate = date;

		// Group mode starts off for every draw; drawLayout turns it on only around groups marked
		// "multiple".
		isGroupMode = false;

		// Because && binds tighter than ||, this is inspection view OR ((not selected OR detail
		// mode) AND (view mode 0 OR not group mode)). Example: selected in MODE_LIST with
		// inspection off gives false for the first pair, so the header is skipped; unselected in
		// MODE_GROUP with TASKLIST_VIEWMODE 1 gives false for the second pair, also skipped.
		if (useInspectionView || (!selected || this.mode == TaskGuiRenderer.MODE_DETAIL)
				&& (PreferenceHelper.getInt(context, "TASKLIST_VIEWMODE", 1) == 0 || this.mode != TaskGuiRenderer.MODE_GROUP)) {
			drawMainInfo(parentLayout);
		}
		
		// The simple map view is added after the header and ends the draw, so no body is rendered
		// in this case.
		if (this.mode == MODE_MAP_SIMPLE && body == null) {
			drawSimpleMap(parentLayout);
			return;
		}
		
		
		// With the attribute-view preference on, GenericViewHelper renders the body: detail mode
		// gets every task attribute, other modes only the default-visible ones, and an empty list
		// renders nothing.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LAYOUT_USE_ATTRIBUTE_VIEW_FLAGS", false) && taskSlot.getTask().hasTaskBody()) {
			TaskDescription desc = taskSlot.getTask().getTaskDescription();
			List<ObjectAttributeDesc> list = mode == MODE_DETAIL ? desc.getAllTaskAttributes() : desc.getDefaultVisibleAttributes();
			if(list.size() > 0)
				GenericViewHelper.renderAttributes(list, taskSlot.getTask().getAttributes(), taskSlot.getTask().getTaskDescription().getLayoutGroups(), (LinearLayout) parentLayout.findViewById(R.id.LLTaskSlotContent), context, inflater, R.layout.simpleobjectattribute, listener, mode);
		} else if (hasTaskContent) {
			drawLayout((LinearLayout) parentLayout.findViewById(R.id.LLTaskSlotContent), body);
		}
		// Logs the wall-clock time of this draw in milliseconds.
		Log.i("TASKGUI", "DRAW DURATION: " + String.valueOf(System.currentTimeMillis()-l) + " ms");

	}

	/**
	 * Clears the parent and inflates a fresh header whose state row carries the slot name beside a
	 * pause icon, while the date row is hidden and the sub-state row shows the slot time range.
	 */
	private void drawAbsence(LinearLayout parent) {
		parent.removeAllViews();
		LinearLayout mainInfoFrame = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.taskslot_header, null);
		mainInfoFrame.findViewById(R.id.LLTSCurrentStateInfo).setVisibility(View.VISIBLE);
		mainInfoFrame.findViewById(R.id.LLTSCurrentStateInfo).setBackgroundResource(R.drawable.bg_blue_round);
		((ImageView)mainInfoFrame.findViewById(R.id.TaskSlotHeaderLeftImage)).setImageResource(R.drawable.ic_pause_circle_white_24dp);
		mainInfoFrame.findViewById(R.id.TSStateImage1).setVisibility(View.GONE);
		((TextView)mainInfoFrame.findViewById(R.id.TSStateText1)).setText(taskSlot.getName());
		mainInfoFrame.findViewById(R.id.LLTSDateInfo).setVisibility(View.GONE);
		
		// The range reads "from-date from-time - to-time" when both ends fall on the same date or
		// the slot is a circle slot, and "from-date from-time - to-date to-time" otherwise.
		String timeString = taskSlot.getSlotFromDate(context) + " " + taskSlot.getSlotFromTime();
		timeString += " - ";
		if (taskSlot.getSlotFromDate(context).equals(taskSlot.getSlotToDate(context)) || taskSlot.isCircleSlot()) {
			timeString += taskSlot.getSlotToTime();
		} else {
			timeString += taskSlot.getSlotToDate(context) + " " + taskSlot.getSlotToTime();
		}
		
		mainInfoFrame.findViewById(R.id.LLTSSubState).setVisibility(View.VISIBLE);
		((TextView)mainInfoFrame.findViewById(R.id.TSSubStateText1)).setText(timeString);
		mainInfoFrame.findViewById(R.id.TSSubStateText2).setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(taskSlot.getClientInfo())) {
			mainInfoFrame.findViewById(R.id.LLTSClientInfo).setVisibility(View.VISIBLE);
			((TextView)mainInfoFrame.findViewById(R.id.TSClientInfo)).setText(taskSlot.getClientInfo());
		} else {
			mainInfoFrame.findViewById(R.id.LLTSClientInfo).setVisibility(View.GONE);
		}
		
		// The slot's own colour becomes the background of the whole header.
		mainInfoFrame.setBackgroundColor(taskSlot.getColor());
		parent.addView(mainInfoFrame);
	}

	/**
	 * Fills the header rows in a fixed order; each row method sets its own visibility, so later
	 * methods do not undo earlier ones except where they share a row id.
	 */
	private void drawMainInfo(LinearLayout parent) {
		// Inspection view hides both state rows and shows only a left icon whose background and
		// white icon come from the client status.
		if (useInspectionView) {
			parent.findViewById(R.id.LLTSCurrentStateInfo).setVisibility(View.GONE);
			parent.findViewById(R.id.LLTSSubState).setVisibility(View.GONE);
			parent.findViewById(R.id.LLTaskSlotHeaderLeftInfo).setVisibility(View.VISIBLE);
			
			// The small sub-slot marker is shown only when the slot has a parent slot.
			if (taskSlot.getParent_slot_oid() != null) {
				parent.findViewById(R.id.TaskSlotHeaderSubLeftImage).setVisibility(View.VISIBLE);
			} else {
				parent.findViewById(R.id.TaskSlotHeaderSubLeftImage).setVisibility(View.GONE);
			}
		
			parent.findViewById(R.id.TaskSlotHeaderLeftImage).setBackgroundResource(getBackGroundIdForTaskState(taskSlot.getClientStatus()));
			((ImageView)parent.findViewById(R.id.TaskSlotHeaderLeftImage)).setImageResource(getStatusIconForTaskState(taskSlot.getClientStatus()));
		} else {
			parent.findViewById(R.id.LLTaskSlotHeaderLeftInfo).setVisibility(View.GONE);
			drawTaskStateInfo(parent);
		}
		drawPlannedDateInfo(parent);
		drawTaskSubInfo(parent);
		drawProjectInfo(parent);
		drawGeoObjectInfo(parent);
		drawCostResourceInfo(parent);
		drawTextInfo(parent);
		drawSubTaskInfo(parent);
		
		// In picker mode the recorded-data row keeps whatever visibility the layout already had.
		if (!isPickerMode) {
			drawTaskRecDataInfo(parent);
		}
		// The map entry in the header is hidden in every mode.
		drawTaskMapClick(parent);
	}

	/**
	 * Shows the linked geo object only when the geo-inspection setting is on, the slot has a geo
	 * object id and the DAO finds that object; otherwise the row is hidden.
	 */
	private void drawGeoObjectInfo(LinearLayout parent) {
		if (MomentApp.getBooleanSetting("GEO_INSPECTION_TASK_ENABLED", context) && taskSlot.getGeoObjectId() != null) {
			
			GeoObject geoObject = DaoFactory.getInstance().createGeoObjectDao().getById(taskSlot.getGeoObjectId());
			if (geoObject != null) {
				parent.findViewById(R.id.LLTaskSlotGeoObject).setVisibility(View.VISIBLE);
				GeoObjectCategory category = DaoFactory.getInstance().createGeoObjectCategoryDao().getById(geoObject.getCategory_id());
				GeoObjectViewAdapter.renderGeoObjectInfo(GeoObjectViewAdapter.getViewHolder(parent.findViewById(R.id.LLTaskSlotGeoObject)), new GeoObjectView(geoObject), category, context, currentSearchString);
				// The object travels in the view tag and the category is looked up again at click
				// time, so the listener works from the tagged object, not from this draw's locals.
				parent.findViewById(R.id.LLTaskSlotGeoObject).setTag(geoObject);
				parent.findViewById(R.id.LLTaskSlotGeoObject).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GeoObject go = (GeoObject) v.getTag();
						if (go != null) {
							GeoObjectCategory category = DaoFactory.getInstance().createGeoObjectCategoryDao().getById(go.getCategory_id());
							GeoObjectDialogs.GeoObjectDetailsDialog frag = GeoObjectDialogs.GeoObjectDetailsDialog.newInstance(new GeoObjectView(go), category);
							frag.setViewMode(true);
							// The context is cast to ActMoment to reach its fragment manager, so
							// this click works only when the renderer was built with that activity
							// type.
							frag.show(((ActMoment)context).getSupportFragmentManager(), "geoDetails");
						}
					}
				});
			} else {
				parent.findViewById(R.id.LLTaskSlotGeoObject).setVisibility(View.GONE);
			}
			
		} else {
			parent.findViewById(R.id.LLTaskSlotGeoObject).setVisibility(View.GONE);
		}
		
		// Only detail mode for a project whose type reports isSynfraDSP shows the geo object
		// count, for example "label: 3" for three task geo objects. In other cases LLTSGeoInfo
		// keeps its previous visibility.
		if (mode == TaskGuiRenderer.MODE_DETAIL) {
			if (taskSlot.getTask().getProject() != null && taskSlot.getTask().getProject().getProjectType() != null && taskSlot.getTask().getProject().getProjectType().isSynfraDSP()) {
				int count = !EntityHelper.listIsNullOrEmpty(taskSlot.getTaskGeoObjects()) ? taskSlot.getTaskGeoObjects().size() : 0;
				if (count > 0) {
					parent.findViewById(R.id.LLTSGeoInfo).setVisibility(View.VISIBLE);
					((TextView)parent.findViewById(R.id.TSGeoInfo)).setText(ActMoment.getCustomString(context, R.string.MAP_GEOOBJECTS) + ": " + count);
					if (actionClickListener != null) {
						parent.findViewById(R.id.LLTSGeoInfo).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Action 14 is forwarded to the listener; the listener is attached
								// only if it was set before this draw.
								actionClickListener.onTaskActionClicked(14);
							}
						});
					}
				} else {
					parent.findViewById(R.id.LLTSGeoInfo).setVisibility(View.GONE);
				}
			}
		}

	}

	private void drawTaskMapClick(LinearLayout parent) {
		parent.findViewById(R.id.LLTaskSlotHeaderMap).setVisibility(View.GONE);
	}

	/**
	 * TASK_PLANNEDDATEINFO defaults to 2; when it is 0, the dates appended to state texts below
	 * are left out.
	 */
	private void drawTaskStateInfo(LinearLayout parent) {
		int infoPlannedDate = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASK_PLANNEDDATEINFO", 2);
		parent.findViewById(R.id.LLTSCurrentStateInfo).setVisibility(View.VISIBLE);
		ImageView mainImageState = (ImageView) parent.findViewById(R.id.TSStateImage1);
		TextView mainTextState = (TextView) parent.findViewById(R.id.TSStateText1);
		// Clears any compound drawable and background on the state text before new text is set for
		// this slot.
		mainTextState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mainTextState.setBackground(null);
		ImageView subImageState = (ImageView) parent.findViewById(R.id.TSStateImage2);
		TextView subTextState = (TextView) parent.findViewById(R.id.TSStateText2);

		mainImageState.setVisibility(taskSlot.isAbsence() ? View.GONE : View.VISIBLE);
		boolean subStateShown = false;

		// Task state 6 takes precedence over the slot's client status and shows the
		// server-canceled text with the blue icon of status 5.
		if(taskSlot.getTask().getTaskState() == 6) {
			mainImageState.setImageResource(getStatusIconForTaskStateBlue(5));
			mainTextState.setText(ActMoment.getCustomString(context, R.string.TState_ServerCanceled) +"!");
			
		} else {
			if (useInspectionView) {
				mainImageState.setImageResource(getStatusIconForTaskStateBlue(taskSlot.getClientStatus()));
			} else {
				mainImageState.setImageResource(getStatusIconForTaskStateBlue(taskSlot.getClientStatus()));
			}
			
			// TASK_RUNINFO defaults to 1: 0 shows only plain state texts, 1 adds the start time,
			// and 2 shows a running timer or a duration for status 1.
			int settingInfoSlotsState = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASK_RUNINFO", 1);

			switch (taskSlot.getClientStatus()) {
			case 2:
				// The start-end range is shown only when running mode is on, both recording dates
				// exist and the setting is above 0; otherwise the plain finished text is used.
				if(isRunningTaskMode && taskSlot.getRecordingStartDate() != null && taskSlot.getRecordingEndDate() != null && settingInfoSlotsState > 0) {
					String stateText = DateHelpers.getDaytimeFromTime(taskSlot.getRecordingStartDate().getTime(), MomentConfig.getTimeModeForSetting(context)) + "-" + DateHelpers.getDaytimeFromTime(taskSlot.getRecordingEndDate().getTime(), MomentConfig.getTimeModeForSetting(context));
					int timeMinutes = taskSlot.getRecordingDurationMinutes();
					int durationMinutes = (int) (taskSlot.getRecordingEndDate().getTime() - taskSlot.getRecordingStartDate().getTime()) / 60000; 
					mainTextState.setText(stateText);
				} else {
					mainTextState.setText(ActMoment.getCustomString(context, R.string.TState_Finished));
				}
				break;

			case 1:
				if (settingInfoSlotsState > 0) {
					Date sDate = taskSlot.getRecordingStartDate();
					if (settingInfoSlotsState == 1) {
						mainTextState.setText(ActMoment.getCustomString(context, R.string.OVTIME_STARTED) + ((infoPlannedDate != 0 && sDate != null) ? (": " + DateHelpers.getDateTimeSimpleFromTime(taskSlot.getRecordingStartDate().getTime(), context)) : ""));
					}else if (settingInfoSlotsState == 2) {
						// With setting 2, a live timer is registered on the activity that hosts
						// the view; other contexts get a static duration text instead.
						if (context instanceof ActTaskManager) {
							if (sDate != null) {
								// With no recorded minutes the timer starts at the recording
								// start; otherwise it starts at the status update time minus the
								// recorded minutes. Example: 30 recorded minutes gives update time
								// minus 1,800,000 ms, so the timer continues from the accumulated
								// time.
								long startTime = taskSlot.getRecordingDurationMinutes() == 0 ? taskSlot.getRecordingStartDate().getTime() : (taskSlot.getStatusUpdateDate().getTime() - (taskSlot.getRecordingDurationMinutes() * 60000));
								((ActTaskManager)context).addTimer(mainTextState, startTime);
							} else {
								// In this branch sDate is null, so the suffix is always empty and
								// only the started label is shown.
								mainTextState.setText(ActMoment.getCustomString(context, R.string.OVTIME_STARTED) + ((infoPlannedDate != 0 && sDate != null) ? (": " + DateHelpers.getDateTimeSimpleFromTime(taskSlot.getRecordingStartDate().getTime(), context)) : ""));	
							}
						} else if (context instanceof ActFormInstance) {
							if (sDate != null) {
								long startTime = taskSlot.getRecordingDurationMinutes() == 0 ? taskSlot.getRecordingStartDate().getTime() : (taskSlot.getStatusUpdateDate().getTime() - (taskSlot.getRecordingDurationMinutes() * 60000));
								((ActFormInstance)context).getGuiHandler().addTimer(new TimesGuiHandler.TimeObject(mainTextState, startTime, MomentConfig.getTimeModeForSetting(context), PreferenceManager.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", "d;h;m;s")));
							} else {
								mainTextState.setText(ActMoment.getCustomString(context, R.string.OVTIME_STARTED));
							}
						} else if (sDate == null && taskSlot.getRecordingDurationMinutes() == 0) {
							mainTextState.setText(ActMoment.getCustomString(context, R.string.OVTIME_STARTED));
						} else {
							// Recorded minutes are used when non-zero, else minutes since the
							// recording start by the controller clock; for example, a start 90
							// minutes ago passes 90 to getDurationString.
							String text = taskSlot.getRecordingDurationMinutes() != 0 ? DateHelpers.getDurationString(taskSlot.getRecordingDurationMinutes(), false, PreferenceManager.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", "")) : DateHelpers.getDurationString((int) ((Controller.get().clock_getCurrentTimeMillis() - taskSlot.getRecordingStartDate().getTime()) / 60000), false, PreferenceManager.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", ""));
							mainTextState.setText(text);
						}
					}
				} else {
					mainTextState.setText(ActMoment.getCustomString(context, R.string.TState_Running_Simple));
				}
				break;

			// History entries are requested newest first by date_valid, so the first entry is the
			// latest state action.
			case 0:
				List<TaskSlotStateHistory> slotHistories = DaoFactory.getInstance().createTaskSlotStateHistoryDao().getByGuids("slot_oid", EntityHelper.entityToList(taskSlot.getId()), null, "date_valid desc");
				if (!EntityHelper.listIsNullOrEmpty(slotHistories)){
					mainImageState.setVisibility(View.GONE);
					TaskSlotStateHistoryAdapter.renderStateAction(slotHistories.get(0), mainTextState, context);
					// The latest history date is appended with " - " only when the date setting is
					// not 0.
					String suffix = infoPlannedDate != 0 ? (" - " + DateHelpers.getDateTimeSimpleFromTime(slotHistories.get(0).getDate_valid(), context)) : "";
					mainTextState.setText(mainTextState.getText() + suffix);
				}else if(taskSlot.getConfirmation_date() != 0) {
					mainImageState.setImageResource(R.drawable.icon_received_white);
					String suffix = infoPlannedDate != 0 ? (": " + DateHelpers.getDateTimeSimpleFromTime(taskSlot.getConfirmation_date(), context)) : "";
					mainTextState.setText(ActMoment.getCustomString(context, R.string.HISTORY_SLOTCONFIRMED) + suffix);
				}else {
					mainImageState.setImageResource(R.drawable.icon_received_white);
					String suffix = infoPlannedDate != 0 ? (": " + DateHelpers.getDateTimeSimpleFromTime(taskSlot.getDeliveredDate() != 0 ? taskSlot.getDeliveredDate() : Controller.get().clock_getCurrentTimeMillis(), context)) : "";
					mainTextState.setText(ActMoment.getCustomString(context, R.string.HISTORY_SLOTRECEIVED) + suffix);
				}
				// In list mode the state row is hidden for status 0 even after its text has been
				// filled.
				if (mode == MODE_LIST) {
					parent.findViewById(R.id.LLTSCurrentStateInfo).setVisibility(View.GONE);
				}
				break;
			// For status 5, the first history entry with state 5 and a non-empty comment is shown
			// in the sub-state row with a comment icon; subStateShown stops the end of this method
			// from hiding that row.
			case 5:
				mainTextState.setText(ActMoment.getCustomString(context, R.string.TState_Canceled) +"!");
				//Add Status Comment
				List<TaskSlotStateHistory> slotHistory = DaoFactory.getInstance().createTaskSlotStateHistoryDao().getByGuids("slot_oid", EntityHelper.entityToList(taskSlot.getId()));
				if(slotHistory != null && slotHistory.size() > 0) {
					for (TaskSlotStateHistory slotStateHistory : slotHistory) {
						if(slotStateHistory.getState() == 5 && slotStateHistory.getStatus_comment() != null && !slotStateHistory.getStatus_comment().equals("")) {
							parent.findViewById(R.id.LLTSSubState).setVisibility(View.VISIBLE);
							parent.findViewById(R.id.LLTSSubState).setBackgroundResource(R.drawable.bg_grey_round);
							parent.findViewById(R.id.TSSubStateText1).setVisibility(View.GONE);
							((TextView)parent.findViewById(R.id.TSSubStateText2)).setText(slotStateHistory.getStatus_comment());
							((TextView)parent.findViewById(R.id.TSSubStateText2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_blue, 0, 0, 0);
							subStateShown = true;
							break;
						}
					}
				}
				break;
			case 3:
				mainTextState.setText(ActMoment.getCustomString(context, R.string.TState_Stopped));
				int settingInfoSlotsStateStopped = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASK_RUNINFO", 1);
				break;
			default:
				break;
			}
		}
			
		// A non-zero resolution is looked up by key and client status in the task description; a
		// match fills the sub-state row and replaces any cancel comment, while no match hides the
		// row.
		if (taskSlot.getResolution() != 0) {
			TaskResolution currentState = taskSlot.getTask().getTaskDescription().getSlotStateActionByKey(taskSlot.getResolution(), taskSlot.getClientStatus());
			if(currentState != null) {
				parent.findViewById(R.id.LLTSSubState).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.LLTSSubState).setBackgroundResource(getBackGroundIdForTaskState(taskSlot.getClientStatus()));
				((TextView)parent.findViewById(R.id.TSSubStateText1)).setText(currentState.getName(context));
				
				List<TaskSlotStateHistory> slotHistory = DaoFactory.getInstance().createTaskSlotStateHistoryDao().getByGuids("slot_oid", EntityHelper.entityToList(taskSlot.getId()));
				// The date of the last entry in the returned history list is shown, except for
				// statuses 2 and 5, where the second text is hidden.
				if(slotHistory != null && slotHistory.size() > 0 && taskSlot.getClientStatus() != 2 && taskSlot.getClientStatus() != 5) {
					TaskSlotStateHistory ts = slotHistory.get(slotHistory.size()-1);
					((TextView)parent.findViewById(R.id.TSSubStateText2)).setText(DateHelpers.getDateTimeSimpleFromTime(ts.getDate_valid(), context));	
				} else {
					parent.findViewById(R.id.TSSubStateText2).setVisibility(View.GONE);
				}
			} else {
				parent.findViewById(R.id.LLTSSubState).setVisibility(View.GONE);
			}
		} else if(!subStateShown) {
			parent.findViewById(R.id.LLTSSubState).setVisibility(View.GONE);	
		}
		
		
	}

	/**
	 * Builds the planned or valid date text from TASK_PLANNEDDATEINFO (0 hides, 1 start only, 2
	 * start and end) and then decides whether an expiry warning is shown.
	 */
	private void drawPlannedDateInfo(LinearLayout parent) {
		if (ignoreTaskPlannedDate) {
			parent.findViewById(R.id.LLTSDateInfo).setVisibility(View.GONE);
			return;
		}
		String text = "";
		int mainImageView = R.drawable.ic_clock_blue_24dp;

		int settingInfoPlannedDate = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASK_PLANNEDDATEINFO", 2);
		// Nothing is shown without a valid-from date, even when a planned start exists.
		if (settingInfoPlannedDate != 0 && taskSlot.getValidFrom() != null) {
			
			parent.findViewById(R.id.LLTSDateInfo).setVisibility(View.VISIBLE);
			((ImageView)parent.findViewById(R.id.TSImage1)).setImageResource(mainImageView);
			
			// Slots without a planned start show a deadline from the valid range; the end is added
			// only when compareDate finds the two dates different.
			if (taskSlot.getPlannedFrom() == null) {
				text = (ActMoment.getCustomString(context, R.string.TERMIN_FRIST) + ": " + DateHelpers.getDateFromTime(taskSlot.getValidFrom().getTime(), 4, context));
				if (DateHelpers.compareDate(taskSlot.getValidFrom(), taskSlot.getValidTo()) != 0) {
					text += " - " + DateHelpers.getDateFromTime(taskSlot.getValidTo().getTime(), 1, context);
				}
				((ImageView)parent.findViewById(R.id.TSImage1)).setImageResource(R.drawable.ic_clock_blue_24dp);
			} else {
				if (useInspectionView) {
					parent.findViewById(R.id.TSImage1).setVisibility(View.GONE);
					DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
					// The duration in minutes is compared with one day in milliseconds: 1440
					// minutes equals 86,400,000 ms and is not multi-day, so only the start date is
					// shown, while 1441 minutes adds the end date.
					boolean multiDay = taskSlot.getDuration() * 60000l > 86400000L;
					text = format.format(taskSlot.getPlannedFrom()) + (multiDay ? " - " + format.format(taskSlot.getPlannedTo()) : "");
				} else {
					// Day tasks show only the start date, whatever the date setting.
					if(taskSlot.isDayTask()) {
						text = taskSlot.getSlotFromDate(context);
					} else {
						
						// When the displayed day equals the planned start day, the date is dropped
						// and only the start time remains.
						if (actDate != null && DateHelpers.compareDate(actDate, taskSlot.getPlannedFrom()) == 0) {
							text = "" + taskSlot.getSlotFromTime();
						} else {
							text = taskSlot.getSlotFromDate(context) + " " + taskSlot.getSlotFromTime();
						}
						
						// Only setting 2 appends the end; the end shows just a time when it falls
						// on the displayed day, when start and end dates match, or for circle
						// slots.
						if (settingInfoPlannedDate == 2) {
							text += " - ";
							if (actDate != null && DateHelpers.compareDate(actDate, taskSlot.getPlannedTo()) == 0) {
								text += taskSlot.getSlotToTime();
							} else if (taskSlot.getSlotFromDate(context).equals(taskSlot.getSlotToDate(context)) || taskSlot.isCircleSlot()) {
								text += taskSlot.getSlotToTime();
							} else {
								text += taskSlot.getSlotToDate(context) + " " + taskSlot.getSlotToTime();
							}
						}
					}
				}
			}
			((TextView)parent.findViewById(R.id.TSText1)).setText(text);
		} else {
			parent.findViewById(R.id.LLTSDateInfo).setVisibility(View.GONE);			
		}
		
		// Warnings apply only to status 0 outside inspection view; an expired slot wins over a
		// start-expired one, and the start-expired warning also needs running mode.
		if (taskSlot.getClientStatus() == 0 && !useInspectionView) {
			if (taskSlot.isExpired() && settingInfoPlannedDate != 0 && !useInspectionView) {
				parent.findViewById(R.id.LLTSAdditionalInfo).setVisibility(View.VISIBLE);
				((ImageView)parent.findViewById(R.id.TSAdditionalImage)).setImageResource(R.drawable.icon_inactive_orange);
				((TextView)parent.findViewById(R.id.TSAdditionalText)).setText(ActMoment.getCustomString(context, R.string.TState_TaskExpired));
				((TextView)parent.findViewById(R.id.TSAdditionalText)).setTextAppearance(context, R.style.myTextViewStyleWarning);
			}else if (isRunningTaskMode && taskSlot.isPlannedStartDateExpired() && settingInfoPlannedDate != 0) {
				parent.findViewById(R.id.LLTSAdditionalInfo).setVisibility(View.VISIBLE);
				((ImageView)parent.findViewById(R.id.TSAdditionalImage)).setImageResource(R.drawable.icon_conflict_orange);
				((TextView)parent.findViewById(R.id.TSAdditionalText)).setText(ActMoment.getCustomString(context, R.string.TState_StartExpired) +"!");
				((TextView)parent.findViewById(R.id.TSAdditionalText)).setTextAppearance(context, R.style.myTextViewStyleWarning);
			} else {
				parent.findViewById(R.id.LLTSAdditionalInfo).setVisibility(View.GONE);	
			}
		} else {
			parent.findViewById(R.id.LLTSAdditionalInfo).setVisibility(View.GONE);
		}
	}

	/**
	 * The task's creation comment takes precedence over the slot's client info; empty strings
	 * count as missing, and when both are missing the row is hidden.
	 */
	private void drawTextInfo(LinearLayout parent) {
		String textToDisplay = "";
		
		if(taskSlot.getTask().getCreation_comment() != null && !taskSlot.getTask().getCreation_comment().equals("")) {
			textToDisplay = taskSlot.getTask().getCreation_comment();
			((TextView)parent.findViewById(R.id.TSClientInfo)).setText(textToDisplay);
			parent.findViewById(R.id.LLTSClientInfo).setVisibility(View.VISIBLE);			
		} else if(taskSlot.getClientInfo() != null && !taskSlot.getClientInfo().equals("")) {
			textToDisplay = taskSlot.getClientInfo();
			((TextView)parent.findViewById(R.id.TSClientInfo)).setText(textToDisplay);
			parent.findViewById(R.id.LLTSClientInfo).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.LLTSClientInfo).setVisibility(View.GONE);
		}
	}

	/**
	 * TASK_SHOW_PROJECTINFO defaults to false; a project id equal to GUID_EMPTY is treated like no
	 * project.
	 */
	private void drawProjectInfo(LinearLayout parent) {
		boolean showProject = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_SHOW_PROJECTINFO", false);
		if (showProject && taskSlot.getTask().getProjectId() != null && !taskSlot.getTask().getProjectId().equals(EntityHelper.GUID_EMPTY)) {
			parent.findViewById(R.id.LLTSProject).setVisibility(View.VISIBLE);
			
			Project project = DaoFactory.getInstance().createProjectDao().getById(taskSlot.getTask().getProjectId());
			if (project != null ) {
				// The row text is the project name, plus " - description" when a description
				// exists.
				String text = project.getName() + ((project.getDecription() != null && !project.getDecription().equals("")) ? " - " + project.getDecription() : "");
				((TextView)parent.findViewById(R.id.TSProjectText)).setText(text);
				if (actionClickListener != null) {
					parent.findViewById(R.id.LLTSProject).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Action 13 is forwarded to the listener; without a listener at draw
							// time the row is not clickable.
							actionClickListener.onTaskActionClicked(13);
						}
					});
				}
			} else {
				parent.findViewById(R.id.LLTSProject).setVisibility(View.GONE);				
			}
		 }else {
			 parent.findViewById(R.id.LLTSProject).setVisibility(View.GONE);	
		}
	 }
	
	/**
	 * Same rendering as drawProjectInfo into the same project row, but gated by
	 * TASK_SHOW_MEATTACHED_RES instead of the project preference.
	 */
	private void drawEmbeddedResInfo(LinearLayout parent) {
		boolean show = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_SHOW_MEATTACHED_RES", false);
		if (show && taskSlot.getTask().getProjectId() != null && !taskSlot.getTask().getProjectId().equals(EntityHelper.GUID_EMPTY)) {
			parent.findViewById(R.id.LLTSProject).setVisibility(View.VISIBLE);
			
			Project project = DaoFactory.getInstance().createProjectDao().getById(taskSlot.getTask().getProjectId());
			if (project != null ) {
				String text = project.getName() + ((project.getDecription() != null && !project.getDecription().equals("")) ? " - " + project.getDecription() : "");
				((TextView)parent.findViewById(R.id.TSProjectText)).setText(text);
				if (actionClickListener != null) {
					parent.findViewById(R.id.LLTSProject).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							actionClickListener.onTaskActionClicked(13);
						}
					});
				}
			} else {
				parent.findViewById(R.id.LLTSProject).setVisibility(View.GONE);				
			}
		 }else {
			 parent.findViewById(R.id.LLTSProject).setVisibility(View.GONE);	
		}
	 }
	
	/**
	 * Draws the cost resource into the existing LLTaskSlotCostRes row (add is false, so nothing is
	 * inflated); slots with creation type 1 never show it.
	 */
	private void drawCostResourceInfo(LinearLayout parent) {
		boolean show = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_SHOW_COSTRESOURCE", false);
		if (show && taskSlot.getCreationType() != 1) {
			Resource costResource = taskSlot.getCost_resource();
			
			if (costResource != null ) {
				parent.findViewById(R.id.LLTaskSlotCostRes).setVisibility(View.VISIBLE);
				ResourceDescription desc = ResourceDataHandler.getInstance().getResourceDescriptionForType(costResource.getResType());
				drawResourceInfo(costResource, desc, (LinearLayout) parent.findViewById(R.id.LLTaskSlotCostRes), false);
			} else {
				parent.findViewById(R.id.LLTaskSlotCostRes).setVisibility(View.GONE);				
			}
		 }else {
			 parent.findViewById(R.id.LLTaskSlotCostRes).setVisibility(View.GONE);	
		}
	 }

	/**
	 * Reads the geo-inspection flag straight from default preferences with a false default, unlike
	 * drawGeoObjectInfo, which goes through MomentApp.getBooleanSetting.
	 */
	private void drawSubTaskInfo(LinearLayout parent) {
		boolean show = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_INSPECTION_TASK_ENABLED", false);
		if (show && taskSlot.getSubTasks() != null && taskSlot.getSubTasks().size() > 0) {
			parent.findViewById(R.id.LLTSSubTask).setVisibility(View.VISIBLE);
			
			//Finished
			int countF = 0;
			int countR = 0;
			// The loop variable hides the taskSlot field, so inside the loop taskSlot is the
			// sub-slot. A finished sub-slot is counted only as finished even when its status is 1.
			for (TaskSlot taskSlot : taskSlot.getSubTasks()) {
				if (taskSlot.isFinished()) {
					countF++;
				} else if(taskSlot.getClientStatus() == 1) {
					countR++;
				}
			}
			parent.findViewById(R.id.LLTSSubTask).setVisibility(View.VISIBLE);
			parent.findViewById(R.id.LLTSSubTaskAll).setBackgroundResource(getBackGroundIdForTaskState(taskSlot.getClientStatus()));
			((TextView)parent.findViewById(R.id.TSSubTaskFinished)).setText(String.valueOf(countF) + " / " + String.valueOf(taskSlot.getSubTasks().size()));
			//Running
			if (countR > 0) {
				parent.findViewById(R.id.LLTSSubRunning).setVisibility(View.VISIBLE);
				((TextView)parent.findViewById(R.id.TSSubTaskRunningText)).setText(String.valueOf(countR));
			}else {
				parent.findViewById(R.id.LLTSSubRunning).setVisibility(View.GONE);
			}
		 }else {
			 parent.findViewById(R.id.LLTSSubTask).setVisibility(View.GONE);	
		}
	 }
	
	/**
	 * In list mode TASK_ADDITIONAL_INFO_LISTVIEW (default true) can hide the row; otherwise counts
	 * of values, bookings, files and comments are shown, and the row stays only if at least one is
	 * non-zero.
	 */
	private void drawTaskRecDataInfo(LinearLayout parent) {
		//LIST VIEW MODE SETTINGS
		if(mode == TaskGuiRenderer.MODE_LIST) {
			boolean display = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_ADDITIONAL_INFO_LISTVIEW", true);
			if (!display) {
				parent.findViewById(R.id.LLTSRecordedValues).setVisibility(View.GONE);
				return;
			}
		}
		parent.findViewById(R.id.LLTSRecordedValues).setVisibility(View.VISIBLE);
		boolean hasData = false;
		int valCount = 0;
		parent.findViewById(R.id.LLTSRecordedValues).setBackgroundResource(getBackGroundIdForTaskState(taskSlot.getClientStatus()));
		// Values are counted over every form instance of the slot, one DAO query per form, and
		// only values with no struct oid are counted.
		List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(taskSlot.getId());
		if(forms != null && forms.size() > 0) {
			for (FormInstance formInstance : forms) {
				List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId(formInstance.getId());
				if(values != null && values.size() > 0) {
					for (Value value : values) {
						if (value.getStruct_oid() == null) {
							valCount ++;
						}
					}
				}
			}
		}
		if (valCount > 0) {
			hasData = true;
			((TextView)parent.findViewById(R.id.TSRecordedValuesText)).setText(String.valueOf(valCount));
			parent.findViewById(R.id.TSRecordedValuesText).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.TSRecordedValuesText).setVisibility(View.GONE);
		}
		
		//BOOKING
		if (isBookingMode) {
			// Project time entries are counted only in booking mode; otherwise their counter is
			// hidden.
			List<ProjectTimeEntry> projectTimeEntries = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(taskSlot.getId());
			if(projectTimeEntries != null && projectTimeEntries.size() > 0) {
				parent.findViewById(R.id.TSRecordedActivity).setVisibility(View.VISIBLE);
				((TextView)parent.findViewById(R.id.TSRecordedActivity)).setText(String.valueOf(projectTimeEntries.size()));
				hasData = true;
			} else {
				parent.findViewById(R.id.TSRecordedActivity).setVisibility(View.GONE);
			}
		} else {
			parent.findViewById(R.id.TSRecordedActivity).setVisibility(View.GONE);
		}
		
		//FILES
		if (taskSlot.getFileCount() > 0) {
			parent.findViewById(R.id.TSRecordedFiles).setVisibility(View.VISIBLE);
			((TextView)parent.findViewById(R.id.TSRecordedFiles)).setText(String.valueOf(taskSlot.getFileCount()));
			hasData = true;
		}else {
			parent.findViewById(R.id.TSRecordedFiles).setVisibility(View.GONE);
		}
		
		//COMMENTS
		if (taskSlot.getTaskComments() != null && taskSlot.getTaskComments().size() > 0) {
			parent.findViewById(R.id.TSRecordedComments).setVisibility(View.VISIBLE);
			((TextView)parent.findViewById(R.id.TSRecordedComments)).setText(String.valueOf(taskSlot.getTaskComments().size()));
			hasData = true;
		}else{
			parent.findViewById(R.id.TSRecordedComments).setVisibility(View.GONE);
		}
		
		// The row was made visible above, and this final check hides it again when every counter
		// is zero.
		if (hasData) {
			parent.findViewById(R.id.LLTSRecordedValues).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.LLTSRecordedValues).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The resource row has four exclusive cases: another resource than the parkey with
	 * TASK_SHOW_MEATTACHED_RES on, creation type 1, a fixed slot with TASK_SHOWFIX on, or hidden.
	 */
	private void drawTaskSubInfo(LinearLayout parent) {
		//RESOURCE INFO
		parent.findViewById(R.id.LLTSResourceInfo).setVisibility(View.VISIBLE);
			// compareTo on the resource id requires getResID to be non-null; a resource the DAO
			// cannot find hides the row.
			if(taskSlot.getResID().compareTo(ResourceDataHandler.getInstance().getParkey()) != 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_SHOW_MEATTACHED_RES", false)) {
				Resource old = DaoFactory.getInstance().createResourceDao().getById(taskSlot.getResID());
				if (old != null) {
					((ImageView)parent.findViewById(R.id.TSResourceInfoImage)).setImageResource(old.getImageResourceForType());
					((TextView)parent.findViewById(R.id.TSResourceInfoText)).setText(old.getName());
				} else {
					parent.findViewById(R.id.LLTSResourceInfo).setVisibility(View.GONE);
				}
			} else if(taskSlot.getCreationType() == 1){
				((ImageView)parent.findViewById(R.id.TSResourceInfoImage)).setImageResource(R.drawable.ic_account_box_blue_24dp);
				((TextView)parent.findViewById(R.id.TSResourceInfoText)).setText(ActMoment.getCustomString(context, R.string.TASK_CLIENT_CREATED));
			}else if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_SHOWFIX", false) && taskSlot.isFix()) {
				((ImageView)parent.findViewById(R.id.TSResourceInfoImage)).setImageResource(R.drawable.ic_checkbox_marked_outline_blue_24dp);
				((TextView)parent.findViewById(R.id.TSResourceInfoText)).setText(ActMoment.getCustomString(context, R.string.TASK_FIXED));
			} else {
				parent.findViewById(R.id.LLTSResourceInfo).setVisibility(View.GONE);
			}
		
		//TYPE
		parent.findViewById(R.id.LLTSTypeAndNumber).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.TSTaskTypeText).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.TSTaskTypeImage).setVisibility(View.GONE);
		
			String text = "";
			String guidText = "";
			// The type text is the task key, plus " - foreign key" only when the foreign key does
			// not parse as a UUID. Example: "ORD-17" gives "key - ORD-17", while a UUID foreign
			// key is left out.
			text = "" + taskSlot.getTask().getTaskDescription().getTaskKey((ActMoment)context);
			String fk = taskSlot.getTask().getForeignKey();
			try {
				UUID.fromString(taskSlot.getTask().getForeignKey());
			} catch (IllegalArgumentException exection) {
				exection.printStackTrace();
				guidText = fk;
			}
			
			if (!TextUtils.isEmpty(guidText)) {
				text += " - " + guidText;
			}
			
			((TextView)parent.findViewById(R.id.TSTaskTypeText)).setText(text);
			
		//Signalfarbe
		if (!TextUtils.isEmpty(taskSlot.getTask().getTaskDescription().getSignal_color())) {
			try {
				parent.findViewById(R.id.LLTaskSlotTypeColor).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.LLTaskSlotTypeColor).setBackgroundColor(Color.parseColor(taskSlot.getTask().getTaskDescription().getSignal_color()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			parent.findViewById(R.id.LLTaskSlotTypeColor).setVisibility(View.GONE);
		}
	}

	/**
	 * Appends to the parent without clearing it, so address and key appear below the header
	 * already drawn.
	 */
	private void drawSimpleMap(LinearLayout parent) {	
		//ADDRESS
		TaskAddress descAddress = taskSlot.getTask().getTaskAddress();
		if (descAddress != null) {
			TextView addressText = new TextView(context);
			addressText.setTextAppearance(context, R.style.myTextViewStyleSmallDark);
			addressText.setText(descAddress.getAddressLine());
			parent.addView(addressText);
		}

		TextView descText = new TextView(context);
		// getTaskKey needs an ActMoment, so the context must be that activity or a subclass.
		descText.setText(taskSlot.getTask().getTaskDescription().getTaskKey((ActMoment)context));
		descText.setTextAppearance(context, R.style.myTextViewStyleMainSmallBold);
		parent.addView(descText);
	}
	
	/**
	 * Uses the taskSlot field, so drawTaskViewForLayout must have run first; the parent is cleared
	 * and then shows description and key on two lines.
	 */
	public void drawSimpleTaskInfo(LinearLayout parent) {
		parent.removeAllViews();
		TextView taskText = new TextView(context);
		taskText.setText(taskSlot.getTask().getTaskDescription().getDescription() + "\n" + taskSlot.getTask().getTaskDescription().getTaskKey((ActMoment)context));
		taskText.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
		parent.addView(taskText);
	}

	/**
	 * Builds a separator row for a slot whose state key is "NOFIXED" or "FINISHED"; any other key
	 * gets no background, icon or text. The icon and label sit on the left, the number on the
	 * right, both vertically centred.
	 */
	public void drawTaskListGroup(LinearLayout parent, TaskSlot slot) {
		
		RelativeLayout realParent = new RelativeLayout(context);
		realParent.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		parent.addView(realParent, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Padding values are in pixels, not dp.
		parent.setPadding(5, 10, 5, 10);
		
		if (slot.getStateKey() != null && slot.getStateKey().equals("NOFIXED")) {
			parent.setBackgroundResource(R.drawable.selector_white);
		} else if (slot.getStateKey() != null && slot.getStateKey().equals("FINISHED")) {
			parent.setBackgroundResource(R.drawable.selector_chosen);
		}

		LinearLayout goup = new LinearLayout(context);
		goup.setOrientation(LinearLayout.HORIZONTAL);
		goup.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		goup.setGravity(Gravity.CENTER_VERTICAL);
		
		if (slot.getStateKey() != null && (slot.getStateKey().equals("NOFIXED") || slot.getStateKey().equals("FINISHED"))) {
			goup.setPadding(0, 5, 0, 5);
		}
		
		ImageView iv = new ImageView(context);
		if (slot.getStateKey() != null && slot.getStateKey().equals("NOFIXED")) {
			iv.setImageResource(R.drawable.ic_format_list_bulleted_white_24dp);
		}else if(slot.getStateKey() != null && slot.getStateKey().equals("FINISHED")) {
			iv.setImageResource(R.drawable.ic_check_circle_white_48dp);
		}
		iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		iv.setPadding(0, 0, 5, 0);
		goup.addView(iv);
		TextView info = new TextView(context);
		
		
		String text = "";
		if (slot.getStateKey() != null && slot.getStateKey().equals("NOFIXED")) {
			text = ActMoment.getCustomString(context, R.string.T_TaskNoFix);	
		} else if (slot.getStateKey() != null && slot.getStateKey().equals("FINISHED")) {
			text = ActMoment.getCustomString(context, R.string.TFilter_Finished);	
		}
		
		info.setText(text);
		info.setTextAppearance(context, (slot.getStateKey() != null && slot.getStateKey().equals("FINISHED")) ? R.style.myTextViewStyle :  R.style.myTextViewStyleDark);
		info.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		goup.addView(info);
		
		RelativeLayout.LayoutParams layoutParamsMain = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsMain.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsMain.addRule(RelativeLayout.CENTER_VERTICAL);
		realParent.addView(goup, layoutParamsMain);
		
		LinearLayout gocount = new LinearLayout(context);
		gocount.setOrientation(LinearLayout.HORIZONTAL);
		gocount.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		gocount.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView count = new TextView(context);
		// The right-hand number is the slot's client status in parentheses; for example, 4 gives
		// "( 4 ) ".
		text = "( " + String.valueOf(slot.getClientStatus()) + " ) ";
		count.setText(text);
		count.setTextAppearance(context, (slot.getStateKey() != null && slot.getStateKey().equals("FINISHED")) ? R.style.myTextViewStyle :  R.style.myTextViewStyleDark);
		count.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		gocount.addView(count);

		RelativeLayout.LayoutParams layoutParamsCount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsCount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsCount.addRule(RelativeLayout.CENTER_VERTICAL);
		realParent.addView(gocount, layoutParamsCount);
	}
	
	/**
	 * Clears the parent and walks the top-level layout elements; "group", "div", "line" and "alt"
	 * are drawn, and any other tag is skipped.
	 */
	private void drawLayout(LinearLayout parent, kXMLElement layoutDef) {
		parent.removeAllViews();
		Vector<kXMLElement> childs = layoutDef.getChildren();
		for(int i = 0; i < childs.size(); i++) {
			kXMLElement row = childs.elementAt(i);
			switch (row.getTagName()) {
			case "group":
				// Repeats every section of the group once per element of the named multiple group,
				// directly into the parent. Example: 3 elements and 2 sections draw 6 lines, with
				// actGroupElement being 0, 1 and 2.
				if (XmlHelper.getBoolProperty(row, "multiple")) {
					isGroupMode = true;
					
					List<ObjectAttribute> list = taskSlot.getTask().getMultipleGroupAttribute(row.getProperty("name"));
					int count = list.size();
					
					actGroupElement = 0;
					for (int cIdx = 0; cIdx < count; cIdx++) {
						for (kXMLElement section : row.getChildren()) {
							drawSingleLine(parent, section.getChildren());
						}
						actGroupElement ++;
					}
					isGroupMode = false;
					actGroupElement = 0;
				} else {
					// A plain group becomes one full-width vertical block headed by its label
					// through the $group$ placeholder, with each section added inside it; if the
					// header element returns null, the whole group is skipped.
					LinearLayout layoutChild = drawSingleElement(row, true);
					if (layoutChild != null) {
						layoutChild.setPadding(3, 3, 3, 3);
						layoutChild.setOrientation(LinearLayout.VERTICAL);
						layoutChild.setGravity(Gravity.LEFT);
						if (row.getProperty("style") != null) {
							// Only BACKCOLOR from the group style is applied to the block; other
							// style keys affect only the header text.
							Map<String, String> style = initElementStyle(row.getProperty("style"));
							if (style != null && style.get("BACKCOLOR") != null) {
								layoutChild.setBackgroundColor(Color.parseColor(style.get("BACKCOLOR")));
							}
						}
						for (kXMLElement section : row.getChildren()) {
							drawSingleLine(layoutChild, section.getChildren());
						}
						parent.addView(layoutChild, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
				break;
			case "div":
				// A divider created with White and 2, given side margins of 5 px; a "color"
				// property replaces the colour through Color.parseColor.
				LinearLayout divider = ViewHelpers.createDividerLayout(context, R.color.White, 2);
				LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				divParams.setMargins(5, 0, 5, 0);
				if (row.getProperty("color") != null) {
					divider.setBackgroundColor(Color.parseColor(row.getProperty("color")));
				}
				
				divider.setLayoutParams(divParams);
				parent.addView(divider);
				break;
			case "line":
				drawSingleLine(parent, row.getChildren());
				break;
			case "alt":
				// A key such as "$body.status$" becomes "status": the text after the first '.'
				// with the trailing '$' removed.
				String key = row.getProperty("conditionKey");
				if (key.startsWith("$body")) {
					key = key.substring(key.indexOf(".")+1);
					if (key.endsWith("$")) {
						key = key.substring(0, key.length() - 1);
					}
				}
				ObjectAttribute attr = taskSlot.getTask().getTaskAttribute(key);
				String selValue = attr.getValue();
				
				// The child whose conditionValue equals the attribute value is drawn; when none
				// matches, the "$default$" child is used.
				kXMLElement newLine = row.get_kXMLNodeByProperty("conditionValue", selValue);
				if (newLine == null) {
					newLine = row.get_kXMLNodeByProperty("conditionValue", "$default$");
				}
				drawSingleLine(parent, newLine.getChildren());
				break;

			default:
				break;
			}
			
		}
	}

	/**
	 * Adds the row to the parent before filling it, so an empty row is kept but set to GONE rather
	 * than removed.
	 */
	private void drawSingleLine(LinearLayout parent, Vector<kXMLElement> children) {
		LinearLayout drawLayout = new LinearLayout(context);
		drawLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		parent.addView(drawLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < children.size(); i++) {
			kXMLElement element = children.elementAt(i);
			// An "alt" element is resolved to its matching or default child in the same way as in
			// drawLayout before drawing.
			if (element.getTagName().equals("alt")) {
				String key = element.getProperty("conditionKey");
				if (key.startsWith("$body")) {
					key = key.substring(key.indexOf(".")+1);
					if (key.endsWith("$")) {
						key = key.substring(0, key.length() - 1);
					}
				}
				ObjectAttribute attr = taskSlot.getTask().getTaskAttribute(key);
				String selValue = attr.getValue();
				
				kXMLElement selected = element.get_kXMLNodeByProperty("conditionValue", selValue);
				if (selected == null) {
					element = element.get_kXMLNodeByProperty("conditionValue", "$default$");
				} else {
					element = selected;
				}
			} 
			LinearLayout child = drawSingleElement(element, false);

			// Elements that fail, or that produce no child views because their value was the
			// no-data text, are left out of the row.
			if (child == null || child.getChildCount() <= 0) {
				continue;
			}
			drawLayout.addView(child);
		}
		
		if (drawLayout.getChildCount() == 0) {
			drawLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one horizontal layout for an element by resolving each text or placeholder part into
	 * label and value views. Any exception returns null, which both callers treat as nothing to
	 * draw.
	 */
	private LinearLayout drawSingleElement(kXMLElement row, boolean isGroup) {
		try {
			LinearLayout retLayout = new LinearLayout(context);
			if(isGroup) {
				retLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				retLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			retLayout.setOrientation(LinearLayout.HORIZONTAL);
			List<String> parsedContent = new ArrayList<>();
			if (isGroup) {
				parsedContent.add("$group$");
			} else {
				// Empty content makes parseContent return null; the loop below then throws, and
				// the catch turns the element into null.
				parsedContent = parseContent(row.getContents().trim());
			}
			
			boolean count = XmlHelper.getBoolProperty(row, "count");
			// desc, attr and address are declared outside the loop, so a later literal part of the
			// same element keeps the previous body attribute's description for label, style and
			// click handling.
			ObjectAttributeDesc desc = null;
			ObjectAttribute attr = null;
			TaskAddress address = null;
			for (String content : parsedContent) {
				
				String value = "";
				String label = "";
				String innerLabel = "";
				int type = -1;
				boolean isAttr = false;
				
				if (content.startsWith("$")) {
					String placeholder = content.substring(1);
					
					if (placeholder.startsWith("body")) {
						//BODY ATTRIBUTE
						String attribute = placeholder.substring(placeholder.indexOf('.')+1);
						String groupAttribute = "";
						String subAttribute = "";
						
						// In group mode the path splits at its first '.': "positions.qty" gives
						// group "positions" and child "qty".
						if (isGroupMode) {
							groupAttribute = attribute.substring(0, attribute.indexOf('.'));
							subAttribute = attribute.substring(attribute.indexOf('.')+1, attribute.length());
						}
						
						if (!count) {
							desc = taskSlot.getTask().getTaskDescription().getTaskAttributeDesc(attribute);
	
							// An unknown attribute aborts the whole element, discarding any parts
							// already built.
							if (desc == null)
								return null;
							
							type = desc.getType();
							label = desc.getLabel((ActMoment)context);
							// for address and resource types the path may point to a sub attribute
							if ((desc.getType() == 9 || desc.getType() == 13) && !attribute.endsWith(desc.getName())) {
								subAttribute = attribute.substring(attribute.indexOf('.')+1, attribute.length());
								attribute = attribute.contains(".") ? attribute.substring(0, attribute.indexOf('.')) : attribute;
							}
							
							if (isGroupMode) {
								attr = taskSlot.getTask().getMultipleGroupAttribute(groupAttribute).get(actGroupElement).getGroupChildAttr(subAttribute);
							} else {
								attr = taskSlot.getTask().getTaskAttribute(attribute);
							}
							
							// A plain value is used only in group mode or when there is no
							// sub-key; sub-key paths start empty and are filled from the parsed
							// address below.
							if (attr != null && attr.getValue(desc.getType(), context) != null && (isGroupMode || subAttribute.equals("") && !isGroupMode)) {
								value = attr.getValue(desc.getType(), context);
							} else {
								value = "";
							}
							
							if (desc.getType() == 9 || desc.getType() == 13) {
								address = attr.parseAddress();
								if (desc.getType() == 13) {
									innerLabel = attr.getValue();
								}
								
								if (address != null) {
									// With no sub-key, the address info text is preferred over the
									// raw attribute value; with a sub-key, the address value for
									// that key is appended and its label replaces the description
									// label.
									if (subAttribute.equals("") || subAttribute.equals(attribute)) {
										if (address.getAddressInfo() != null && !address.getAddressInfo().equals("")) {
											value = address.getAddressInfo();
										} else if (attr.getValue() != null && !attr.getValue().equals("")) {
											value = attr.getValue();
										}
									} else if (!subAttribute.equals("") && !subAttribute.equals(attribute) && address != null) {
										value += address.getValueForKey(subAttribute);
										label = address.getLabelForKey(subAttribute);
									}
									// The word "Österreich" in the value is replaced with "A".
									value = value.contains("\u00d6sterreich") ? value.replace("\u00d6sterreich", "A") : value;
								}
							}
	
							if (desc.getType() == 4) {
								// Type 4 values print "Ja" for "true" in any letter case and
								// "Nein" for anything else, including an empty value.
								value = value.toLowerCase().equals("true") ? "Ja" : "Nein";
							}
						} else {
							//ZAHLEN MIT $COUNT$
							
							value = "" + String.valueOf(taskSlot.getTask().getBody().get_kXMLNode("attributes").get_AllkXMLNodeByProperty("name", attribute).size());
						}
						// Empty values become the no-data text, which later serves as the signal
						// to drop this part.
						if (value == null || (value != null && value.equals("")))
							value = ActMoment.getCustomString(context, R.string.T_TDNoData);
						isAttr = true;
					} else if (placeholder.startsWith("meta")) {
						// Meta placeholders use the text after the dot as the constant key and
						// print that constant's label.
						label = placeholder.substring(placeholder.indexOf('.')+1);
						value = taskSlot.getTask().getTaskDescription().getTaskConstant(label).getLabel((ActMoment)context);
						isAttr = true;
					} else if (placeholder.equals("taskKey")) {
						value = taskSlot.getTask().getTaskDescription().getTaskKey((ActMoment)context);
						isAttr = true;
					} else if (placeholder.equals("fk")) {
						label = "Key";
						value = taskSlot.getTask().getForeignKey();
						isAttr = true;
					} else if (placeholder.equals("filterGroupName")) {
						// The filter placeholders read taskGroup, so they need the group passed to
						// drawTaskViewForLayout.
						value = taskGroup.getId();
						isAttr = true;
					} else if (placeholder.equals("filterCount")) {
						value = String.valueOf(taskGroup.getGroupElements().size());
						isAttr = true;
					} else if (placeholder.equals("filterCountTaskDesc")) {
						// Produces one "countx key " entry per task description in HashMap
						// iteration order, for example "2x A 1x B "; an empty map leaves isAttr
						// false.
						HashMap<String, Integer> counts = taskGroup.getGroupElementsForTaskDescriptions();
						Iterator<String> it = counts.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							value += counts.get(key) + "x " + key + " ";
							isAttr = true;
						}
						
					} else if (placeholder.equals("filterDistance")) {
						value = String.valueOf(taskGroup.getDistance()) + " m";
						isAttr = true;
					} else if (placeholder.startsWith("group")) {
						value = XmlHelper.getStringProperty(row, "label");
						value = TextUtils.isEmpty(value) ? XmlHelper.getStringProperty(row, "name") : value;
						isAttr = true;
					} else if (placeholder.equals("currentDistance")) {
						// -1.0f stands for no position and prints the no-position text. Otherwise
						// the number is cut one digit after the dot: 1234.567 gives "1234.5",
						// followed by " m" for unit 0 or " km" for unit 1.
						if (taskSlot.getCurrentDistance() == -1.0f) {
							value = String.valueOf(ActMoment.getCustomString(context, R.string.T_addressTaskNoPos));
						} else {
							String distance = String.valueOf(taskSlot.getCurrentDistance());
							int index = distance.indexOf('.');
							value = distance.substring(0, index +2);
							switch (taskSlot.getCurrentDistanceUnit()) {
							case 0:
								value += " m";
								break;
							case 1:
								value += " km";
								break;
							default:
								break;
							}
						}
						isAttr = true;
					}
				} else {
					// Literal text between placeholders is used as it is.
					value += content;
				}
	
				boolean showLabel = false;
				
				Map<String, String> style = null;
				// The style is parsed again for each part; SHOWLABEL is honoured in any letter
				// case and only for placeholder parts.
				if (row.getProperty("style") != null) {
					style = initElementStyle(row.getProperty("style"));
					if (style.size() > 0 && isAttr && style.get("SHOWLABEL") != null && style.get("SHOWLABEL").toUpperCase().equals("TRUE")) {
						showLabel = true;
					}
				}
				// The part is drawn only when its value is not the no-data text, and, when labels
				// are on, only if the label is non-empty too; a labelled part with an empty label
				// is dropped.
				if ((showLabel && !label.equals("") && !value.equals(ActMoment.getCustomString(context, R.string.T_TDNoData))) || (!showLabel && !value.equals(ActMoment.getCustomString(context, R.string.T_TDNoData)))) {
					if (desc != null && desc.getType() == 13) {
						retLayout.setOrientation(LinearLayout.VERTICAL);
					}
					
					// Labels need a description; important descriptions get red bold, others use
					// the label style keys through setElementStyle.
					if (showLabel && !label.equals("") && desc != null) {
						TextView labelView = new TextView(context);
						labelView.setLayoutParams(new android.view.ViewGroup.LayoutParams(desc.getType() == 13 ? android.view.ViewGroup.LayoutParams.MATCH_PARENT : android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
						labelView.setText(label + ": ");
						if (desc.isImportant()) {
							labelView.setTextAppearance(context, R.style.myTextViewStyleRedBold);
						} else {
							setElementStyle(labelView, style, 1, true);
						}
						retLayout.addView(labelView);

					}

					// A type-13 part shows the task customer when the description's resource type
					// is 9, else the resource whose GUID is in the attribute key. A found resource
					// is drawn full width and returns at once, so later parts of the element are
					// not drawn.
					if (desc != null &&  desc.getType() == 13) {
						currentRes = null;
						if (desc.getResType() == 9) {
							currentRes = taskSlot.getTask().getCustomer();
						}
						
						if (currentRes == null) {
							UUID resID = ParserHelper.parseGuid(attr.getKey());
							if (!resID.equals(EntityHelper.GUID_EMPTY)) {
								currentRes = DaoFactory.getInstance().createResourceDao().getById(resID);
							}
						}
						if (currentRes != null) {
							retLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							ResourceDescription resDesc = ResourceDataHandler.getInstance().getResourceDescriptionForType(desc.getResType());
							
							// The main address is loaded lazily from the DAO, or taken from the
							// parsed attribute address when the resource has none.
							if (currentRes.getMainAddressOid() != null && currentRes.getMainAddress() == null) {
								currentRes.setMainAddress(DaoFactory.getInstance().createResourceAddressDao().getById(currentRes.getMainAddressOid()));
							}
							if (currentRes.getMainAddress() == null && address != null) {
								currentRes.setMainAddress(address.toResourceAddress());
							}
							drawResourceInfo(currentRes, resDesc, retLayout, true);
							return retLayout;
						}
					}

					TextView retView = new TextView(context);
					retView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					
					String clickData = null;
					// Click data depends on type: 10 and 11 pass the value, 14 passes
					// "label;value" and displays the label, and 9 or 13 pass
					// "value;longitude;latitude" only for a geocoded address with SHOWLINK absent
					// or exactly "True".
					if (checkAllowResourceClick() && type == 11) {
						retView.setCompoundDrawablePadding(10);
						retView.setCompoundDrawablesWithIntrinsicBounds(desc.getIconForType(), 0, 0, 0);
						retView.setPadding(10, 10, 0, 10);
						clickData = value; 
						
					}else if (checkAllowResourceClick() && type == 10) {
						retView.setCompoundDrawablePadding(10);
						retView.setCompoundDrawablesWithIntrinsicBounds(desc.getIconForType(), 0, 0, 0);
						retView.setPadding(10, 10, 0, 10);
						clickData = value;

					}else if (checkAllowResourceClick() && type == 14) {
						retView.setCompoundDrawablePadding(10);
						retView.setCompoundDrawablesWithIntrinsicBounds(desc.getIconForType(), 0, 0, 0);
						retView.setPadding(10, 10, 0, 10);
						clickData = label + ";" + value;
						value = label;
						
					} else if (checkAllowResourceClick() && (type == 9 || type == 13) ) {
						boolean addClickable = true;
						if (style != null && style.get("SHOWLINK") != null && !style.get("SHOWLINK").equals("True")) {
							addClickable = false;
						}
						
						if (addClickable) {
							if (address != null && address.isGeocoded() && !value.equals("")) {
								retView.setCompoundDrawablePadding(10);
								retView.setCompoundDrawablesWithIntrinsicBounds(desc.getIconForType(), 0, 0, 0);
								retView.setPadding(10, 10, 0, 10);
								clickData = value + ";" + address.getLongitude() + ";" + address.getLatitude();
								
							}
						}
						
					} else {
						retView.setPadding(0, 0, 0, 0);
					}
					
					if (desc != null && desc.isImportant()) {
						retView.setTextAppearance(context, R.style.myTextViewStyleRedBold);
					} else {
						setElementStyle(retView, style, type, false);
					}

					// Outside group mode, task state 6 strikes the text through; setPaintFlags
					// replaces all other paint flags of the view.
					if (mode != MODE_GROUP) {
						if (taskSlot.getTask().getTaskState() == 6)
							retView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					}
					
					// Type 14 text is underlined as a whole; other values get the search string
					// highlighted when one is set.
					if (desc != null && desc.getType() == 14) {
						SpannableString spanString = new SpannableString(value);
				        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
				        retView.setText(spanString);
					}else {
						if (currentSearchString != null && !currentSearchString.equals("")) {
							ViewHelpers.setTextViewHighlight(retView, value, currentSearchString);
						} else {
							retView.setText(value);
						}
					}

					// A non-empty inner label, the raw value of a type-13 attribute, is stacked
					// bold above the value view.
					if (!innerLabel.equals("")) {
						LinearLayout inLayout = new LinearLayout(context);
						inLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						inLayout.setOrientation(LinearLayout.VERTICAL);
						
						TextView inlabelView = new TextView(context);
						inlabelView.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
						inlabelView.setText(innerLabel);
						inLayout.addView(inlabelView);
						
						inLayout.addView(retView);
						retLayout.addView(inLayout);
					} else {
						retLayout.addView(retView);
					}

					// The click handler covers the whole element layout, and clickData can be null
					// when the type-specific conditions above were not met.
					if (desc != null && isClickable(desc)) {
						GenericViewHelper.setOnResourceClickHandler(retLayout, desc, clickData, listener, context);
					}
				}
				
			}
			
			return retLayout;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Chooses a text appearance from type and style, then applies TEXTSTYLE, BACKCOLOR and
	 * TEXTCOLOR, and finally the label keys, which are applied last. Labels pass type 1 and so
	 * always take the TEXTSIZE branch.
	 */
	private void setElementStyle(TextView target, Map<String, String> style, int type, boolean isLabel) {
		// For types 11 and 14, SHOWLINK is compared in any letter case, while types 9, 13 and 10
		// below accept only the exact text "True" as a link.
		if (!isLabel && checkAllowResourceClick() && (type == 11 || type == 14)) {
			if (style != null && style.get("SHOWLINK") != null && !style.get("SHOWLINK").toUpperCase().equals("TRUE")) {
				target.setTextAppearance(context, R.style.myTextViewStyleDark);
			} else {
				target.setTextAppearance(context, R.style.myTextViewStylePhone);
			}
			
		} else if (!isLabel && checkAllowResourceClick() && (type == 9 || type == 13)
				&& (style == null || style.get("SHOWLINK") == null || style.get("SHOWLINK").equals("True"))) {
			if (style != null && style.get("TEXTSIZE") != null && style.get("TEXTSIZE").equals("Small")) {
				target.setTextAppearance(context, R.style.myTextViewStyleAddressSmall);
			} else {
				target.setTextAppearance(context, R.style.myTextViewStyleAddress);
			}
		} else if (!isLabel && checkAllowResourceClick() && type == 10
				&& (style == null || style.get("SHOWLINK") == null || style.get("SHOWLINK").equals("True"))) {
			target.setTextAppearance(context, R.style.myTextViewStyleEmail);
		} else {
			// TEXTSIZE accepts "Small", "Normal" or "Big"; any other value leaves the current
			// appearance, and a missing key gives the dark default.
			if (style != null && style.get("TEXTSIZE") != null) {
				if (style.get("TEXTSIZE").equals("Small")) {
					target.setTextAppearance(context, R.style.myTextViewStyleSmallDark);
				} else if (style.get("TEXTSIZE").equals("Normal")) {
					target.setTextAppearance(context, R.style.myTextViewStyleDark);
				} else if (style.get("TEXTSIZE").equals("Big")) {
					target.setTextAppearance(context, R.style.myTextViewStyleLargeDark);
				}
			} else {
				target.setTextAppearance(context, R.style.myTextViewStyleDark);
			}
		}
		
		if (style != null && style.get("TEXTSTYLE") != null) {
			if (style.get("TEXTSTYLE").equals("Bold")) {
				target.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			} else if (style.get("TEXTSTYLE").equals("Cursiv")) {
				if (style.get("TEXTSTYLE").equals("Bold")) {
					target.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
				} else {
					target.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
				}
			} else {
				target.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
		} else {
			target.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		
		// Colour values go through Color.parseColor, and its exception on an invalid value is
		// caught by drawSingleElement, which drops the element.
		if (style != null && style.get("BACKCOLOR") != null) {
				target.setBackgroundColor(Color.parseColor(style.get("BACKCOLOR")));
		}
		
		if (style != null && style.get("TEXTCOLOR") != null) {
			target.setTextColor(Color.parseColor(style.get("TEXTCOLOR")));
	}
		
		if (isLabel && style != null) {
			if (!TextUtils.isEmpty(style.get("LABELCOLOR"))) {
				target.setTextColor(Color.parseColor(style.get("LABELCOLOR")));
			}
			setLabelStyle(target, style.get("LABELSTYLE"));
			setLabelSize(target, style.get("LABELSIZE"));
		}
	}

	/**
	 * "Bold" and "Cursiv" pick bold or italic; any other non-empty value resets to normal, while
	 * an empty value changes nothing.
	 */
	private void setLabelStyle(TextView target, String attribute) {
		if (TextUtils.isEmpty(attribute)) {
			return;
		}
		switch (attribute) {
		case "Bold":
			target.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			break;
		case "Cursiv":
			target.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			break;

		default:
			target.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			break;
		}
	}

	/**
	 * Unknown size names leave the current text appearance unchanged.
	 */
	private void setLabelSize(TextView target, String attribute) {
		if (TextUtils.isEmpty(attribute)) {
			return;
		}
		switch (attribute) {
		case "Small":
			target.setTextAppearance(context, R.style.myTextViewStyleSmallDark);
			break;
		case "Normal":
			target.setTextAppearance(context, R.style.myTextViewStyleDark);
			break;
		case "Big":
			target.setTextAppearance(context, R.style.myTextViewStyleLargeDark);
			break;

		default:
			break;
		}
	}

	/**
	 * The example in the comment below yields ["$Aktion", " Begleitdaten", "$Wartungspunkt"]:
	 * placeholder entries keep the leading '$' and lose the closing one, and literal text keeps
	 * its spaces. A '$' without a closing '$' throws, which drawSingleElement catches.
	 */
	private List<String> parseContent(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		// splits text and $placeholder$ parts, e.g. "$Aktion$ Begleitdaten$Wartungspunkt$"
		List<String> ret = new ArrayList<>();
		String newValue = content;
		while (newValue.length() > 0) {
			if (newValue.startsWith("$")) {
				newValue = newValue.substring(1);
				ret.add("$" + newValue.substring(0, newValue.indexOf('$')));
				newValue = newValue.substring(newValue.indexOf('$')+1);
				
			} else {
				String restValue = "";
				if (newValue.indexOf('$') != -1) {
					restValue = newValue.substring(newValue.indexOf('$'));
					newValue = newValue.substring(0,newValue.indexOf('$'));
				} 
				ret.add(newValue);
				newValue = restValue;
			}
			
		}
		return ret;
	}

	/**
	 * "TEXTSIZE=Small;SHOWLABEL=True" gives {TEXTSIZE=Small, SHOWLABEL=True}; a later duplicate
	 * key overwrites an earlier one, and keys are case-sensitive. An entry without '=' makes
	 * substring throw.
	 */
	private Map<String,String> initElementStyle(String content) {
		Map<String, String> ret = new HashMap<String,String>();
		Vector<String> splitted;
		if(content.indexOf(';') != -1) {
			splitted = StringHelpers.splitString(content, ';');
			for (int i = 0; i < splitted.size(); i++) {
				ret.put(splitted.elementAt(i).substring(0, splitted.elementAt(i).indexOf('=')), splitted.elementAt(i).substring(splitted.elementAt(i).indexOf('=')+1));
			}
		} else {
			ret.put(content.substring(0, content.indexOf('=')), content.substring(content.indexOf('=')+1));
		}
		return ret;
	}

	private void setTaskBackground(View layoutChild) {
		layoutChild.setBackgroundResource(R.drawable.selector_white);
	}

	/**
	 * Detail mode always allows resource clicks; other modes follow TASKLIST_ALLOWRESOURCECLICK,
	 * which defaults to false and is read anew on each call.
	 */
	private boolean checkAllowResourceClick() {
		boolean allowRessourceClick = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKLIST_ALLOWRESOURCECLICK", false);
		return mode == MODE_DETAIL || allowRessourceClick;
		
	}
	
	/**
	 * Only attribute types 9, 10, 11, 13 and 14 get a click handler, and only when resource clicks
	 * are allowed.
	 */
	public boolean isClickable(ObjectAttributeDesc desc) {
		return checkAllowResourceClick() && (desc.getType() == 13 ||
			desc.getType() == 9 ||
			desc.getType() == 10 ||
			desc.getType() == 11 ||
			desc.getType() == 14);
	}
	
	/**
	 * With add set, a new resource layout is inflated, filled and appended to parent; without it,
	 * the resource is rendered straight into parent.
	 */
	public void drawResourceInfo(Resource res, ResourceDescription desc, final LinearLayout parent, boolean add) {
		LinearLayout realParent = parent;
		
		if (add) {
			realParent = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.resource, null);
		}
		ResourceGuiRenderer.renderResourceMainView(res, desc, realParent, context, 0, false);
		
		if(res.hasDetails()) {
			realParent.setBackgroundResource(R.drawable.selector_trans);
			// The tag holds "type;uuid", for example "9;" followed by the resource id, and the
			// click handler splits it at the first ';' to recover both.
			realParent.setTag(String.valueOf(res.getResType()) + ";" + String.valueOf(res.getId()));
			realParent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tagString = String.valueOf(v.getTag());
					UUID resId = UUID.fromString(tagString.substring(tagString.indexOf(';')+1));
					// The resource is first taken from ResourceDataHandler and then from the DAO
					// when that returns null.
					Resource res = ResourceDataHandler.getInstance().getResource(resId);
					if (res == null) {
						res = DaoFactory.getInstance().createResourceDao().getById(resId);
					}
					int typeId =Integer.parseInt(tagString.substring(0, tagString.indexOf(';')));
					ResourceDescription resDesc = ResourceDataHandler.getInstance().getResourceDescriptionForType(typeId);
					ResourceDialogHandler.ResourceDetailsDialog details = ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, resDesc);
					details.show(((ActMoment)context).getSupportFragmentManager(), "resDetails");
				}
			});
		}
		
		
		if (add) {
			parent.addView(realParent);
		}
	}
	
	/**
	 * Clears the parent and shows the task key, then the customer and the cost resource, both
	 * rendered with the description of resource type 9.
	 */
	private void drawClientCreatedTaskInfo(LinearLayout parent) {
		parent.removeAllViews();
		
		TextView taskText = new TextView(context);
		taskText.setText(taskSlot.getTask().getTaskDescription().getTaskKey((ActMoment)context));
		taskText.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
		parent.addView(taskText);
		
		ResourceDescription desc;
		
		currentRes = taskSlot.getTask().getCustomer();
		
		if(currentRes != null) {
			desc = ResourceDataHandler.getInstance().getResourceDescriptionForType(9);
			drawResourceInfo(currentRes, desc, parent, true);
		}
		
		currentRes = taskSlot.getCost_resource();
		if(currentRes != null) {
			desc = ResourceDataHandler.getInstance().getResourceDescriptionForType(9);
			drawResourceInfo(currentRes, desc, parent, true);
		}
	}
	
	/**
	 * Statuses 5, 1 and 2 get their own round backgrounds; every other value, including 0 and 3,
	 * gets buttons_main.
	 */
	public static int getBackGroundIdForTaskState(int status) {
	       switch (status) {
	        case 5: {
	        	return R.drawable.bg_grey_round;
	        }
	        case 1:
	        	return R.drawable.bg_orange_round;
	        case 2:
	        	return R.drawable.bg_greendark_round;
	        default:
	        	  return R.drawable.buttons_main;
	        } 
	  }
	
	/**
	 * White icon for a status; the blue variant below maps the same statuses, and any unlisted
	 * value such as 0 gets the arrow-down icon.
	 */
	public static int getStatusIconForTaskState(int status) {

		switch (status) {
		case 1:
			return R.drawable.ic_play_circle_white_24dp;

		case 2:
			return R.drawable.ic_check_circle_white_24dp;

		case 3:
			return R.drawable.ic_pause_circle_white_24dp;
		case 5:	
			return R.drawable.ic_close_circle_white_24dp;
		}
		return R.drawable.ic_arrow_down_bold_circle_white_24dp;
		
	}
	
	public static int getStatusIconForTaskStateBlue(int status) {

		switch (status) {
		case 1:
			return R.drawable.ic_play_circle_blue_24dp;

		case 2:
			return R.drawable.ic_check_circle_blue_24dp;

		case 3:
			return R.drawable.ic_pause_circle_blue_24dp;
		case 5:	
			return R.drawable.ic_close_circle_blue_24dp;
		}
		return R.drawable.ic_arrow_down_bold_circle_blue_24dp;
		
	}
	
	/**
	 * Returns a string resource id rather than text; statuses other than 1, 2, 3 and 5 map to
	 * TASKSLOT_ACTIVE_SHORT.
	 */
	public static int getStatusTextForTaskState(int status) {

		switch (status) {
		case 1:
			return R.string.TState_Running_Simple;

		case 2:
			return R.string.TASKSLOT_FINISHED_SHORT;

		case 3:
			return R.string.TState_Stopped;
		case 5:	
			return R.string.TState_Canceled;
		}
		return R.string.TASKSLOT_ACTIVE_SHORT;
		
	}
}
