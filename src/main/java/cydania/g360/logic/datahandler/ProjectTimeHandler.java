/*
 * Collects the pieces of one project time booking (resource, project or task slot, activity, day,
 * time of day, duration, comment and an optional state) in the mutable draft fields of
 * ProjectTimeHandler, then validates them and turns them into ProjectTimeEntry objects. The
 * handler is built with flags read from SharedPreferences and filled by initData and
 * setProjectTimeEntries. It is shared with the nested dialog fragments, which read and write its
 * private fields directly. DialogProjectTime keeps its own copy of the draft and opens the picker
 * dialogs; on accept it copies its values into the handler and calls handleTimeEntrySave, which
 * saves or updates through IProjectActions and then clears the draft with reset. The other dialogs
 * pick users, projects, project types, EPSG items and activities and return results through small
 * listener interfaces, and CreateProjectDialog sends a new project to the web service.
 */
package cydania.g360.logic.datahandler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActReport;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.state.MState;
import cydania.g360.data.task.TActivity;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.EPSGListAdapter;
import cydania.g360.listAdapters.ProjectActivityListAdapter;
import cydania.g360.listAdapters.ProjectListAdapter;
import cydania.g360.listAdapters.ProjectTimeEntryListAdapter;
import cydania.g360.listAdapters.ProjectTypeListAdapter;
import cydania.g360.listAdapters.SimpleCheckListItemAdapter;
import cydania.g360.logic.MomentWebService;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds both the lookup lists loaded from the DAOs and a single draft booking. Run
 * initData before setProjectTimeEntries or setActProjectTimeEntry, because those resolve projects
 * and activities against the loaded lists and leave them unset or null while the lists are still
 * null. Every show method casts the stored context to ActMoment, so the constructor or setContexts
 * must have been given such a context.
 */
public class ProjectTimeHandler
{
    /**
     * Mode values passed to the constructor. MODE_STATE, and MODE_FORM outside the multi-resource
     * path, make a save keep the built entry in actEntry instead of inserting it into entries.
     * MODE_FORM also hides the project, slot, resource and date rows in DialogProjectTime and
     * makes an activity mandatory on save.
     */
    public final static int MODE_DEFAULT = 0;
    public final static int MODE_STATE   = 1;
    public final static int MODE_TASK    = 2;
    public final static int MODE_FORM    = 3;

    /**
     * Fixed at construction; there is no setter, so a handler created for one mode keeps it.
     */
    private int mode;
    /**
     * Preference flags read once in the constructor; changing the preferences later does not
     * affect an existing handler. chooseProject, chooseActivity and chooseTaskSlot decide which
     * fields a save requires. hasTaskTypActivities makes the activity list come from the chosen
     * slot's task instead of from initData's filtered list.
     */
    private boolean isIndustrial, chooseProject, chooseActivity, chooseMa, hasTaskTypActivities, chooseTaskSlot;
    /**
     * Lookup source for getProjectForId and getActiveProjects; it stays null when chooseProject is
     * off, so project ids are then not resolved to objects.
     */
    private List<Project> projects;
    /**
     * Activities offered for picking and resolved by getActivityForId. With hasTaskTypActivities
     * set, they are replaced by the task type's activities when a slot is picked or auto-selected,
     * and nulled by showProjectTimeDialog in edit mode.
     */
    private List<TActivity> activities;
    /**
     * Second activity source, set from outside through setStateEntries; getActiveActivities and
     * getActivityForId search it after activities, and quick booking falls back to it.
     */
    private List<TActivity> stateEntries;
    /**
     * Task slots loaded by initData, each with its task attached; quick booking and the slot
     * picker work from this list.
     */
    private List<TaskSlot> actSlots;
    /**
     * Multi-user selection; while it is non-empty, a save builds one entry per resource and
     * ignores r_oid.
     */
    private List<Resource> resources;
    private List<ProjectTimeEntry> slotEntries;
    /**
     * Entries shown to the user, set by setProjectTimeEntries and kept by reference. New bookings
     * are inserted at index 0, so entries added here run newest first.
     */
    private List<ProjectTimeEntry> entries;
    /**
     * Entry being edited. When it is set, a single-resource save updates it instead of creating a
     * new one, and its id is reused for the rebuilt entry.
     */
    private ProjectTimeEntry actEntry;
    /**
     * Project chosen in DialogProjectFilter; getActiveProjectTimeEntriesForDate drops entries of
     * other projects while it is set.
     */
    private Project projectFilter;
    private String actComment;
    /**
     * r_oid is the single resource to book for; when it is null, a save falls back to
     * ResourceDataHandler's parkey. slot_id only selects the entries shown by
     * DialogProjectSlotEntries.
     */
    private UUID r_oid, slot_id;
    /**
     * State whose begin time fixes the booking date. While it is set, a zero duration passes the
     * save check and the duration row is hidden.
     */
    private MState actState;
    /**
     * Duration in minutes: the time picker writes hours * 60 + minutes into it. Zero means not set
     * and triggers initDuration's fallbacks.
     */
    private int actDuration;
    /**
     * Booking timestamp in milliseconds, prepared by initDate or taken from the dialog's pickers.
     */
    private long actDate;
    private Project actProject;
    private TActivity actActivity;
    private TaskSlot actSlot;
    private IProjectActions actions;
    /**
     * Most recent DialogProjectTime from showProjectTimeDialog; resetProjectTimeState dismisses
     * it, so a dialog must have been shown before that call.
     */
    private DialogProjectTime time;
    /**
     * Context used for preference reads and DAO calls, and cast to ActMoment when dialogs are
     * shown.
     */
    private Context context;

    public ProjectTimeHandler(IProjectActions actions, int mode, Context context)
    {
        this.actions = actions;
        this.mode = mode;
        // When a key is missing, each flag takes its default: industrial time off, while the
        // choose flags and task-slot activities are on.
        isIndustrial = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_TIMEINDUSTRIAL", false);
        chooseProject = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_CHOOSEPROJECT", true);
        chooseActivity = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_CHOOSEACTIVITY", true);
        chooseMa = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_CHOOSEMA", true);
        chooseTaskSlot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_CHOOSETASKSLOT", true);
        hasTaskTypActivities = PreferenceManager.getDefaultSharedPreferences(context).getBoolean( "PROJECTTIME_TASKSLOTACTIVITIES", true );
        this.context = context;
    }

