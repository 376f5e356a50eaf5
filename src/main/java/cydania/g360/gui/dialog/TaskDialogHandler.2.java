package cydania.g360.gui.dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.Signature;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Holds the report dialog and the reset confirmation dialog for task slots, plus the callback
 * interfaces they use.
 */
public class TaskDialogHandler {

	public interface OnTaskSlotReportFinishedListener {
		/**
		 * The signature is null when the user confirmed finishing without one.
		 */
		void onTaskSlotReportFinished(Bitmap signature, TaskSlot slot);
	}
	public interface OnTaskSlotFinishWithoutSignatureListener {
		void onTaskSlotFinishWithoutSignature();
	}
	public interface ITaskRecordedFormClickListener {
		void onTaskRecordedFormClick(FormInfo formInfo);
	}

	/**
	 * Modal to ask user to define report for task. This may include a signature or form values.
	 */
	public static class TaskSlotReportDialog extends MomentDialogFragment implements
			PickerDialogHandler.OnSignaturePickedListener, OnTaskSlotFinishWithoutSignatureListener, ITaskRecordedFormClickListener {

		private TaskSlot slot;
		private Bitmap signature;

		private ArrayList<FormInfo> formData;
		private int countValues;
		private ProjectTimeHandler projectTimeHandler;

		private OnTaskSlotReportFinishedListener listener;

		/**
		 * The slot and listener are set straight on the fields. Call initReportData before the
		 * dialog is shown, because onCreateView only reads the data it prepares.
		 */
		public static TaskSlotReportDialog newInstance(TaskSlot slot, OnTaskSlotReportFinishedListener listener) {
			TaskSlotReportDialog dialog = new TaskSlotReportDialog();
			dialog.slot = slot;
			dialog.listener = listener;
			return dialog;
		}

		/**
		 * Fills formData, countValues and projectTimeHandler for onCreateView. formData stays null
		 * when the task has no recorded values, and onCreateView then leaves out the recorded-data
		 * row.
		 */
		public void initReportData(ActMoment instance) {

			if (TaskDataHandler.hasRecordedValuesForTask(instance, slot)) {
				formData = new ArrayList<>();
				List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(slot.getId());
				// A single form goes through initFormInfo, which also applies the add-files
				// preference. Several forms are assembled by hand with their values and history,
				// newest history first.
				if (forms != null && forms.size() == 1) {
					FormDescription formDescription = FormDataHandler.getInstance().getFormDescriptionAndInit(instance, forms.get(0).getFd_oid());
					FormInfo info = FormDataHandler.initFormInfo(forms.get(0), formDescription,
							PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("VALUE_ALLOW_ADDFILES", false));
					formData.add(info);
					countValues = info.countTopLevelValues();
				} else if (forms != null){
					countValues = 0;
					for (FormInstance form : forms) {
						FormInfo info = new FormInfo();
						info.setFormInstance(form);
						info.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(form.getId()));
						info.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids(
								"entityGuid", EntityHelper.entityToList((UUID) form.getId()), "", "timeStamp desc"));
						info.setFormDescription(FormDataHandler.getInstance().getFormDescriptionAndInit(instance, form.getFd_oid()));
						// The count shown is the total of top-level values over all forms. For
						// example, forms with 3 and 2 values show 5.
						countValues += info.countTopLevelValues();
						formData.add(info);
					}
				}
			}
			// Activities appear only when slot recording is enabled and the slot actually has
			// activities. Otherwise projectTimeHandler stays null and the activities row is
			// skipped.
			if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PROJECTTIME_TASKSLOTRECORDING", false) &&
					TaskDataHandler.hasRecordedActivitiesForTask(slot)) {
				projectTimeHandler = new ProjectTimeHandler(null, 2, instance);
				// Activities are limited to the task description only when
				// PROJECTTIME_TASKSLOTACTIVITIES is set. Otherwise null is passed.
				projectTimeHandler.initData(
						PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PROJECTTIME_TASKSLOTACTIVITIES", false) ?
								slot.getTask().getTaskDescriptionId() : null);
				projectTimeHandler.setActSlot(slot.getId());
				projectTimeHandler.setProjectTimeEntries(
						DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(slot.getId()));
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					getCustomString(R.string.T_DataTrackingSummery), R.drawable.ic_clipboard_text_white_48dp);

			ScrollView scrollview = new ScrollView(getActivity());
			scrollview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout mainLayout = new LinearLayout(getActivity());
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setPadding(5, 5, 5, 5);

			// If rendering fails, the task part is left out but the dialog still shows the data,
			// activity and signature rows.
			try {
				TaskGuiRenderer renderer = new TaskGuiRenderer(getActivity(), (ActMoment) getActivity(), getActivity().getLayoutInflater());
				kXMLElement reportLayout = slot.getTask().getTaskDescription().getTaskReportLayout();
				LinearLayout taskLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_element, container, false);
				// The report layout is used when the description defines one. Otherwise the normal
				// task layout is used.
				renderer.drawTaskViewForLayout(reportLayout != null ? reportLayout : slot.getTask().getTaskDescription().getTaskLayout(), taskLayout,
						slot, null, true, 1, false, new Date(Controller.get().clock_getCurrentTimeMillis()));
				mainLayout.addView(taskLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mainLayout.setScrollContainer(true);

			// show recorded data field, if we have data to show
			if (formData != null && formData.size() > 0) {
				LinearLayout dataLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.bg_white, getCustomString(R.string.T_RecordedData), R.style.myTextViewStyleDarkBold, null, R.style.myTextViewStyleSmallDarkBold, R.drawable.ic_file_document_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

				dataLayout.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);

				// The form count is shown only when there are several forms. With one form, the
				// icon and text are hidden.
				if (formData.size() > 1) {
					((ImageView) dataLayout.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_format_list_bulleted_blue_24dp);
					((TextView) dataLayout.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(formData.size()));
				} else {
					dataLayout.findViewById(R.id.ValueListBottomImage1).setVisibility(View.GONE);
					dataLayout.findViewById(R.id.ValueListBottomText1).setVisibility(View.GONE);
				}

				((ImageView) dataLayout.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_pencil_blue_18dp);
				((TextView) dataLayout.findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(countValues));
				dataLayout.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
				dataLayout.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
				dataLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// One form opens its values directly. Several forms open a list that calls
						// back onTaskRecordedFormClick on this dialog.
						if (formData.size() == 1) {
							FormDialogHandler.FormRecordedValuesDialog formValuesDialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
							formValuesDialog.setData(formData.get(0));
							formValuesDialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
						} else {
							TaskRecordedFormsDialog dialog = TaskRecordedFormsDialog.newInstance(TaskSlotReportDialog.this);
							dialog.setFormInfo(formData);
							dialog.show(getActivity().getSupportFragmentManager(), "fragment_recordedvals");
						}
					}
				});
				mainLayout.addView(dataLayout);
				mainLayout.addView(ViewHelpers.createDividerLayout(getActivity(), 0, 5));
			}
			if (projectTimeHandler != null) {
				// The durations of the slot's active entries are added up in an int before
				// formatting. For example, entries of 30 and 45 give 75.
				int duration = 0;
				for (ProjectTimeEntry entry : projectTimeHandler.getActiveProjectTimeEntriesForSlot(slot.getId())) {
					duration += entry.getDuration();
				}
				String durationString = DateHelpers.getDurationString(duration,
						projectTimeHandler.isIndustrial(), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s"));

				LinearLayout activitiesLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.bg_white, getCustomString(R.string.Menu_Activities), R.style.myTextViewStyleDarkBold, null, R.style.myTextViewStyleSmallDarkBold, R.drawable.ic_timetable_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

				activitiesLayout.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);
				((ImageView) activitiesLayout.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_blue_18dp);
				((TextView) activitiesLayout.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(
						projectTimeHandler.getActiveProjectTimeEntriesForSlot(slot.getId()).size()));
				((ImageView) activitiesLayout.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_clock_blue_18dp);
				((TextView) activitiesLayout.findViewById(R.id.ValueListBottomText2)).setText(durationString);
				activitiesLayout.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
				activitiesLayout.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
				activitiesLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						projectTimeHandler.showProjectSlotEntriesDialog(false);
					}
				});
				mainLayout.addView(activitiesLayout);
				mainLayout.addView(ViewHelpers.createDividerLayout(getActivity(), 0, 5));
			}

			LinearLayout signaturePickerLayout = ViewHelpers.createExtendedListLayout(getActivity(),
					R.drawable.buttons_orange, getCustomString(R.string.SIGNATURE), R.style.myTextViewStyleDarkBold,
					null, -1, R.drawable.ic_clipboard_text_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
			// The id lets onSignaturePicked find this row again through getView().
			signaturePickerLayout.setId(R.id.LLDefault);
			signaturePickerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once a signature has been picked, tapping the row does nothing, so the
					// signature cannot be replaced from here.
					if (signature == null) {
						PickerDialogHandler.SignaturePickerDialog.newInstance(TaskSlotReportDialog.this).show(getActivity().getSupportFragmentManager(), "signdialog");
					}
				}
			});

			mainLayout.addView(signaturePickerLayout);

			scrollview.addView(mainLayout);

			LinearLayout buttonsLayout = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a signature, the report finishes at once. Without one, finishing is
					// offered through a warning only when the description does not require a
					// report. When it is required, the button does nothing.
					if (signature != null) {
						listener.onTaskSlotReportFinished(signature, slot);
						dismiss();
					} else if (!slot.getTask().getTaskDescription().isTaskReportRequired()) {
						// The warning calls back onTaskSlotFinishWithoutSignature, which finishes
						// with a null signature.
						TaskSlotReportFinishNoSignatureWarning.newInstance(TaskSlotReportDialog.this)
								.show(getActivity().getSupportFragmentManager(), "dialog_warning");
					}
				}
			});

			buttonsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonsLayout, scrollview, !getShowsDialog());
		}

		/**
		 * Only the final picked signature is used; drawing progress is ignored.
		 */
		@Override
		public void onSignatureDrawn(Signature signatureView) {
		}
		@Override
		public void onSignaturePicked(Signature signatureView) {
			// The bitmap is stored before the view check, so Accept can use it even when there is
			// no view to restyle.
			signature = signatureView.getBitmap();
			if (getView() == null) return;

			// Marks Accept and the signature row as done. This relies on the ids set in
			// onCreateView.
			getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((ImageView) getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(
					getResources().getColor(R.color.White));
			getView().findViewById(R.id.LLDefault).setBackgroundResource(R.drawable.buttons_green);
			((ImageView) getView().findViewById(R.id.LLDefault).findViewById(R.id.listImageValue)).setImageResource(R.drawable.ic_check_circle_blue_48dp);
		}
		@Override
		public void onTaskSlotFinishWithoutSignature() {
			// finish the report without a signature
			listener.onTaskSlotReportFinished(null, slot);
			dismiss();
		}

		@Override
		public void onTaskRecordedFormClick(FormInfo formInfo) {
			FormDialogHandler.FormRecordedValuesDialog formValuesDialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
			formValuesDialog.setData(formInfo);
			formValuesDialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
		}
	}

	/**
	 * Asks for confirmation before a task is reset. setActSlot must be called before onCreateView,
	 * because the header reads the slot.
	 */
	public static class TaskResetCheckDialog extends MomentDialogFragment {

		private TaskSlot actSlot;

		public static TaskResetCheckDialog newInstance() {
			return new TaskResetCheckDialog();
		}

		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The header is the slot's text for state 0, followed by a question mark.
			LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					actSlot.getStringForState(getActivity(), 0) + "?", R.drawable.ic_alert_white_48dp);

			LinearLayout buttonsLayout = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.T_OK), R.drawable.ic_check_circle_white_48dp,
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttonsLayout.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) buttonsLayout.findViewById(R.id.DBTextLeft)).setTextColor(
					getResources().getColor(R.color.White));

			buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes first. The reset runs only when the host is an
					// ActTaskManager; under any other activity, OK only closes the dialog.
					dismiss();
					if (getActivity() instanceof ActTaskManager) {
						((ActTaskManager) getActivity()).resetTask();
					}
				}
			});
			buttonsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			View infoView = ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.DH_TaskResetInfo),
					R.drawable.bg_white, -1, false);

			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonsLayout, infoView, !getShowsDialog());
		}
	}

}
