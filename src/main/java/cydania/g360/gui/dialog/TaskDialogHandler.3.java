package cydania.g360.gui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.listAdapters.FormsEditListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.util.List;

public class TaskDialogHandler {

	public interface ITaskRecordedFormClickListener {
		public void onTaskRecordedFormClick(FormInfo info);
	}

	public static class TaskRecordedFormsDialog extends MomentDialogFragment {
		
		private List<FormInfo> formInfo;

		private ITaskRecordedFormClickListener listener;
		private FormInfo actInfo;
		private View currentView;

		/**
		 * Receives the answer to the report request started from the quick action bar. Code 28 is
		 * handled as success and code 29 as failure, and any other code is ignored. Both handled
		 * codes hide the wait dialog first.
		 */
		private Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 28) {
						((ActMoment) getActivity()).hideWaitDialog();
						((ActMoment) getActivity()).handleReportRequest(msg.getData(), 2, currentView);
						Toast.makeText(getActivity(), getCustomString(R.string.REPORT_REQUEST_OK), Toast.LENGTH_SHORT).show();
					} else if(msg.what == 29) {
						((ActMoment) getActivity()).hideWaitDialog();
						Toast.makeText(getActivity(), getCustomString(R.string.REPORT_REQUEST_NOK), Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					Logger.warning("Error on processing report data", e);
				}
			}
		};


		/**
		 * The listener is stored only in a field. The form list must also be set through
		 * setFormInfo before the view is created.
		 */
		public static TaskRecordedFormsDialog newInstance(ITaskRecordedFormClickListener listener) {
			TaskRecordedFormsDialog dialog = new TaskRecordedFormsDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setFormInfo(List<FormInfo> formInfo) {
			this.formInfo = formInfo;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.RECORDEDFORMS), R.drawable.ic_information_white_48dp);

			ListView lvFormList = new ListView(getActivity());
			lvFormList.setAdapter(new FormsEditListAdapter(getActivity(), this.formInfo, 2));
			lvFormList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
					// The preference defaults to true. While it is on, a tap keeps the form and
					// the row view and offers report options. Otherwise the form is opened at once
					// and the dialog closes.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("FORM_ALLOW_REPORT", true)) {
						actInfo = formInfo.get(pos);
						currentView = v;
						showReportOptions();
					} else {
						TaskRecordedFormsDialog.this.listener.onTaskRecordedFormClick((formInfo.get(pos)));
						TaskRecordedFormsDialog.this.dismiss();
					}
				}
			});
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskRecordedFormsDialog.this.dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, lvFormList, !getShowsDialog());
		}
		
		private void showReportOptions() {
			QuickActionBar bar = new QuickActionBar(getActivity());
			bar.setViewMode(3);
			// The first action depends on whether this PDF is already on external storage. If it
			// exists, "id:report" opens it; if not, "id:reqreport" asks the server for it.
			String reportFileName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/" + FileDataHandler.getPrefixForReportType(2)
					+ String.valueOf(actInfo.getFormInstance().getId()) + ".pdf";
			File reportFile = new File(reportFileName);
			QuickAction action = new QuickAction(getActivity(), reportFile.exists() ? "id:report" : "id:reqreport", reportFile.exists() ? R.drawable.ic_clipboard_text_blue_48dp
					: R.drawable.ic_upload_blue_48dp, getCustomString(reportFile.exists() ? R.string.REPORT_OPTIONS : R.string.MENU_REPORT_REQUEST));
			action.setShowSeperator(false);
			bar.addQuickAction(action);
			action = new QuickAction(getActivity(), "id:hasrec", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.T_RecordedData));
			action.setShowSeperator(true);
			bar.addQuickAction(action);
			action = new QuickAction(getActivity(), "id:back", R.drawable.ic_arrow_left_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back));
			action.setShowSeperator(false);
			bar.addQuickAction(action);
			bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					// These ids must match the ones assigned above. "id:back" has no branch, so
					// choosing it triggers nothing here.
					String id = widget.getQuickAction(position).getId();
					if (id.equals("id:hasrec")) {
						TaskRecordedFormsDialog.this.listener.onTaskRecordedFormClick(actInfo);
						TaskRecordedFormsDialog.this.dismiss();
					} else if (id.equals("id:report")) {
						Bundle b = new Bundle();
						// The existing report is addressed by the form instance id under
						// "SINGLEGUID".
						b.putSerializable("SINGLEGUID", actInfo.getFormInstance().getId());
						((ActMoment) getActivity()).handleReportRequest(b, 2, currentView);
					} else if (id.equals("id:reqreport")) {
						((ActMoment) getActivity()).doMomentWebServiceRequest(messageHandler, 11, actInfo.getFormInstance().getId(), true);
					}
				}
			});
			// The bar is anchored at the tapped row, and that same view is reused when the server
			// reply arrives.
			bar.show(currentView);
		}

	}

	public static class TaskReactivateCheckDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		public static TaskReactivateCheckDialog newInstance() {
			return new TaskReactivateCheckDialog();
		}

		/**
		 * Must be called before the dialog is shown, because onCreateView reads the slot right
		 * away.
		 */
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), actSlot.getStringForState(getActivity(), 7) + "?", R.drawable.ic_alert_white_48dp);
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.T_OK), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskReactivateCheckDialog.this.dismiss();
					// Only an ActTaskManager host gets the action. In any other activity,
					// confirming just closes the dialog.
					if (getActivity() instanceof ActTaskManager) {
						((ActTaskManager) getActivity()).handleTaskSlotAction(7, 0, null);
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskReactivateCheckDialog.this.dismiss();					
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, null, !getShowsDialog());
		}

	}

	public static class TaskPreparationTimeExceededDialog extends MomentDialogFragment {
		
		private TaskSlot nextSlot;

		public static TaskPreparationTimeExceededDialog newInstance() {
			TaskPreparationTimeExceededDialog dialog = new TaskPreparationTimeExceededDialog();
			// Not cancelable, so the user has to pick one of the two buttons. onDismiss runs after
			// either one.
			dialog.setCancelable(false);
			return dialog;
		}
		
		/**
		 * Must be set before showing, because both the view and onDismiss read the next slot.
		 */
		public void setNextTask(TaskSlot nextSlot) {
			this.nextSlot = nextSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVTIME_TIMERECORDING) + " " + getCustomString(R.string.OVTIME_NOTSTARTED),
					R.drawable.ic_alert_white_48dp);
			
			LinearLayout myLayout = new LinearLayout(getActivity());
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			myLayout.setGravity(Gravity.LEFT);
			myLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout nextEntry = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TASK_PLANNED_NEXT) + ": " + DateHelpers.getDaytimeFromTime(nextSlot.getPlannedFrom().getTime(), 5),
					null, R.drawable.ic_clipboard_text_blue_48dp);
			nextEntry.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(nextEntry);
			LinearLayout startEntry = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.STARTTIMERECORDING), null, R.drawable.ic_timetable_blue_48dp);
			startEntry.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(startEntry);
			
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Start), R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaskPreparationTimeExceededDialog.this.dismiss();
					// The module flag defaults to false. Only when it is set does the resource
					// state get updated before time recording opens.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MODULE_TIME4TEAMS_ACTIVE", false)) {
						// set the task state as current status
						ResourceDataHandler.getInstance().setCurrentResourceStateInfo(ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey()));
					}
					((ActMoment) getActivity()).showTimeRecordingDialog();					
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Back is recorded in the entity history as an ignored preparation time, with
					// the resource parkey in both key positions. The entry is saved before the
					// dialog closes.
					EntityHistoryEntry entry = new EntityHistoryEntry(ResourceDataHandler.getInstance().getParkey(), EntityHistoryEntry.TYPE_TIMERECORDING,
							EntityHistoryEntry.TIME_RECORDING_PREPARETIME_IGNORED, null, ResourceDataHandler.getInstance().getParkey(), null);
					DaoFactory.getInstance().createEntityHistoryDao().save(entry);
					TaskPreparationTimeExceededDialog.this.dismiss();
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, myLayout, !getShowsDialog());
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Marks the next slot's UI request as done, with true, whichever button closed the
			// dialog.
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(true, nextSlot.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDismiss(dialog);
		}

	}
	

	// Informs the user that the planned duration of the task has been exceeded.
	// A checkbox tells whether to ask again once the next task is reached.
	public static class TaskPlannedDurExceededDialog extends MomentDialogFragment {

		/**
		 * Mirrors the checkbox. It is reset to true each time the view is built and is passed on
		 * when the dialog is dismissed.
		 */
		private boolean reminder;
		private TaskSlot actSlot;

		public static TaskPlannedDurExceededDialog newInstance() {
			TaskPlannedDurExceededDialog dialog = new TaskPlannedDurExceededDialog();
			dialog.setCancelable(false);
			return dialog;
		}

		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TASK_PLANNED_EXCEEDED), R.drawable.ic_clipboard_text_white_48dp);
			LinearLayout myLayout = new LinearLayout(getActivity());
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			myLayout.setGravity(Gravity.LEFT);
			myLayout.setOrientation(LinearLayout.VERTICAL);

			// The cast binds to the millisecond difference before the division, so the whole
			// minutes come from an int. For example, a 90-minute plan gives 5,400,000 ms, which
			// becomes 90.
			int plannedDurMin = (int) (actSlot.getPlannedTo().getTime() - actSlot.getPlannedFrom().getTime())/(1000*60);
			// Here the millisecond span is divided as a long before the cast. For example,
			// 2,700,000 ms since the recording started shows as 45 minutes.
			int actDurMin = (int) ((Controller.get().clock_getCurrentTimeMillis() - actSlot.getRecordingStartDate().getTime())/(1000L*60));
			// planned time
			LinearLayout exxtraLabel = ViewHelpers.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.FILL_PARENT, getCustomString(R.string.TERMIN_DURATION), R.style.myTextViewStyleDark,
						DateHelpers.getDurationString(plannedDurMin, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_timetable_blue_48dp, -1);
			exxtraLabel.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(exxtraLabel);
			myLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
			// time spent
			exxtraLabel = ViewHelpers.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.FILL_PARENT, getCustomString(R.string.TASKTIMERECORDED), R.style.myTextViewStyleWarning,
						DateHelpers.getDurationString(actDurMin, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_48dp, -1);
			exxtraLabel.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(exxtraLabel);
			// reminder checkbox
			myLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
			LinearLayout remindLayout = (LinearLayout) inflater.inflate(R.layout.editcheckbox, null);
			((TextView) remindLayout.findViewById(R.id.editCheckText)).setText(getCustomString(R.string.TASK_PLANNED_REMINDER));
			((CheckBox) remindLayout.findViewById(R.id.editCheckBox)).setChecked(true);
			// Set directly because the change listener is attached only after the box is checked,
			// so it does not fire for the initial state.
			reminder = true;
			((CheckBox) remindLayout.findViewById(R.id.editCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					reminder = isChecked;					
				}
			});
			myLayout.addView(remindLayout);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_TaskGoTo), R.drawable.ic_arrow_right_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back),
							R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaskPlannedDurExceededDialog.this.dismiss();
					((MomentApp) getActivity().getApplication()).setActDate(actSlot.getPlannedFrom());
					((MomentApp) getActivity().getApplication()).showTaskList(getActivity());
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskPlannedDurExceededDialog.this.dismiss();
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, myLayout, !getShowsDialog());
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(reminder, actSlot.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDismiss(dialog);
		}
	}

}
