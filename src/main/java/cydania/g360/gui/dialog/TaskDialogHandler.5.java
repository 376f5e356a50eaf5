package cydania.g360.gui.dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TaskDialogHandler {

    /**
     * Callbacks receive the start in epoch milliseconds and the duration in minutes.
     */
    public interface IOnTaskSlotPlannedDatePickerListener {
        void onTaskSlotCopy(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotMove(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotNew(Task task, long date, int duration, String comment);
    }

    /**
     * This dialog picks start and end dates and times plus a comment for a task slot, then reports
     * the result to the listener according to mode.
     */
    public static class TaskNewTaskSlotTimeDialog extends MomentDialogFragment
            implements PickerDialogHandler.OnDatePickedListener, PickerDialogHandler.OnTimePickedListener, PickerDialogHandler.OnTextPickedListener {
        private TaskSlot actSlot;
        private String headerText;
        private int mode;
        private Resource taskCustomer;
        private Project project;
        private Resource taskPlace;
        private String taskComment;
        private String actComment;
        private TaskDataHandler taskDataHandler;
        /**
         * The mode decides which listener callback accept fires, and whether times or only days
         * are shown.
         */
        public static final int MODE_EDIT_TASK = 0;
        public static final int MODE_COPY_TASK = 1;
        public static final int MODE_NEW_TASK = 2;
        public static final int MODE_NEW_TASK_FLEXIBLE = 3;
        private TaskDescription newTaskDesc;
        private IOnTaskSlotPlannedDatePickerListener listener;

        public static TaskNewTaskSlotTimeDialog newInstance(IOnTaskSlotPlannedDatePickerListener listener, TaskSlot actSlot, int mode) {
            TaskNewTaskSlotTimeDialog myfragment = new TaskNewTaskSlotTimeDialog();
            myfragment.listener = listener;
            myfragment.actSlot = actSlot;
            myfragment.mode = mode;
            if (mode == MODE_EDIT_TASK) {
                // Only editing starts with the slot's existing client info as the comment. Copy
                // and new start with no comment.
                myfragment.actComment = actSlot.getClientInfo();
            }
            if (mode == MODE_NEW_TASK_FLEXIBLE) {
                // Flexible tasks are always all-day. The checkbox is hidden in this mode, so the
                // flag stays true and accept snaps the times to day bounds.
                myfragment.allDay = true;
            }
            // The dialog is not cancelable, so it closes only through the accept or back button.
            myfragment.setCancelable(false);
            return myfragment;
        }

        public void setTaskDataHandler(TaskDataHandler fragment) {
            taskDataHandler = fragment;
        }

        public void setHeaderText(String text) {
            headerText = text;
        }

        public void setNewTaskDescription(TaskDescription desc, String comment, Resource customer, Resource place, long startdate, Project project) {
            newTaskDesc = desc;
            taskComment = comment;
            taskCustomer = customer;
            taskPlace = place;
            if (startdate != 0){
                // A nonzero start is shifted 600000 ms (10 minutes) later and the end is set one
                // hour after that, e.g. 08:00 gives 08:10 to 09:10. A start of 0 leaves actDate
                // unset, so setDayView derives it.
                actDate = startdate+600000;
                actDateTo = actDate + (1000 * 60 * 60);
            }
            this.project = project;
        }

        //Data values
        private long actDate;
        /**
         * This holds minutes and is used only while no end date is set.
         */
        private int actDuration;
        /**
         * This holds epoch milliseconds. 0 means no end is set, and the duration then comes from
         * actDuration.
         */
        private long actDateTo;
        private boolean allDay;
        private int pickerMode;
        private static final int PICKERMODE_DATE_FROM = 1;
        private static final int PICKERMODE_DATE_TO = 2;
        private boolean isFromPicker;
        /**
         * This field is not read in the code here.
         */
        private List<TaskSlot> matchedSlots;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    headerText != null ? headerText : getCustomString(R.string.TERMIN_MOVETERMIN), R.style.myTextViewStyleBold, R.color.dialogHeaderColor, R.drawable.ic_timetable_white_48dp);

            ScrollView scroll = new ScrollView(getActivity());
            LayoutInflater inflat = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout srl = (LinearLayout) inflat.inflate(
                    R.layout.projecttime, container, false);

            // The task type row appears only when more than one task description exists and a new
            // task description was set.
            if (((MomentApp) getActivity().getApplication()).getTaskDescriptions() != null
                    && ((MomentApp) getActivity().getApplication()).getTaskDescriptions().size() > 1
                    && newTaskDesc != null) {
                srl.findViewById(R.id.RLPJUser).setVisibility(View.VISIBLE);
                ((ImageView) srl.findViewById(R.id.PJUserImage)).setImageResource(R.drawable.ic_calendar_plus_blue_48dp);
                ((TextView) srl.findViewById(R.id.PJUserLabel)).setText(getCustomString(R.string.TASKTYP));
                ((TextView) srl.findViewById(R.id.PJUserText)).setText(newTaskDesc.getTaskKey((ActMoment) getActivity()));
            } else {
                srl.findViewById(R.id.RLPJUser).setVisibility(View.GONE);
            }

            // The cost resource row needs the preference and a cost resource from either the
            // filter or the slot. The filter's resource is used in preference to the slot's.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHOOSE_COSTRESOURCE", false) && (FilterHandler.getInstance().getFilterCostResource() != null || (actSlot != null && actSlot.getCost_resource() != null))) {
                srl.findViewById(R.id.RLPJCostRes).setVisibility(View.VISIBLE);
                Resource res = FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource() : ResourceDataHandler.getInstance().getResourceInAllLoadedResources(actSlot.getCost_resource_oid());
                ((TextView) srl.findViewById(R.id.PJCostResLabel)).setText(
                        ResourceDescription.getNameByType(getActivity(), res.getResType(), null));
                ((TextView) srl.findViewById(R.id.PJCostResText))
                        .setText((FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource() : actSlot.getCost_resource()).getName());
                ((TextView) srl.findViewById(R.id.PJCostResText)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                ((ImageView) srl.findViewById(R.id.PJCostResImage))
                        .setImageResource(Resource.getImageResourceForType(res.getResType()));
            } else {
                srl.findViewById(R.id.RLPJCostRes).setVisibility(View.GONE);
            }

            //not relevant at slotdialog
            srl.findViewById(R.id.RLPJProject).setVisibility(View.GONE);

            //date
            srl.findViewById(R.id.PJDateFromLabel).setVisibility(View.VISIBLE);
            setDayView(srl);

            //time
            if (mode == MODE_NEW_TASK_FLEXIBLE){
                srl.findViewById(R.id.RLPJFrom).setVisibility(View.GONE);
            } else {
                setDayTimeView(srl);
            }

            //dateTo
            srl.findViewById(R.id.PJDateToMain).setVisibility(View.VISIBLE);
            srl.findViewById(R.id.PJDateToLabel).setVisibility(View.VISIBLE);
            setDayToView(srl);

            //timeTo
            if (mode == MODE_NEW_TASK_FLEXIBLE) {
                srl.findViewById(R.id.PJTimeTo).setVisibility(View.GONE);
            } else {
                setDayTimeToView(srl);
            }

            //duration
            srl.findViewById(R.id.RLPJDuration).setVisibility(View.GONE);

            //comment
            setCommentView(srl);

            if (mode != MODE_NEW_TASK_FLEXIBLE) {

                //allday events
                setAllDayView(srl);
                // The all-day toggle is offered only in modes that show clock times.
                srl.findViewById(R.id.PJDateAllDay).setVisibility(View.VISIBLE);
                ((CheckBox) srl.findViewById(R.id.PJDateAllDayCheck)).setChecked(allDay);
                ((CheckBox) srl.findViewById(R.id.PJDateAllDayCheck))
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                allDay = isChecked;
                                if (!allDay) {
                                    // Leaving all-day resets the end to one hour after the start,
                                    // because the all-day end may have been snapped to the end of
                                    // the day.
                                    actDateTo = actDate +(1000 * 60 * 60);
                                    setDayToView(getView());
                                    setDayTimeToView(getView());
                                }
                                setAllDayView(getView());
                            }
                        });
            } else {
                srl.findViewById(R.id.PJDateAllDay).setVisibility(View.GONE);
            }

            // Flexible tasks have no clock times, so the past-date hint and the conflict check are
            // skipped.
            if (mode != MODE_NEW_TASK_FLEXIBLE) {
                //show hint if date is past date
                checkPastDate(srl);
                //check conflicts with other tasks
                checkTaskConflicts(srl);
            } else {
                srl.findViewById(R.id.RLPJActivity).setVisibility(View.GONE);
            }

            LinearLayout bottomlayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            setButtonColor(bottomlayout.findViewById(R.id.LLDBLeft));
            bottomlayout.findViewById(R.id.LLDBLeft).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With this preference, a null or empty comment blocks accept and the
                            // dialog stays open.
                            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REQUIRE_PLANNING_COMMENT", false) && (actComment == null || actComment.equals(""))){
                                Toast.makeText(getActivity(), "Reservierungsname muss erfasst werden!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            //zeiten zurecksetzen wenn ganztägig
                            if (allDay) {
                                // This must run before the duration is computed so an all-day
                                // entry reports the span from day start to day end, not the picked
                                // clock times.
                                actDate = DateHelpers.getDayStartDate(actDate);
                                actDateTo = DateHelpers.getDayEndDate(actDateTo);
                            }

                            if (mode == MODE_EDIT_TASK) {
                                // Duration is passed in whole minutes, e.g. 09:10 to 10:40 gives
                                // 5400000 / 60000 = 90. actDuration is used only while actDateTo
                                // is still 0.
                                listener.onTaskSlotMove(actSlot, actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            } else if (mode == MODE_COPY_TASK) {
                                listener.onTaskSlotCopy(actSlot, actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            } else if (mode == MODE_NEW_TASK || mode == MODE_NEW_TASK_FLEXIBLE) {
                                // A new task object is built only in the two new-task modes. Edit
                                // and copy pass the existing slot.
                                listener.onTaskSlotNew(initNewTask(), actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            }
                            dismiss();
                        }
                    });
            bottomlayout.findViewById(R.id.LLDBRight).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    }
            );

            ((ViewGroup) scroll).addView(srl);

            View v = ViewHelpers.generateDialogLayout(getActivity(), title, bottomlayout, scroll,
                    !getShowsDialog());
            v.setBackgroundResource(R.color.White);
            return v;
        }

        private void setDurationText(View view) {
            // 0 means unset. It takes the slot's duration, or 60 minutes when there is no slot.
            if (actDuration == 0){
                actDuration = actSlot != null ? (int) actSlot.getDuration() : 60;
            }
            ((TextView) view.findViewById(R.id.PJDurationText))
                    .setText(DateHelpers.getDurationString(
                                    actDuration, false,
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
            ((TextView) view.findViewById(R.id.PJDurationText)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
            view.findViewById(R.id.PJDurationImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJDuration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A duration pick is not a start time, so the shared time callback must not
                    // treat it as one.
                    isFromPicker = false;
                    PickerDialogHandler.TimePickerDialog pd = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    // actDuration holds minutes and is split into hours and minutes, e.g. 90
                    // becomes 1:30.
                    pd.setTime(actDuration/60, actDuration%60, 0);
                    pd.setHeaderIcon(R.drawable.ic_play_circle_blue_48dp);
                    pd.setHeaderText(getCustomString(R.string.OVPROJECT_DURATION));
                    pd.setMaxHours(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PROJECTTIME_MAXHOURS", 24));
                    pd.setIntervalMin(5);
                    pd.setIndustrial(false);
                    pd.setAllowManual(true);
                    pd.show(getFragmentManager(), "fragement_datepicker");
                }
            });
        }

        private void setDayView(View view) {
            // 0 means no start has been chosen yet. An existing planned start on the slot takes
            // precedence.
            if (actDate == 0) {
                if (actSlot != null && actSlot.getPlannedFrom() != null) {
                    actDate = actSlot.getPlannedFrom().getTime();
                } else {
                    //look if taskdate is in past ore noe
                    actDate = taskDataHandler.getDate()
                            .after(new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()))) ?
                            taskDataHandler.getDate().getTime() :
                            Controller.get().clock_getCurrentTimeMillis();
                    // After the unit is added, minute and millisecond are cleared so the default
                    // start lands on a full hour.
                    actDate = DateHelpers.addUnitToDate(new Date(actDate), 4, 1).getTime();
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(new Date(actDate));
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    actDate = cal.getTimeInMillis();
                }
            }
            ((TextView) view.findViewById(R.id.PJDateText))
                    .setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));
            view.findViewById(R.id.PJDateImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    PickerDialogHandler.DatePickerDialog dp = PickerDialogHandler.DatePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dp.setActDate(actDate);
                    dp.setAllowPast(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_TASK_PAST_DATE", false));
                    dp.show(getFragmentManager(), "fragement_datepicker");
                    pickerMode = PICKERMODE_DATE_FROM;
                }
            });
        }

        private void setDayTimeView(View view) {
            ((TextView) view.findViewById(R.id.PJFromLabelText))
                    .setText(getCustomString(R.string.DAYTIME));
            ((TextView) view.findViewById(R.id.PJFromText))
                    .setText(DateHelpers.getDaytimeFromTime(actDate, 3));
            view.findViewById(R.id.PJFromImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJFrom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFromPicker tells the shared time callback that this pick is a time of day.
                    // The duration picker clears it.
                    isFromPicker = true;
                    PickerDialogHandler.TimePickerDialog tp = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    tp.setHeaderText(getCustomString(R.string.DAYTIME));
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(new Date(actDate));
                    // At exactly midnight the picker opens at 12:00. Otherwise the minute is
                    // rounded up to the 5-minute interval, e.g. 10:47 opens as 10:50.
                    if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
                        tp.setTime(12, 0, 0);
                    } else {
                        int minute = cal.get(Calendar.MINUTE);
                        while (minute % 5 != 0) {
                            minute++;
                        }
                        tp.setTime(
                                cal.get(Calendar.HOUR_OF_DAY),
                                minute, 0);
                    }
                    tp.setIntervalMin(5);
                    tp.setIndustrial(false);
                    tp.setAllowManual(true);
                    tp.setMaxHours(23);
                    tp.show(getFragmentManager(), "fragement_datepicker");
                    // Both the date row and the time row mark the start as the picker target.
                    pickerMode = PICKERMODE_DATE_FROM;
                }
            });
        }
    }
}
