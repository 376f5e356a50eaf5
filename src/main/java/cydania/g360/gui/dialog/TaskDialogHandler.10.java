package cydania.g360.gui.dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.db.daos.TaskSlotStateHistoryDao;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.listAdapters.TaskCommentAdapter;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TaskDialogHandler {

	public interface IOnTaskFinishListener {
		public void onTaskFinish(TaskSlot slot, int resolution, String comment);
	}

	public interface OnTaskFinishMandatoryListener {
		public void onTaskFinishMandatory();
	}

	public interface IOnTaskSlotPlannedDatePickerListener {
		public void onTaskSlotCopy(TaskSlot slot, long newDate, int duration, String comment);

		public void onTaskSlotMove(TaskSlot slot, long newDate, int duration, String comment);

		public void onTaskSlotNew(Task task, long newDate, int duration, String comment);
	}

	public interface OnTaskSlotReportFinishedListener {
		public void onTaskSlotReportFinished(Bitmap sig, TaskSlot slot);
	}

	public interface OnTaskSlotFinishWithoutSignatureListener {
		public void onTaskSlotFinishWithoutSignature();
	}

	public interface IOnTaskFormDescPickedListener {
		public void onTaskShowFormForDesc(FormDescription desc);
	}

	public interface IOnTaskCommentsListener {
		public void onNewTaskComment();
	}

	public interface IOnTaskSlotHeaderClickListener {
		public void onTaskShowMapClick(TaskSlot slot);

		public void onSubTaskClick(UUID id);
	}

	public interface TaskActionClickListener {
		public void onTaskActionClicked(int action);
	}

	/**
	 * a dialog for actions on task slots
	 */
	public static class TaskActionsDialog extends MomentDialogFragment {

		/**
		 * Set only by newInstance and not kept in the fragment arguments. onCreateView needs both
		 * to be non-null.
		 */
		private TaskSlot actSlot;
		private TaskActionClickListener listener;

		/**
		 * The listener receives numeric action codes: 1 start, 8 record data, 2 finish, 12
		 * recorded values, 15 attached files.
		 */
		public static TaskActionsDialog newInstance(TaskSlot slot, TaskActionClickListener listener) {
			TaskActionsDialog dialog = new TaskActionsDialog();
			dialog.actSlot = slot;
			dialog.listener = listener;
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			content.setGravity(Gravity.CENTER);
			content.setBackgroundResource(R.color.White);
			content.setOrientation(LinearLayout.VERTICAL);

			// Which entries appear depends on the client status: 0 offers start, 1 offers record
			// data and finish, and 2 offers recorded values only if some exist. Any other status
			// gets no status entry.
			if (actSlot.getClientStatus() == 0) {
				View start = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskStart), null,
						R.drawable.ic_play_circle_blue_36dp);
				start.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here the dialog is dismissed before the listener runs. The other entries
						// call the listener first.
						dismiss();
						listener.onTaskActionClicked(1);
					}
				});
				content.addView(start);
			}
			else if (actSlot.getClientStatus() == 1) {
				View report = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.T_RecordData), null,
						R.drawable.ic_clipboard_text_blue_36dp);
				report.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(8);
						dismiss();
					}
				});
				content.addView(report);

				View finish = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskFinish), null,
						R.drawable.ic_check_circle_blue_36dp);
				finish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(2);
						dismiss();
					}
				});
				content.addView(finish);
			}
			else if (actSlot.getClientStatus() == 2) {

				if (TaskDataHandler.hasRecordedValuesForTask(getActivity(), actSlot)) {
					View values = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.RECORDEDVALUES), null,
							R.drawable.ic_clipboard_text_blue_36dp);
					values.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onTaskActionClicked(12);
							dismiss();
						}
					});
					content.addView(values);
				}
			}

			// Both conditions must hold. The preference defaults to true, so a slot with server
			// files shows the entry unless the preference is set to false.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_HASFILES", true) && actSlot.hasServerFiles()) {
				View files = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.attached_docs), null,
						R.drawable.ic_attachment_blue_36dp);
				files.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(15);
						dismiss();
					}
				});
				content.addView(files);
			}

			sv.addView(content);

			LinearLayout buttonBar = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttonBar.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), null, buttonBar, sv, !getShowsDialog());
		}

	}

	public static class NewTaskDataDialog extends MomentDialogFragment {

		private List<TaskSlot> actSlots;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The header shows the number of slots passed in, e.g. "… 3" for three slots.
			LinearLayout content = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.BC_NEWTERMINCOUNT) + " " + actSlots.size(),
					R.drawable.ic_clipboard_text_white_48dp);

			TaskGuiRenderer render = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
			// The current clock time is passed as the adapter's reference date.
			TaskListAdapter adapter = new TaskListAdapter(getActivity(), actSlots, render, false, 0, new Date(Controller.get().clock_getCurrentTimeMillis()));
			ListView list = new ListView(getActivity());
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
					// The details dialog is shown on the app's current activity, which may differ
					// from the activity hosting this dialog.
					TaskDetailsDialog detailsDialog = TaskDetailsDialog.newInstance();
					detailsDialog.setActSlot(actSlots.get(pos));
					detailsDialog
							.setGuiHandler(new TaskGuiRenderer(((MomentApp) getActivity().getApplication()).getCurrentAct(), null, getActivity().getLayoutInflater()));
					detailsDialog.show(((MomentApp) getActivity().getApplication()).getCurrentAct().getSupportFragmentManager(), "taskDetails");
				}
			});

			LinearLayout buttons = null;
			// With the reminder preference off (its default), only the acknowledge button is
			// offered.
			if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_DATA_REMINDER", false)) {
				buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp, null, -1);
				buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmTasks();
						dismiss();
					}
				});
			}
			else {
				buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp,
						getCustomString(R.string.TASK_PLANNED_REMINDER), R.drawable.ic_timetable_blue_48dp);
				buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmTasks();
						dismiss();
					}
				});
				buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Snoozes instead of confirming. The interval preference defaults to 15,
						// and the dialog is dismissed even if the call throws.
						try {
							((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(true, EntityHelper.GUID_EMPTY, 
									PreferenceManager.getDefaultSharedPreferences(getActivity())
									.getInt("NOTIFICATION_INTERVAL", 15));
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						dismiss();
					}
				});
			}

			return ViewHelpers.generateDialogLayout(getActivity(), content, buttons, list, !getShowsDialog());
		}

		/**
		 * Not cancelable, so the dialog can be closed only through its buttons.
		 */
		public static NewTaskDataDialog newInstance(List<TaskSlot> actSlots) {
			NewTaskDataDialog dialog = new NewTaskDataDialog();
			dialog.setCancelable(false);
			dialog.actSlots = actSlots;
			return dialog;
		}

		/**
		 * Confirms every slot in one DB transaction. Slots no longer in the DB are skipped, and a
		 * sync starts only if at least one slot was confirmed.
		 */
		public void confirmTasks() {
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().disableRepeatedSoundNotifier();
				Controller.get().getMosysDB().startTransaction();
				TaskSlotDao taskSlotDao = DaoFactory.getInstance().createTaskSlotDao();
				TaskSlotStateHistoryDao historyDao = DaoFactory.getInstance().createTaskSlotStateHistoryDao();
				boolean changed = false;
				for (TaskSlot slot : actSlots) {

					if (taskSlotDao.getById(slot.getId()) != null) {
						// Each clock call is read separately, so the slot's confirmation date and
						// its history time can differ by a few milliseconds.
						slot.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
						taskSlotDao.save(slot);

						TaskSlotStateHistory history = new TaskSlotStateHistory(UUID.randomUUID(), slot.getId(), Controller.get().clock_getCurrentTimeMillis(),
								slot.getClientStatus(), slot.getResolution(), null, 0);
						// The third flag is true whenever the clock returned a non-zero time,
						// because the confirmation date was set to that time just above.
						history.setTaskStateFlags(true, true, slot.getConfirmation_date() != 0);
						historyDao.save(history);

						// Sub-tasks are confirmed with their parent and each gets its own history
						// entry. A null or empty sub-task list is skipped.
						if (slot.getSubTasks() != null && slot.getSubTasks().size() > 0) {
							for (TaskSlot subTask : slot.getSubTasks()) {
								subTask.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
								taskSlotDao.save(subTask);
								TaskSlotStateHistory htask = new TaskSlotStateHistory(UUID.randomUUID(), subTask.getId(),
										Controller.get().clock_getCurrentTimeMillis(), subTask.getClientStatus(), subTask.getResolution(), null, 0);
								htask.setTaskStateFlags(true, true, subTask.getConfirmation_date() != 0);
								historyDao.save(htask);
							}
						}
						changed = true;
					}
				}
				Controller.get().getMosysDB().endTransaction();
				if (changed) {
					((MomentApp) getActivity().getApplication()).doSync();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequest(false);
			}
		}
	}

	/**
	 * lists new task comments; acknowledging marks them as confirmed
	 */
	public static class NewTaskCommentsDialog extends MomentDialogFragment {

		private List<TaskComment> comments;
		private TaskCommentAdapter commentAdapter;

		public static NewTaskCommentsDialog newInstance(List<TaskComment> comments) {
			NewTaskCommentsDialog dialog = new NewTaskCommentsDialog();
			dialog.comments = comments;
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TCOMMENT),
					R.drawable.ic_message_text_white_48dp);
			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			content.setGravity(Gravity.CENTER);
			content.setBackgroundResource(R.color.White);
			content.setOrientation(LinearLayout.VERTICAL);

			// The adapter shows the list passed to newInstance, and the acknowledge button
			// confirms that same list.
			commentAdapter = new TaskCommentAdapter(getActivity(), R.layout.task_comment_item, comments);
			commentAdapter.setListener(new TaskCommentAdapter.IOnTaskDetailsListener() {
				@Override
				public void onTaskDetailsClicked(UUID taskId) {
					DaoFactory instance = DaoFactory.getInstance();
					TaskSlotDao taskDao = instance.createTaskSlotDao();
					// Loads the slot by id with all its info before the details dialog opens.
					TaskSlot slot = taskDao.getSingleWithAllInfo(taskId, getActivity());
					TaskDetailsDialog dialog = TaskDetailsDialog.newInstance();
					dialog.setActSlot(slot);
					dialog.setGuiHandler(new TaskGuiRenderer(((MomentApp) getActivity().getApplication()).getCurrentAct(), null, getActivity().getLayoutInflater()));
					dialog.show(getActivity().getSupportFragmentManager(), "taskdetails");
				}
			});
			ListView commentList = new ListView(getActivity());
			commentList.setAdapter(commentAdapter);
			content.addView(commentList);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each comment is saved on its own, without a transaction. With an empty list,
					// a sync still runs and the UI request is still cleared.
					for (TaskComment comment : comments) {
						comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
						DaoFactory.getInstance().createTaskCommentDao().save(comment);
					}
					((MomentApp) getActivity().getApplication()).doSync();
					((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequest(false);
					dismiss();
				}
			});
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the dialog without confirming, so the comments stay unconfirmed.
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
		}
	}

	public interface ITaskRecordedFormClickListener {
		public void onTaskRecordedFormClick(FormInfo form);
	}

	public interface OnTaskPickedListener {
		public void onTaskPicked(TaskSlot task);

		public void onAlternativeTextPicked(String text);
	}

	public interface IOnTaskListInfoClickedListener {
		public void onTaskListInfoClicked(TaskSlot slot, View anchor);
	}

}