    /**
     * Replaces the context used for later preference reads, DAO calls and dialog display.
     * showProjectTimeDialog calls it first so the dialog is shown from the calling screen.
     */
    public void setContexts(Context context)
    {
        this.context = context;
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Loads the lookup lists for the enabled choices. With a td_oid the activities are those of
     * that task description. Without one, they are filtered from all activities only when
     * hasTaskTypActivities is off; when it is on they are left as they were, since the slot picker
     * loads them later. Projects are loaded sorted by name, and slots in state 0 are loaded with
     * their full task.
     */
    public void initData(UUID td_oid)
    {
        if (chooseActivity)
        {
            if (td_oid != null)
            {
                setActivities( DaoFactory.getInstance().createActivityDao().getActivitiesForTaskDescriptionId(td_oid));
            }
            else if (!hasTaskTypActivities)
            {
                List<TActivity> act = new ArrayList<>();
                List<TActivity> result = DaoFactory.getInstance().createActivityDao().getAll("name");

                for (TActivity a: result)
                {
                    // Keeps activities whose td_oid is null, empty or "-1"; any other td_oid
                    // excludes the activity from the list.
                    if (a.getTd_oid() == null || a.getTd_oid().equals("") || a.getTd_oid().equals("-1"))
                    {
                        act.add(a);
                    }
                }
                setActivities(act);
            }
        }

        if (chooseProject)
            setProjects(DaoFactory.getInstance().createProjectDao().getAll("name"));

        if (chooseTaskSlot)
        {
            // The context is passed down to the DAO; checkAllowQuickBooking counts the list
            // returned here.
            actSlots = DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(0, context);
            if (actSlots.size() > 0)
            {
                // Attaching the full task up front lets later code read
                // getTask().getTaskDescriptionId(), getProjectId() and the task keys without
                // loading them again.
                for (TaskSlot slot: actSlots)
                {
                    slot.setTask(DaoFactory
                                .getInstance()
                                .createTaskDao()
                                .getTaskWithAllData(slot.getTaskID(),
                                                    context));
                }
            }

        }
    }

    /**
     * Picks the booking time in this order: the state's begin time, else the edited entry's
     * day_valid, else the current clock time. Preferences are read through the handler's own
     * context.
     */
    protected void initDate(ActMoment context)
    {
        actDate =  (actEntry != null ? actEntry.getDay_valid() : Controller.get().clock_getCurrentTimeMillis());
        if (actState != null)
            actDate = actState.getBeginTime();
        // Only a fresh booking is normalised; an edited entry or a running state keeps its exact
        // time. Without time-of-day recording, the booking lands on the start of the day as
        // computed by DateHelpers.
        if (actEntry == null && actState == null)
        {
            // mit Uhrzeiterfassung auf 12:00 setzen, sonst auf den Tagesbeginn
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_RECORDFROM", false))
            {
                // Example: a clock time of 15:47 becomes 12:00 of the same day. The hour is set to
                // 12, minute and millisecond to 0, and the date stays unchanged.
                Calendar temp = GregorianCalendar.getInstance();
                temp.setTime(new Date(actDate));
                temp.set(Calendar.HOUR_OF_DAY, 12);
                temp.set(Calendar.MINUTE, 0);
                temp.set(Calendar.MILLISECOND, 0);
                actDate = temp.getTimeInMillis();
            }
            else
                actDate = DateHelpers.getDayStartDate(actDate);
        }
    }

    /**
     * Looks the id up in the loaded projects, so a project is only found when chooseProject was on
     * during initData. With the preference off, actProject is unchanged; with an unknown id it
     * becomes null.
     */
    public void setDefaultProject(UUID pj_oid)
    {
        // Projekt standardmäßig setzen
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECT_AS_DEFAULT", false))
        {
            actProject = getProjectForId(pj_oid);
        }
    }

    /**
     * Validates the draft against the enabled choices, builds the entries, stores them through
     * IProjectActions and returns true. If a value is missing, it shows a toast and returns false
     * without touching the draft, so DialogProjectTime stays open. The checks run in the order
     * project, slot, activity, comment, then duration, and the first failure ends the save.
     */
    private boolean handleTimeEntrySave(final Activity context)
    {
        // Reports user activity to the hosting Activity before any validation, even when the save
        // is then refused.
        context.onUserInteraction();

        // The project id stays null in MODE_FORM and when no active project exists, so the entry
        // is then saved without a project.
        UUID p_oid = null;
        if (mode != MODE_FORM )
        {
            // A project is only demanded when at least one active project exists; with none, the
            // booking goes through without one.
            if (chooseProject && getActiveProjects().size() > 0)
            {
                // wenn kein Eintrag dann muss ein Projekt gewählt werden
                if (actEntry == null && actProject == null)
                {
                    Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_CHOOSEPJWARNING), Toast.LENGTH_SHORT).show();
                    return false;
                }
                // A freshly picked project wins over the edited entry's project, which is used
                // only when nothing new was picked.
                p_oid = actProject != null ? actProject.getId() : actEntry.getProject() != null ? actEntry.getProject().getId() : null;
            }
        }
        UUID slot_oid = null;
        // In slot mode a slot is required unless an entry is being edited. p_oid is then
        // recomputed from actProject or the entry whether or not chooseProject is on;
        // DialogProjectTime fills actProject from the slot's task.
        if (mode != MODE_FORM && chooseTaskSlot)
        {
            if (actEntry == null && actSlot == null)
            {
                Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_CHOOSESLOTWARNING), Toast.LENGTH_SHORT).show();
                return false;
            }
            slot_oid = actSlot != null ? actSlot.getId() : actEntry.getSlot_oid();
            p_oid = actProject != null ? actProject.getId() : actEntry != null && actEntry.getProject() != null ? actEntry.getProject().getId() : null;
        }

        // MODE_FORM demands an activity in any case. In other modes an activity is only required
        // when activity choice is on and at least one active activity exists.
        UUID a_oid = null;

        // Wenn Aktivität gewählt werden soll
        if (mode == MODE_FORM || (chooseActivity && getActiveActivities().size() > 0))
        {
            // ohne Eintrag muss eine Aktivität gewählt sein
            if (actActivity == null && (actEntry == null || actEntry.getActivity() == null))
            {
                Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_CHOOSEACTWARNING), Toast.LENGTH_SHORT).show();
                return false;
            }

            // Same precedence as the project: the new pick, then the edited entry's activity,
            // which the check above guarantees is non-null here. The first mandatory-comment check
            // that follows covers a newly picked activity and reads actComment; the cast to
            // ActMoment requires the caller to be one.
            a_oid = actActivity != null ? actActivity.getId() : actEntry.getActivity().getId();

            // Wenn Kommentar ein Pflichtfeld ist des Kommentar aber leer, so kann nicht gespeichert werden.
            if (TextUtils.isEmpty( actComment ) && actActivity != null && actActivity.isCommentMandatory())
            {
                Toast.makeText(context, ((ActMoment) context).getCustomString( R.string.COMMENT_NEEDED), Toast.LENGTH_SHORT).show();
                return false;
            }

            // The second mandatory-comment check covers the activity already on the edited entry,
            // and it reads the entry's stored comment, not actComment.
            if (actEntry != null && TextUtils.isEmpty( actEntry.getComment() ) && actEntry.getActivity() != null && actEntry.getActivity().isCommentMandatory())
            {
                Toast.makeText(context, ((ActMoment) context).getCustomString( R.string.COMMENT_NEEDED), Toast.LENGTH_SHORT).show();
                return false;
            }

        }
        // ohne Status muss eine Dauer angegeben sein
        if (actState == null && actDuration == 0)
        {
            // Example: a booking with no state and actDuration 0 is refused here. With a state, a
            // duration of 0 passes this check.
            Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_DURATIONWRONG), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Es kann sein, dass mehrere Resourcen ausgewählt wurden
        if (resources != null && !resources.isEmpty())
        {
            // These flags make the project and activity become favourites once per save instead of
            // once per resource. Each resource still becomes a favourite itself.
            boolean firstPjFavorite = false;
            boolean firstActFavorite = false;

            for (Resource res: resources)
            {
                // One entry per resource, sharing project, activity, slot, date, duration and
                // comment; each gets a random id unless an entry is being edited. Further down,
                // MODE_STATE keeps the last built entry in actEntry, while every other mode,
                // MODE_FORM included, inserts each entry at the head of entries, which must then
                // be non-null.
                ProjectTimeEntry entry = new ProjectTimeEntry(actEntry != null ? actEntry.getId() : UUID.randomUUID(),
                                                              res.getId(),
                                                              p_oid,
                                                              a_oid,
                                                              slot_oid,
                                                              actDate,
                                                              actDuration,
                                                              true,
                                                              actState != null ? actState.getId() : null,
                                                              Controller.get().clock_getCurrentTimeMillis(),
                                                              actComment);

                // Resolves the resource through ResourceDataHandler so getRes() works later, for
                // example in the recent-users list of ProjectTimeChooseUserDialog.
                entry.setRes(getResourceForId( entry.getR_oid() ));

                // The project object is only attached when project choice is on; in slot mode
                // without it, the entry keeps just its p_oid.
                if (entry.getP_oid() != null && chooseProject)
                {
                    entry.setProject(getProjectForId(entry.getP_oid()));
                    if (!firstPjFavorite)
                    {
                        ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite( entry.getProject());
                        firstPjFavorite = true;
                    }
                }

                // The activity is looked up in activities and stateEntries; an id found in neither
                // leaves the entry's activity null.
                if (entry.getA_oid() != null)
                {
                    entry.setAcitvity(getActivityForId(entry.getA_oid()));
                    if (!firstActFavorite)
                    {
                        ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite( entry.getActivity());
                        firstActFavorite = true;
                    }
                }

                // Eintrag in lokale Liste hinzufügen
                if (mode == MODE_STATE)
                    actEntry = entry;
                else
                    entries.add(0, entry);

                // Ressource zu den Favoriten hinzufügen
                ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite(res);

                // Tätigkeit speichern
                actions.saveProjectTimeEntry(entry);
            }
            // Synchronisation anstoßen
            ((MomentApp) context.getApplication()).doSync();

            // Each resource's entry is saved inside the loop; this toast, like the sync just
            // above, runs once after all of them.
            Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_RECORDED), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Without an explicit resource, the booking goes to ResourceDataHandler's parkey.
            UUID r_id = r_oid == null ? ResourceDataHandler.getInstance().getParkey() : r_oid;


            // The entry is built the same way as in the multi-resource branch, but with one
            // resource id.
            ProjectTimeEntry entry = new ProjectTimeEntry(actEntry != null ? actEntry.getId() : UUID.randomUUID(),
                                                          r_id,
                                                          p_oid,
                                                          a_oid,
                                                          slot_oid,
                                                          actDate,
                                                          actDuration,
                                                          true,
                                                          actState != null ? actState.getId() : null,
                                                          Controller.get().clock_getCurrentTimeMillis(),
                                                          actComment);



            // Update path: the rebuilt entry takes the place of the edited one. Unlike the
            // new-entry path, no favourites, sync or toast are triggered here.
            if (actEntry != null)
            {
                entry.setRes( getResourceForId(entry.getR_oid()) );

                if (entry.getP_oid() != null && chooseProject)
                    entry.setProject(getProjectForId(entry.getP_oid()));

                if (entry.getA_oid() != null)
                {
                    // In MODE_FORM the activity object given through setActActivity is attached as
                    // is, instead of being searched in activities and stateEntries.
                    if (mode == MODE_FORM)
                        entry.setAcitvity(actActivity);
                    else
                        entry.setAcitvity(getActivityForId(entry.getA_oid()));
                }

                // MODE_STATE and MODE_FORM hold the single entry in actEntry; other modes keep it
                // in the entries list.
                if (mode == MODE_STATE || mode == MODE_FORM)
                    actEntry = entry;
                else
                {
                    // The old entry is found by equals in entries and overwritten at the same
                    // position, so its place in the list is kept.
                    int index = entries.indexOf(actEntry);
                    entries.set(index, entry);
                }
                // Updates go to updateProjectTimeEntry, new entries to saveProjectTimeEntry.
                actions.updateProjectTimeEntry(entry);
            }
            else
            {
                // New single entry: the project and activity become favourites on each such save;
                // the resource becomes one only outside MODE_FORM.
                entry.setRes(getResourceForId( entry.getR_oid() ));

                if (entry.getP_oid() != null && chooseProject)
                {
                    entry.setProject(getProjectForId(entry.getP_oid()));
                    // Projekt zu den Favoriten hinzufügen
                    ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite( entry.getProject());
                }

                if (entry.getA_oid() != null)
                {
                    if (mode == MODE_FORM)
                        entry.setAcitvity(actActivity);
                    else
                        entry.setAcitvity(getActivityForId(entry.getA_oid()));
                    ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite( entry.getActivity());
                }

                if (mode == MODE_STATE || mode == MODE_FORM)
                    actEntry = entry;
                else
                    entries.add(0,entry);

                // Form bookings do not add the resource to the favourites.
                if (mode != MODE_FORM)
                    ((MomentApp) context.getApplication()).getFavoriteHandler().addFavorite(getResourceForId( entry.getR_oid()));

                actions.saveProjectTimeEntry(entry);
                // Synchronisation anstoßen
                ((MomentApp) context.getApplication()).doSync();


                Toast.makeText(context, ActMoment.getCustomString(context, R.string.OVPROJECT_RECORDED), Toast.LENGTH_SHORT).show();
            }
        }

        // After booking against a state, an ActOverview caller is told through
        // resetSingleProjectTimeCall.
        if (actState != null)
            if (context instanceof ActOverview)
                ((ActOverview) context).resetSingleProjectTimeCall();

        // reset clears every draft field, including actEntry, resources and r_oid, before
        // dependent views refresh, so the next dialog starts from an empty draft.
        reset();
        // Abhängige Ansichten aktualisieren
        if (context instanceof IMADialogListener)
            ((IMADialogListener) context).refreshRelatedViews();

        // Module views are refreshed whatever the mode.
        ModuleViewHandler.getInstance().updateAdapter();

        return true;
    }


    /**
     * Clears only the draft. The lookup lists, entries, projectFilter, slot_id and mode stay, so
     * the handler can be reused for the next booking.
     */
    public void reset()
    {
        actActivity = null;
        actSlot = null;
        actProject = null;
        actDuration = 0;
        actComment = null;
        actDate = 0;
        actState = null;
        actEntry = null;
        r_oid = null;
        resources = null;
    }

    /**
     * Clearing r_oid matters because setResourceView shows the list only while r_oid is null, and
     * the next dialog then books for the list.
     */
    public void setResources(List<Resource> resources)
    {
        this.resources = resources;
        r_oid = null;
    }

    /**
     * Allows a one-tap booking only when each enabled choice has exactly one candidate. Example:
     * with chooseProject on, two active projects return false and one passes. With
     * hasTaskTypActivities the general activity count is skipped; instead the single slot's task
     * type must have exactly one activity, read from the DAO on each call.
     */
    public boolean checkAllowQuickBooking()
    {
        if (chooseActivity && !hasTaskTypActivities && (getActiveActivities().size() > 1 || getActiveActivities().size() == 0))
            return false;
        if (chooseProject && (getActiveProjects().size() > 1 || getActiveProjects().size() == 0))
            return false;
        if (chooseTaskSlot)
        {
            // Exactly one loaded slot is required; a null list, an empty list and several slots
            // all refuse.
            if (actSlots == null || actSlots.size() == 0 || actSlots.size() > 1)
                return false;
            if (actSlots != null && actSlots.size() == 1 && hasTaskTypActivities)
            {
                List<TActivity> activitiesForTaskType = DaoFactory.getInstance().createActivityDao().getActivitiesForTaskDescriptionId(actSlots.get(0).getTask().getTaskDescriptionId());
                if (activitiesForTaskType == null || activitiesForTaskType.size() == 0 || activitiesForTaskType.size() > 1)
                    return false;
            }
        }

        return true;
    }

    /**
     * Fills the draft with the sole candidates and saves at once. The order matters: the activity
     * must be set before initDuration, which may take its default minutes, and initDate runs after
     * that so a state or edited entry already in the draft decides the date. Returns false when
     * quick booking is not allowed or the save is refused.
     */
    public boolean doQuickBooking(ActMoment context, UUID r_oid)
    {
        if (checkAllowQuickBooking())
        {
            this.r_oid = r_oid;
            if (chooseActivity && !hasTaskTypActivities)
            {
                // Reads the raw lists, not the active-filtered ones counted in
                // checkAllowQuickBooking, taking activities first and stateEntries second.
                if (activities != null && activities.size() == 1)
                    actActivity = activities.get(0);
                else if (stateEntries != null && stateEntries.size() == 1)
                    actActivity = stateEntries.get(0);
            }

            if (chooseProject)
                actProject = getActiveProjects().get(0);

            if (chooseTaskSlot)
            {
                actSlot = actSlots.get(0);
                if (hasTaskTypActivities)
                {
                    // Replaces the handler's activities with the task type's list. This change
                    // outlives the booking because reset does not touch the lists.
                    activities = DaoFactory.getInstance().createActivityDao().getActivitiesForTaskDescriptionId(actSlots.get(0).getTask().getTaskDescriptionId());
                    actActivity = activities.get(0);
                }
            }


            initDuration();
            initDate(context);

            return handleTimeEntrySave(context);
        }

        return false;
    }

    /**
     * The dialog gets this handler, so its recent-users list reads entries; the report flag makes
     * its picks open report menus instead of bookings.
     */
    public void showProjectChooseUserDialog(boolean isReportRequest)
    {
        ProjectTimeChooseUserDialog dialog = ProjectTimeChooseUserDialog.newInstance(this);
        dialog.setReportRequest( isReportRequest );
        ((ActMoment) context).showDialogFragment( dialog, "choose_user" );
    }

    /**
     * A null r_oid keeps the previous value, so a caller that set resources through setResources
     * can open the dialog without overriding them.
     */
    public void showProjectTimeDialog(Context context, boolean allowEdit, UUID r_oid)
    {
        setContexts(context);
        if (r_oid != null)
            this.r_oid = r_oid;
        // The dialog is kept in time for resetProjectTimeState. Clearing activities below means
        // getActiveActivities offers only stateEntries until a slot is picked and its activities
        // are loaded.
        time = DialogProjectTime.newInstance(this, allowEdit);
        // Aktivitäten des Auftragstyps werden im Bearbeitungsmodus erst mit dem gewählten Auftrag geladen
        if (hasTaskTypActivities && allowEdit)
            setActivities(null);

        ((ActMoment) context).showDialogFragment(time, "fragment_project");
    }

    public void showProjectFilterDialog(FragmentManager manager)
    {
        DialogProjectFilter.newInstance(this).show(manager, "frag_projectfilter");
    }

    /**
     * slot_id comes from setActSlot. The dialog gets a new list built now, so entries added later
     * do not show up in an open dialog.
     */
    public void showProjectSlotEntriesDialog(boolean allowProjectActions)
    {
        DialogProjectSlotEntries dialog = DialogProjectSlotEntries.newInstance( this, getActiveProjectTimeEntriesForSlot( slot_id ) );
        dialog.setAllowProjectActions( allowProjectActions );
        ((ActMoment) context).showDialogFragment(dialog, "Fragment_projectslots");
    }

    private void setProjects(List<Project> projects)
    {
        this.projects = projects;
    }

    public void setActivities(List<TActivity> activities)
    {
        this.activities = activities;
    }

    public void setStateEntries(List<TActivity> stateEntries)
    {
        this.stateEntries = stateEntries;
    }

    public void setActActivity(TActivity activity)
    {
        actActivity = activity;
    }

    public TActivity getActActivity()
    {
        return actActivity;
    }

    /**
     * Stores the list itself, not a copy, and attaches project, activity and resource objects to
     * each entry. Projects and activities are only resolved once the lookup lists are loaded, so
     * initData should run first. r_oid ends as the resource of the last entry that has one and
     * serves as default resource for the next dialog. The list must not be null.
     */
    public void setProjectTimeEntries(List<ProjectTimeEntry> entries)
    {
        this.entries = entries;
        for (ProjectTimeEntry entry : entries)
        {
            if (entry.getP_oid() != null && projects != null)
                entry.setProject(getProjectForId(entry.getP_oid()));
            if (entry.getA_oid() != null && activities != null)
                entry.setAcitvity(getActivityForId(entry.getA_oid()));

            if (entry.getR_oid() != null)
            {
                r_oid = entry.getR_oid();
                entry.setRes( getResourceForId(entry.getR_oid()) );
            }
        }
    }

    public ProjectTimeEntry getActProjectTimeEntry()
    {
        return actEntry;
    }

    /**
     * Resolves the entry's references and makes it the edited entry; null just clears actEntry and
     * leaves r_oid alone. In MODE_FORM the activity comes from actActivity, so setActActivity must
     * be called first or the entry gets a null activity. A non-null r_oid on the entry replaces
     * the handler's r_oid.
     */
    public void setActProjectTimeEntry(ProjectTimeEntry entry)
    {
        if (entry != null && entry.getP_oid() != null)
            entry.setProject(getProjectForId(entry.getP_oid()));

        if (entry != null && entry.getA_oid() != null)
        {
            if (mode == MODE_FORM)
                entry.setAcitvity(actActivity);
            else
                entry.setAcitvity(getActivityForId(entry.getA_oid()));
        }

        if (entry != null && entry.getR_oid() != null)
        {
            r_oid = entry.getR_oid();
            entry.setRes( getResourceForId(entry.getR_oid()) );
        }
        
        actEntry = entry;
    }

    /**
     * The state affects initDate, the date and time rows, the duration check and the dismiss
     * handling; reset clears it.
     */
    public void setActState(MState state)
    {
        actState = state;
    }

    /**
     * Drops the edited entry without touching the other draft fields.
     */
    public void removeActProjectTimeEntry()
    {
        actEntry = null;
    }

    /**
     * Minutes. A value set here is kept by initDuration, and DialogProjectTime takes it over while
     * its own duration is 0.
     */
    public void setActDuration(int duration)
    {
        actDuration = duration;
    }

    public boolean isIndustrial()
    {
        return isIndustrial;
    }

    public boolean isChooseProject()
    {
        return chooseProject;
    }

    public boolean isChooseActivity()
    {
        return chooseActivity;
    }

    public boolean isChooseMa()
    {
        return chooseMa;
    }

    public Project getProjectFilter()
    {
        return projectFilter;
    }

    /**
     * Returns a new list on each call, holding projects that are active and have either no
     * date_valid or one after the current clock time. Example: a project whose date_valid was
     * yesterday is left out. Callers that index into it, such as DialogProjectFilter, rely on two
     * calls giving the same order.
     */
    private ArrayList<Project> getActiveProjects()
    {
        ArrayList<Project> active = new ArrayList<>();
        if (projects != null)
        {
            for (Project pj : projects)
            {
                if (pj.isActive() && ((pj.getDate_valid() == null) || (pj.getDate_valid().after( new Date(Controller.get().clock_getCurrentTimeMillis()) ))))
                    active.add(pj);
            }
        }
        return active;
    }

    /**
     * Concatenates the active entries of activities and stateEntries. An activity present in both
     * lists appears twice, and the total feeds the single-candidate shortcuts.
     */
    private ArrayList<TActivity> getActiveActivities()
    {
        ArrayList<TActivity> active = new ArrayList<>();
        if (activities != null)
        {
            for (TActivity tActivity : activities)
            {
                if (tActivity.isActive())
                    active.add(tActivity);
            }
        }
        if (stateEntries != null)
        {
            for (TActivity act2 : stateEntries)
            {
                if (act2.isActive())
                    active.add(act2);
            }
        }
        return active;
    }

    /**
     * Returns active entries of the given day whose duration is neither 0 nor -1 and which match
     * projectFilter when it is set. Example: with a filter on project P, a same-day entry of 90
     * minutes for project Q is skipped. Days are compared through DateHelpers.getDayStartDate on
     * both sides.
     */
    public ArrayList<ProjectTimeEntry> getActiveProjectTimeEntriesForDate(long date)
    {
        ArrayList<ProjectTimeEntry> active = new ArrayList<>();

        long dayStart = DateHelpers.getDayStartDate(date);

        if (entries != null)
        {
            for (ProjectTimeEntry entry : entries)
            {
                if (entry.isActive() && entry.getDuration() != 0)
                {
                    if (DateHelpers.getDayStartDate(entry.getDay_valid()) == dayStart && entry.getDuration() != -1)
                    {
                        // Projektfilter anwenden
                        if (projectFilter != null && !projectFilter.getId().equals( entry.getP_oid()))
                            continue;
                        active.add(entry);
                    }
                }
            }
        }
        return active;
    }

    /**
     * Matches entries by slot with equals and leaves out inactive ones. With a null slot_id no
     * entry qualifies, since only entries with a non-null slot are compared.
     */
    public ArrayList<ProjectTimeEntry> getActiveProjectTimeEntriesForSlot(UUID slot_id)
    {
        ArrayList<ProjectTimeEntry> slotEntries = new ArrayList<>();

        if (entries != null)
        {
            for (ProjectTimeEntry entry : entries)
            {
                if (entry.isActive() && entry.getSlot_oid() != null)
                {
                    if (entry.getSlot_oid().equals( slot_id ))
                        slotEntries.add( entry );
                }
            }
        }
        return slotEntries;
    }

    /**
     * Sums the durations of the day's filtered entries, in minutes like the entries. Example:
     * entries of 30 and 45 on that day give 75.
     */
    public int getProjectTimeForDate(long date)
    {
        ArrayList<ProjectTimeEntry> entries = getActiveProjectTimeEntriesForDate(date);
        int duration = 0;
        for (ProjectTimeEntry pte : entries)
            duration += pte.getDuration();
        return duration;
    }

    /**
     * Linear search by id; returns null when the list is not loaded or no project matches,
     * including for a null id.
     */
    private Project getProjectForId(UUID p_oid)
    {
        if (projects != null)
        {
            for (Project pj : projects)
            {
                if (pj.getId().equals( p_oid ))
                    return pj;
            }
        }

        return null;
    }

    /**
     * Searches all resources ResourceDataHandler has loaded, independent of the handler's own
     * lists.
     */
    private Resource getResourceForId(UUID r_oid2)
    {
        return ResourceDataHandler.getInstance().getResourceInAllLoadedResources( r_oid2 );
    }

    /**
     * activities is searched before stateEntries and the first match wins; returns null when
     * neither list holds the id.
     */
    private TActivity getActivityForId(UUID a_oid)
    {
        if (activities != null)
        {
            for (TActivity act : activities)
            {
                if (act.getId().equals( a_oid ))
                    return act;
            }
        }
        if (stateEntries != null)
        {
            for (TActivity act2 : stateEntries)
            {
                if (act2.getId().equals( a_oid ))
                    return act2;
            }
        }

        return null;
    }

    /**
     * Marks the first entry with that id inactive but leaves it in entries; the date and slot
     * queries then skip it because they test isActive. entries must be loaded.
     */
    public void setProjectTimeEntryInActive(UUID p_oid)
    {
        for (ProjectTimeEntry pjtime : entries)
        {
            if (pjtime.getId().equals( p_oid ))
            {
                pjtime.setInactive();
                break;
            }
        }
    }

    /**
     * Changes only the slot_id used by the slot entries dialog; the draft slot stays as it was.
     */
    public void setActSlot(UUID slot_id)
    {
        this.slot_id = slot_id;
    }

    /**
     * Sets the draft slot and keeps slot_id in step; a null slot clears actSlot but leaves
     * slot_id.
     */
    public void setActSlot(TaskSlot slot)
    {
        actSlot = slot;
        if (slot != null)
            slot_id = slot.getId();
    }

    /**
     * Cancels the state with the flag true, then clears the draft and dismisses the dialog.
     * Because reset runs first, the dialog's onDismiss, which sees isManualPicked false, makes its
     * own cancel call with a null state. time must hold a dialog that was shown.
     */
    public void resetProjectTimeState()
    {
        actions.cancelStateForProjectTimeEntry( actState, true );
        reset();
        time.dismiss();
    }

    // get activity time if empty
    private void initDuration()
    {
        // Wenn keine Zeit gesetzt ist, die Zeit des Eintrags übernehmen
        if (actDuration == 0)
        {
            // Fallback order: a duration already in the draft, then the edited entry's duration,
            // then the default minutes of the entry's activity, then those of actActivity.
            // Example: with no entry, actDuration 0 and an actActivity of 30 default minutes, the
            // result is 30.
            actDuration = actEntry != null && actEntry.getDuration() != 0 ? actEntry.getDuration() : 0;
        }

        if (actDuration == 0)
        {
            if (actEntry != null && actEntry.getActivity() != null && actEntry.getActivity().getDurationMinutes() != 0  ||
                actActivity != null && actActivity.getDurationMinutes() != 0)
            {
                actDuration = actEntry != null && actEntry.getActivity() != null && actEntry.getActivity().getDurationMinutes() != 0 ? actEntry.getActivity().getDurationMinutes()
                            : actActivity.getDurationMinutes();
            }
        }
    }

    /**
     * Fills the current-state panel from fresh DAO reads rather than a handler's lists, so it
     * works without a handler. The project, task and activity rows are each shown only when their
     * object is found, and the panel itself is made visible at the end. A null entry leaves the
     * panel untouched.
     */
    public static void getProjectTimeEntryViewForActState(Activity context, LinearLayout currentStateView, ProjectTimeEntry entry)
    {
        if (entry != null)
        {
            // The if without braces guards the multi-line setAcitvity call below. The activity
            // loaded here replaces any activity object already on the entry.
            if (entry.getA_oid() != null)

                entry.setAcitvity( DaoFactory.getInstance()
                                             .createActivityDao()
                                             .getById( entry.getA_oid() ) );

            TaskSlot slot = null;
            // The slot is loaded with all its info so its task and task description are available
            // for the label.
            if (entry.getSlot_oid() != null)
                slot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo( entry.getSlot_oid(), context );


            Project actProject = entry.getP_oid() != null ? DaoFactory.getInstance().createProjectDao().getById(entry.getP_oid()) : null;

            if (actProject != null)
            {
                currentStateView.findViewById(R.id.LLT4TProject).setVisibility(View.VISIBLE);
                ((TextView) currentStateView.findViewById(R.id.T4TProjectText)).setText(actProject.getName());
            }
            else
                currentStateView.findViewById(R.id.LLT4TProject).setVisibility(View.GONE);

            if (slot != null)
            {
                currentStateView.findViewById( R.id.LLT4TProject2 ).setVisibility(View.VISIBLE);
                TextView taskTextView = ((TextView) currentStateView.findViewById(R.id.T4TProject2Text));
                // Creation type 1 shows the task description's key and any other value shows the
                // task's foreign key; DialogProjectTime.setProjectTaskView uses the same rule.
                int taskSelectedType = slot.getCreationType();
                Task task = slot.getTask();
                taskTextView.setText(taskSelectedType == 1 ? task.getTaskDescription().getTaskKey() : task.getForeignKey() );
            }
            else
                currentStateView.findViewById( R.id.LLT4TProject2 ).setVisibility(View.GONE);

            if (entry.getActivity() != null)
            {
                currentStateView.findViewById(R.id.LLT4TProject3).setVisibility(View.VISIBLE);
                ((TextView) currentStateView.findViewById(R.id.T4TProject3Text)).setText(entry.getActivity().getName());
            }
            else
                currentStateView.findViewById( R.id.LLT4TProject3 ).setVisibility(View.GONE);

            currentStateView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Lists the dynamic value items whose value looks like a parameter string, with a search
     * field. The clear button reports null, and the back button closes without reporting.
     */
    public static class EPSGPickerDialog extends MomentDialogFragment
    {
        private EPSGListAdapter adapter;
        private OnEPSGPickedListener listener;
        /**
         * Matches a +proj, +datum, +ellps or +units parameter with a value, optionally followed by
         * further +key=value parameters. find() accepts the pattern anywhere in the value, so
         * "+proj=utm +zone=32" matches and "utm" does not.
         */
        private static final Pattern EPSG_CODE_REGEX = Pattern.compile("\\+(proj|datum|ellps|units)=\\S+(\\s+\\+\\w+=\\S+)*");
        private List<Item> epsgItems;
        private TextView searchInfo;

        public EPSGPickerDialog()
        {
        }

        /**
         * Filtering happens once here over all items sorted by key; opening the dialog again
         * reloads them.
         */
        public static EPSGPickerDialog newInstance(OnEPSGPickedListener listener)
        {
            EPSGPickerDialog f = new EPSGPickerDialog();
            f.listener = listener;

            List<Item> allItems = DaoFactory.getInstance().createDynamicValueItemDao().getAll("key");
            List<Item> res = new ArrayList<>();

            for (Item item: allItems)
            {
                Matcher m = EPSG_CODE_REGEX.matcher(item.getiValue());
                if(m.find())
                {
                    res.add(item);
                }
            }

            f.setEpsgItems(res);
            return f;
        }

        public void setEpsgItems(List<Item> epsgItems)
        {
            this.epsgItems = epsgItems;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.EPSG_CODE), R.drawable.ic_earth_white_48dp);
            LinearLayout contentLayout = new LinearLayout(getActivity());
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.White));
            contentLayout.setGravity(Gravity.TOP | Gravity.LEFT);

            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout editorTemplate = (LinearLayout) finf.inflate(R.layout.edittextbox, container, false);
            editorTemplate.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            final EditText search = (EditText) editorTemplate.findViewById(R.id.editTextSearch);

            search.setHint(getCustomString(R.string.TFilter_Search) + "...");
            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0); // left, top, right, bottom

            search.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                }

                public void afterTextChanged(Editable arg0)
                {
                    adapter.search(arg0.toString());
                    // After each keystroke the count label shows the adapter's filtered size.
                    searchInfo.setText(getCustomString( R.string.LIST_COUNT ) + ": " + adapter.getCount());
                }
            });

            searchInfo = (TextView) editorTemplate.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.VISIBLE);
            // The initial count uses the unfiltered list, or 0 when it is null.
            searchInfo.setText(getCustomString( R.string.LIST_COUNT ) + ": " + (epsgItems != null ?  epsgItems.size() : 0));

            contentLayout.addView(editorTemplate);

            ListView epsgList = new ListView(getActivity());
            adapter = new EPSGListAdapter(getActivity(), R.layout.value_list_item, epsgItems);
            // Picks made inside the adapter go through this wrapper, which forwards them to the
            // listener and closes the dialog.
            adapter.setListener(new OnEPSGPickedListener()
            {
                @Override
                public void onEPSGPicked(Item epsg)
                {
                    listener.onEPSGPicked(epsg);
                    dismiss();
                }
            });

            epsgList.setAdapter(adapter);
            contentLayout.addView(epsgList);

            // Row taps reach the listener only when one was given; the dialog closes either way.
            epsgList.setOnItemClickListener(new OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long arg3)
                {
                    if (listener != null)
                        listener.onEPSGPicked(adapter.getItem(position));
                    dismiss();
                }
            });

            LinearLayout buttons = ViewHelpers.createDialogButtons( getActivity(),
                                                                    getCustomString(R.string.Menu_Clear),
                                                                    R.drawable.ic_close_circle_blue_48dp,
                                                                    getCustomString(R.string.Menu_Back),
                                                                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            View left = buttons.findViewById( R.id.LLDBLeft);
            View right = buttons.findViewById( R.id.LLDBRight);

            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The clear button reports null so the caller can remove its current EPSG
                    // value.
                    listener.onEPSGPicked(null);
                    dismiss();
                }
            });

            right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout( getActivity(), title, buttons, contentLayout, !getShowsDialog());
        }
    }

    /**
     * Receives the picked item, or null from the clear button.
     */
    public interface OnEPSGPickedListener
    {
        void onEPSGPicked(Item epsg);
    }

    /**
     * Offers the logged-in user, recently booked users or all users, optionally guarded by a PIN,
     * and opens either DialogProjectTime or a report menu for the choice. In report mode a single
     * pick shows the chosen name and leaves this dialog open.
     */
    public static class ProjectTimeChooseUserDialog extends MomentDialogFragment implements ResourceDialogHandler.OnResourcePickedListener, PickerDialogHandler.OnTextPickedListener
    {

        private ProjectTimeHandler handler;
        private Resource pinRes;
        private View anchor;
        private boolean isReportRequest;
        /**
         * Created only in report mode. It is passed to showReportMenu and hides the
         * chosen-resource label when message 52 arrives.
         */
        private Handler dismissHandler;

        public ProjectTimeChooseUserDialog()
        {
        }

        public static ProjectTimeChooseUserDialog newInstance(ProjectTimeHandler handler)
        {
            ProjectTimeChooseUserDialog f = new ProjectTimeChooseUserDialog();
            f.handler = handler;
            f.isReportRequest = false;

            return f;

        }

        void setReportRequest(boolean isReportRequest)
        {
            this.isReportRequest = isReportRequest ;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if (isReportRequest)
            {
                // The no-argument Handler binds to the looper of the thread running onCreateView.
                dismissHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 52)
                        {
                            if (getView() != null)
                                getView().findViewById(R.id.TVChoosenRes).setVisibility( View.GONE );
                        }
                    }
                };
            }

            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(isReportRequest ? R.string.MENU_REPORT_REQUEST : R.string.OVPROJECT), R.drawable.ic_clipboard_text_white_48dp);
            ScrollView mainScrollView = new ScrollView(getActivity());

            LinearLayout contentLayout = new LinearLayout(getActivity());
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.White));
            contentLayout.setGravity(Gravity.LEFT);

            // Add time4teams action menu
            LinearLayout actionMenu = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.time4teams_action, container, false);
            ((TextView) actionMenu.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.Menu_ChooseAction));
            // Hide state info layout
            actionMenu.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
            contentLayout.addView(actionMenu);

            Resource self = ResourceDataHandler.getInstance().getMobileLoginResource();
            // The self entry only appears when a login resource exists and its type is 1.
            if (self != null && self.getType() == 1)
            {
                LinearLayout meLayout = ViewHelpers.createExtendedListLayout( getActivity(),
                                                                              R.drawable.selector_main,
                                                                              getCustomString(isReportRequest ? R.string.REPORT_OWN : R.string.PROJECTTIME_CHOOSEME),
                                                                              R.style.myTextViewStyleBold,
                                                                              null,
                                                                              -1,
                                                                              R.drawable.ic_play_circle_white_48dp,
                                                                              R.drawable.ic_chevron_right_blue_24dp);

                meLayout.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Resource res = ResourceDataHandler.getInstance().getMobileLoginResource();

                        // A non-empty PIN diverts to the PIN dialog. The tapped view is kept as
                        // anchor so a report menu can be placed at it once the PIN is accepted.
                        if (res.getPinCode() != null && !res.getPinCode().equals(""))
                        {
                            anchor = v;
                            showPinCodePicker(res);
                        }
                        else
                        {
                            if (isReportRequest)
                                ReportDataHandler.showReportMenu( (ActMoment) getActivity(), res.getId(), v );
                            else
                            {
                                // Opens the booking dialog through the application's project
                                // handler, not through this dialog's handler field, with
                                // ResourceDataHandler's parkey as resource.
                                dismiss();
                                ((MomentApp) getActivity().getApplication()).getProjectHandler()
                                            .showProjectTimeDialog(getActivity(), true, ResourceDataHandler.getInstance().getParkey());
                            }
                        }
                    }
                });

                contentLayout.addView(meLayout);

                View meSeperator = ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2);
                contentLayout.addView(meSeperator);
            }

            LinearLayout lastLayout = ViewHelpers.createExtendedListLayout( getActivity(),
                                                                            R.drawable.selector_main,
                                                                            getCustomString(R.string.PROJECTTIME_CHOOSELASTMA),
                                                                            R.style.myTextViewStyleBold,
                                                                            null,
                                                                            -1,
                                                                            R.drawable.ic_timetable_white_48dp,
                                                                            R.drawable.ic_chevron_right_blue_24dp);
            lastLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ResourceDialogHandler.ResourceListPickerDialog f = ResourceDialogHandler.ResourceListPickerDialog.newInstance(ProjectTimeChooseUserDialog.this);
                    // Both user lists open with PIN checks and search. This one is built from the
                    // handler's entries; the next one holds all resources of type 1.
                    f.setResources( getLastResourcesWithEntries(), 1);
                    f.setCheckPinCode(true);
                    f.setHasSearch(true);
                    // Multiple choice is possible only for bookings and only with
                    // PROJECTTIME_MULTIUSER set; reports take a single resource.
                    f.setMultiChoice( !isReportRequest ? PreferenceManager.getDefaultSharedPreferences( getActivity() ).getBoolean( "PROJECTTIME_MULTIUSER", false ) : false );
                    f.show(getActivity().getSupportFragmentManager(), "choose_lastuser");
                }
            });

            contentLayout.addView(lastLayout);

            View seperator = ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2);
            contentLayout.addView(seperator);

            LinearLayout userLayout = ViewHelpers.createExtendedListLayout( getActivity(),
                                                                            R.drawable.selector_main,
                                                                            getCustomString(R.string.TIME4TEAMS_ALLUSERS),
                                                                            R.style.myTextViewStyleBold,
                                                                            null,
                                                                            -1,
                                                                            R.drawable.ic_magnify_white_48dp,
                                                                            R.drawable.ic_chevron_right_blue_24dp);
            userLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ResourceDialogHandler.ResourceListPickerDialog f = ResourceDialogHandler.ResourceListPickerDialog.newInstance(ProjectTimeChooseUserDialog.this);
                    f.setResources(ResourceDataHandler.getInstance().getResourcesForType(1), 1);
                    f.setHasSearch(true);
                    f.setCheckPinCode(true);
                    f.setMultiChoice( !isReportRequest ? PreferenceManager.getDefaultSharedPreferences( getActivity() ).getBoolean( "PROJECTTIME_MULTIUSER", false ) : false );
                    f.show(getActivity().getSupportFragmentManager(), "choose_alluser");
                }
            });
                        
            contentLayout.addView(userLayout);
            
            TextView chosenResText = new TextView(getActivity());
            // A fixed id lets onResourcePicked and dismissHandler find this label again through
            // getView().
            chosenResText.setId( R.id.TVChoosenRes );
            chosenResText.setVisibility( View.GONE );
            chosenResText.setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
            chosenResText.setPadding( 10, 10, 0, 10 );
            chosenResText.setBackgroundResource( R.drawable.selector_chosen );

            contentLayout.addView(chosenResText);

            mainScrollView.addView(contentLayout);

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
            View left = buttons.findViewById(R.id.LLDBLeft);

            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, mainScrollView, !getShowsDialog());
        }

        /**
         * Scans at most the first 100 entries, which are newest first for entries added by the
         * handler, and keeps each non-null resource once, compared by equals. Example: 150 entries
         * alternating between resources A and B give [A, B]. handler.entries must be set.
         */
        private ArrayList<Resource> getLastResourcesWithEntries()
        {
            ArrayList<Resource> unique = new ArrayList<>();
            int size = handler.entries.size() > 100 ? 100 : handler.entries.size();
            for (int i = 0; i < size; i++)
            {
                ProjectTimeEntry entry = handler.entries.get( i );
                Resource res = entry.getRes();
                if (res != null && !unique.contains( res ))
                    unique.add( res );
            }

            return unique;
        }

        /**
         * Several resources are handed to the handler, and the booking dialog opens with a null
         * r_oid so the list is used. A single resource in report mode shows its name and a report
         * menu; otherwise it opens the booking dialog for it. Empty or null results do nothing,
         * and this dialog closes unless it serves reports.
         */
        @Override
        public void onResourcePicked(List<Resource> resources)
        {
            // Mehrere Ressourcen gewählt?
            if (resources != null && resources.size() > 0)
            {
                if (resources.size() > 1)
                {
                    handler.setResources(resources);
                    handler.showProjectTimeDialog(getActivity(), true, null);
                }
                else if (isReportRequest && getView() != null)
                {
                    getView().findViewById( R.id.TVChoosenRes ).setVisibility( View.VISIBLE );
                    ((TextView) getView().findViewById( R.id.TVChoosenRes )).setText( getCustomString( R.string.MA ) + ": " + resources.get( 0 ).getName() );
                    ReportDataHandler.showReportMenu( (ActMoment) getActivity(), resources.get( 0 ).getId(), getView().findViewById( R.id.TVChoosenRes ), dismissHandler  );
                }
                else
                {
                    handler.showProjectTimeDialog(getActivity(), true, resources.get(0).getId());
                }

                if (!isReportRequest)
                    dismiss();
            }
        }

        /**
         * Remembers the resource so onTextPicked can compare its PIN; input mode 1 and the
         * password flag configure the text picker.
         */
        private void showPinCodePicker(Resource res)
        {
            pinRes = res;
            PickerDialogHandler.TextPickerDialog t = PickerDialogHandler.TextPickerDialog.newInstance(ProjectTimeChooseUserDialog.this);
            t.setInputMode(1);
            t.setPasswordField(true);
            t.setHeaderIcon(R.drawable.ic_key_blue_48dp);
            t.setHeaderText(res.getName());
            t.setTextLabel(getCustomString(R.string.PINCODE));
            t.show(getActivity().getSupportFragmentManager(), "pincodedialog");
        }

        /**
         * The entered text must equal the stored PIN exactly. Null text counts as wrong and shows
         * an auto-closing error, while a missing pinRes does nothing.
         */
        @Override
        public void onTextPicked(String text)
        {
            if (pinRes != null && text != null && pinRes.getPinCode().equals(text))
            {
                if (isReportRequest)
                {
                    ReportDataHandler.showReportMenu( (ActMoment) getActivity(), pinRes.getId(), anchor );
                    anchor = null;
                }
                else
                {
                    dismiss();
                    ((MomentApp) getActivity().getApplication()).getProjectHandler()
                                .showProjectTimeDialog(ProjectTimeChooseUserDialog.this.getActivity(), true, pinRes.getId());
                }
            }
            else
            {
                if (pinRes != null)
                {
                    GeneralDialogs.AutoCloseDialog a = GeneralDialogs.AutoCloseDialog.newInstance(pinRes.getName(), R.drawable.ic_key_white_48dp, getCustomString(R.string.PINCODE_WRONG), 0);
                    a.setBackGround(R.drawable.buttons_red);
                    a.setWhiteColor();
                    a.show(ProjectTimeChooseUserDialog.this.getActivity().getSupportFragmentManager(), "dialog_autoclose");
                }
            }
        }
    }
    
    /**
     * Shows the entries of one slot with a footer holding their count and total duration. When
     * project actions are allowed, tapping an entry offers to change or delete it.
     */
    public static class DialogProjectSlotEntries extends MomentDialogFragment
    {
        private List<ProjectTimeEntry> slotEntries;
        private ProjectTimeHandler handler;
        private boolean allowProjectAction;
        
        public DialogProjectSlotEntries()
        {
            
        }

        public static DialogProjectSlotEntries newInstance(ProjectTimeHandler handler, List<ProjectTimeEntry> slot_entries)
        {
            DialogProjectSlotEntries f = new DialogProjectSlotEntries();
            f.slotEntries = slot_entries;
            f.handler = handler;
            return f;
        }

        void setAllowProjectActions(boolean allow)
        {
            allowProjectAction = allow;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.Menu_Activities), R.drawable.ic_timetable_white_48dp);

            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(getResources().getColor(R.color.White));

            ListView listView = new ListView(getActivity());

            ProjectTimeEntryListAdapter projectTimeAdapter = new ProjectTimeEntryListAdapter(getActivity(),
                    R.layout.task_entry_item,
                    slotEntries,
                    handler.isIndustrial,
                    handler.isChooseProject(),
                    handler.isChooseActivity(),
                    handler.chooseMa,
                    true);

            listView.setAdapter(projectTimeAdapter);
            if (allowProjectAction)
            {
                listView.setOnItemClickListener( new OnItemClickListener()
                {
    
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // gewählten Eintrag holen
                        handler.actEntry = slotEntries.get( position );
                        
                        // nur den gewählten Eintrag bearbeiten oder löschen
                        QuickActionBar qab = new QuickActionBar(getActivity());
                        // The tapped entry has already become the handler's actEntry, so both
                        // actions below work on it.
                        qab.setViewMode(3);
                        final QuickAction edit = new QuickAction(getActivity(), "id:edit", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.Menu_Change));
                        edit.setShowSeperator(false);
                        qab.addQuickAction( edit );
                        
                        final QuickAction remove = new QuickAction(getActivity(), "id:remove", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Clear));
                        remove.setShowSeperator(true);
                        qab.addQuickAction( remove );
                        
                        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
                        {
                            
                            @Override
                            public void onQuickActionClicked(QuickActionWidget widget, int position)
                            {
                                // Actions are told apart by their string ids.
                                switch (widget.getQuickAction( position ).getId())
                                {
                                    case "id:edit" :
                                        dismiss();
                                        // Change closes this list and opens the booking dialog in
                                        // edit mode for the handler's r_oid; that dialog prefills
                                        // from actEntry.
                                        handler.showProjectTimeDialog( getActivity(), true, handler.r_oid );
                                        break;
                                    case "id:remove" :
                                        // Delete marks the entry inactive locally, so slot and
                                        // date queries drop it, and asks IProjectActions to delete
                                        // it.
                                        handler.actEntry.setInactive();
                                        handler.actions.deleteProjectTimeEntry(handler.actEntry);
                                        dismiss();
                                        break;
                                    default :
                                        // Any other action clears the selection.
                                        handler.actEntry = null;
                                        break;
                                }
                            }
                        });
                        // The quick action bar is anchored at the dialog's focused view.
                        qab.show(getDialog().getCurrentFocus());
                    }
                });
            }
            mainLayout.addView(listView);

            // Gesamtdauer berechnen
            int duration = 0;

            // Example: entries of 30 and 45 give 75, which DateHelpers formats with the industrial
            // flag and the STATE_TIMESTRINGS labels, defaulting to "d;h;m;s".
            for (ProjectTimeEntry e : slotEntries)
            {
                duration += e.getDuration();
            }

            String timeString = DateHelpers.getDurationString(duration, handler.isIndustrial, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s"));

            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout footer = (LinearLayout) finf.inflate(R.layout.task_entry_footer, container, false);

            // Zeit darstellen
            ((TextView) footer.findViewById(R.id.TAEFTextDuration)).setText(timeString);
            footer.findViewById(R.id.TAEFImageDuration).setVisibility(View.VISIBLE);
            ((TextView) footer.findViewById(R.id.TAEFTextLeft)).setText(getCustomString(R.string.T_Gesamt) + ": " + slotEntries.size());
            
            View lineView = ViewHelpers.createDividerLayout(getActivity(), 2);
            mainLayout.addView( lineView );
            mainLayout.addView(footer);

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
            View left = buttons.findViewById(R.id.LLDBLeft);

            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, mainLayout, !getShowsDialog() );
        }
    }

    /**
     * Shows a list of given projects with favourites buttons and a search field when there are
     * more than five. It can add a documents action per project and, when allowed, a button to
     * create a project.
     */
    public static class ProjectPickerDialog extends MomentDialogFragment implements MyFavoritesDataHandler.OnFavoriteMenuClickListener
    {
        /**
         * projects is the full source the search filters from. clonedList is a separate copy that
         * the adapter is built on when search is on, so the adapter's clear and add calls leave
         * projects unchanged.
         */
        private List<Project> projects, clonedList;
        private ProjectListAdapter adapter;
        private OnProjectPickedListener listener;
        private TextView searchInfo;
        private OnProjectCreatedListener onProjectCreatedListener;
        private boolean showFilesToLoad;
        private boolean showGeoInfo;
        private boolean showValidThruInfo;

        public ProjectPickerDialog()
        {
        }

        public static ProjectPickerDialog newInstance(OnProjectPickedListener projectPickedListener)
        {
            ProjectPickerDialog f = new ProjectPickerDialog();
            f.listener = projectPickedListener;
            return f;
        }

        public static ProjectPickerDialog newInstance(OnProjectPickedListener projectPickedListener,
                                                      OnProjectCreatedListener onProjectCreatedListener)
        {
            final ProjectPickerDialog dialog = newInstance(projectPickedListener);
            dialog.onProjectCreatedListener = onProjectCreatedListener;
            return dialog;
        }

        public void setProjects(List<Project> projects)
        {
            this.projects = projects;
        }

        public void setShowFilesToLoad(boolean show)
        {
            this.showFilesToLoad = show;
        }

        public void setShowGeoInfo(boolean show)
        {
            this.showGeoInfo = show;
        }

        public void setShowValidThruInfo(boolean show)
        {
            this.showValidThruInfo = show;
        }

        /**
         * Example: six projects enable search, five do not.
         */
        private boolean hasSearch()
        {
            return projects != null && projects.size() > 5;
        }

        /**
         * Creation needs both a creation listener and the GEO_ALLOW_NEW_PROJECTS preference.
         */
        private boolean canCreateProject()
        {
            if (onProjectCreatedListener == null)
                return false;
            return PreferenceHelper.getBoolean(getContext(), "GEO_ALLOW_NEW_PROJECTS", false);
        }

        private void createProject()
        {
            final CreateProjectDialog dialog = CreateProjectDialog.newInstance(onProjectCreatedListener);
            ((ActMoment) getActivity()).showDialogFragment(dialog, "fragment_create_project");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVPROJECT_CHOOSE), R.drawable.ic_clipboard_text_white_48dp);
            LinearLayout contentLayout = new LinearLayout(getActivity());

            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.White));
            contentLayout.setGravity(Gravity.TOP | Gravity.LEFT);

            if (hasSearch())
            {
                clonedList = new ArrayList<>();
                for (Project o : projects)
                    clonedList.add(o);
            }
            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().addFavoriteButtons(contentLayout, getActivity(), this, 13);
  
            if (hasSearch())
            {
                LayoutInflater finf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout editorTemplate = (LinearLayout) finf.inflate(R.layout.edittextbox, container, false);
                editorTemplate.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

                final EditText search = (EditText) editorTemplate.findViewById(R.id.editTextSearch);
                search.setHint(getCustomString(R.string.TFilter_Search) + "...");
                search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
                search.addTextChangedListener(new TextWatcher()
                {
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                    {
                    }

                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                    {
                    }

                    public void afterTextChanged(Editable arg0)
                    {
                        // The search filters from the full projects list, not from the adapter's
                        // current content.
                        adapter.search(projects, arg0.toString());
                        searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + adapter.getCount());
                        Log.i( "LISTSEARCH", "RESULT ITEMS: "+adapter.getCount() );
                    }
                });
                searchInfo = (TextView) editorTemplate.findViewById(R.id.editTextLabel);
                searchInfo.setVisibility(View.VISIBLE);
                searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + (projects != null ? projects.size() : 0));
                contentLayout.addView(editorTemplate);
            }

            ListView  listView = new ListView(getActivity());
            // hasSearch is evaluated again here and gives the same answer as above while projects
            // is unchanged.
            adapter = new ProjectListAdapter(getActivity(), R.layout.value_list_item, hasSearch() ? clonedList : projects);
            adapter.setShowDateValidInfo(showValidThruInfo);
            adapter.setShowLoadInfo(showGeoInfo);
            if (showFilesToLoad) {
                // With showFilesToLoad, each project row gets an action that opens the project's
                // downloadable files in DMS mode with auto load; after a download the list is
                // redrawn.
                adapter.setListener(new GeoObjectDialogs.IProjectActionListener() {
                    @Override
                    public void onProjectActionClicked(Project project) {
                        ProjectView projectView = new ProjectView(project, null);
                        FileDialogHandler.FileListDialog dialog = FileDialogHandler.FileListDialog.newInstance(getActivity(), projectView.getFilesToDownload(getActivity()), null);
                        dialog.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
                        dialog.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + projectView.getFilesToDownload(getActivity()).size() + ")");
                        dialog.setDisableEditFile(true);
                        dialog.setDMSMode();
                        dialog.setAutoLoad();
                        dialog.setDownloadListener(new FileDialogHandler.IFileDownloadListener() {
                            @Override
                            public void onFilesLoaded() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        ((ActMoment) getActivity()).showDialogFragment(dialog, "projectfiles");
                    }
                });
            }

            listView.setAdapter(adapter);
            if (hasSearch())
                listView.requestFocus();
            contentLayout.addView(listView);

            listView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long arg3)
                {
                    if (listener != null)
                        listener.onProjectPicked(adapter.getItem(position));
                    dismiss();
                }
            });

            LinearLayout buttons;
            // Two button layouts: New plus Back when creation is allowed, otherwise Back alone in
            // the left slot.
            if (canCreateProject())
                buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.MENU_NEW), R.drawable.ic_plus_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            else
                buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1 );

            if (canCreateProject())
            {
                View left = buttons.findViewById( R.id.LLDBLeft);
                View right = buttons.findViewById( R.id.LLDBRight);

                left.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        createProject();
                    }
                } );

                right.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dismiss();
                    }
                } );
            }
            else
                buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });


            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, contentLayout, !getShowsDialog());
        }

        /**
         * Refills the adapter from clonedList and shows the search box. clonedList is null when
         * there are five projects or fewer and the favourite view was not opened, and then nothing
         * changes.
         */
        @Override
        public void onShowAllClicked()
        {
            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setAllViewActive( this );
            if (clonedList != null)
            {
                adapter.clear();
                for (Project o : clonedList)
                    adapter.add( o );
                getView().findViewById( R.id.LLEditTextBox ).setVisibility( View.VISIBLE );
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds clonedList from projects, hides the search box and lets the adapter sort by
         * favourites of type 13, the same type used for the favourite buttons.
         */
        @Override
        public void onShowFavoriteClicked()
        {
            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setFavoriteViewActive( this );

            clonedList = new ArrayList<>();

            for (Project o : projects)
                clonedList.add( o );

            getView().findViewById( R.id.LLEditTextBox ).setVisibility( View.GONE );

            adapter.sortByFavorites( clonedList, ((MomentApp) getActivity().getApplication()).getFavoriteHandler().getFavoritesByType( 13 ) );
        }
    }

    /**
     * Lists the project types matched by the DAO query below, with search; the clear button
     * reports null.
     */
    public static class ProjectTypePickerDialog extends MomentDialogFragment
    {
        private OnProjectTypePickedListener listener;
        private ProjectTypeListAdapter adapter;
        private TextView searchInfo;
        private List<ProjectType> projectTypes;

        public static ProjectTypePickerDialog newInstance(OnProjectTypePickedListener listener)
        {
            final ProjectTypePickerDialog f = new ProjectTypePickerDialog();
            f.listener = listener;
            // The filter and sort strings are passed to the DAO unchanged.
            List <ProjectType> types = DaoFactory.getInstance().createProjectTypeDao().get("active = 1", "name");
            f.setProjectTypes( types );
            return f;
        }

        public void setProjectTypes(List<ProjectType> projectTypes) {
            this.projectTypes = projectTypes;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader( getActivity(), getCustomString( R.string.PROJECT_TYPE ), R.drawable.ic_earth_white_48dp);

            LinearLayout contentLayout = new LinearLayout(getActivity());
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.White));
            contentLayout.setGravity(Gravity.TOP | Gravity.LEFT);
            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout editorTemplate = (LinearLayout) finf.inflate(R.layout.edittextbox, container, false);
            editorTemplate.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            final EditText search = (EditText) editorTemplate.findViewById(R.id.editTextSearch);

            search.setHint(getCustomString(R.string.TFilter_Search) + "...");
            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0); // left, top, right, bottom

            search.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                }

                public void afterTextChanged(Editable arg0)
                {
                    adapter.search(arg0.toString());
                    searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + adapter.getCount());
                }
            });

            searchInfo = (TextView) editorTemplate.findViewById( R.id.editTextLabel);
            searchInfo.setVisibility( View.VISIBLE);
            searchInfo.setText(getCustomString( R.string.LIST_COUNT) + ": " + (projectTypes != null ?  projectTypes.size() : 0));

            contentLayout.addView(editorTemplate);

            ListView listView = new ListView(getActivity());
            adapter = new ProjectTypeListAdapter(getActivity(), R.layout.value_list_item, projectTypes);
            adapter.setListener(new OnProjectTypePickedListener()
            {
                @Override
                public void onProjectTypePicked(ProjectType projectType)
                {
                    listener.onProjectTypePicked(projectType);
                    dismiss();
                }
            });

            listView.setAdapter(adapter);
            contentLayout.addView(listView);

            listView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long arg3)
                {
                    if (listener != null) listener.onProjectTypePicked(adapter.getItem(position));
                    dismiss();
                }
            });

            LinearLayout buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.Menu_Clear), R.drawable.ic_close_circle_blue_48dp, getCustomString( R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp );
            View left = buttons.findViewById(R.id.LLDBLeft);
            View right = buttons.findViewById(R.id.LLDBRight);

            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onProjectTypePicked(null);
                    dismiss();
                }
            });

            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout( getActivity(), title, buttons, contentLayout, !getShowsDialog() );
        }
    }
        
    /**
     * Collects name, description, project type, EPSG item and form attributes for a new project
     * and sends them to the web service. The values live in projectData, which is also handed to
     * ActOverview when the attributes form is opened.
     */
    public static class CreateProjectDialog extends MomentDialogFragment implements PickerDialogHandler.OnTextPickedListener
                                                                                   ,OnProjectTypePickedListener
                                                                                   ,OnEPSGPickedListener
    {
        private ProjectData projectData;
        private OnProjectCreatedListener onProjectCreatedListener;
        /**
         * Which text field the shared text picker edits: 1 for the name and 2 for the description,
         * set just before the picker opens.
         */
        private Integer currentTextPicker;
        /**
         * Inflated create_project layout. Every setter writes into it, so they can only be called
         * after onCreateView.
         */
        private LinearLayout rootLayout;

        public static CreateProjectDialog newInstance(OnProjectCreatedListener onProjectCreatedListener)
        {
            return newInstance(new ProjectData(), onProjectCreatedListener);
        }

        /**
         * Non-cancelable, so only the buttons close it. projectData.project is replaced by a new
         * Project with random ids on each call, also when a ProjectData is passed in.
         */
        public static CreateProjectDialog newInstance(ProjectData pj, OnProjectCreatedListener onProjectCreatedListener)
        {
            final CreateProjectDialog f = new CreateProjectDialog();
            f.projectData = pj;
            f.setCancelable(false);
            f.onProjectCreatedListener = onProjectCreatedListener;
            f.projectData.project = new Project(UUID.randomUUID(), UUID.randomUUID(), "", "", true, new Date());
            return f;
        }

        /**
         * An empty name shows the default label and an alert icon; any other name shows the name
         * and a check icon.
         */
        private void setProjectName(String projectName)
        {
            projectData.projectName = projectName;

            ((TextView) rootLayout.findViewById(R.id.PJProjectName)).setText(projectName);
            boolean isEmpty = TextUtils.isEmpty(projectName);
            rootLayout.findViewById(R.id.PJProjectName).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            rootLayout.findViewById(R.id.PJProjectNameDefault).setVisibility(isEmpty ? View.VISIBLE : View.GONE);

            ImageView image = (ImageView) rootLayout.findViewById(R.id.PJProjectImageRight);
            image.setImageResource(isEmpty ? R.drawable.ic_alert_blue_48dp : R.drawable.ic_check_circle_green_24dp);
        }

        private void setProjectDescription(String description)
        {
            projectData.projectDescription = description;

            ((TextView) rootLayout.findViewById(R.id.PJProjectDescription)).setText(description);
            rootLayout.findViewById(R.id.PJProjectDescription).setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        /**
         * Only updates the labels; the attributes are rebuilt by setProjectTypePicked.
         */
        private void setProjectType(ProjectType projectType)
        {
            projectData.projectType = projectType;

            ((TextView) rootLayout.findViewById(R.id.PJProjectType)).setText(projectType == null ? "" : projectType.getName());

            rootLayout.findViewById(R.id.PJProjectType).setVisibility(projectData.projectType == null ? View.GONE : View.VISIBLE);
            rootLayout.findViewById(R.id.PJProjectTypeDefault).setVisibility(projectData.projectType == null ? View.VISIBLE : View.GONE);
        }

        /**
         * A type with attribute descriptions gets a fresh FormInfo built from the project, which
         * discards values entered for an earlier type. Any other type, or null, removes the
         * attributes rows.
         */
        private void setProjectTypePicked(ProjectType projectType) {
            setProjectType(projectType);

            boolean isProjectTypeValid = projectType != null && projectType.getAttributeDescriptions().size() > 0;
            projectData.formInfo = isProjectTypeValid ? FormInfo.fromProject(projectData.project, projectData.projectType, getContext()) : null;
            setAttributes(projectData.formInfo);
        }

        public void setEpsgCode(Item epsgCode)
        {
            projectData.epsgCode = epsgCode;

            // A null item clears the label, which makes the default text reappear.
            String epsgCodeName = epsgCode == null ? "" : epsgCode.getiKey();
            ((TextView) rootLayout.findViewById(R.id.PJEPSGCode)).setText(epsgCodeName);
            rootLayout.findViewById(R.id.PJEPSGCode).setVisibility(TextUtils.isEmpty(epsgCodeName) ? View.GONE : View.VISIBLE);
            rootLayout.findViewById(R.id.PJEPSGCodeDefault).setVisibility(TextUtils.isEmpty(epsgCodeName) ? View.VISIBLE : View.GONE);
        }

        /**
         * The attributes rows are shown only when a FormInfo exists. The right icon appears only
         * when mandatory values exist and becomes a check once all of them are entered.
         */
        public void setAttributes(FormInfo info)
        {
            rootLayout.findViewById(R.id.RLPJLineAttributes).setVisibility(info != null ? View.VISIBLE : View.GONE);
            rootLayout.findViewById(R.id.RLPJAttributes).setVisibility(info != null ? View.VISIBLE : View.GONE);

            if (info == null) return;

            if (info.hasMandatoryValues())
            {
                rootLayout.findViewById(R.id.PJAttributesRight).setVisibility(View.VISIBLE);
                ImageView image = (ImageView) rootLayout.findViewById(R.id.PJAttributesRight);
                image.setImageResource(info.hasAllEnteredMandatoryValue() ? R.drawable.ic_check_circle_green_24dp : R.drawable.ic_alert_blue_48dp);
            }
            else
                rootLayout.findViewById(R.id.PJAttributesRight).setVisibility(View.GONE);

            String txt = ActMoment.getCustomString(getActivity(), R.string.AA_OF_BB_VALUES);
            String formWithAllValues = NumberFormat.getInstance().format(info.getValues().size());
            String formWithAllDescriptions = NumberFormat.getInstance().format(info.getValueDescriptions().size());
            // The AA and BB placeholders of the text resource are replaced with locale-formatted
            // counts. Example: with 2 values out of 5 descriptions, AA becomes "2" and BB becomes
            // "5".
            txt = txt.replace("AA", formWithAllValues).replace("BB", formWithAllDescriptions);
            ((TextView) rootLayout.findViewById(R.id.PJAttributes)).setText(txt);
        }

        /**
         * A name is required, and when attributes exist every mandatory one must be filled; both
         * failures show the same toast.
         */
        private boolean validate() {
            if (TextUtils.isEmpty(projectData.projectName)) {
                Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.DH_Mandatory), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (projectData.formInfo != null && !projectData.formInfo.hasAllEnteredMandatoryValue()) {
                Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.DH_Mandatory), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Sends the form values as XML, the EPSG item by its id as a string and the type by its
         * id; each of the three may be null.
         */
        private void createProject(MomentWebService.OnCreateProject onCreateProject) {
            final String xmlFormInfo = projectData.formInfo != null ? projectData.formInfo.generateXml() : null;
            final String epsgCode = projectData.epsgCode == null ? null : projectData.epsgCode.getId().toString();
            final UUID projectTypeId = projectData.projectType != null ? projectData.projectType.getId() : null;
            ((MomentApp) getActivity().getApplication()).getWebService().createProject(projectData.projectName, projectData.projectDescription, epsgCode, projectTypeId, xmlFormInfo, onCreateProject);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.NEW_PROJECT), R.drawable.ic_earth_white_48dp);

            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScrollView mainScrollView = new ScrollView(getActivity());
            rootLayout = (LinearLayout) finf.inflate( R.layout.create_project, container, false);

            rootLayout.findViewById(R.id.RLPJProjectName).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    // Marks the name as the target of onTextPicked before the shared text picker
                    // opens.
                    currentTextPicker = 1;
                    PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(CreateProjectDialog.this);
                    dialog.setText(projectData.projectName);
                    dialog.setAllowMultiLine(true);
                    dialog.setHeaderText(getCustomString(R.string.PROJECT_NAME));
                    dialog.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
                    dialog.show(getFragmentManager(), "fragement_textedit");
                }
            });

            rootLayout.findViewById(R.id.RLPJProjectDescription).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    currentTextPicker = 2;
                    PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(CreateProjectDialog.this);
                    dialog.setText(projectData.projectDescription);
                    dialog.setAllowMultiLine(true);
                    dialog.setHeaderText(getCustomString(R.string.Menu_Details));
                    dialog.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
                    dialog.show(getFragmentManager(), "fragement_textedit");
                }
            });

            final CreateProjectDialog parentThis = this;

            rootLayout.findViewById(R.id.RLPJProjectType).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    // Passes this dialog as listener, so the type comes back through
                    // onProjectTypePicked.
                    ProjectTypePickerDialog dialog = ProjectTypePickerDialog.newInstance(parentThis);
                    dialog.show(getFragmentManager(), "fragement_textedit");
                }
            });

            rootLayout.findViewById(R.id.RLPJEPSGCode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    EPSGPickerDialog dialog = EPSGPickerDialog.newInstance(parentThis);
                    dialog.show(getFragmentManager(), "fragement_textedit");
                }
            });

            rootLayout.findViewById(R.id.RLPJAttributes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();

                    // Only when attributes exist: the form info becomes current for
                    // FormDataHandler, projectData is handed to ActOverview, and ActFormInstance
                    // is started with request code 155 on the hosting activity. The cast requires
                    // ActOverview as host.
                    if (projectData.formInfo != null)
                    {
                        FormDataHandler.getInstance().setCurrentFormInfo(projectData.formInfo);

                        ((ActOverview) getActivity()).setProjectData(projectData);

                        Intent intent = new Intent(getActivity(), ActFormInstance.class);
                        intent.putExtra("BUNDLE_PROJECT_FORM", true);

                        parentThis.getActivity().startActivityForResult(intent, 155);
                    }
                }
            });

            // Initial fill from projectData, so a ProjectData passed to newInstance shows its
            // values.
            setProjectName(projectData.projectName);
            setProjectDescription(projectData.projectDescription);
            setProjectType(projectData.projectType);
            setEpsgCode(projectData.epsgCode);
            setAttributes(projectData.formInfo);

            mainScrollView.addView(rootLayout);

            LinearLayout buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.CREATE), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp );

            // The web service callbacks below are posted to the main looper before they touch
            // views or show toasts, whichever thread they arrive on.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validate()) {
                        createProject(new MomentWebService.OnCreateProject() {
                            @Override
                            public void onSuccess(final UUID p_oid) {
                                mainHandler.post(new Runnable() {
                                   @Override
                                    public void run() {
                                       dismiss();
                                       dismiss();
                                       // The listener receives the new project's id as reported by
                                       // the web service.
                                       parentThis.onProjectCreatedListener.onProjectCreated(p_oid);
                                   }
                                });
                            }

                            @Override
                            public void onProjectNameNotUnique() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.PROJECT_NAME_ALREADY_EXISTS), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onProjectTypeNotFound() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.PROJECT_TYPE_NOT_FOUND), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.FAILED_TO_CREATE_PROJECT), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, mainScrollView, !getShowsDialog());
        }

        @Override
        public void onTextPicked(String text)
        {
            // Unboxes currentTextPicker, so one of the two text rows must have set it first;
            // values other than 1 and 2 are ignored.
            switch (currentTextPicker)
            {
                case 1:
                    setProjectName(text);
                    break;
                case 2:
                    setProjectDescription(text);
                    break;
            }
        }

        @Override
        public void onProjectTypePicked(ProjectType projectType) {
            setProjectTypePicked(projectType);
        }

        @Override
        public void onEPSGPicked(Item epsgCode) {
            setEpsgCode(epsgCode);
        }
    }

    public interface OnProjectCreatedListener {
        void onProjectCreated(UUID p_oid);
    }


    /**
     * Single-choice list of active projects, where tapping the selected row clears the choice. The
     * filter button stores the choice in the handler and redraws the report fragment's project
     * view.
     */
    public static class DialogProjectFilter extends MomentDialogFragment
    {
        private ProjectTimeHandler handler;
        private ListView listView;
        private SimpleCheckListItemAdapter adapter;

        public DialogProjectFilter()
        {

        }

        public static DialogProjectFilter newInstance(ProjectTimeHandler handler)
        {
            DialogProjectFilter f = new DialogProjectFilter();
            f.handler = handler;
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.FILTER), R.drawable.ic_timetable_white_48dp);

            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.LEFT);

            mainLayout.setBackgroundColor(getResources().getColor(R.color.White));

            // Without active projects an info view replaces the list; adapter then stays null, and
            // the filter button clears the filter.
            if (handler.getActiveProjects().size() > 0)
            {
                listView = new ListView(getActivity());

                ArrayList<Project> pj_list = handler.getActiveProjects();

                String[] names = new String[pj_list.size()];

                for (int i = 0; i < pj_list.size(); i++)
                    names[i] = pj_list.get(i).getName();

                adapter = new SimpleCheckListItemAdapter(getActivity(), names);

                // indexOf compares by equals against a freshly built list, so a filter project
                // that is no longer active yields -1 and no row is selected.
                if (handler.projectFilter != null)
                    adapter.setSelectionIndex(pj_list.indexOf(handler.projectFilter));

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Toggle: a second tap on the selected row sets -1, meaning no filter.
                        if (adapter.getSelectionIndex() == position)
                            adapter.setSelectionIndex(-1);
                        else
                            adapter.setSelectionIndex(position);
                        adapter.notifyDataSetChanged();
                    }

                });

                mainLayout.addView(listView);
            }
            else
            {
                LinearLayout infoLayout = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, R.drawable.ic_alert_blue_48dp, false);
                mainLayout.addView(infoLayout);
            }

            LinearLayout buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.FILTER), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            View left = buttons.findViewById(R.id.LLDBLeft);
            View right = buttons.findViewById(R.id.LLDBRight);



            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The selected index is applied to another fresh getActiveProjects list,
                    // relying on it matching the shown list; a missing adapter or an index of -1
                    // clears the filter.
                    handler.projectFilter = adapter != null && adapter.getSelectionIndex() != -1 ? handler.getActiveProjects().get(adapter.getSelectionIndex()) : null;
                    dismiss();
                    ReportFragment f = null;

                    // In landscape with a side panel, the report fragment is taken from that panel
                    // only if it is a ReportFragment; otherwise the host must be ActReport.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getActivity().findViewById(R.id.FLSidePanel) != null)
                    {
                        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.FLSidePanel) instanceof ReportFragment)
                            f = (ReportFragment) (getActivity().getSupportFragmentManager().findFragmentById(R.id.FLSidePanel));
                    }
                    else
                        f =  ((ActReport) getActivity()).getFragment();

                    // Report modes 5 and 6 get their project day or week view redrawn; other modes
                    // are left as they are.
                    if (f != null && f.getActMode() == 5)
                        f.showProjectDayView();
                    else if (f != null && f.getActMode() == 6)
                        f.showProjectWeekView();
                }
            });
            right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });
            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, mainLayout, !getShowsDialog());
        }
    }

    /**
     * Non-cancelable confirmation shown when the user goes back from DialogProjectTime while a
     * state is open; the don't-save button cancels the state through resetProjectTimeState.
     */
    public static class DialogProjectTimeDismissOnNewStateWarning extends MomentDialogFragment
    {
        private ProjectTimeHandler handler;

        public DialogProjectTimeDismissOnNewStateWarning()
        {
        }

        public static DialogProjectTimeDismissOnNewStateWarning newInstance(ProjectTimeHandler handler)
        {

            DialogProjectTimeDismissOnNewStateWarning f = new DialogProjectTimeDismissOnNewStateWarning();
            f.handler = handler;
            f.setCancelable(false);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.PROJECT_DISMISS), R.drawable.ic_alert_white_48dp);

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_DontSave), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            View left = buttons.findViewById(R.id.LLDBLeft);
            View right = buttons.findViewById(R.id.LLDBRight);

            left.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The warning closes first; resetProjectTimeState then cancels the state and
                    // dismisses the booking dialog.
                    dismiss();
                    handler.resetProjectTimeState();
                }
            });
            right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout( getActivity(), title, buttons, null, !getShowsDialog());
        }
    }

    /**
     * Edits one booking on its own copy of the draft and copies it into the handler only on
     * accept. isManualPicked marks a close by button, so onDismiss and onDetach do not cancel the
     * state. isFromPicker tells whether the shared time picker result is a time of day or a
     * duration.
     */
    public static class DialogProjectTime extends MomentDialogFragment implements PickerDialogHandler.OnDatePickedListener,
                                                                                  PickerDialogHandler.OnTimePickedListener,
                                                                                  OnProjectPickedListener,
                                                                                  OnActivityPickedListener,
                                                                                  PickerDialogHandler.OnTextPickedListener,
                                                                                  TaskDialogHandler.OnTaskPickedListener
    {
        private ProjectTimeHandler handler;
        private long actDate;
        /**
         * interval is the step in minutes handed to both time pickers.
         */
        private int actDuration, interval;
        private Project actProject;
        private TActivity actActivity;
        private String actComment;
        private boolean allowEdit, isManualPicked, isFromPicker;
        private TaskSlot actSlot;

        public DialogProjectTime()
        {
        }

        /**
         * Non-cancelable, so only its buttons or a programmatic dismiss close it.
         */
        public static DialogProjectTime newInstance(ProjectTimeHandler handler, boolean allowEdit)
        {

            DialogProjectTime f = new DialogProjectTime();
            f.handler = handler;
            f.allowEdit = allowEdit;
            f.setCancelable(false);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Defaults to 10 when the preference is missing.
            interval = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PROJECTTIME_TIMEINTERVAL", 10);

            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), allowEdit ? getCustomString( R.string.T_ActEdit ) : getCustomString( R.string.OVPROJECT_CHOOSEACT ), R.drawable.ic_timetable_white_48dp);

            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScrollView mainScrollView = new ScrollView(getActivity());

            LinearLayout mainLayout = (LinearLayout) finf.inflate(R.layout.projecttime, container, false);
            
            // The order of these calls matters. setProjectView may pick the only slot and reload
            // handler.activities before setActivityView reads them, and setDayView sets actDate
            // before setDayTimeView shows it.
            setResourceView( mainLayout );

            setProjectView(mainLayout);

            setActivityView( mainLayout );

            setDayView( mainLayout );

            setDayTimeView( mainLayout );

            setDurationView( mainLayout );

            setCommentView( mainLayout );

            mainScrollView.addView(mainLayout);

            LinearLayout buttons;
            if (allowEdit)
            {
                buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back),
                        R.drawable.ic_arrow_left_bold_circle_blue_48dp);
                View left1 = buttons.findViewById(R.id.LLDBLeft);
                // The accept button is styled from the values just resolved by the setters above.
                setButtonColor( left1 );
                left1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Copies the dialog's draft into the handler right before saving; actState
                        // and actEntry are already on the handler.
                        handler.actActivity = actActivity;
                        handler.actProject = actProject;
                        handler.actComment = actComment;
                        handler.actDate = actDate;
                        handler.actDuration = actDuration;
                        handler.actSlot = actSlot;
                        // The dialog closes only on success. isManualPicked is set first so
                        // onDismiss does not cancel the state; on failure the dialog stays open
                        // behind the toast.
                        if (handler.handleTimeEntrySave(getActivity()))
                        {
                            isManualPicked = true;
                            dismiss();
                        }
                    }
                });
                View right1 = buttons.findViewById(R.id.LLDBRight);
                right1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        getActivity().onUserInteraction();
                        // Back with an open state in edit mode asks for confirmation; otherwise
                        // the draft is cleared and the dialog closes as a manual close.
                        if (handler.actState != null && allowEdit)
                            DialogProjectTimeDismissOnNewStateWarning.newInstance(handler).show(getActivity().getSupportFragmentManager(), "dialog_statedismiss");
                        else
                        {
                            handler.reset();
                            isManualPicked = true;
                            dismiss();
                        }
                    }
                });
            }
            else
            {
                buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
                View left = buttons.findViewById(R.id.LLDBLeft);
                left.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // In read-only mode, back clears the draft the same way.
                        handler.reset();
                        isManualPicked = true;
                        dismiss();
                    }
                });
            }

            return ViewHelpers.generateDialogLayout( getActivity(), title, buttons, mainScrollView, !getShowsDialog());
        }

        /**
         * Fills the duration row and is called again after an activity pick. The handler's
         * duration replaces the dialog's only while the dialog's is 0. With a state the row is
         * hidden; without edit rights the picker icon is hidden.
         */
        private void setDurationView(LinearLayout mainLayout)
        {
            // Wenn möglich wird die Zeit der aktuellen Aktivität eingetragen
            handler.initDuration();

            // Wenn noch immer die Dauer null ist
            if (actDuration == 0)
                // Wird nach der im Dialogaufruf gespeicherten Zeit geprüft.
                actDuration = handler.actDuration;

            if (handler.actState != null)
            {
                // kein Eintragen der Zeit, wenn ein aktiver Status vorliegt.
                mainLayout.findViewById(R.id.RLPJDuration).setVisibility( View.GONE );
            }
            else
            {
                setDurationText( mainLayout );
                if (allowEdit)
                {
                    mainLayout.findViewById(R.id.RLPJDuration).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            getActivity().onUserInteraction();
                            isFromPicker = false;
                            PickerDialogHandler.TimePickerDialog f = PickerDialogHandler.TimePickerDialog.newInstance(DialogProjectTime.this);
                            // The picker starts at the edited entry's duration, else at the
                            // dialog's. Example: 135 minutes open as 2 hours and 15 minutes.
                            if (handler.actEntry != null)
                                f.setTime(handler.actEntry.getDuration() / 60, handler.actEntry.getDuration() % 60, 0);
                            else
                                f.setTime(actDuration / 60, actDuration % 60, 0);
                            if (handler.actState != null)
                            {
                                // Caps the duration at the minutes between the state's begin and
                                // its end, or now when it has no end. Example: a begin of 08:00
                                // and now 10:30 give a maximum of 150.
                                long now = handler.actState.getEndTime() > 0 ? handler.actState.getEndTime() : Controller.get().clock_getCurrentTimeMillis();
                                now -= handler.actState.getBeginTime();
                                f.setMaxDurationMinutes( (int) now / (1000 * 60) );
                            }
                            f.setHeaderIcon( R.drawable.ic_play_circle_white_48dp);
                            f.setHeaderText(getCustomString(R.string.OVPROJECT_DURATION));
                            // Upper limit in hours from PROJECTTIME_MAXHOURS, or 24 when the
                            // preference is missing.
                            f.setMaxHours(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PROJECTTIME_MAXHOURS", 24));
                            f.setIntervalMin(interval);
                            f.setIndustrial(handler.isIndustrial);
                            f.setAllowManual(true);
                            f.show(getFragmentManager(), "fragement_datepicker");
                        }
                    });
                }
                else
                    mainLayout.findViewById(R.id.PJDurationImageRight).setVisibility(View.GONE);
            }
        }


        /**
         * Shown outside MODE_FORM when chooseMa is on and either r_oid or a resource list exists;
         * r_oid wins when both are set. A single resource shows its type label, icon and name. A
         * list shows the first resource's type with the count, and all names separated by spaces.
         */
        private void setResourceView(View rootView)
        {
            if (handler.mode != MODE_FORM && handler.chooseMa && (handler.r_oid != null || !CollectionHelper.isEmpty( handler.resources )))
            {
                rootView.findViewById(R.id.RLPJUser).setVisibility(View.VISIBLE);
                
                if (handler.r_oid != null)
                {
                    Resource actRes = handler.getResourceForId( handler.r_oid );
                    ((TextView) rootView.findViewById(R.id.PJUserLabel)).setText(ResourceDescription
                            .getNameByType(getActivity(), actRes.getResType(), null));
                    ((ImageView) rootView.findViewById(R.id.PJUserImage)).setImageResource(actRes.getImageResourceForType());
                    ((TextView) rootView.findViewById(R.id.PJUserText)).setText(actRes.getName());
                }
                else
                {
                    ((TextView) rootView.findViewById(R.id.PJUserLabel)).setText(ResourceDescription.getNameByType(getActivity(),
                            handler.resources.get(0).getResType(), null) + ": " + handler.resources.size());

                    ((ImageView) rootView.findViewById(R.id.PJUserImage)).setImageResource( handler.resources.get(0).getImageResourceForType());
                    
                    String names = "";
                    for (Resource res: handler.resources)
                        names += res.getName() +" ";
                    
                    ((TextView) rootView.findViewById(R.id.PJUserText)).setText(names);
                }
                
            }
            else
                rootView.findViewById(R.id.RLPJUser).setVisibility(View.GONE);
        }

        /**
         * Outside MODE_FORM with project choice on, the row shows, in order of precedence, the
         * edited entry's project, the dialog's pick, or the only active project, which then
         * becomes the pick. Otherwise it shows the task slot when slot choice is on, or is hidden.
         */
        private void setProjectView(View rootView)
        {
            if (handler.mode != MODE_FORM && handler.chooseProject)
            {
                if (handler.getActiveProjects().size() > 0)
                {
                    // Wenn ein Eintrag gewählt wurde, so wir das Projekt übernommen.
                    if (handler.actEntry != null && handler.actEntry.getProject() != null)
                    {
                        ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(handler.actEntry.getProject().getName());
                        ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                        rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.VISIBLE);
                        ((ImageView) rootView.findViewById(R.id.PJProjectImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                    }
                    else
                    {
                        // Wenn ein Eintrag erstellt werden soll
                        if (actProject != null)
                        {
                            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(actProject.getName());
                            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                            rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.VISIBLE);
                            ((ImageView) rootView.findViewById(R.id.PJProjectImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                        }
                        else
                        {
                            // kein aktuelles Projekt gesetzt, so wird geschaut ob nur ein Projekt vorhanden ist
                            // wenn ja, so wird das gewählt, wenn nicht N/A
                            if (handler.getActiveProjects().size() == 1)
                            {
                                // Auto-selection means a single active project needs no tap, and
                                // setButtonColor treats it as chosen.
                                actProject = handler.getActiveProjects().get(0);
                                ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(actProject.getName());
                                ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                                rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.VISIBLE);
                                ((ImageView) rootView.findViewById(R.id.PJProjectImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                            }
                            else
                            {
                                ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(getCustomString( R.string.OVDRIVER_NOTCHOSEN ));
                                ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                                rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.VISIBLE);
                                ((ImageView) rootView.findViewById(R.id.PJProjectImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                            }
                        }
                    }

                    if (allowEdit)
                    {
                        rootView.findViewById(R.id.RLPJProject).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                getActivity().onUserInteraction();
                                ProjectPickerDialog f = ProjectPickerDialog.newInstance(DialogProjectTime.this);
                                // The picker gets a fresh list of active projects.
                                f.setProjects(handler.getActiveProjects());
                                f.show(getFragmentManager(), "fragement_project");
                            }
                        });
                    }
                    else
                        rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(getCustomString(R.string.OVPROJECT_PJNA));
                    ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                    rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.VISIBLE);
                    ((ImageView) rootView.findViewById(R.id.PJProjectImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                }
            }
            else
            {
                if (handler.chooseTaskSlot)
                {
                    ((TextView) rootView.findViewById(R.id.PJProjectLabel)).setText(getCustomString( R.string.TASKANDPROJECT ));
                    if (handler.actSlots != null && handler.actSlots.size() > 0)
                    {
                        // An edited entry that has a slot shows that slot once actSlot is set.
                        if (handler.actEntry != null && handler.actEntry.getSlot_oid() != null && actSlot != null)
                            setProjectTaskView(rootView);
                        else if ( handler.actSlots.size() == 1)
                        {
                            // A single slot is taken as the pick. With task-type activities, its
                            // activities replace the handler's list and the activity choice is
                            // cleared so one of them must be picked.
                            actSlot = handler.actSlots.get( 0 );
                            setProjectTaskView(rootView);
                            
                            if (handler.hasTaskTypActivities)
                            {
                                handler.activities = DaoFactory.getInstance().createActivityDao().getActivitiesForTaskDescriptionId(actSlot.getTask().getTaskDescriptionId());
                                actActivity = null;
                            }
                        }
                        else
                        {
                            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(getCustomString( R.string.OVDRIVER_NOTCHOSEN ));
                            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                            rootView.findViewById( R.id.LLPJProjectSubInfo ).setVisibility( View.GONE );
                        }

                        if (allowEdit)
                        {
                            rootView.findViewById(R.id.RLPJProject).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    getActivity().onUserInteraction();
                                    TaskDialogHandler.TaskPickerDialog f = TaskDialogHandler.TaskPickerDialog.newInstance(DialogProjectTime.this);
                                    // The picker gets all loaded slots and no search field.
                                    f.setActSlot(handler.actSlots);
                                    f.setHasSearch(false);
                                    f.show(getFragmentManager(), "fragement_project");
                                }
                            });
                        }
                        else
                            rootView.findViewById(R.id.PJProjectImageRight).setVisibility(View.GONE);
                    }
                    else
                    {
                        ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText(getCustomString(R.string.T_noTask));
                        ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                    }
                }
                else
                    rootView.findViewById(R.id.RLPJProject).setVisibility(View.GONE);
            }
        }

        /**
         * Shows the slot's task key and, if the task has a project, that project as sub info. A
         * project already chosen in the dialog is kept; otherwise it is loaded from the DAO.
         */
        private void setProjectTaskView(View rootView)
        {
            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setText( actSlot.getCreationType() == 1 ? actSlot.getTask().getTaskDescription().getTaskKey() : actSlot.getTask().getForeignKey());
            ((TextView) rootView.findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
            
            if (actSlot.getTask().getProjectId() != null)
            {
                if (actProject == null)
                    actProject = DaoFactory.getInstance().createProjectDao().getById( actSlot.getTask().getProjectId() );

                if (actProject != null)
                {
                    rootView.findViewById( R.id.LLPJProjectSubInfo ).setVisibility( View.VISIBLE );
                    ((TextView) rootView.findViewById(R.id.PJProjectSubText1)).setText( actProject.getName() );
                }
                else
                    rootView.findViewById( R.id.LLPJProjectSubInfo ).setVisibility( View.GONE );
            }
            else
                rootView.findViewById( R.id.LLPJProjectSubInfo ).setVisibility( View.GONE );
            

        }

        /**
         * Takes the handler's activity as the dialog's pick when the dialog has none, as in
         * MODE_FORM after setActActivity. Display precedence: the edited entry's activity, the
         * dialog's pick, the only active activity, then not chosen.
         */
        private void setActivityView(View rootView)
        {
            if (handler.chooseActivity)
            {
                if (handler.actActivity != null && actActivity == null)
                    actActivity = handler.actActivity;
                    
                // With task-type activities the row stays usable even when the list is empty,
                // because the activities arrive with the chosen slot.
                if (handler.hasTaskTypActivities || handler.getActiveActivities().size() > 0 || actActivity != null)
                {
                    
                    if (handler.actEntry != null && handler.actEntry.getActivity() != null)
                    {
                        ((TextView) rootView.findViewById(R.id.PJActivityText1)).setText(handler.actEntry.getActivity().getName());
                        ((TextView) rootView.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                        rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.VISIBLE);
                        ((ImageView) rootView.findViewById(R.id.PJActivityImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                    }
                    else
                    {
                        if (actActivity != null)
                        {
                            ((TextView) rootView.findViewById(R.id.PJActivityText1)).setText(actActivity.getName());
                            ((TextView) rootView.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                            rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.VISIBLE);
                            ((ImageView) rootView.findViewById(R.id.PJActivityImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                        }
                        else
                        {
                            // Wenn nur eine Aktivität zur Verfügung stehen soll, dann diese nehmen, wenn nicht N/A
                            if (handler.getActiveActivities().size() == 1)
                            {
                                actActivity = handler.getActiveActivities().get(0);
                                ((TextView) rootView.findViewById(R.id.PJActivityText1)).setText(actActivity.getName());
                                ((TextView) rootView.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                                rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.VISIBLE);
                                ((ImageView) rootView.findViewById(R.id.PJActivityImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
                            }
                            else
                            {
                                ((TextView) rootView.findViewById(R.id.PJActivityText1)).setText(getCustomString( R.string.OVDRIVER_NOTCHOSEN));

                                ((TextView) rootView.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                                rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.VISIBLE);
                                ((ImageView) rootView.findViewById(R.id.PJActivityImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                            }
                        }
                    }
                    if (allowEdit && (handler.mode != MODE_FORM || actActivity == null)) //Zeiterfassung aus Formular und aAct vorhanden? -> feste Aktivität, keine Änderung möglich!
                    {
                        rootView.findViewById(R.id.RLPJActivity).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The picker receives the active activities of both lists at the
                                // time of the tap.
                                ActivityPickerDialog f = ActivityPickerDialog.newInstance(DialogProjectTime.this, handler.getActiveActivities());
                                f.show(getFragmentManager(), "fragement_project");
                            }
                        });
                    }
                    else
                        rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) rootView.findViewById(R.id.PJActivityText1)).setText(getCustomString( R.string.OVPROJECT_ACTNA));
                    ((TextView) rootView.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                    rootView.findViewById(R.id.PJActivityImageRight).setVisibility(View.VISIBLE);
                    ((ImageView) rootView.findViewById(R.id.PJActivityImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                }
            }
            else
                rootView.findViewById(R.id.RLPJActivity).setVisibility(View.GONE);
        }

        /**
         * Computes the date through handler.initDate and copies it into the dialog. The picker
         * allows no future dates, and with a state or without edit rights the date cannot be
         * changed.
         */
        private void setDayView(View rootView)
        {
            // Im Formularmodus soll das Datum nicht gesetzt werden.
            if (handler.mode == MODE_FORM)
            {
                rootView.findViewById( R.id.RLPJDate ).setVisibility( View.GONE );
            }
            else
            {
                handler.initDate((ActMoment) getActivity());
                actDate = handler.actDate;

                ((TextView) rootView.findViewById(R.id.PJDateText)).setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));

                if (handler.actState == null && allowEdit)
                {
                    rootView.findViewById(R.id.RLPJDate).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            getActivity().onUserInteraction();
                            PickerDialogHandler.DatePickerDialog f = PickerDialogHandler.DatePickerDialog.newInstance(DialogProjectTime.this);
                            f.setActDate(actDate);
                            f.setAllowFuture(false);
                            f.show(getFragmentManager(), "fragement_datepicker");
                        }
                    });
                }
                else
                    rootView.findViewById(R.id.PJDateImageRight).setVisibility(View.GONE);
            }
        }

        /**
         * With a state the label reads as a start time, otherwise as a time of day; it can only be
         * changed without a state and with edit rights.
         */
        private void setDayTimeView(View rootView)
        {
            // nur wenn die Einstellung vorhanden ist, kann die Startzeit abgeändert werden
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_RECORDFROM", false))
            {

                if (handler.actState != null)
                    ((TextView) rootView.findViewById(R.id.PJFromLabelText)).setText( getCustomString( R.string.OVTIME_STARTED) );
                else
                    ((TextView) rootView.findViewById(R.id.PJFromLabelText)).setText( getCustomString( R.string.DAYTIME) );
                ((TextView) rootView.findViewById(R.id.PJFromText)).setText(DateHelpers.getDaytimeFromTime(actDate, 3));
                if (handler.actState == null && allowEdit)
                {
                    rootView.findViewById(R.id.RLPJFrom).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            isFromPicker = true;
                            getActivity().onUserInteraction();
                            PickerDialogHandler.TimePickerDialog f = PickerDialogHandler.TimePickerDialog.newInstance(DialogProjectTime.this);
                            f.setHeaderText(getCustomString( R.string.DAYTIME));

                            Calendar temp = GregorianCalendar.getInstance();
                            temp.setTime(new Date(actDate));
                            // A date at exactly midnight, as an entry stored at day start has,
                            // opens the picker at 12:00. Example: 00:00 opens at 12:00, 09:30
                            // opens at 09:30.
                            if (temp.get(Calendar.HOUR_OF_DAY) == 0 && temp.get(Calendar.MINUTE) == 0)
                                f.setTime(12, 0, 0);
                            else
                                f.setTime(temp.get(Calendar.HOUR_OF_DAY), temp.get(Calendar.MINUTE), 0);

                            f.setIntervalMin(interval);
                            f.setIndustrial(false);
                            // The time of day is capped at hour 23 and shown in non-industrial
                            // form.
                            f.setMaxHours(23);
                            f.show(getFragmentManager(), "fragement_datepicker");
                        }
                    });
                }
                else
                    rootView.findViewById(R.id.PJFromImageRight).setVisibility(View.GONE);
            }
            else
                rootView.findViewById(R.id.RLPJFrom).setVisibility(View.GONE);

        }

        /**
         * Each call re-reads actComment from the edited entry, so without one it becomes null. In
         * edit mode the row is shown, with an alert icon when the relevant activity requires a
         * comment and none is set; in read-only mode the row is hidden when the comment is empty.
         */
        private void setCommentView(LinearLayout rootView)
        {
            actComment = handler.actEntry != null && handler.actEntry.getComment() != null ? handler.actEntry.getComment() : null;
            
            if (!TextUtils.isEmpty( actComment ))
                ((TextView) rootView.findViewById( R.id.PJCommentText1 )).setText( actComment );
            else
                rootView.findViewById( R.id.PJCommentText1 ).setVisibility( View.GONE );
            
            
            if (allowEdit)
            {
                // For this mandatory check the edited entry's activity takes precedence over the
                // dialog's pick.
                TActivity activity = handler.actEntry != null ? handler.actEntry.getActivity() : actActivity;
                ImageView icon = (ImageView) rootView.findViewById( R.id.PJCommentImageRight );
                if (activity != null && activity.isCommentMandatory() && TextUtils.isEmpty(actComment))
                {
                    icon.setVisibility( View.VISIBLE );
                    icon.setImageResource( R.drawable.ic_alert_blue_48dp );
                }
                else
                    icon.setVisibility( View.GONE );
                rootView.findViewById( R.id.RLPJComment ).setVisibility( View.VISIBLE );
                rootView.findViewById( R.id.linePJComment ).setVisibility( View.VISIBLE );
                
                rootView.findViewById( R.id.RLPJComment ).setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        getActivity().onUserInteraction();
                        PickerDialogHandler.TextPickerDialog f = PickerDialogHandler.TextPickerDialog.newInstance(DialogProjectTime.this);
                        f.setText( actComment );
                        f.setAllowMultiLine( true );
                        f.setHeaderText( getCustomString( R.string.TCOMMENT1 ) );
                        f.setHeaderIcon( R.drawable.ic_alert_box_white_48dp );
                        f.show(getFragmentManager(), "fragement_textedit");
                    }
                } );
            }
            else
            {
                if (actComment == null || actComment.equals( "" ))
                {
                    rootView.findViewById(R.id.RLPJComment).setVisibility( View.GONE );
                    rootView.findViewById(R.id.linePJComment).setVisibility( View.GONE );
                }
                else
                    rootView.findViewById(R.id.PJCommentImageRight).setVisibility( View.GONE );
            }
        }

        /**
         * Mirrors the save checks to style the accept button: a project when project choice is on,
         * a slot when slot choice is on, an activity, a duration unless a state is open, and a
         * comment when the activity requires one. The style is a hint only; a click still runs
         * handleTimeEntrySave with its own checks.
         */
        private void setButtonColor(View left)
        {
            boolean allow = !handler.chooseProject || actProject != null;
            if (handler.chooseTaskSlot && actSlot == null)
                allow = false;
            // Read as (no entry and no picked activity) or (an entry without an activity), since
            // Java binds && tighter than ||.
            if (handler.actEntry == null && actActivity == null || handler.actEntry != null && handler.actEntry.getActivity() == null)
                allow = false;
            if (handler.actState == null && actDuration == 0)
                allow = false;
           
            // Here the dialog's pick precedes the entry's activity, the reverse of the order in
            // setCommentView.
            TActivity activity = actActivity != null ? actActivity : handler.actEntry != null ? handler.actEntry.getActivity() : null;
            
            //Wenn Kommentar ein Pflichtfeld ist des Kommentar aber leer, so kann nicht gespeichert werden.
            if (activity != null && activity.isCommentMandatory() && TextUtils.isEmpty(actComment))
            {
                allow = false;
            }
            
            ViewHelpers.setButtonStyle(getActivity(), left, allow);
        }


        /**
         * Replaces year, month and day while keeping the time of day. The month goes to
         * Calendar.set unchanged, so the picker must deliver Calendar's zero-based month.
         */
        @Override
        public void onDatePicked(int day, int month, int year)
        {
            Calendar temp = GregorianCalendar.getInstance();
            temp.setTime(new Date(actDate));
            temp.set(year, month, day);
            actDate = temp.getTimeInMillis();
            ((TextView) getView().findViewById(R.id.PJDateText)).setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        /**
         * One callback serves both pickers. isFromPicker, set by the time-of-day row, makes the
         * result a time of day; otherwise hours and minutes become a duration. Example: 1 hour 45
         * minutes as a duration gives actDuration 105.
         */
        @Override
        public void onTimePicked(int hours, int minutes, int seconds, boolean finished)
        {
            if (isFromPicker && getView() != null)
            {
                Calendar temp = GregorianCalendar.getInstance();
                temp.setTime(new Date(actDate));
                temp.set(Calendar.HOUR_OF_DAY, hours);
                temp.set(Calendar.MINUTE, minutes);
                temp.set(Calendar.SECOND, seconds);
                temp.set(Calendar.MILLISECOND, 0);
                actDate = temp.getTimeInMillis();
                // Reset so that the next result, from the duration picker, is read as a duration.
                isFromPicker = false;
                ((TextView) getView().findViewById(R.id.PJFromText)).setText(DateHelpers.getDaytimeFromTime(actDate, 3));
            }
            else if (getView() != null)
            {
                actDuration = (minutes + hours * 60);
                setDurationText(getView().findViewById(R.id.RLPJDuration));
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        /**
         * rootView can be the whole layout or just the duration row, since findViewById searches
         * descendants. A zero duration shows the icon as an alert.
         */
        private void setDurationText(View rootView)
        {
            ((TextView) rootView.findViewById(R.id.PJDurationText)).setText(DateHelpers.getDurationString(actDuration,
                    handler.isIndustrial,
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));

            if (actDuration == 0)
            {
                ((TextView) rootView.findViewById(R.id.PJDurationText)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                rootView.findViewById(R.id.PJDurationImageRight).setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.PJDurationImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
            }
            else
            {
                ((TextView) rootView.findViewById(R.id.PJDurationText)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                rootView.findViewById(R.id.PJDurationImageRight).setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.PJDurationImageRight)).setImageResource(R.drawable.ic_check_circle_green_24dp);
            }

        }

        /**
         * While editing, the pick is written straight onto the edited entry; otherwise it becomes
         * the dialog's project. On save, the dialog's project still takes precedence over the
         * entry's.
         */
        @Override
        public void onProjectPicked(Project project)
        {
            if (handler.actEntry != null && getView() != null)
            {
                handler.actEntry.setProject(project);
                setProjectView(getView());
            }
            else if (getView() != null)
            {
                actProject = project;
                setProjectView(getView());
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        /**
         * Sets the activity on the edited entry or on the dialog, and overwrites the duration with
         * the activity's default minutes, 0 included, even if the user had chosen one. The views
         * are refreshed only while the fragment has a view.
         */
        @Override
        public void onActivityPicked(TActivity activity)
        {
            if (handler.actEntry != null)
                handler.actEntry.setAcitvity(activity);
            else
                actActivity = activity;

            // Wenn eine Aktivität gewählt wird, so bekommt die Zeit automatisch die Einstellung der Aktivität
            actDuration = activity.getDurationMinutes();

            if (getView() == null)
                return;

            LinearLayout mainLayout = (LinearLayout) getView().findViewById(R.id.LLPJMain);
            setActivityView(mainLayout);
            setDurationView(mainLayout);
            if (activity.isCommentMandatory())
                setCommentView( mainLayout );
            
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        /**
         * Alternative text from the picker is not used by this dialog.
         */
        @Override
        public void onAlternativeTextPicked(String text)
        {

        }

        /**
         * Stores the comment. An empty text rebuilds the comment row, which re-reads the edited
         * entry's comment into actComment.
         */
        @Override
        public void onTextPicked(String text)
        {
            actComment = text;
            
            if (getView() == null)
                return;
            
            
            if (!TextUtils.isEmpty( actComment ))
            {
                getView().findViewById( R.id.PJCommentText1 ).setVisibility( View.VISIBLE );
                ((TextView) getView().findViewById( R.id.PJCommentText1 )).setText( actComment );
                getView().findViewById( R.id.PJCommentImageRight ).setVisibility( View.GONE );
            }
            else
            {
                getView().findViewById( R.id.PJCommentText1 ).setVisibility( View.GONE );
                setCommentView((LinearLayout) getView().findViewById( R.id.LLPJMain ));
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }


        /**
         * With a state and the team module active, a check timer runs while the dialog lives;
         * onDismiss and onDetach switch it off.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (handler.actState != null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MODULE_TIME4TEAMS_ACTIVE", false))
            {
                ((MomentApp) getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(true);
            }

        }

        /**
         * A dismiss while isManualPicked is false, that is not by accept or back, cancels the
         * state with the flag false and clears the draft. Exceptions are printed so the dismiss
         * still completes.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            try
            {
                if (!isManualPicked)
                {
                    handler.actions.cancelStateForProjectTimeEntry(handler.actState, false);
                    handler.reset();
                }
                ((MomentApp) getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            super.onDismiss(dialog);

        }

        /**
         * Repeats the cancel and reset for the same case and also unregisters the dialog from the
         * application. If onDismiss ran first, actState is already null here.
         */
        @Override
        public void onDetach()
        {
            super.onDetach();
            try
            {
                if (!isManualPicked)
                {
                    handler.actions.cancelStateForProjectTimeEntry(handler.actState, false);
                    handler.reset();

                }
                ((MomentApp) getActivity().getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
                ((MomentApp) getActivity().getApplication()).removeDialog(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        /**
         * A picked slot becomes the dialog's slot, and its task's project replaces any chosen
         * project; with an edited entry, the entry's slot is switched at once. With task-type
         * activities, the activities are reloaded for the task description and any activity choice
         * is cleared. The button style is updated even for a null slot.
         */
        @Override
        public void onTaskPicked(TaskSlot actSlot)
        {
            if (actSlot != null)
            {
                this.actSlot = actSlot;
                if (actSlot.getTask() != null && actSlot.getTask().getProjectId() != null)
                {
                    actProject = DaoFactory.getInstance().createProjectDao().getById(actSlot.getTask().getProjectId());
                }
    
                if (handler.actEntry != null)
                {
                    handler.actEntry.setSlot_oid(this.actSlot.getId());  
                    ((TextView) getView().findViewById(R.id.PJProjectText1)).setText(this.actSlot.getCreationType() == 1 ? this.actSlot.getTask().getTaskDescription().getTaskKey(): this.actSlot.getTask().getForeignKey() );
                    ((TextView) getView().findViewById(R.id.PJProjectText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                    if (handler.hasTaskTypActivities)
                        handler.actEntry.setAcitvity( null );
                }
                
                setProjectTaskView(getView().findViewById(R.id.RLPJProject));
                if (handler.hasTaskTypActivities)
                {
                    handler.activities = DaoFactory.getInstance().createActivityDao().getActivitiesForTaskDescriptionId(this.actSlot.getTask().getTaskDescriptionId());
                    actActivity = null;
                    setActivityView(getView().findViewById(R.id.RLPJActivity));
                }
            }
            
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }
        
    }

    /**
     * Package-private callback through which ActivityPickerDialog returns the picked activity.
     */
    interface OnActivityPickedListener { void onActivityPicked(TActivity activity); }

    /**
     * Lists the given activities with favourites buttons of type 14 and a search field shown in
     * every case. act must not be null, since onCreateView copies it.
     */
    public static class ActivityPickerDialog extends MomentDialogFragment implements MyFavoritesDataHandler.OnFavoriteMenuClickListener
    {
        private List<TActivity> act, clonedList;
        private ProjectActivityListAdapter adapter;
        private OnActivityPickedListener listener;
        private TextView searchInfo;

        public ActivityPickerDialog() {}

        public static ActivityPickerDialog newInstance(OnActivityPickedListener projectPickedListener, List<TActivity> act)
        {
            ActivityPickerDialog f = new ActivityPickerDialog();
            f.act = act;
            f.listener = projectPickedListener;
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVPROJECT_CHOOSEACT), R.drawable.ic_pencil_white_48dp);
            LinearLayout contentLayout = new LinearLayout(getActivity());

            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.White));
            contentLayout.setGravity(Gravity.CENTER);

            clonedList = new ArrayList<>();
            for (TActivity o : act)
                clonedList.add(o);

            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().addFavoriteButtons(contentLayout, getActivity(), this, 14);

            LayoutInflater finf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout editorTemplate = (LinearLayout) finf.inflate(R.layout.edittextbox, container, false);
            editorTemplate.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            final EditText search = (EditText) editorTemplate.findViewById(R.id.editTextSearch);

            search.setHint(getCustomString(R.string.TFilter_Search) + "...");
            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0); // left, top, right, bottom

            search.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                public void afterTextChanged(Editable arg0)
                {
                    // The search filters from act, the full list, while the adapter holds the copy
                    // in clonedList.
                    adapter.search(act, arg0.toString());
                    searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + adapter.getCount());
                    Log.i( "LISTSEARCH", "RESULT ITEMS: "+adapter.getCount() );
                }
            });

            searchInfo = (TextView) editorTemplate.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.VISIBLE);
            searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + (act != null ? act.size() : 0));

            contentLayout.addView(editorTemplate);

            ListView listView = new ListView(getActivity());
            adapter = new ProjectActivityListAdapter(getActivity(), R.layout.value_list_item, clonedList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long arg3)
                {
                    if (listener != null) listener.onActivityPicked(adapter.getItem(position));
                    dismiss();
                }
            });

            contentLayout.addView(listView);

            LinearLayout buttons = ViewHelpers.createDialogButtons( getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1 );
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });
            return ViewHelpers.generateDialogLayout(getActivity(), title, buttons, contentLayout, !getShowsDialog());
        }

        @Override
        public void onShowAllClicked()
        {
            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setAllViewActive( this );
            if (clonedList != null)
            {
                adapter.clear();
                for (TActivity o : clonedList)
                    adapter.add( o );
                getView().findViewById( R.id.LLEditTextBox ).setVisibility( View.VISIBLE );
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onShowFavoriteClicked()
        {
            ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setFavoriteViewActive( this );

            // The favourite view rebuilds the copy from act, hides the search box and sorts by
            // favourites of type 14.
            clonedList = new ArrayList<>();

            for (TActivity o : act)
                clonedList.add( o );

            getView().findViewById( R.id.LLEditTextBox ).setVisibility( View.GONE );

            adapter.sortByFavorites( clonedList, ((MomentApp) getActivity().getApplication()).getFavoriteHandler().getFavoritesByType( 14 ) );
        }
    }

    /**
     * Implemented by DialogProjectTime to receive the picked project.
     */
    public interface OnProjectPickedListener
    {
        void onProjectPicked(Project project);
    }

    /**
     * Receives the picked type, or null from the clear button.
     */
    public interface OnProjectTypePickedListener
    {
        void onProjectTypePicked(ProjectType projectType);
    }
}
