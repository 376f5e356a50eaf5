package cydania.g360.gui.dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.listAdapters.TaskCommentAdapter;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TaskDialogHandler {
	
	public interface TaskActionClickListener {

		public void onTaskActionClicked(int actionId);
	}

	public interface IOnTaskFormDescPickedListener {

		public void onTaskShowFormForDesc(FormDescription formDescription);
	}

	public interface IOnTaskCommentsListener {

		public void onNewTaskComment();
	}
	
	public static class TaskDetailsDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		private TaskGuiRenderer handler;
		private boolean showActions;
		private boolean isInMapDialog;
		private TaskActionClickListener listener;
		private boolean noHeader;
		
		public static TaskDetailsDialog newInstance() {
			
			TaskDetailsDialog dialog = new TaskDetailsDialog();
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		public void setGuiHandler(TaskGuiRenderer handler) {
			this.handler = handler;
		}
		
		public void setShowActions(boolean showActions){
			this.showActions = showActions;
		}
		
		public void setInMapDialog(boolean isInMapDialog){
			this.isInMapDialog = isInMapDialog;
		}
		
		public void setNoHeader(boolean noHeader){
			this.noHeader = noHeader;
		}
		public void setListener(TaskActionClickListener listener){
			this.listener = listener;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), getCustomString(R.string.DH_TaskDetails), R.drawable.ic_clipboard_text_white_48dp);
			
			if(this.noHeader)
				header.setVisibility(View.GONE);
				
			ScrollView sv = new ScrollView(this.getActivity());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));			
			LayoutInflater vi = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching so it can be added to the scroll view below.
            LinearLayout content = (LinearLayout) vi.inflate(R.layout.task_element, container, false);
            if(showActions){
            	showActionsForTask(content);
            }
            // The listener goes to the renderer before drawing so that actions rendered inside the
            // task view report to the same listener.
            if(listener!= null){
            	handler.setActionClickListener(listener);
            }
            // A failure while rendering is only printed, so the dialog still opens with any action
            // entries and an otherwise empty body.
            try {
            	handler.drawTaskViewForLayout(actSlot.getTask().getTaskDescription().getTaskDetailsLayout(null), 
            								  content, 
            							 	  actSlot, 
            							 	  null, 
            							 	  false, 
            							 	  1, 
            							 	  false, 
            								  new Date(Controller.get().clock_getCurrentTimeMillis()));
            	
            } catch (Exception e){
            	e.printStackTrace();
            }
            
            content.setScrollContainer(true);
            sv.addView(content);
            
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { dismiss(); }});
			
			View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, sv, !this.getShowsDialog());
			return dlg;
		}
		
		// adds the action entries for the slot's client status above the task details
		private void showActionsForTask(LinearLayout content) {
			// offset counts the entries inserted so far, so each new entry goes below the previous
			// one but above the inflated task details, and the divider lands right after the last
			// entry.
			int offset = 0;
			// The map entry appears only when this dialog is not already shown from a map and the
			// task has a project id or the slot is geocoded.
			if (!isInMapDialog && (actSlot.getTask().getProjectId() != null || actSlot.isGeocoded())) {
				View llMap = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_AddShowOnMap), null, R.drawable.ic_map_blue_36dp);
				llMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Every entry reports a fixed action id to listener without a null check,
						// so a listener must be set whenever showActions is true.
						listener.onTaskActionClicked(11);
						dismiss();
					}
				});
				content.addView(llMap,offset);
				offset++;
			}
			
			// Client status selects the workflow entries: 0 offers start, 1 offers record data and
			// finish, 2 offers recorded values only when some exist, and any other status adds
			// none.
			if (actSlot.getClientStatus() == 0) {
				View llStart = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskStart), null, R.drawable.ic_play_circle_blue_36dp);
				llStart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Unlike the other entries, start dismisses before reporting its action.
						dismiss();
						listener.onTaskActionClicked(1);
					}
				});
				content.addView(llStart,offset);
				offset++;
			} else if (actSlot.getClientStatus() == 1) {
				View llReportData = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.T_RecordData), null, R.drawable.ic_clipboard_text_blue_36dp);
				llReportData.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						listener.onTaskActionClicked(8);
						dismiss();

					}
				});
				content.addView(llReportData,offset);
				offset++;
				
				View llFinish = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskFinish), null, R.drawable.ic_check_circle_blue_36dp);
				llFinish.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onTaskActionClicked(2);
						dismiss();
					}
				});
				content.addView(llFinish,offset);
				offset++;
			} else if (actSlot.getClientStatus() == 2) {
				if (TaskDataHandler.hasRecordedValuesForTask(getActivity(), actSlot)) {
					View llShowData = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.RECORDEDVALUES), null, R.drawable.ic_clipboard_text_blue_36dp);
					llShowData.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onTaskActionClicked(12);
							dismiss();
						}
					});
					content.addView(llShowData,offset);
					offset++;
				}
			}
			
			// A missing TASK_HASFILES preference counts as true, so attachments are listed unless
			// the preference is explicitly switched off.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_HASFILES", true)) {
				if (actSlot.hasServerFiles()) {

					View llLocate = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.attached_docs), null, R.drawable.ic_attachment_blue_36dp);
					llLocate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onTaskActionClicked(15);
							dismiss();
						}
					});
					content.addView(llLocate,offset);
					offset++;
				}
			}
				
			// The divider is added even when no entry was added, in which case it sits at the top
			// of the content.
			content.addView(ViewHelpers.createDividerLayout(getActivity(), 2),offset);
		}
	}
	
	public static class TaskDeleteCheckDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		public static TaskDeleteCheckDialog newInstance() {
			
			TaskDeleteCheckDialog dialog = new TaskDeleteCheckDialog();
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// The title is the slot's text for state 10 with a question mark, matching the action
			// id 10 sent on confirm.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), actSlot.getStringForState(this.getActivity(), 10) + "?", R.drawable.ic_alert_white_48dp);
			
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Clear), R.drawable.ic_close_circle_white_48dp, this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextColor(this.getResources().getColor(R.color.White));
			
			
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					// The cast requires this dialog to be hosted by ActTaskManager, otherwise
					// confirming throws a ClassCastException.
					dismiss(); 
					((ActTaskManager)getActivity()).handleTaskSlotAction(10, 0, null);
				}
			});		
			
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					dismiss();
				}
			});
			
			final View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, null, !this.getShowsDialog());
			return dlg;
		}
		
	}
	
	public static class TaskCommentsDialog extends MomentDialogFragment implements PickerDialogHandler.OnTextPickedListener {
		
		private TaskSlot actSlot;
		private IOnTaskCommentsListener listener;
		private TaskCommentAdapter commentAdapter;

		public static TaskCommentsDialog newInstance(IOnTaskCommentsListener listener) {
			
			TaskCommentsDialog dialog = new TaskCommentsDialog();
			dialog.listener = listener;
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), this.getCustomString(R.string.TCOMMENT), R.drawable.ic_message_text_white_48dp);
			LinearLayout commentLayout = new LinearLayout(getActivity());
			commentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			commentLayout.setGravity(Gravity.CENTER);
			commentLayout.setBackgroundResource(R.color.White);
			commentLayout.setOrientation(LinearLayout.VERTICAL);
			
			List<TaskComment> comments = actSlot.getTaskComments();
			// The list view only gets an adapter when its items are valid, and it stays empty
			// otherwise.
			commentAdapter = new TaskCommentAdapter(getActivity(), R.layout.task_comment_item, comments);
			ListView lv = new ListView(getActivity());
			if(commentAdapter.itemsValid()){
				lv.setAdapter(commentAdapter);
			}
			commentLayout.addView(lv);
			
			View defaultLayout = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.TCOMMENT_NO), R.drawable.bg_white, R.drawable.ic_alert_blue_24dp,false);
			// The id lets onTextPicked find and hide this placeholder once the first comment is
			// added.
			defaultLayout.setId(R.id.LLDefault);
			commentLayout.addView(defaultLayout);
			// The placeholder stays visible for a null or empty comment list.
			if(comments !=null && comments.size()>0){
				defaultLayout.setVisibility(View.GONE);
			}
			
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.TCOMMENT_NEW), R.drawable.ic_play_circle_white_48dp, this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextColor(this.getResources().getColor(R.color.White));
						
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					// This dialog is passed as the text listener, so the entered text comes back
					// through onTextPicked.
					PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(TaskCommentsDialog.this);
					dialog.setHeaderText(TaskCommentsDialog.this.getCustomString(R.string.TCOMMENT_NEW));
					dialog.show(getFragmentManager(), "defaultitem_text");
				}
			});		
			
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					dismiss();
				}
			});
			
			final View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, commentLayout, !this.getShowsDialog());
			return dlg;
		}

		@Override
		public void onTextPicked(String input) {
			
			// Empty or null input is ignored, as is a result arriving after this dialog's view is
			// gone, since getView() is needed below.
			if (!TextUtils.isEmpty(input) && getView() != null) {
				
					// The author is written as surname, comma, forename; creation time comes from
					// the Controller clock rather than the device clock.
					TaskComment comment = new TaskComment(UUID.randomUUID(),
														  ResourceDataHandler.getInstance().getParkey(),
														  Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(), 
														  input, 
														  Controller.get().clock_getCurrentTimeMillis(),
														  0L);
					comment.setSlot_oid(actSlot.getId());
					comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
					
					// The comment is saved before it is added to the slot and before the sync is
					// requested, so the sync can pick it up.
					DaoFactory.getInstance().createTaskCommentDao().save(comment);
					actSlot.addTaskComment(comment);
					
					((MomentApp)getActivity().getApplication()).doSync();
					// Refreshes the list after the comment was added to the slot's comments.
					commentAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getCustomString(R.string.TCOMMENT_SENDOK), Toast.LENGTH_SHORT).show();
					
					// hide message
					View v = getView().findViewById(R.id.LLDefault);
					if(v!=null){
						v.setVisibility(View.GONE);
					}
					// The listener is optional here, unlike in the forms dialog.
					if (listener != null) {
						listener.onNewTaskComment();
					}
			}
		}
		
	}

	/**
	 * Lists the given forms and reports the description picked by the user.
	 */
	public static class TaskAvailableFormsDialog extends MomentDialogFragment {
		
		private List<FormInfo> forms;
		private TaskSlot actSlot;
		private IOnTaskFormDescPickedListener listener;
		private ArrayList<FormDescription> fd;

		public static TaskAvailableFormsDialog newInstance(IOnTaskFormDescPickedListener listener) {
			
			TaskAvailableFormsDialog dialog = new TaskAvailableFormsDialog();
			dialog.listener = listener;
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot slot) {
			this.actSlot = slot;
		}
		
		public void setForms(List<FormInfo> forms) {
			this.forms = forms;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), this.getCustomString(R.string.OVFORMS), R.drawable.ic_clipboard_text_white_48dp);
			this.fd = new ArrayList<FormDescription>();
			// setForms must be called before the view is created, since a null list throws here;
			// fd keeps the order of forms so a list position indexes both.
			for(FormInfo formInfo : forms) {
				this.fd.add(formInfo.getFormDescription());				
			}						
			
            final ListView plv = new ListView(this.getActivity());
            final FormsNewListAdapter adapter = new FormsNewListAdapter(this.getActivity(), fd);
            adapter.setSimpleMode(true);
            adapter.setForms(forms);

            plv.setAdapter(adapter);
            plv.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Dismisses first, then hands the picked description to the listener.
					dismiss();
					listener.onTaskShowFormForDesc(fd.get(position));
				}
            });
            
            LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
           
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { dismiss(); }});						
			View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, plv, !this.getShowsDialog());
			return dlg;
			
		}
		
	}
}
