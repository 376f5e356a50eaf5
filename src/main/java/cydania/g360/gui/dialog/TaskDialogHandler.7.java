package cydania.g360.gui.dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TaskDialogHandler {

    /**
     * Result callbacks for the slot pickers. date is in epoch milliseconds and duration in
     * minutes, with 1440 meaning a whole day. This dialog calls only onTaskSlotNew directly.
     */
    public interface IOnTaskSlotPlannedDatePickerListener {
        void onTaskSlotCopy(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotMove(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotNew(Task task, long date, int duration, String comment);
    }

    /**
     * Create instances with newInstance. The listener and description list are plain fields rather
     * than fragment arguments, so they exist only on the instance that set them. Everything else
     * comes through the setters, which must be called before the dialog is shown.
     */
    public static class TaskNewTaskDialog extends MomentDialogFragment implements PickerDialogHandler.OnTextPickedListener{

        private IOnTaskSlotPlannedDatePickerListener listener;

        private TaskDescription taskDescription;
        private List<TaskDescription> descriptions;
        private Resource customer;
        private Resource place;

        private TaskDataHandler taskDataHandler;

        private String actComment;
        private long actDate;

        private int pickerMode;

        private boolean isFlexibleTask;
        private boolean isQuickTask;

        private Project project;

        /**
         * descriptions may be null. A list of exactly one entry preselects that description.
         */
        public static TaskNewTaskDialog newInstance (IOnTaskSlotPlannedDatePickerListener listener,
                                                     List<TaskDescription> descriptions) {

            TaskNewTaskDialog dialog = new TaskNewTaskDialog();
            dialog.listener = listener;
            dialog.descriptions = descriptions;
            return dialog;
        }

        public void setTaskDataHandler(TaskDataHandler dataHandler){
            this.taskDataHandler = dataHandler;
        }

        public boolean isFlexibleTask() {
            return isFlexibleTask;
        }

        public void setFlexibleTask(boolean isFlexibleTask) {
            this.isFlexibleTask = isFlexibleTask;
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup vg, Bundle bundle) {

            LinearLayout head = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TASKCREATENEW), R.drawable.ic_clipboard_text_white_48dp);

            LinearLayout contentList = new LinearLayout(getActivity());
            contentList.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentList.setGravity(Gravity.LEFT);
            contentList.setOrientation(LinearLayout.VERTICAL);

            LinearLayout taskNameLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.TASKCHOOSETYPE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            taskNameLL.findViewById(R.id.valueListElementTextSub).setTag("TD");
            taskNameLL.findViewById(R.id.listImageValue).setTag("TD_IMAGE");

            if(descriptions != null && descriptions.size() == 1){
                taskDescription = descriptions.get(0);
                ((TextView)taskNameLL.findViewWithTag("TD")).setText(taskDescription.getTaskKey((ActMoment)getActivity()));
                ((TextView)taskNameLL.findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                ((ImageView)taskNameLL.findViewById(R.id.listImageValue)).setImageResource(R.drawable.ic_check_circle_green_18dp);
                taskNameLL.findViewById(R.id.listImageValue).setVisibility(View.VISIBLE);

            } else {
                taskNameLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PickerDialogHandler.ItemListPickerDialog itemListPicker = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {
                            @Override
                            public void OnComboBoxFilled(String text) {

                            }

                            @Override
                            public void OnListElementsPicked(List<Item> itemList) {

                                // Only the first selected item is used. An empty or null selection
                                // leaves the current description unchanged.
                                if(itemList != null && itemList.size() > 0){
                                    //set new value (first selected item)
                                    Item item = itemList.get(0);

                                    TaskDescription foundTaskDescription = null;
                                    for (TaskDescription description : descriptions) {
                                        if (description.getTaskKey().equals(item.getiKey())) {
                                            foundTaskDescription = description;
                                            break;
                                        }
                                    }

                                    if (foundTaskDescription != null)
                                        handleTaskDescriptionPicked(foundTaskDescription);
                                }
                            }

                            @Override
                            public void OnListDismissed() {

                            }
                        });
                        // Item ids are fresh random UUIDs on every click, so a picked item can
                        // only be traced back to its description through the task key, never
                        // through the id.
                        ArrayList<Item> items = new ArrayList<>();
                        for(TaskDescription description : descriptions){
                            items.add(new Item(UUID.randomUUID(), description.getTaskKey(), description.getTaskKey(), false, null));
                        }

                        itemListPicker.setItems(items);
                        itemListPicker.setHeaderText(getCustomString(R.string.TASKCHOOSETYPE));
                        itemListPicker.show(getActivity().getSupportFragmentManager(), "tdlistdialog");
                    }
                });
            }
            contentList.addView(taskNameLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));


            LinearLayout customerLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.RESOURCETYPE_CUSTOMER), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            customerLL.findViewById(R.id.valueListElementTextSub).setTag("CUSTOMER");
            customerLL.findViewById(R.id.listImageValue).setTag("CUSTOMER_IMAGE");
            // This tag is how handleTaskDescriptionPicked finds the row to show or hide it.
            customerLL.setTag("CUSTOMERLL");
            customerLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceDialogHandler.ResourceListPickerDialog resourceListPicker = ResourceDialogHandler.ResourceListPickerDialog.newInstance(new ResourceDialogHandler.OnResourcePickedListener() {
                        @Override
                        public void onResourcePicked(List<Resource> resList) {
                            //set new value (first selected item)
                            if(resList != null && !resList.isEmpty()) {
                                // Only the first picked resource is kept. An empty or null list
                                // leaves the previous customer and row text as they were.
                                customer = resList.get(0);
                                ((TextView) getView().findViewWithTag("CUSTOMER")).setText(customer.getName());
                                ((TextView) getView().findViewWithTag("CUSTOMER")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                                ((ImageView)getView().findViewWithTag("CUSTOMER_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                                getView().findViewWithTag("CUSTOMER_IMAGE").setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    resourceListPicker.setResources(ResourceDataHandler.getInstance().getResourcesForType(9), 9);
                    resourceListPicker.setHasSearch(true);
                    resourceListPicker.show(getActivity().getSupportFragmentManager(), "customerDialog");
                }
            });

            // The customer row is visible only when the description has a customer. After a later
            // pick, handleTaskDescriptionPicked toggles it through the "CUSTOMERLL" tag.
            if(taskDescription != null && taskDescription.getCustomer() != null)
                customerLL.setVisibility(View.VISIBLE);
            else
                customerLL.setVisibility(View.GONE);
            contentList.addView(customerLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));


            LinearLayout placeLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.RESOURCETYPE_PLACE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            placeLL.findViewById(R.id.valueListElementTextSub).setTag("PLACE");
            placeLL.findViewById(R.id.listImageValue).setTag("PLACE_IMAGE");
            placeLL.setTag("PLACELL");
            placeLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceDialogHandler.ResourceListPickerDialog resourceListPicker = ResourceDialogHandler.ResourceListPickerDialog.newInstance(new ResourceDialogHandler.OnResourcePickedListener() {
                        @Override
                        public void onResourcePicked(List<Resource> resList) {
                            //set new value (first selected item)
                            place = resList.get(0);
                            ((TextView)getView().findViewWithTag("PLACE")).setText(place.getName());
                            ((TextView)getView().findViewWithTag("PLACE")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                            ((ImageView)getView().findViewWithTag("PLACE_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                            getView().findViewWithTag("PLACE_IMAGE").setVisibility(View.VISIBLE);

                        }
                    });
                    resourceListPicker.setResources(ResourceDataHandler.getInstance().getResourcesForType(11), 11);
                    resourceListPicker.setHasSearch(true);
                    resourceListPicker.show(getActivity().getSupportFragmentManager(), "customerDialog");
                }
            });
            // Same rule as for the customer row: the place row is shown only when the description
            // has a place.
            if(taskDescription != null && taskDescription.getPlace() != null)
                placeLL.setVisibility(View.VISIBLE);
            else
                placeLL.setVisibility(View.GONE);
            contentList.addView(placeLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The project row exists only when the preference CHOOSE_PROJECT_TO_TASK is true,
            // which defaults to false. Without it, project stays null and no project is set on the
            // task.
            if(prefs.getBoolean("CHOOSE_PROJECT_TO_TASK", false)){
                LinearLayout projectPickerLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.OVPROJECT_CHOOSE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

                projectPickerLL.findViewById(R.id.valueListElementTextSub).setTag("PROJECT");
                projectPickerLL.findViewById(R.id.listImageValue).setTag("PROJECT_IMAGE");
                projectPickerLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProjectTimeHandler.ProjectPickerDialog projectPicker = ProjectTimeHandler.ProjectPickerDialog.newInstance(new ProjectTimeHandler.OnProjectPickedListener() {
                            @Override
                            public void onProjectPicked(Project pickedProject) {
                                project = pickedProject;
                                ((TextView)getView().findViewWithTag("PROJECT")).setText(project.getName());
                                ((TextView)getView().findViewWithTag("PROJECT")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                                ((ImageView)getView().findViewWithTag("PROJECT_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                                getView().findViewWithTag("PROJECT_IMAGE").setVisibility(View.VISIBLE);
                            }
                        });
                        projectPicker.setProjects(DaoFactory.getInstance().createProjectDao().getAll("name"));
                        projectPicker.show(getActivity().getSupportFragmentManager(), "projectpicker");
                    }
                });

                contentList.addView(projectPickerLL);

                contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));

            }

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),getCustomString(R.string.Menu_Accept),R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back),R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accept does nothing and the dialog stays open until a task description is
                    // chosen.
                    if(taskDescription == null)
                        return;

                    // A quick task skips the time dialog. The task covers the whole day of
                    // actDate, and the callback date is the task's start in epoch milliseconds.
                    // The comment goes into the task's creation comment, while the callback
                    // receives null.
                    if(isQuickTask){
                        Task initNewTask = initNewTask();

                        // whole-day task: 1440 minutes
                        listener.onTaskSlotNew(initNewTask, initNewTask.getFrom().getTime(), 1440, null);
                        dismiss();
                        return;
                    }

                    // mode 3: flexible task time, mode 2: fixed task time
                    TaskNewTaskSlotTimeDialog pickerDialog = TaskNewTaskSlotTimeDialog.newInstance(listener, null, isFlexibleTask ? 3 : 2);

                    // The follow-up dialog receives every value chosen here before it is shown,
                    // because this dialog is dismissed right after.
                    pickerDialog.setTaskDataHandler(taskDataHandler);
                    pickerDialog.setNewTaskDescription(taskDescription, actComment, customer, place, actDate, project);
                    pickerDialog.setHeaderText(getCustomString(R.string.TERMIN_COPYTERMIN));

                    pickerDialog.show(getActivity().getSupportFragmentManager(), "copytask");
                    dismiss();
                }
            });

            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            // The last argument is true when the fragment is embedded in a layout rather than
            // shown as a dialog.
            return ViewHelpers.generateDialogLayout(getActivity(), head, buttons , contentList, !getShowsDialog());
        }

        /**
         * Builds a task spanning the calendar day that contains actDate, from day start to day
         * end. actDate is 0 unless setActDate was called first.
         */
        private Task initNewTask() {

            java.util.Date startDate = new java.util.Date(DateHelpers.getDayStartDate(actDate));
            java.util.Date endDate = new java.util.Date(DateHelpers.getDayEndDate(actDate));

            UUID taskID = UUID.randomUUID();
            // One UUID serves as the task id and, as a string, as the fifth constructor argument.
            Task newTask = new Task(taskID, null, startDate, endDate, taskID.toString(), 0, taskDescription.getId());
            newTask.setActive(true);
            newTask.setCreation_type(1);
            newTask.setDescription(taskDescription);
            newTask.setCreation_comment(actComment);

            // The customer id is set before the customer body is built.
            if(customer != null){
                newTask.setCc_oid(customer.getId());
                newTask.createTaskBodyForCustomer();
            }

            if(place != null)
                newTask.addPlaceToBody(place);

            //assign selected project to the task
            if(project != null)
                newTask.setProjectId(project.getId());


            return newTask;
        }

        /**
         * Any time within the target day works, since only that day's start and end are used.
         */
        public void setActDate(long actDate){
            this.actDate = actDate;
        }

        @Override
        public void onTextPicked (String pickedText) {
            actComment = pickedText;
            // Null and an empty string both count as no comment.
            if(actComment == null || actComment.equals("")){
                //not chosen
                ((TextView)getView().findViewWithTag("COMMENT")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView)getView().findViewWithTag("COMMENT")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);

                getView().findViewWithTag("COMMENT_IMAGE").setVisibility(View.GONE);

            } else {
                ((TextView)getView().findViewWithTag("COMMENT")).setText(actComment);
                ((TextView)getView().findViewWithTag("COMMENT")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                ((ImageView)getView().findViewWithTag("COMMENT_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                getView().findViewWithTag("COMMENT_IMAGE").setVisibility(View.VISIBLE);
            }
        }

        /**
         * Stores the picked description and updates the view to match. For a null description, or
         * when no view exists yet, only the field changes and the row is reset if a view is
         * present. Otherwise Accept is highlighted, and customer and place are cleared and their
         * rows shown or hidden for the new description.
         */
        public void handleTaskDescriptionPicked(TaskDescription pickedTaskDescription) {
            taskDescription = pickedTaskDescription;
            if(taskDescription == null || getView() == null) {
                if(getView() != null){
                    ((TextView) getView().findViewWithTag("TD")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                    ((TextView) getView().findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);

                    getView().findViewWithTag("TD_IMAGE").setVisibility(View.GONE);
                }
                return;
            }
            ((TextView)getView().findViewWithTag("TD")).setText(taskDescription.getTaskKey((ActMoment)getActivity()));
            ((TextView)getView().findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

            ((ImageView)getView().findViewWithTag("TD_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
            getView().findViewWithTag("TD_IMAGE").setVisibility(View.VISIBLE);
            getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            ((ImageView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);

            // Cleared on every pick so that a customer chosen for the previous description does
            // not carry over to one that may not use it.
            customer = null;
            if(taskDescription.getCustomer() != null) {
                getView().findViewWithTag("CUSTOMERLL").setVisibility(View.VISIBLE);

                ((TextView) getView().findViewWithTag("CUSTOMER")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView) getView().findViewWithTag("CUSTOMER")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                getView().findViewWithTag("CUSTOMERLL").setVisibility(View.GONE);
            }

            place = null;
            if(taskDescription.getPlace() != null){
                getView().findViewWithTag("PLACELL").setVisibility(View.VISIBLE);

                ((TextView) getView().findViewWithTag("PLACE")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView) getView().findViewWithTag("PLACE")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                getView().findViewWithTag("PLACELL").setVisibility(View.GONE);
            }
        }

        /**
         * When true, Accept creates a whole-day task at once instead of opening the time dialog.
         */
        public void setQuickTask(boolean isQuickTask) {
            this.isQuickTask = isQuickTask;
        }
    }
}
