package cydania.g360.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;

public class TaskDialogHandler
{
    /**
     * Callback for the picker's two outcomes: either an existing slot is chosen, or free text is
     * entered through the manual entry.
     */
    public interface OnTaskPickedListener
    {
        void onTaskPicked(TaskSlot pickedItem);
        void onAlternativeTextPicked(String text);
    }

    /**
     * Dialog that lists task slots for picking, with optional search and an optional manual-text
     * entry. The setters must be called before the view is created, because onCreateView reads
     * them only once.
     */
    public static class TaskPickerDialog extends MomentDialogFragment implements IListActionListener, PickerDialogHandler.OnTextPickedListener
    {
        private OnTaskPickedListener listener;
        private List<TaskSlot> slots;
        private boolean hasAlternativeEntry;
        private boolean useInspectionInfo;
        private boolean hasSearch;
        private TextView searchInfo;
        private List<TaskSlot> clonedList;
        private String headerInfo;
        private TaskListAdapter tasks;

        /**
         * The listener is set only here and is called without a null check.
         */
        public static TaskPickerDialog newInstance(OnTaskPickedListener listener)
        {
            TaskPickerDialog res = new TaskPickerDialog();
            res.listener = listener;
            return res;
        }

        /**
         * The list is used as given and is not copied. When search is on, a separate copy is made
         * for display.
         */
        public void setActSlot(List<TaskSlot> slots)
        {
            this.slots = slots;
        }
        public void sethasAlternativeEntry(boolean alternative)
        {
            hasAlternativeEntry = alternative;
        }
        public void setUseInspectionInfo(boolean inspectionInfo)
        {
            this.useInspectionInfo = inspectionInfo;
        }
        public void setHeaderInfo(String headerInfo)
        {
            this.headerInfo = headerInfo;
        }
        public void setHasSearch(boolean hasSearch)
        {
            this.hasSearch = hasSearch;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
        {
            LinearLayout dialogHead;
            // Without header text, the header shows the task label followed by the number of slots
            // given.
            if(headerInfo == null)
                dialogHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), getString(R.string.Menu_TaskSimple)+ " "+slots.size(), R.drawable.ic_clipboard_text_white_48dp);
            else
                dialogHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerInfo, R.drawable.ic_clipboard_text_white_48dp);

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogData.setOrientation(LinearLayout.VERTICAL);
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setBackgroundResource(R.color.White);
            // A null or empty list adds no content, so the dialog shows only the header and the
            // back button.
            if(slots != null && slots.size()>0)
            {
                // initSearchView must run before the adapter is built. It creates clonedList, and
                // the adapter below takes clonedList as its data when search is on.
                if(hasSearch)initSearchView(dialogData);

                TaskGuiRenderer taskFormater = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
                taskFormater.setIsPickerMode();
                taskFormater.setUseInspectionView(useInspectionInfo);

                tasks = new TaskListAdapter
                        (
                                getActivity(),
                                hasSearch? clonedList : slots,
                                taskFormater,
                                false,
                                0,
                                new java.util.Date(Controller.get().clock_getCurrentTimeMillis())
                        );

                final ListView list = new ListView(getActivity());
                list.setAdapter(tasks);
                list.setBackgroundResource(R.color.White);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // When search is on, the adapter shows clonedList, so the clicked position
                        // indexes that list and not slots. Both must refer to the same list the
                        // adapter was given, or the wrong slot is reported.
                        listener.onTaskPicked(hasSearch ? clonedList.get(position) : slots.get(position));
                        TaskPickerDialog.this.dismiss();
                    }
                });

                if(hasAlternativeEntry) // add Alternate Option
                {
                    LinearLayout defaultItem = initAlternativeView();
                    // With more than four slots, the list is pinned above the manual-entry row
                    // inside a RelativeLayout, so that row stays at the bottom while the list is
                    // laid out above it. With four or fewer, the list and the row are simply
                    // stacked.
                    if(slots.size() > 4)
                    {
                        RelativeLayout pickerHolder = new RelativeLayout(getActivity());
                        pickerHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        pickerHolder.addView(defaultItem, buttonParams);

                        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // The ABOVE rule resolves by view id. It relies on initAlternativeView
                        // giving defaultItem the id R.id.LLDefault; without that id the list is
                        // not placed above the row.
                        listParams.addRule(RelativeLayout.ABOVE, defaultItem.getId());
                        pickerHolder.addView(list, listParams);

                        dialogData.addView(pickerHolder);
                    }
                    else
                    {
                        dialogData.addView(list);
                        dialogData.addView(defaultItem);
                    }

                }
                else
                {
                    dialogData.addView(list);
                }
            }

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getString(R.string.Menu_Back),  R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                            null, -1
                    );
            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskPickerDialog.this.dismiss();
                }
            });

            // The last argument is true when the fragment is embedded rather than shown as a
            // dialog window.
            return
                    ViewHelpers.generateDialogLayout
                            (
                                    getActivity(),
                                    dialogHead,
                                    dialogBottom,
                                    dialogData,
                                    !this.getShowsDialog()
                            );
        }

        private void initSearchView(LinearLayout parent)
        {
            // This is a shallow copy of slots. The adapter displays this list, while each search
            // is run against the full slots list, so slots always keeps every entry for later
            // queries.
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot slot : slots)
                clonedList.add(slot);

            LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.edittextbox, null);
            // The action button of the shared edit-text layout is not used here, so only the field
            // and the count label remain.
            layout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            final EditText searchText = (EditText) layout.findViewById(R.id.editTextSearch);
            searchText.setHint(getString(R.string.TFilter_Search)+ "...");
            searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    // The filter is run on every edit, starting from the full slots list. The
                    // count label is then refreshed from whatever the adapter now holds.
                    tasks.search(slots, s.toString());
                    searchInfo.setText(getString(R.string.LIST_COUNT)+": "+tasks.getCount());
                    Log.i("LISTSEARCH","RESULT ITEMS: "+tasks.getCount());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }
            });

            searchInfo =(TextView)layout.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.VISIBLE);
            // The initial count is the full slot count, before any filter is applied.
            searchInfo.setText(getString(R.string.LIST_COUNT)+": "+slots.size());

            parent.addView(layout);
        }
        @Override
        public void onListElementChosen(boolean lastChoiceValid)
        {
            // The button style follows whether the last list choice was valid.
            ViewHelpers.setButtonStyle(getActivity(), getView(), lastChoiceValid);
        }

        private LinearLayout initAlternativeView()
        {
            LinearLayout default_item = new LinearLayout(getActivity());
            default_item.setOrientation(LinearLayout.VERTICAL);
            // This id is required by the RelativeLayout ABOVE rule that positions the list when
            // there are more than four slots.
            default_item.setId(R.id.LLDefault);

            TextView itemName = new TextView(getActivity());
            itemName.setPadding(5, 0, 0, 5);
            itemName.setText(getString(R.string.LIST_DEFAULT));
            itemName.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
            default_item.addView(itemName);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View valueView = inflater.inflate(R.layout.value_list_item, null);

            TextView sub = (TextView) valueView.findViewById(R.id.valueListElementTextMain);
            sub.setText(getString(R.string.DH_InputManual));

            valueView.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);

            ImageView img = (ImageView) valueView.findViewById(R.id.valueImageType);
            img.setImageResource(R.drawable.ic_pencil_blue_24dp);

            valueView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The text picker reports back to this dialog through onTextPicked, which
                    // forwards the value and closes the task picker.
                    PickerDialogHandler.TextPickerDialog tpd = PickerDialogHandler.TextPickerDialog.newInstance(TaskPickerDialog.this);
                    tpd.setHeaderText(getString(R.string.LIST_DEFAULT));
                    tpd.show(getFragmentManager(), "defaultitem_text");
                }
            });

            default_item.addView(valueView);

            return default_item;
        }

        @Override
        public void onTextPicked(String val)
        {
            // A null or empty text is ignored and the dialog stays open. Only a non-empty entry is
            // passed on as an alternative.
            if(val != null && !val.equals(""))
            {
                listener.onAlternativeTextPicked(val);
                this.dismiss();
            }

        }
    }

    /**
     * Non-cancelable notice that there is no further task on the day. Leaving it requires either
     * switching time recording or going back.
     */
    public static class TaskNoNextDayTaskDialog extends MomentDialogFragment
    {
        public static TaskNoNextDayTaskDialog newInstance()
        {
            TaskNoNextDayTaskDialog res = new TaskNoNextDayTaskDialog();
            // Back and outside touches do not close this dialog; only its buttons do.
            res.setCancelable(false);
            return res;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup arg1, Bundle arg2)
        {

            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                    (
                            getActivity(),
                            getCustomString(R.string.TIMERECORDINGCHANGE),
                            R.drawable.ic_alert_white_48dp
                    );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            dialogData.addView
                    (
                            ViewHelpers.createInfoView
                                    (
                                            getActivity(),
                                            getCustomString(R.string.TASKNOMOREONDAY),
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            R.drawable.ic_alert_box_blue_48dp,
                                            false
                                    )
                    );

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_white_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            // The left button is styled as the chosen action, with white text on the chosen
            // background.
            dialogBottom.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) dialogBottom.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog is dismissed first, then the host is asked to open time
                    // recording. This assumes the host activity is an ActMoment.
                    TaskNoNextDayTaskDialog.this.dismiss();
                    ((ActMoment) getActivity()).showTimeRecordingDialog();
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNoNextDayTaskDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout
                    (
                            getActivity(),
                            dialogHead,
                            dialogBottom,
                            dialogData,
                            !this.getShowsDialog()
                    );
        }
    }

    /**
     * Non-cancelable warning showing the slot's planned start and the time remaining, with an
     * opt-in reminder. setActSlot must be called before the view is created.
     */
    public static class TaskPlannedDateWarningDialog extends MomentDialogFragment
    {
        private TaskSlot actSlot;
        private boolean reminder;

        public static TaskPlannedDateWarningDialog newInstance()
        {
            TaskPlannedDateWarningDialog res = new TaskPlannedDateWarningDialog();
            // Back and outside touches do not close this dialog; only its buttons do.
            res.setCancelable(false);
            return res;
        }

        public void setActSlot(TaskSlot slot)
        {
            this.actSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup arg1, Bundle arg2)
        {
            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                            (
                                    getActivity(),
                                    getCustomString(R.string.TASK_PLANNED_NEXT),
                                    R.drawable.ic_clipboard_text_white_48dp
                            );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            LinearLayout plannedNext = ViewHelpers.createExtendedListLayout
                    (
                            getActivity(),
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            getCustomString(R.string.TASK_PLANNED_NEXT),
                            R.style.myTextViewStyleDark,
                            DateHelpers.getDaytimeFromTime(actSlot.getPlannedFrom().getTime(), 5),
                            R.style.myTextViewStyleLargeDarkBold,
                            R.drawable.ic_timetable_blue_48dp,
                            -1
                    );
            // The value image slot of this row is hidden, so only the text values are shown.
            plannedNext.findViewById(R.id.listImageValue).setVisibility(View.GONE);
            dialogData.addView(plannedNext);
            dialogData.addView
                    (
                    ViewHelpers.createDividerLayout
                            (
                                    getActivity(),
                                    R.color.White,
                                    2
                            )
                    );

            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                            getActivity(),
                                            R.color.White,
                                            2
                                    )
                    );

            // This is the time from now until the planned start. It is negative once the planned
            // start has passed.
            long millis = actSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis();
            // Integer division truncates toward zero. For example, 150000 ms gives 2 minutes,
            // 59999 ms gives 0, and -90000 ms gives -1.
            int duration_in_minutes = (int) (millis/(60000));

            LinearLayout minutes = ViewHelpers.createExtendedListLayout
            (
                        getActivity(),
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getCustomString(R.string.TASK_PLANNED_INMIN),
                        R.style.myTextViewStyleDark,
                        DateHelpers.getDurationString
                                (
                                    duration_in_minutes,
                                    false,
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")
                                ),
                        R.style.myTextViewStyleLargeDarkBold,
                        R.drawable.ic_play_circle_blue_48dp,
                        -1
            );
            dialogData.addView(minutes);

            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                            getActivity(),
                                            R.color.White,
                                            2
                                    )
                    );

            // The reminder label appends the NOTIFICATION_INTERVAL preference in minutes, using 15
            // when the preference is unset.
            LinearLayout reminderCheck = (LinearLayout) inflater.inflate(R.layout.editcheckbox, null);
            ((TextView) reminderCheck.findViewById(R.id.editCheckText)).setText(getCustomString(R.string.TASK_PLANNED_REMINDER) + " (" + PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("NOTIFICATION_INTERVAL", 15) + " min)");
            ((CheckBox) reminderCheck.findViewById(R.id.editCheckBox)).setChecked(true);
            // This matches the checkbox, which is preset to checked. The listener below keeps the
            // field in step with the box, so onDismiss reports what the user left selected.
            reminder = true;

            ((CheckBox) reminderCheck.findViewById(R.id.editCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean selected)
                {
                    reminder = selected;
                }
            });

            dialogData.addView(reminderCheck);

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_TaskGoTo), R.drawable.ic_arrow_right_bold_circle_blue_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Going to the task sets the app's current date to the planned start before
                    // the task list is shown, so the list opens on that day.
                    TaskPlannedDateWarningDialog.this.dismiss();
                    ((MomentApp) getActivity().getApplication()).setActDate(actSlot.getPlannedFrom());
                    ((MomentApp) getActivity().getApplication()).showTaskList(getActivity());
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskPlannedDateWarningDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout
                    (
                            getActivity(),
                            dialogHead,
                            dialogBottom,
                            dialogData,
                            !this.getShowsDialog()
                    );
        }

        /**
         * This runs on every dismissal, whichever button was used, and reports the slot id
         * together with the reminder choice at that moment. Any exception is printed and swallowed
         * so that super.onDismiss always runs.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            try
            {
                ((MomentApp)getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(reminder,actSlot.getId());
            }
            catch(Exception e){e.printStackTrace();}
            super.onDismiss(dialog);
        }
    }

    /**
     * Non-cancelable warning about the next planned slot, showing its start and the minutes until
     * then. setActSlot must be called before the view is created.
     */
    public static class TaskNextPlannedGapExceededWarning extends MomentDialogFragment
    {
        private TaskSlot nextSlot;

        public static TaskNextPlannedGapExceededWarning newInstance()
        {
            TaskNextPlannedGapExceededWarning res = new TaskNextPlannedGapExceededWarning();
            // Back and outside touches do not close this dialog; only its buttons do.
            res.setCancelable(false);
            return res;
        }

        public void setActSlot(TaskSlot slot)
        {
            this.nextSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater arg0, ViewGroup arg1,Bundle arg2)
        {
            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                            (
                                    getActivity(),
                                    getCustomString(R.string.TIMERECORDINGCHANGE),
                                    R.drawable.ic_alert_white_48dp
                            );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            LinearLayout plannedNext = ViewHelpers.createExtendedListLayout
                            (
                                    getActivity(),
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getCustomString(R.string.TASK_PLANNED_NEXT),
                                    R.style.myTextViewStyleDark,
                                    DateHelpers.getDaytimeFromTime(nextSlot.getPlannedFrom().getTime(), 5),
                                    R.style.myTextViewStyleLargeDarkBold,
                                    R.drawable.ic_clipboard_text_blue_48dp,
                                    -1
                            );
            dialogData.addView(plannedNext);
            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                    getActivity(),
                                    R.color.White,
                                    2
                                    )
                    );

            // This is the time from now until the next slot's planned start. It is negative once
            // that start has passed.
            long millis = nextSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis();
            // Integer division truncates toward zero. For example, 150000 ms gives 2 minutes,
            // 59999 ms gives 0, and -90000 ms gives -1.
            int duration_in_minutes = (int) (millis/(60000));
            LinearLayout minutes = ViewHelpers.createExtendedListLayout
                    (
                                getActivity(),
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                getCustomString(R.string.TASK_PLANNED_INMIN),
                                R.style.myTextViewStyleDark,
                                DateHelpers.getDurationString
                                        (
                                            duration_in_minutes,
                                            false,
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")
                                        ),
                                R.style.myTextViewStyleLargeDarkBold,
                                R.drawable.ic_play_circle_blue_48dp,
                                -1
                    );
            dialogData.addView(minutes);

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_blue_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            // The left button is styled as the chosen action, with white text on the chosen
            // background.
            dialogBottom.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) dialogBottom.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog is dismissed first, then the host is asked to open time
                    // recording. This assumes the host activity is an ActMoment.
                    TaskNextPlannedGapExceededWarning.this.dismiss();
                    ((ActMoment) getActivity()).showTimeRecordingDialog();
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNextPlannedGapExceededWarning.this.dismiss();
                }
            });

            return
                    ViewHelpers.generateDialogLayout
                            (
                                    getActivity(),
                                    dialogHead,
                                    dialogBottom,
                                    dialogData,
                                    !this.getShowsDialog()
                            );
        }
    }

}
