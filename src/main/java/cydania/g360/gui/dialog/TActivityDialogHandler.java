/*
 * Builds and chains the Android dialogs for a task slot's activities: the task's activity list (id
 * 44), one activity's entries (45), all entries of the task (77), forms to add (46) or edit (47)
 * an entry's duration, and a picker that attaches a new activity (76). createTActivityDialog
 * stores the requested id and builds the matching dialog into actDialog, and the +/- and save
 * handlers then look up their input fields in that dialog. Moving between dialogs goes through the
 * context, cast to Activity, with removeDialog and showDialog, while the fields act, actEntry and
 * mode carry the selection from one dialog to the next. Saving, updating and deleting are handed
 * to the ITActivityActions callback.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.TActivity;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.interfaces.ITActivityActions;
import cydania.g360.listAdapters.TActEntryListAdapter;
import cydania.g360.listAdapters.TActListAdapter;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.List;

public class TActivityDialogHandler implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * MODE_VIEW and MODE_NEWENTRY decide where a tap on an activity in dialog 44 leads (to 45 or
	 * 46), and MODE_FINISH adds the Accept button there; MODE_EDITENTRY is set before opening 47
	 * and gives dialog 44 no title.
	 */
	public static final int MODE_VIEW = 0;
	public static final int MODE_FINISH = 1;
	public static final int MODE_NEWENTRY = 2;
	public static final int MODE_EDITENTRY = 3;

	/**
	 * The dialog built by the last createTActivityDialog call; the duration and priority handlers
	 * find their EditTexts through it, so they only work while the dialog holding those fields is
	 * the latest one built.
	 */
	private Dialog actDialog;
	private Context context;
	private ITActivityActions actions;
	private int mode;
	/**
	 * Id of the dialog last requested, passed to removeDialog by the button handlers so the
	 * Activity forgets that dialog and rebuilds it the next time it is shown.
	 */
	private int type;
	private boolean isIndMode;
	private TaskSlot slot;
	/**
	 * Activity chosen in dialog 44 from the tapped view's tag; dialogs 45, 46 and 47 read their
	 * title and entries from it, so it must be set before any of them is created.
	 */
	private TaskActivity act;
	/**
	 * Adapter of dialog 44, kept so finishTA can read which rows were selected.
	 */
	private TActListAdapter adapter;
	/**
	 * Set from outside; together with the TASKACTIVITY_ALLOWCREATE preference it decides whether
	 * dialog 44 offers the button that opens dialog 76.
	 */
	private boolean hasActivities;
	/**
	 * Choices for dialog 76; it must be set and non-empty before that dialog is built, because the
	 * first item is preselected with get(0).
	 */
	private List<TActivity> allActs;
	private TActivity chosenAct;
	/**
	 * Entry picked in dialog 45, edited or removed by dialog 47.
	 */
	private TaskActivityEntry actEntry;
	/**
	 * Step in minutes for the minute +/- buttons, 15 unless the TASKACTIVITY_TIMESTEP preference
	 * holds another value.
	 */
	private int interval;
	private boolean allowEdit;

	public TActivityDialogHandler(Context context, TaskSlot slot, int mode, ITActivityActions actions) {
		super();
		this.slot = slot;
		this.context = context;
		this.mode = mode;
		this.actions = actions;
		// Both preferences are read once here, so a later change only takes effect in a new
		// handler.
		this.isIndMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_TIMEINDUSTRIAL", true);
		this.interval = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("TASKACTIVITY_TIMESTEP", 15);
		this.allowEdit = true;
	}

	public void setTaskSlot(TaskSlot slot) {
		this.slot = slot;
	}

	public void setActMode(int mode) {
		this.mode = mode;
	}

	public void setAllActivities(List<TActivity> allActivities) {
		this.allActs = allActivities;
	}

	public void allowEntryEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

	/**
	 * Ids other than the six listed leave actDialog unchanged, so the previous dialog is returned,
	 * or null on the first call.
	 */
	public Dialog createTActivityDialog(int type) {
		this.type = type;
		if (type == 44) {
			this.actDialog = createTaskActivitiesDialog();
		} else if (type == 45) {
			this.actDialog = createActEntriesDialog();
		} else if (type == 77) {
			this.actDialog = createAllActEntriesForTaskDialog();
		} else if (type == 46) {
			this.actDialog = createNewEntryDialog();
		} else if (type == 47) {
			this.actDialog = createEditEntryDialog();
		} else if (type == 76) {
			this.actDialog = createNewActivityDialog();
		}
		return this.actDialog;
	}

	/**
	 * The TASKACTIVITY_SHOWFINISHED preference (default true) chooses between all of the task's
	 * activities and only the active ones, for both the count in the title and the list shown.
	 * With no activities, the list is replaced by a centred bold message.
	 */
	private Dialog createTaskActivitiesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int size = 0;
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_SHOWFINISHED", true)) {
			if (slot.getTask().getActivities() != null) {
				size = slot.getTask().getActivities().size();
			}
		} else {
			size = slot.getTask().getActiveActivities().size();
		}
		if (mode == MODE_VIEW) {
			builder.setTitle(ActMoment.getCustomString(context, R.string.Menu_Activities) + " (" + size + ")");
		} else if (mode == MODE_NEWENTRY) {
			builder.setTitle(ActMoment.getCustomString(context, R.string.T_ActEdit));
		} else if (mode == MODE_FINISH) {
			builder.setTitle(ActMoment.getCustomString(context, R.string.T_ActFinish));
		}
		if (size > 0) {
			List<TaskActivity> list;
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_SHOWFINISHED", true)) {
				list = slot.getTask().getActivities();
			} else {
				list = slot.getTask().getActiveActivities();
			}
			// The adapter gets this handler as click listener, so a tap on an activity's entry
			// button comes back to onClick with the TaskActivity in the view's tag.
			this.adapter = new TActListAdapter(context, R.layout.taskactivity_item, list, mode, this, slot.getId());
			builder.setAdapter(adapter, null);
			// Finishing is offered either in MODE_FINISH or, in any mode, when the
			// TASKACTIVITY_ALLOWFINISH preference is on.
			if ((mode == MODE_FINISH)
					|| PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_ALLOWFINISH",
							false)) {
				builder.setPositiveButton(R.string.Menu_Accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is closed and removed first; finishTA still works afterwards
						// because it reads the selection from the adapter field, not from the
						// dialog.
						dialog.cancel();
						((Activity) context).removeDialog(type);
						finishTA();
					}
				});
			}
		} else {
			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(context);
			tv.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(ActMoment.getCustomString(context, R.string.T_ACTNOACT));

			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
			ll.addView(tv);
			builder.setView(ll);
		}
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_ALLOWCREATE", false)
				&& hasActivities) {
			// Opens dialog 76, which needs allActs to be set beforehand.
			builder.setNeutralButton(R.string.T_ACTNEWACTIVITY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					((Activity) context).removeDialog(type);
					((Activity) context).showDialog(76);
				}
			});
		}
		builder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				((Activity) context).removeDialog(type);
			}
		});
		return builder.create();
	}

	/**
	 * The duration layout is reused with the day and second rows hidden, so only hours and minutes
	 * are entered. In industrial mode the minute header is relabelled because that field then
	 * holds hundredths of an hour.
	 */
	private Dialog createNewEntryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(act.getActivity().getName() + " - "
				+ ActMoment.getCustomString(context, R.string.T_ActNewEntry));

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout task_entry = (LinearLayout) vi.inflate(R.layout.duration, null);
		// Remove Day & Second
		task_entry.findViewById(R.id.LLDurationDay).setVisibility(View.GONE);
		task_entry.findViewById(R.id.LLDurationSec).setVisibility(View.GONE);
		if (isIndMode) {
			TextView tv = (TextView) task_entry.findViewById(R.id.DurationHeaderMinText);
			tv.setText(ActMoment.getCustomString(context, R.string.T_IMinutes));
		}
		ll.addView(task_entry);

		// The hour and minute buttons report to this handler, where onClick steps the fields of
		// actDialog.
		ll.findViewById(R.id.DurationPlusHours).setOnClickListener(this);
		ll.findViewById(R.id.DurationMinusHour).setOnClickListener(this);
		ll.findViewById(R.id.DurationPlusMinutes).setOnClickListener(this);
		ll.findViewById(R.id.DurationMinusMinutes).setOnClickListener(this);
		builder.setView(ll);
		builder.setNeutralButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.Menu_Accept, new DialogInterface.OnClickListener() {
			// The fields are read before cancel, since cancel runs the cancel listener, which
			// removes this dialog.
			public void onClick(DialogInterface dialog, int which) {
				addNewEntry();
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity) context).removeDialog(type);
			}
		});
		return builder.create();
	}

	/**
	 * Fills the duration form from actEntry and offers Back, Clear and Accept; each one ends in
	 * cancel, which returns to the entry list (dialog 45) in MODE_VIEW.
	 */
	private Dialog createEditEntryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(act.getActivity().getName() + " - "
				+ ActMoment.getCustomString(context, R.string.T_ActEditEntry));

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout task_entry = (LinearLayout) vi.inflate(R.layout.duration, null);
		// Remove Day & Second
		task_entry.findViewById(R.id.LLDurationDay).setVisibility(View.GONE);
		task_entry.findViewById(R.id.LLDurationSec).setVisibility(View.GONE);

		// Converts stored minutes for the hour and minute fields. Example: 95 minutes gives hour 1
		// and minute 35; in industrial mode 35 * 100 / 60 is rounded up to 59, so the
		// fields read "01" and "59".
		if (actEntry != null) {
			int min = actEntry.getDurationMinutes();
			int hour = min / 60;
			String hourS = hour < 10 ? "0" + hour : String.valueOf(hour);
			int minute = min % 60;
			if (isIndMode) {
				// Adding 59 before dividing by 60 rounds the converted hundredths up, never down.
				minute = (minute * 100 + 59) / 60;
			}
			String minuteS = (minute < 10 ? "0" + minute : String.valueOf(minute));
			((EditText) task_entry.findViewById(R.id.DurationTextHour)).setText(hourS);
			((EditText) task_entry.findViewById(R.id.DurationTextMinutes)).setText(minuteS);
		}
		if (isIndMode) {
			TextView tv = (TextView) task_entry.findViewById(R.id.DurationHeaderMinText);
			tv.setText(ActMoment.getCustomString(context, R.string.T_IMinutes));
		}
		ll.addView(task_entry);

		ll.findViewById(R.id.DurationPlusHours).setOnClickListener(this);
		ll.findViewById(R.id.DurationMinusHour).setOnClickListener(this);
		ll.findViewById(R.id.DurationPlusMinutes).setOnClickListener(this);
		ll.findViewById(R.id.DurationMinusMinutes).setOnClickListener(this);
		builder.setView(ll);
		builder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.Menu_Clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removal and update run before cancel, so the entry list reopened by the cancel
				// listener is built after the change.
				removeEntry();
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.Menu_Accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updateEntry();
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity) context).removeDialog(type);
				// The mode goes back to MODE_VIEW, so a tap on an activity in dialog 44 opens its
				// entry list again rather than the edit path.
				mode = MODE_VIEW;
				((Activity) context).showDialog(45);
			}
		});
		return builder.create();
	}

	/**
	 * TASKACTIVITY_SHOWMODE selects the entries: 0 all, 1 those returned by getEntriesForUser for
	 * the value of Controller.get().Mosys_GetParkey(), 2 those of this slot. Any other value
	 * leaves the list null; the title then shows 0 and the adapter gets null.
	 */
	private Dialog createActEntriesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<TaskActivityEntry> entries = null;
		int showMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASKACTIVITY_SHOWMODE", 0);
		if (showMode == 0) {
			entries = act.getEntries();
		} else if (showMode == 1) {
			entries = act.getEntriesForUser(Controller.get().Mosys_GetParkey());
		} else if (showMode == 2) {
			entries = act.getEntriesForSlot(slot.getId());
		}

		builder.setTitle(act.getActivity().getName() + " - "
				+ ActMoment.getCustomString(context, R.string.Menu_ActEntry) + " ("
				+ (EntityHelper.listIsNullOrEmpty(entries) ? 0 : entries.size()) + ")");

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout entriesHeader = (RelativeLayout) vi.inflate(R.layout.task_entry_header, null);
		if (isIndMode) {
			TextView tv = (TextView) entriesHeader.findViewById(R.id.TAETextDuration);
			tv.setText(ActMoment.getCustomString(context, R.string.T_HourShort));
		}
		ll.addView(entriesHeader);

		ListView entryList = new ListView(context);
		entryList.setAdapter(new TActEntryListAdapter(context, R.layout.taskactivity_item, entries));
		ll.addView(entryList);
		// Entries can be tapped for editing only when editing is allowed and the activity's state
		// is 0; finishTA sets state 1, which makes a finished activity's entries read-only.
		if (allowEdit && act.getState() == 0) {
			entryList.setOnItemClickListener(this);
		}

		// Total shown in the footer. Example: entries of 30 and 45 minutes give 75, formatted by
		// DateHelpers.getDurationString with the isIndMode flag and the unit letters from
		// STATE_TIMESTRINGS ("d;h;m;s" by default).
		int sumDuration = 0;
		if (!EntityHelper.listIsNullOrEmpty(entries)) {
			for (TaskActivityEntry taskActivityEntry : entries) {
				sumDuration += taskActivityEntry.getDurationMinutes();
			}
		}
		String sumDurationString = DateHelpers.getDurationString(sumDuration, isIndMode, PreferenceManager
				.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", "d;h;m;s"));

		LinearLayout entriesFooter = (LinearLayout) vi.inflate(R.layout.task_entry_footer, null);
		((TextView) entriesFooter.findViewById(R.id.TAEFTextDuration)).setText(sumDurationString);
		ll.addView(entriesFooter);
		builder.setView(ll);

		// Goes back from the entry list to the activity list (dialog 44).
		builder.setPositiveButton(R.string.Menu_Activities, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((Activity) context).removeDialog(type);
				((Activity) context).showDialog(44);
			}
		});

		builder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity) context).removeDialog(type);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity) context).removeDialog(type);
			}
		});
		return builder.create();
	}

	/**
	 * Gathers the entries of every activity of the task into one read-only list, filtered by the
	 * same TASKACTIVITY_SHOWMODE values as dialog 45. Each entry's header becomes the activity
	 * name, ": ", and the task activity's own description, or the activity's general description
	 * when the own one is null or empty. The header text is written onto the entry objects
	 * themselves.
	 */
	private Dialog createAllActEntriesForTaskDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<TaskActivityEntry> entries = new ArrayList<TaskActivityEntry>();
		List<TaskActivity> activities = slot.getTask().getActivities();
		List<TaskActivityEntry> actEntries;
		int showMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASKACTIVITY_SHOWMODE", 0);
		// Getting all TaskActivities from Task
		for (TaskActivity taskActivity : activities) {
			// Getting Entries for TaskActivity
			actEntries = null;
			if (showMode == 0) {
				actEntries = taskActivity.getEntries();
			} else if (showMode == 1) {
				actEntries = taskActivity.getEntriesForUser(Controller.get().Mosys_GetParkey());
			} else if (showMode == 2) {
				actEntries = taskActivity.getEntriesForSlot(slot.getId());
			}
			if (actEntries != null && actEntries.size() > 0) {
				for (TaskActivityEntry entr : actEntries) {
					String HeaderText = taskActivity.getActivity().getName() + ": ";
					if (taskActivity.getDescription() == null || taskActivity.getDescription().equals("")) {
						HeaderText += taskActivity.getActivity().getDescription();
					} else {
						HeaderText += taskActivity.getDescription();
					}
					entr.setHeaderText(HeaderText);
					entries.add(entr);
				}
			}
		}
		builder.setTitle(ActMoment.getCustomString(context, R.string.Menu_ActEntry) + " (" + entries.size() + ")");

		TActEntryListAdapter entryAdapter = new TActEntryListAdapter(context, R.layout.taskactivity_item, entries);
		// A null listener leaves the rows without a click action, so entries can't be edited from
		// this dialog.
		builder.setAdapter(entryAdapter, null);

		builder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity) context).removeDialog(type);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity) context).removeDialog(type);
			}
		});
		return builder.create();
	}

	private Dialog createNewActivityDialog() {
		final String[] actNames;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(ActMoment.getCustomString(context, R.string.T_ACTNEWACT_HEADER));
		actNames = new String[allActs.size()];
		for (int i = 0; i < allActs.size(); i++) {
			actNames[i] = allActs.get(i).getName();
		}
		// The first activity is preselected to match the checked index 0, so Accept works without
		// a tap.
		chosenAct = allActs.get(0);
		builder.setSingleChoiceItems(actNames, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				chosenAct = allActs.get(item);
			}
		});

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout ll_sub = new LinearLayout(context);
		ll_sub.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_sub.setGravity(Gravity.LEFT);
		ll_sub.setOrientation(LinearLayout.VERTICAL);
		ll_sub.setPadding(5, 5, 5, 5);

		TextView descHead = new TextView(context);
		descHead.setText("Beschreibung der T\u00e4tigkeit:");
		descHead.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_sub.addView(descHead);

		// The id lets the Accept handler find this description field in actDialog.
		EditText ET = new EditText(context);
		ET.setId(R.id.ETDescription);
		ll_sub.addView(ET);

		ll.addView(ll_sub);

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout task_intcounter = (RelativeLayout) vi.inflate(R.layout.intcounter, null);
		((TextView) task_intcounter.findViewById(R.id.ICText)).setText(ActMoment.getCustomString(context,
				R.string.T_ACTNEWACTPRIORITY));
		((TextView) task_intcounter.findViewById(R.id.ICTextSub)).setText(ActMoment.getCustomString(context,
				R.string.T_ACTNEWACTPRIODESC));
		((EditText) task_intcounter.findViewById(R.id.ICEditText)).setText("10");
		((EditText) task_intcounter.findViewById(R.id.ICEditText)).setInputType(InputType.TYPE_CLASS_NUMBER);
		((EditText) task_intcounter.findViewById(R.id.ICEditText)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int i = 0;
				if (!s.toString().equals("")) {
					i = Integer.parseInt(s.toString());
				}
				// Values above 10 are reset to "10". Example: typing 12 shows the toast and writes
				// "10"; that setText runs this watcher again, but 10 passes, so it stops there.
				if (i > 10) {
					Toast.makeText(context, "Ung\u00fcltige Eingabe!", Toast.LENGTH_SHORT).show();
					((EditText) (actDialog.findViewById(R.id.ICEditText))).setText("10");
				}
			}
		});

		// The +/- buttons step the priority through onClick, wrapping inside 1 to 10.
		task_intcounter.findViewById(R.id.ICImageButtonPlus).setOnClickListener(this);
		task_intcounter.findViewById(R.id.ICImageButtonMinus).setOnClickListener(this);

		ll.addView(task_intcounter);
		builder.setView(ll);

		builder.setPositiveButton(R.string.T_ACTADDNEWACT, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((Activity) context).removeDialog(type);
				// An empty priority field is saved as 0.
				int prio = 0;
				if (!((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString().equals(""))
					prio = Integer.parseInt(((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString());
				actions.saveNewTaskActivity(chosenAct, ((EditText) actDialog.findViewById(R.id.ETDescription))
						.getText().toString(), prio);
			}
		});
		builder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity) context).removeDialog(type);
			}
		});
		return builder.create();
	}

	// onClickListener for the activity entry buttons and the + and - buttons
	public void onClick(View v) {
		// TaskActivity-Chooser onClick
		if (v.getId() == R.id.TAButtonEntry) {
			// In MODE_FINISH a tap does nothing here; selection for finishing is kept by the
			// adapter.
			if (mode == MODE_VIEW) {
				// Wechsel zur Entry-ansicht
				act = (TaskActivity) v.getTag();
				actDialog.dismiss();
				((Activity) context).removeDialog(type);
				((Activity) context).showDialog(45);
			} else if (mode == MODE_NEWENTRY) {
				act = (TaskActivity) v.getTag();
				actDialog.dismiss();
				((Activity) context).removeDialog(type);
				((Activity) context).showDialog(46);
			}
		} else if (v.getId() == R.id.DurationMinusHour) {
			subHour();
		} else if (v.getId() == R.id.DurationMinusMinutes) {
			subMinutes();
		} else if (v.getId() == R.id.DurationPlusHours) {
			addHour();
		} else if (v.getId() == R.id.DurationPlusMinutes) {
			addMinutes();
		} else if (v.getId() == R.id.ICImageButtonPlus) {
			int i = 0;
			if (!((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString().equals("")) {
				i = Integer.parseInt(((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString());
			}
			// Wraps from the top back to 1. Example: 10 becomes 11, which is written as "1".
			i++;
			if (i > 10) {
				((EditText) (actDialog.findViewById(R.id.ICEditText))).setText("1");
			} else {
				((EditText) (actDialog.findViewById(R.id.ICEditText))).setText(String.valueOf(i));
			}
		} else if (v.getId() == R.id.ICImageButtonMinus) {
			int i = 0;
			if (!((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString().equals("")) {
				i = Integer.parseInt(((EditText) actDialog.findViewById(R.id.ICEditText)).getText().toString());
			}
			i--;
			// Wraps from the bottom to 10. Example: 1 becomes 0, which is written as "10"; an
			// empty field also counts as 0 and gives "10".
			if (i < 1) {
				((EditText) (actDialog.findViewById(R.id.ICEditText))).setText("10");
			} else {
				((EditText) (actDialog.findViewById(R.id.ICEditText))).setText(String.valueOf(i));
			}
		}
	}

	/**
	 * Chooses the list by the same preference as createTaskActivitiesDialog, so selection index i
	 * names the same activity the adapter showed in row i. Each selected activity gets state 1 and
	 * is passed to updateTaskActivity when a callback is set; the toast appears only if at least
	 * one was selected.
	 */
	protected void finishTA() {
		List<TaskActivity> acts;
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_SHOWFINISHED", true)) {
			acts = slot.getTask().getActivities();
		} else {
			acts = slot.getTask().getActiveActivities();
		}
		boolean b = false;
		for (int i = 0; i < adapter.getSelected().length; i++) {
			if (adapter.getSelected()[i]) {
				acts.get(i).setState(1);
				if (actions != null) {
					actions.updateTaskActivity(acts.get(i));
				}
				b = true;
			}
		}
		// Clears the selection so the next showing of the list starts empty.
		adapter.resetSelected();
		if (b) {
			Toast.makeText(context, ActMoment.getCustomString(context, R.string.T_ActFinished) + "!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	protected void addNewEntry() {
		// In industrial mode the minutes field holds hundredths of an hour. Example: 75 becomes 75
		// * 60 / 100 = 45 minutes, and with hour 2 the entry gets 165 minutes. An empty field
		// counts as 0.
		int i1 = readDurationField(R.id.DurationTextMinutes);
		if (isIndMode) {
			i1 = (i1 * 60) / 100;
		}
		int i2 = readDurationField(R.id.DurationTextHour);
		i1 += (60 * i2);
		// The entry is added to act in memory under this slot's id and then handed to the callback
		// to save.
		TaskActivityEntry entry = act.addEntry(i1, slot.getId());
		actions.saveTaskActivityEntry(entry);
		Toast.makeText(context, ActMoment.getCustomString(context, R.string.T_ActNewEntryAdded) + "!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletion from the callback is tried only after the entry was removed from act in memory;
	 * either failure shows the same error toast.
	 */
	protected void removeEntry() {
		if (act.removeEntry(actEntry)) {
			if (actions.deleteTaskActivityEntry(actEntry)) {
				Toast.makeText(context, ActMoment.getCustomString(context, R.string.T_ActEntryDeleted) + "!",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Error on deleting Entry", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Error on deleting Entry", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same conversion as addNewEntry, written back onto actEntry. Example in industrial mode: 01
	 * and 59 give 59 * 60 / 100 = 35 plus 60, which is 95 minutes, the value the edit dialog
	 * started from.
	 */
	protected void updateEntry() {
		int i1 = readDurationField(R.id.DurationTextMinutes);
		if (isIndMode) {
			i1 = (i1 * 60) / 100;
		}
		int i2 = readDurationField(R.id.DurationTextHour);
		i1 += (60 * i2);
		actEntry.setDurationMinutes(i1);
		if (actions.updateTaskActivityEntry(actEntry)) {
			Toast.makeText(context, ActMoment.getCustomString(context, R.string.T_ActEntryUpdated), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, "Error on updating Entry", Toast.LENGTH_SHORT).show();
		}
	}

	private int readDurationField(int fieldId) {
		String text = ((EditText) actDialog.findViewById(fieldId)).getText().toString();
		// An empty field counts as 0; text that is not a number throws NumberFormatException.
		return text.equals("") ? 0 : Integer.valueOf(text);
	}

	/**
	 * Adds one hour 100 times with a timed wait of 250 ms before each, about 25 seconds in total,
	 * on the thread that delivers the click. Returning false reports the long click as not
	 * consumed.
	 */
	public boolean onLongClick(View v) {
		int count = 0;
		do {
			synchronized (this) {
				try {
					this.wait(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			addHour();
			count++;
		} while (count < 100);
		return false;
	}

	private void addMinutes() {
		String strMin = ((EditText) actDialog.findViewById(R.id.DurationTextMinutes)).getText().toString();
		int min = 0;
		if (!strMin.equals("")) {
			min = Integer.parseInt(strMin);
		}
		// Wraps at the end of an hour. Example with step 15: 45 becomes 60, which is reset to 00;
		// in industrial mode 90 becomes 105, which is reset to 00.
		min += interval;
		// If min reach limit, set to 0
		if ((min >= 60 && !isIndMode) || (min >= 100 && isIndMode)) {
			min = 0;
		}
		strMin = (min < 10 ? "0" : "") + min;
		((EditText) actDialog.findViewById(R.id.DurationTextMinutes)).setText(strMin);
	}

	private void addHour() {
		String strH = ((EditText) actDialog.findViewById(R.id.DurationTextHour)).getText().toString();
		int h = 0;
		if (!strH.equals("")) {
			h = Integer.parseInt(strH);
		}
		h++;
		// Pads to two digits, e.g. 3 shows as "03"; hours have no upper limit.
		strH = (h < 10 ? "0" : "") + h;
		((EditText) actDialog.findViewById(R.id.DurationTextHour)).setText(strH);
	}

	private void subHour() {
		String strH = ((EditText) actDialog.findViewById(R.id.DurationTextHour)).getText().toString();
		int h = 0;
		if (!strH.equals("")) {
			h = Integer.parseInt(strH);
		}
		h--;
		// Hours never drop below 0.
		if (h < 0) {
			h = 0;
		}
		strH = (h < 10 ? "0" : "") + h;
		((EditText) actDialog.findViewById(R.id.DurationTextHour)).setText(strH);
	}

	private void subMinutes() {
		String strMin = ((EditText) actDialog.findViewById(R.id.DurationTextMinutes)).getText().toString();
		int min = 0;
		if (!strMin.equals("")) {
			min = Integer.parseInt(strMin);
		}
		min -= interval;
		// Going below 0 wraps to the last step of the hour. Example with step 15: 0 becomes 45, or
		// 85 in industrial mode.
		if (min < 0 && !isIndMode) {
			min = 60 - interval;
		} else if (min < 0 && isIndMode) {
			min = 100 - interval;
		}
		strMin = (min < 10 ? "0" : "") + min;
		((EditText) actDialog.findViewById(R.id.DurationTextMinutes)).setText(strMin);
	}

	/**
	 * Picks the entry with the same TASKACTIVITY_SHOWMODE filter used to build dialog 45, so the
	 * position matches the row tapped; values other than 1 and 2 fall back to all entries.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int showMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASKACTIVITY_SHOWMODE", 0);
		if (showMode == 1) {
			actEntry = act.getEntriesForUser(Controller.get().Mosys_GetParkey()).get(position);
		} else if (showMode == 2) {
			actEntry = act.getEntriesForSlot(slot.getId()).get(position);
		} else {
			actEntry = act.getEntries().get(position);
		}
		actDialog.dismiss();
		((Activity) context).removeDialog(type);
		// MODE_EDITENTRY is set before dialog 47 opens; that dialog's cancel listener resets it to
		// MODE_VIEW.
		mode = MODE_EDITENTRY;
		((Activity) context).showDialog(47);
	}

	public boolean isHasActivities() {
		return hasActivities;
	}

	/**
	 * Must be called before dialog 44 is built to take effect on its new-activity button.
	 */
	public void setHasActivities(boolean hasActivities) {
		this.hasActivities = hasActivities;
	}

}
