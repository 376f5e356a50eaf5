package cydania.g360.gui.dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class TaskDialogHandler {


    /**
     * Dialog for picking the time of a new task slot: start, end or duration, and a comment. Each
     * pick refreshes the past-date warning, the conflict list and the confirm button.
     */
    public static class TaskNewTaskSlotTimeDialog extends MomentDialogFragment implements PickerDialogHandler.OnDatePickedListener, PickerDialogHandler.OnTimePickedListener, PickerDialogHandler.OnTextPickedListener {

        private Resource taskPlace;
        private Resource taskCustomer;
        private String taskComment;
        private int mode;
        private TaskDescription newTaskDesc;
        private Project project;

        private long actDate;
        private long actDateTo;
        private int actDuration;
        private String actComment;
        private TaskSlot actSlot;
        private int pickerMode;
        private boolean allDay;
        private List<TaskSlot> matchedSlots;

        private TaskDataHandler taskDataHandler;
        private boolean isFromPicker;

        //region To set the Views

        private void setDayToView(View view) {
            // Zero means no end yet. It comes from the edited slot's planned end, and an end equal
            // to that day's end marks the slot as all-day. Otherwise the end defaults to one hour
            // after the start.
            if (actDateTo == 0) {
                if (actSlot != null && actSlot.getPlannedTo() != null) {
                    actDateTo = actSlot.getPlannedTo().getTime();
                    if (actDateTo == DateHelpers.getDayEndDate(actDateTo)) {
                        allDay = true;
                    }
                } else {
                    actDateTo = actDate + 3600000;
                }
            }
            // SET TO DATE TEXT
            ((TextView) view.findViewById(R.id.PJDateToText)).setText(DateHelpers.getDateFromTime(actDateTo, 1, getActivity()));
            view.findViewById(R.id.PJDateToImageRight).setVisibility(View.VISIBLE);
            view.findViewById(R.id.PJDateTo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    PickerDialogHandler.DatePickerDialog dialog = PickerDialogHandler.DatePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dialog.setActDate(actDateTo);
                    // Past dates are blocked unless the ALLOW_NEW_TASK_PAST_DATE preference is on.
                    dialog.setAllowPast(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_TASK_PAST_DATE", false));
                    dialog.show(getFragmentManager(), "fragement_datepicker");
                    // Tells onDatePicked and onTimePicked that the end side is edited; 0 and 1
                    // mean the start side.
                    pickerMode = 2;
                }
            });
        }

        private void setDayTimeToView(View view) {
            ((TextView) view.findViewById(R.id.PJTimeToText)).setText(DateHelpers.getDaytimeFromTime(actDateTo, 3));
            view.findViewById(R.id.PJTimeTo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromPicker = true;
                    PickerDialogHandler.TimePickerDialog dialog = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dialog.setHeaderText(getCustomString(R.string.DAYTIME));
                    Calendar act = GregorianCalendar.getInstance();
                    act.setTime(new Date(actDateTo));
                    // Exactly midnight usually means no time was chosen yet, so the picker opens
                    // at noon instead.
                    if (act.get(Calendar.HOUR_OF_DAY) == 0 && act.get(Calendar.MINUTE) == 0) {
                        dialog.setTime(12, 0, 0);
                    } else {
                        int minutes = act.get(Calendar.MINUTE);
                        // Rounds the minute up to the 5-minute picker step, so 12 becomes 15.
                        while (minutes % 5 != 0) {
                            minutes++;
                        }
                        dialog.setTime(act.get(Calendar.HOUR_OF_DAY), minutes, 0);
                    }
                    dialog.setIntervalMin(5);
                    dialog.setIndustrial(false);
                    dialog.setMaxHours(23);
                    dialog.setAllowManual(true);
                    dialog.show(getFragmentManager(), "fragement_datepicker");
                    pickerMode = 2;
                }
            });
        }

        private void setAllDayView(View view) {
            // An all-day slot hides the start row and the end-time row, leaving only the end date.
            if (allDay) {
                view.findViewById(R.id.RLPJFrom).setVisibility(View.GONE);
                view.findViewById(R.id.PJTimeTo).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.RLPJFrom).setVisibility(View.VISIBLE);
                view.findViewById(R.id.PJTimeTo).setVisibility(View.VISIBLE);
            }
        }

        private void setCommentView(View rlTaskComment) {
            if (newTaskDesc != null && newTaskDesc.getClientPlanningInfoLabel() != null && !newTaskDesc.getClientPlanningInfoLabel().equals("")) {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentLabel)).setText(newTaskDesc.getClientPlanningInfoLabel());
            }
            // An empty comment shows a placeholder string instead of blank text.
            if (actComment != null && !actComment.equals("")) {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentText1)).setText(actComment);
            } else {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentText1)).setText(getCustomString(R.string.SIGN_NAME));
            }
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REQUIRE_PLANNING_COMMENT", false)) {
                if (actComment == null || actComment.equals("")) {
                    ((ImageView) rlTaskComment.findViewById(R.id.PJCommentImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                    rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.VISIBLE);
                } else {
                    rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.GONE);
                }
            } else {
                rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.GONE);
            }
            rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.VISIBLE);
            rlTaskComment.findViewById(R.id.RLPJComment).setVisibility(View.VISIBLE);
            rlTaskComment.findViewById(R.id.linePJComment).setVisibility(View.VISIBLE);
            rlTaskComment.findViewById(R.id.RLPJComment).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().onUserInteraction();
                            PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                            dialog.setText(actComment);
                            dialog.setAllowMultiLine(true);
                            // Comments are limited to 300 characters and may span lines.
                            dialog.setMaxCharLength(300);
                            // The header uses the task description's planning label when it has
                            // one, else the generic comment title.
                            if (newTaskDesc != null && newTaskDesc.getClientPlanningInfoLabel() != null && !newTaskDesc.getClientPlanningInfoLabel().equals("")) {
                                dialog.setHeaderText(newTaskDesc.getClientPlanningInfoLabel());
                            } else {
                                dialog.setHeaderText(getCustomString(R.string.TCOMMENT1));
                            }
                            dialog.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
                            dialog.show(getFragmentManager(), "fragement_textedit");
                        }
                    });
        }

        private void setButtonColor(View llPJLeft) {
            boolean selected = true;
            // The button is marked chosen once a start exists and either a duration or an end is
            // set. The unchosen branch only swaps the background.
            if (actDate == 0 || (actDuration == 0 && actDateTo == 0)) {
                selected = false;
            }
            llPJLeft.setBackgroundResource(selected ? R.drawable.selector_chosen : R.drawable.selector_white);
            if (selected) {
                ((ImageView) llPJLeft.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
                ((TextView) llPJLeft.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            }
        }

        //endregion

        //region Interface Implementations

        @Override
        public void onDatePicked(int day, int month, int year) {
            Calendar cal = GregorianCalendar.getInstance();
            // Starts from the current value of the end being edited, so only the date changes and
            // the time of day is kept.
            cal.setTime(new Date((pickerMode == 0 || pickerMode == 1) ? actDate : actDateTo));
            cal.set(year, month, day);
            if (pickerMode == 0 || pickerMode == 1) {
                actDate = cal.getTimeInMillis();
                ((TextView) getView().findViewById(R.id.PJDateText)).setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));
                // A start moved past the end pushes the end to one hour after the start, and both
                // end rows are redrawn.
                if (actDateTo < actDate) {
                    actDateTo = actDate + 3600000;
                    setDayTimeToView(getView());
                    setDayToView(getView());
                }
                checkPastDate(getView());
            } else {
                actDateTo = cal.getTimeInMillis();
                // An end at or before the start is replaced by start plus 15 minutes (900000 ms).
                if (actDateTo <= actDate) {
                    actDateTo = actDate + 900000;
                    setDayTimeToView(getView());
                    setDayToView(getView());
                } else {
                    ((TextView) getView().findViewById(R.id.PJDateToText)).setText(DateHelpers.getDateFromTime(actDateTo, 1, getActivity()));
                }
            }
            // Mode 3 never runs the conflict check.
            if (mode != 3) {
                checkTaskConflicts(getView());
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        @Override
        public void onTimePicked(int hour, int minute, int second, boolean isManualTime) {
            // The callback can arrive after the dialog's view is gone; nothing is stored then.
            if (getView() == null) return;
            // isFromPicker is set only by the end-time row, so it marks a clock-time pick that
            // must be written back into actDate or actDateTo.
            if (isFromPicker) {
                Calendar cal = GregorianCalendar.getInstance();
                if (pickerMode == 0 || pickerMode == 1) {
                    cal.setTime(new Date(actDate));
                } else {
                    cal.setTime(new Date(actDateTo));
                }
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                // Milliseconds are cleared so the stored times hold only the picked parts.
                cal.set(Calendar.MILLISECOND, 0);
                if (pickerMode == 0 || pickerMode == 1) {
                    actDate = cal.getTimeInMillis();
                    ((TextView) getView().findViewById(R.id.PJFromText)).setText(DateHelpers.getDaytimeFromTime(actDate, 3));
                    if (actDateTo < actDate) {
                        actDateTo = actDate + 3600000;
                        setDayTimeToView(getView());
                        setDayToView(getView());
                    }
                    checkPastDate(getView());
                } else {
                    actDateTo = cal.getTimeInMillis();
                    // Same floor as for a picked end date: at least 15 minutes after the start.
                    if (actDateTo <= actDate) {
                        actDateTo = actDate + 15 * 60000;
                    }
                    ((TextView) getView().findViewById(R.id.PJTimeToText)).setText(DateHelpers.getDaytimeFromTime(actDateTo, 3));
                }
                isFromPicker = false;
            } else {
                // Without isFromPicker the picked hours and minutes are a duration, not a clock
                // time: 1 h 30 becomes actDuration 90.
                actDuration = hour * 60 + minute;
                setDurationText(getView().findViewById(R.id.RLPJDuration));
            }
            if (mode != 3) {
                checkTaskConflicts(getView());
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        @Override
        public void onTextPicked(String text) {
            if (getView() != null) {
                actComment = text;
                setCommentView(getView().findViewById(R.id.LLPJMain));
                setButtonColor(getView().findViewById(R.id.LLDBLeft));
            }
        }

        //endregion

        //region Utility

        private void checkPastDate(View view) {
            // Compares against the controller clock, not the device clock.
            if (actDate < Controller.get().clock_getCurrentTimeMillis()) {
                view.findViewById(R.id.RLPJActivity).setVisibility(View.VISIBLE);
                // SET ACTIVITY VIEW TO ALERT
                ((ImageView) view.findViewById(R.id.PJActivityImage)).setImageResource(R.drawable.ic_alert_blue_48dp);
                view.findViewById(R.id.PJActivityLabel).setVisibility(View.GONE);
                view.findViewById(R.id.PJActivityImageRight).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.PJActivityText1)).setText(getCustomString(R.string.TERMIN_VALID_PAST));
                ((TextView) view.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                view.findViewById(R.id.RLPJActivity).setVisibility(View.GONE);
            }
        }

        private void checkTaskConflicts(View view) {
            if (taskDataHandler == null) return;
            List<TaskSlot> taskSlots = new ArrayList<TaskSlot>();
            if (actSlot != null && actSlot.getPlannedFrom() != null) {
                taskSlots.add(actSlot);
            }
            // The range ends at the picked end time when one is set, otherwise at start plus the
            // duration in minutes; a 90-minute duration adds 90 * 60000 = 5,400,000 ms.
            matchedSlots = taskDataHandler.getTaskSlotsMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), taskSlots, taskDataHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter());
            List<Absence> absences = AbsenceDataHandler.getInstance().getAbsenceList();
            // Absences and holidays in the same range are turned into TaskSlot entries, so the
            // conflict dialog lists them with the task slots.
            if (absences != null && absences.size() > 0) {
                AbsenceDataHandler.getInstance().createAbsenceWeekCalendarObjects(getActivity(), absences, null);
                List<Absence> filtered = TaskDataHandler.getAbsenceMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), absences);
                if (filtered.size() > 0) {
                    for (Absence abs : filtered) {
                        matchedSlots.add(TaskSlot.fromAbsence(abs, (ActMoment) getActivity()));
                    }
                }
            }
            List<Holiday> holidays = AbsenceDataHandler.getInstance().getHolidayList();
            if (holidays != null && holidays.size() > 0) {
                AbsenceDataHandler.getInstance().createHolidayWeekCalendarOBjects(getActivity(), holidays, null);
                List<Holiday> filtered = TaskDataHandler.getHolidaysMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), holidays);
                if (filtered.size() > 0) {
                    for (Holiday hol : filtered) {
                        matchedSlots.add(TaskSlot.fromHoliday(hol, (ActMoment) getActivity()));
                    }
                }
            }
            //user preference: choose cost resource active -> show just conflicts with that resource
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHOOSE_COSTRESOURCE", false)) {
                // With cost-resource choice on, only conflicts on the same cost resource count.
                // The filter's resource wins over the edited slot's; when neither has one, every
                // conflict is dropped.
                if (FilterHandler.getInstance().getFilterCostResource() != null || (actSlot != null && actSlot.getCost_resource() != null)) {
                    List<TaskSlot> sameResource = new ArrayList<>();
                    for (TaskSlot ts : matchedSlots) {
                        if (ts.getCost_resource_oid() != null && ts.getCost_resource_oid().equals(FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource().getId() : actSlot.getCost_resource_oid())) {
                            sameResource.add(ts);
                        }
                    }
                    matchedSlots = sameResource;
                } else {
                    matchedSlots.clear();
                }
            }

            if (matchedSlots.size() > 0) {
                view.findViewById(R.id.RLPJProject).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linePJDate).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.PJProjectImage)).setImageResource(R.drawable.ic_alert_blue_48dp);
                view.findViewById(R.id.PJProjectText1).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.PJProjectLabel)).setText(getCustomString(R.string.TASKCONFLICT));
                ((TextView) view.findViewById(R.id.PJProjectLabel)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                // The listener reads matchedSlots when clicked, so it shows the list from the
                // latest check.
                view.findViewById(R.id.RLPJProject).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskListInfoDialog td = TaskListInfoDialog.newInstance(matchedSlots);
                        td.show(getActivity().getSupportFragmentManager(), "tasklist");
                    }
                });
            } else {
                view.findViewById(R.id.linePJDate).setVisibility(View.GONE);
                view.findViewById(R.id.RLPJProject).setVisibility(View.GONE);
            }
        }

        /**
         * The task runs from the start of the start day to the end of the day reached by start
         * plus duration. A 23:00 start with 120 minutes ends at the end of the next day.
         */
        private Task initNewTask() {
            Date from = new Date(DateHelpers.getDayStartDate((actDate)));
            Date to = new Date(DateHelpers.getDayEndDate(actDate + actDuration * 60000));
            UUID tId = UUID.randomUUID();
            // newTaskDesc must be set here, since its id is read without a null check. The random
            // id is also passed in string form.
            Task task = new Task(tId, null, from, to, tId.toString(), 0, newTaskDesc.getId());
            task.setActive(true);
            task.setCreation_type(1);
            task.setDescription(this.newTaskDesc);
            task.setCreation_comment(taskComment);
            // The customer id is set before the body is created for the customer.
            if (taskCustomer != null) {
                task.setCc_oid(taskCustomer.getId());
                task.createTaskBodyForCustomer();
            }
            if (taskPlace != null) {
                task.addPlaceToBody(taskPlace);
            }
            // The cost resource comes only from the filter, not from the edited slot.
            if (FilterHandler.getInstance().getFilterCostResource() != null) {
                task.setCost_resource_oid(FilterHandler.getInstance().getFilterCostResource().getId());
            }
            if (project != null) {
                task.setProjectId(project.getId());
            }
            return task;
        }

        public void setCostResource(Resource costResource) {
        }
    }
}
