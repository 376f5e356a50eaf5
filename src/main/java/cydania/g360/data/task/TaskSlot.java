/*
 * Models one scheduled occurrence of a task for a resource, drawn as a calendar event, and holds
 * its times, its client status and the time recorded against it. Slots are built in four ways:
 * from database cursor rows with times stored in seconds, as new client-side slots or sub-slots,
 * or from absences and holidays, which carry no task. The constructor normalises the validity and
 * planned dates and derives the planned end from the duration in minutes. updateTaskSlotState then
 * keeps the recording start, end and accumulated minutes in step with each status change. Files,
 * articles, geo objects and the cost resource are loaded lazily through DAOs or handlers and
 * cached in fields.
 */
package cydania.g360.data.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.AbsenceType;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.interfaces.ISearchable;
import cydania.g360.logic.TaskCirculation;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DatabaseHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Extending WeekViewEvent lets a slot be placed in the week view, which takes its id, name and
 * colour. compareTo sorts by whichever compareMode was last set on the receiving slot. search is
 * answered by the attached task and its description.
 */
public class TaskSlot extends WeekViewEvent implements Comparable<TaskSlot>, ISearchable {

    /**
     * Status values are 0 to 6. The constructor marks any status above STATE_REVOKED as an extra
     * status, which blocks task actions in allowTaskAction.
     */
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_DECLINED = 4;
    public static final int STATE_CANCLED = 5;
    public static final int STATE_REVOKED = 6;
    public static final int MAX_DEFAULT_STATE = 6;

    /**
     * needInvoicePrint tests this together with STATE_FINISHED. A finished slot with any other
     * resolution still counts as needing a print.
     */
    public static final int RESOLUTION_INVOICE_PROCESSED = 10;//Finished slots with this resolution need no invoice print

    //ACTIONS
    public static final int ACTION_RESET = 0;
    /**
     * Reset, running, finish, stop and cancel reuse the numbers of the matching STATE constants.
     * getStringForState compares its argument against these action codes, and no action uses 4 or
     * 6.
     */
    public static final int ACTION_SETRUNNING = 1;
    public static final int ACTION_FINISH = 2;
    public static final int ACTION_STOP = 3;
    public static final int ACTION_CANCEL = 5;
    public static final int ACTION_SETACTIVE = 7;
    public static final int ACTION_ENTRY = 8;
    public static final int ACTION_SETSUBSTATE = 9;
    public static final int ACTION_DELETE = 10;
    public static final int ACTION_SHOWONMAP = 11;
    public static final int ACTION_DATAREC = 12;
    public static final int ACTION_PROJECTINFO = 13;
    public static final int ACTION_GEOINFO = 14;
    public static final int ACTION_DOCS = 15;


    /**
     * Null until setTask is called, and always null for slots built from absences or holidays.
     * getStringForState, getFileCount, getAllFiles, isGeocoded and several file checks dereference
     * it without a null check.
     */
    private Task task;
    private UUID resID;
    /**
     * Length in minutes. The constructor and updateDuration turn it into plannedTo by multiplying
     * by 60,000 milliseconds.
     */
    private long duration;
    private UUID taskID;
    /**
     * Left at 0 unless set, which is COMPARE_MODE_TIME.
     */
    private int compareMode;
    private Resource place;
    private String tour_oid;
    /**
     * Tie-breaker in compareTime when two slots share the same planned start.
     */
    private int tour_order = 0;
    private boolean isFix;
    /**
     * The constructor stores null for a null date or for one at epoch zero. updateTaskSlotTime
     * assigns these fields without that normalisation.
     */
    private Date validFrom;
    private Date validTo;
    private Date plannedFrom;
    private Date plannedTo;
    private UUID cost_resource_oid;
    private Resource cost_resource;
    private double currentDistance;
    /**
     * Current workflow state, one of the STATE constants or a higher extra status.
     */
    private int clientStatus;
    private List<Resource> slotResources;
    /**
     * Set only by the constructor. setClientStatus and resetClientState leave it unchanged.
     */
    private boolean isExtraStatus;
    private String actDetailView;
    private int finishState;
    private int currentDistanceUnit;
    private String clientInfo;
    private long confirmation_date;
    private UUID parent_slot_oid;
    private int creationType;
    /**
     * Filled only by setForm_descriptions and null until then.
     */
    private ArrayList<String> form_descriptions;
    /**
     * Minutes of work accumulated across running periods, updated in updateTaskSlotState when a
     * slot finishes or stops.
     */
    private int recordingDurationMinutes;
    private Date recordingStartDate;
    private Date recordingEndDate;
    /**
     * Time of the last change made through updateTaskSlotState. The next finish or stop measures
     * the added minutes from here.
     */
    private Date statusUpdateDate;
    /**
     * Both are in milliseconds. The cursor loader multiplies the stored seconds by 1000.
     */
    private long deliveredDate;
    private long dispositionDate;
    /**
     * Cache for getSlotFiles. Once loaded it is never null, but setSlotFiles(null) makes the next
     * call query again.
     */
    private List<EntityBlob> slotFiles;
    /**
     * Holds a pending status and comment that are kept apart from clientStatus.
     */
    private int tmpClientStatus;
    private String tmpComment;
    private int resolution;
    private boolean signatureDone;

    private List<TaskComment> comments;
    private List<TaskSlot> subTasks;

    /**
     * Created only when the circulation mode is non-zero. Otherwise hasTaskCirculationOnDate
     * returns false and getTaskCircleString returns an empty string.
     */
    private TaskCirculation tc;
    private boolean isCircleSlot;
    private UUID geoObjectId;
    /**
     * Set for slots built by fromAbsence and fromHoliday.
     */
    private boolean isAbsence;
    private long invoicePrintDate;
    /**
     * Loaded on demand by getTaskSlotArticles. A null result is queried again on the next call.
     */
    private List<TaskSlotArticle> taskArticles;
    private GeoObject geoObject;
    private GeoObjectCategory category;
    private String stateKey;
    /**
     * Loaded only for projects whose type reports isSynfraDSP, and left null otherwise.
     */
    private List<GeoObject> taskGeoObjects;

    public static final int COMPARE_MODE_TIME = 0;//Sort taskSlots by Time and Rang
    public static final int COMPARE_MODE_STATE = 1;//Sort taskSlots by Status and Time
    /**
     * compareTo has no case for this value, so in this mode it returns 0 for every pair.
     */
    public static final int COMPARE_MODE_DISTANCE = 2;
    public static final int COMPARE_MODE_ADDRESS = 3;//Sort taskSlots by Address and Time
    public static final int COMPARE_MODE_TASKTYPE = 4;//Sort taskSlots by TaskType and Time
    public static final int COMPARE_MODE_PROJECT = 5;//Sort taskSlots by Project and Time

    /**
     * The cursor loader falls back to this value when the creation_type column is absent or NULL.
     * File checks compare EntityBlob creation types against the same three values.
     */
    public static final int CREATION_SERVER = 0;//Slots aus Übertragungen vom Server
    public static final int CREATION_CLIENT = 1;//Slots die in der App hinzugefügt wurden
    public static final int CREATION_INTERFACE = 2;//Slots die über eine Kommunikationsschnittstelle hinzugefügt wurden


    /**
     * Reads one slot row. Required columns are read directly, and each optional column is first
     * checked with getColumnIndex, which returns -1 when the query did not select it. Most stored
     * times are in seconds and become milliseconds by multiplying by 1000. A place_oid causes one
     * resource DAO query per row.
     */
    public static TaskSlot getObjectFromCursor(Cursor c) {

        UUID t_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("t_oid")));
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        // A NULL column gives a null Date. A stored 0 becomes epoch zero, which the constructor
        // then turns into null. A stored 3600 becomes 3,600,000 ms.
        Date from = !c.isNull(c.getColumnIndex("from")) ? new Date(c.getLong(c.getColumnIndex("from")) * 1000) : null;

        Date to = !c.isNull(c.getColumnIndex("to")) ? new Date(c.getLong(c.getColumnIndex("to")) * 1000) : null;
        long duration = c.getLong(c.getColumnIndex("durationMinutes"));
        int state = c.getInt(c.getColumnIndex("status"));
        // A missing column means mode 0, so no TaskCirculation is created.
        int circularMode = c.getColumnIndex("circular_mode") != -1 ? c.getInt(c.getColumnIndex("circular_mode")) : 0;

        // The planned start may come under either spelling of the column name, and the lower-case
        // one is tried first. The value is read as a string of seconds.
        String plannedfrom = c.getColumnIndex("plannedDate") != -1 && !c.isNull(c.getColumnIndex("plannedDate")) ? c.getString(c.getColumnIndex("plannedDate")) :
                c.getColumnIndex("PlannedDate") != -1 && !c.isNull(c.getColumnIndex("PlannedDate")) ? c.getString(c.getColumnIndex("PlannedDate")) : null;
        // An empty string counts as no planned start. Non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        Date plannedDateFrom = plannedfrom == null || plannedfrom.equals("") ? null :
            new Date(Long.valueOf(plannedfrom) * 1000);

        // plannedTo is not read from the row. The constructor derives it from plannedDateFrom and
        // duration.
        TaskSlot tSlot = new TaskSlot(oid, t_oid, state, from, to, duration, plannedDateFrom, circularMode);

        tSlot.setResID(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("r_oid"))));

        // Only the value 1 counts as fixed. Any other value, or a missing column, leaves isFix
        // false.
        if (c.getColumnIndex("isfixed") != -1)
            tSlot.setFix(c.getInt(c.getColumnIndex("isfixed")) == 1 ? true : false);

        if (c.getColumnIndex("creation_type") != -1 && !c.isNull(c.getColumnIndex("creation_type")))
            tSlot.setCreationType(c.getInt(c.getColumnIndex("creation_type")));
        else
            tSlot.setCreationType(CREATION_SERVER);

        if (c.getColumnIndex("RecordingDurationMinutes") != -1 && !c.isNull(c.getColumnIndex("RecordingDurationMinutes")))
            tSlot.setRecordingDurationMinutes(c.getInt(c.getColumnIndex("RecordingDurationMinutes")));

        if (c.getColumnIndex("RecordingStartDate") != -1 && !c.isNull(c.getColumnIndex("RecordingStartDate")))
            tSlot.setRecordingStartDate(new Date(c.getLong(c.getColumnIndex("RecordingStartDate")) * 1000));

        if (c.getColumnIndex("RecordingEndDate") != -1 && !c.isNull(c.getColumnIndex("RecordingEndDate")))
            tSlot.setRecordingEndDate(new Date(c.getLong(c.getColumnIndex("RecordingEndDate")) * 1000));

        // Read without the optional-column check, so the query must always select
        // statusUpdateDate.
        tSlot.setStatusUpdateDate(new Date(c.getLong(c.getColumnIndex("statusUpdateDate")) * 1000));

        if (c.getColumnIndex("cost_resource_oid") != -1 && !c.isNull(c.getColumnIndex("cost_resource_oid")))
            tSlot.setCost_resource_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("cost_resource_oid"))));

        // The tour id is kept as its string form rather than as a UUID.
        if (c.getColumnIndex("tour_oid") != -1 && !c.isNull(c.getColumnIndex("tour_oid")))
            tSlot.setTour_oid(UUIDHelper.ByteArrayToString(c.getBlob(c.getColumnIndex("tour_oid"))));

        if (c.getColumnIndex("tour_order") != -1 && !c.isNull(c.getColumnIndex("tour_order")))
            tSlot.setTour_order(c.getInt(c.getColumnIndex("tour_order")));

        tSlot.setResolution(c.getInt(c.getColumnIndex("resolution")));

        // Delivered and disposition dates are converted from seconds. confirmation_date and
        // invoice_date further down are stored exactly as read, without the factor of 1000.
        if (c.getColumnIndex("deliveredDate") != -1 && !c.isNull(c.getColumnIndex("deliveredDate")))
            tSlot.setDeliveredDate(c.getLong(c.getColumnIndex("deliveredDate")) * 1000);

        if (c.getColumnIndex("dispositionDate") != -1 && !c.isNull(c.getColumnIndex("dispositionDate")))
            tSlot.setDispostionDate(c.getLong(c.getColumnIndex("dispositionDate")) * 1000);

        // clientInfo is checked for NULL but not for presence, so the column must be selected.
        if (!c.isNull(c.getColumnIndex("clientInfo")))
            tSlot.setClientInfo(c.getString(c.getColumnIndex("clientInfo")));

        // A place_oid that the DAO cannot find sets the place to whatever getById returns.
        if (c.getColumnIndex("place_oid") != -1 && !c.isNull(c.getColumnIndex("place_oid"))) {
            UUID place_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("place_oid")));

            Resource place = DaoFactory.getInstance().createResourceDao().getById(place_oid);
            tSlot.setPlace(place);
        }

        // An empty or missing descriptions value leaves form_descriptions null rather than an
        // empty list.
        String descriptions = DatabaseHelper.cursorGetString(c, "form_descriptions");
        if (!StringHelpers.IsNullOrEmpty(descriptions))
            tSlot.setForm_descriptions(descriptions);

        if (c.getColumnIndex("confirmation_date") != -1 && !c.isNull(c.getColumnIndex("confirmation_date")))
            tSlot.setConfirmation_date(c.getLong(c.getColumnIndex("confirmation_date")));

        // setParent_slot_oid is private, so only this loader and createSubTaskForSlot can link a
        // slot to a parent.
        if (c.getColumnIndex("parent_slot_oid") != -1 && !c.isNull(c.getColumnIndex("parent_slot_oid")))
            tSlot.setParent_slot_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("parent_slot_oid"))));

        if (c.getColumnIndex("geo_object_oid") != -1 && !c.isNull(c.getColumnIndex("geo_object_oid")))
            tSlot.setGeoObjectId(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("geo_object_oid"))));

        if (c.getColumnIndex("invoice_date") != -1 && !c.isNull(c.getColumnIndex("invoice_date")))
            tSlot.setInvoicePrintDate(c.getLong(c.getColumnIndex("invoice_date")));

        return tSlot;
    }

    /**
     * plannedTo exists only when there is both a planned start and a non-zero duration: a start at
     * 08:00 with 90 minutes gives 09:30, and 0 minutes gives null. A state above 6 marks an extra
     * status, and a non-zero taskCircle builds a TaskCirculation anchored at the normalised
     * plannedFrom.
     */
    public TaskSlot(UUID oid, UUID tid, int state, Date from, Date to, long duration, Date plannedFrom, int taskCircle) {
        setId(oid);
        taskID = tid;
        validFrom = from != null && from.getTime() != 0 ? from : null;
        validTo = to != null && to.getTime() != 0 ? to : null;

        if (plannedFrom != null && plannedFrom.getTime() != 0) {
            this.plannedFrom = plannedFrom;
            plannedTo = duration != 0 ? new Date(this.plannedFrom.getTime() + duration * 60 * 1000) : null;
        } else {
            this.plannedFrom = null;
            plannedTo = null;
        }

        this.duration = duration;

        clientStatus = state;
        if (clientStatus > STATE_REVOKED)
            isExtraStatus = true;
        actDetailView = null;

        if (taskCircle != 0)
            tc = new TaskCirculation(taskCircle, this.plannedFrom);
    }

    /**
     * Creates an unsaved client-side slot with a random id and STATE_ACTIVE. Delivery, disposition
     * and confirmation are all stamped with the controller clock in milliseconds.
     */
    public static TaskSlot newSlotFromTask(Task task, UUID resourceId, Date validFrom, Date validTo, Date plannedFrom, long duration) {
        TaskSlot slot = new TaskSlot(UUID.randomUUID(), task.getId(), STATE_ACTIVE, validFrom, validTo, duration, plannedFrom, 0);
        slot.setResID(resourceId);
        slot.setTask(task);
        slot.setCreationType(TaskSlot.CREATION_CLIENT);
        slot.setDeliveredDate(Controller.get().clock_getCurrentTimeMillis());
        slot.setDispostionDate(Controller.get().clock_getCurrentTimeMillis());
        slot.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
        return slot;
    }

    /**
     * Absence times are taken as milliseconds. An absence of 28,800,000 ms gives a duration of 480
     * minutes. The slot has no task id, so task-dependent methods must not be called on it.
     */
    public static TaskSlot fromAbsence(Absence absence, ActMoment activity){

        long duration = (absence.getTo() - absence.getFrom()) / 60000;

        TaskSlot slot = new TaskSlot(absence.getId(), null, STATE_ACTIVE, new Date(absence.getFrom()), new Date(absence.getTo()) ,  duration, new Date(absence.getFrom()), 0);
        slot.setId(absence.getId());
        slot.setIsAbsence( true );

        final AbsenceType absenceType = absence.getAbsenceType();
        final String name;

        // Without an absence type or type name, the slot falls back to the localised ABSENCE
        // label.
        if (absenceType == null || TextUtils.isEmpty( absenceType.getName() ))
            name = ActMoment.getCustomString(activity, R.string.ABSENCE);
        else
            name = absenceType.getName();
        slot.setName( name );

        slot.setClientInfo( absence.getComment() );

        final int color;
        // A non-empty signal colour goes to Color.parseColor, which throws
        // IllegalArgumentException on text it cannot parse.
        if (absenceType == null || TextUtils.isEmpty( absenceType.getSignalColor() ))
            color = activity.getResources().getColor( R.color.BlueTrans );
        else
            color = Color.parseColor( absenceType.getSignalColor() );
        slot.setColor( color );

        return slot;
    }

    /**
     * Spans from the holiday's dayValid value to DateHelpers.getDayEndDate of it, with the
     * duration in whole minutes between the two. The slot is flagged as an absence and has no
     * task.
     */
    public static TaskSlot fromHoliday(Holiday holiday, ActMoment activity){

        long duration = (DateHelpers.getDayEndDate(holiday.getDayValid()) - holiday.getDayValid()) / 60000;

        TaskSlot slot = new TaskSlot(holiday.getId(), null, STATE_ACTIVE, new Date(holiday.getDayValid()), new Date(DateHelpers.getDayEndDate(holiday.getDayValid())) ,  duration, new Date(holiday.getDayValid()), 0);
        slot.setId(holiday.getId());
        slot.setIsAbsence( true );

        slot.setName( holiday.getDescription() );

        final int color = activity.getResources().getColor( R.color.BlueTrans );
        slot.setColor( color );

        return slot;
    }

    /**
     * Text supplied by the task description for the value wins. Otherwise the value is matched
     * against the ACTION codes, and an unmatched value returns the null s. The method needs a task
     * and a description.
     */
    public String getStringForState(Context context, int value) {
        String s = task.getTaskDescription().getStateTextForState(value);
        if (s != null)
            return s;

        if (value == ACTION_RESET) return ActMoment.getCustomString(context,R.string.Menu_TaskReset);
        else if (value == ACTION_SETRUNNING) return ActMoment.getCustomString(context,R.string.Menu_TaskStart);
        else if (value == ACTION_FINISH) return ActMoment.getCustomString(context,R.string.Menu_TaskFinish);
        else if (value == ACTION_STOP) return ActMoment.getCustomString(context,R.string.Menu_TaskPause);
        else if (value == ACTION_CANCEL) return ActMoment.getCustomString(context,R.string.Menu_TaskCancle);
        else if (value == ACTION_SETACTIVE) return ActMoment.getCustomString(context,R.string.Menu_TaskReopen);
        else if (value == ACTION_DELETE) return ActMoment.getCustomString(context, R.string.TASKACTION_DELETE);
        else return s;
    }


    public Date getPlannedFrom() {
        return plannedFrom;
    }

    public Date getPlannedTo() {
        return plannedTo;
    }

    public ArrayList<String> getForm_descriptions() {
        return form_descriptions;
    }

    /**
     * Always replaces the list. null gives an empty list, text without ';' gives one entry, and
     * "A;B" gives [A, B]. String.split drops trailing empty parts, so "A;B;" also gives [A, B].
     */
    public void setForm_descriptions(String form_descriptions) {
        this.form_descriptions = new ArrayList<String>();
        if (form_descriptions != null && !form_descriptions.contains(";"))
            this.form_descriptions.add(form_descriptions);
        else if (form_descriptions != null && form_descriptions.contains(";"))
            this.form_descriptions = new ArrayList<String>(Arrays.asList(form_descriptions.split(";")));
    }

    /**
     * Without plannedTo only the start is shown. Months are 0-based in Calendar, hence
     * the +1. Sameness is judged by day and month only, not year.
     */
    public String getPlannedTimeString() {
        if (plannedFrom == null)
            return "";
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.setTime(plannedFrom);
        int dayFrom = calendarFrom.get(Calendar.DATE);
        int monthFrom = calendarFrom.get(Calendar.MONTH);
        if (plannedTo == null)
            return dayFrom + "." + (monthFrom + 1) + ". " + DateHelpers.getDaytimeFromTime(plannedFrom.getTime(), 5);

        Calendar calendarTo = Calendar.getInstance();
        calendarTo.setTime(plannedTo);
        int dayTo = calendarTo.get(Calendar.DATE);
        int monthTo = calendarTo.get(Calendar.MONTH);
        // Same day and month leaves the end date out. Otherwise the end date is written as "day.
        // month" with a space, so 5 March to 6 March reads "5.3. <start> - 6. 3 <end>".
        if (monthFrom == monthTo & dayFrom == dayTo)
            return dayFrom + "." + (monthFrom + 1) + ". " + DateHelpers.getDaytimeFromTime(plannedFrom.getTime(), 5) + " - " + DateHelpers.getDaytimeFromTime(plannedTo.getTime(), 5);
        else
            return dayFrom + "." + (monthFrom + 1) + ". " + DateHelpers.getDaytimeFromTime(plannedFrom.getTime(), 5) +
                    " - " + dayTo + ". " + (monthTo + 1) + " " + DateHelpers.getDaytimeFromTime(plannedTo.getTime(), 5);
    }

    /**
     * When there is a planned start, the preference TASK_PLANNEDDATEINFO (default 0) chooses
     * between the date only and the date with time. Without one, the method returns the
     * new-appointment label followed by " 1".
     */
    public String getNotificationInfoString(Context context) {
        if (plannedFrom != null) {
            int plannedDatePreset = PreferenceManager.getDefaultSharedPreferences(context).getInt("TASK_PLANNEDDATEINFO", 0);
            if (plannedDatePreset == 0)
                return DateHelpers.getDateFromTime(plannedFrom.getTime(), 2, context);
            else
                return DateHelpers.getDateTimeSimpleFromTime(plannedFrom.getTime(), context);

        } else return ActMoment.getCustomString(context,R.string.BC_NEWTERMINCOUNT) + " 1";
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * Only status and resolution change. isExtraStatus, recording times and statusUpdateDate are
     * untouched; updateTaskSlotState handles the times.
     */
    public void setClientStatus(int clientStatus, int resolution) {
        this.clientStatus = clientStatus;
        this.resolution = resolution;
    }

    public int getClientStatus() {
        return clientStatus;
    }

    public List<TaskComment> getTaskComments() {
        return comments;
    }

    public void setTaskComments(List<TaskComment> comments) {
        this.comments = comments;
    }

    /**
     * Creates the list on first use, so comments can be added before setTaskComments is ever
     * called.
     */
    public void addTaskComment(TaskComment comment) {
        if (comments == null)
            comments = new ArrayList<TaskComment>();
        comments.add(comment);
    }

    public long getDuration() {
        return duration;
    }

    public UUID getTaskID() {
        return taskID;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public String getSlotFromTime() {
        if (plannedFrom != null)
            return DateHelpers.getDaytimeFromTime(plannedFrom.getTime(), 5);
        return null;
    }

    public String getSlotToTime() {
        if (plannedTo != null)
            return DateHelpers.getDaytimeFromTime(plannedTo.getTime(), 5);

        return null;
    }

    public String getSlotFromDate(Context context) {
        if (plannedFrom != null)
            return DateHelpers.getDateFromTime(plannedFrom.getTime(), 4, context);
        return null;
    }

    public String getSlotToDate(Context context) {
        if (plannedTo != null)
            return DateHelpers.getDateFromTime(plannedTo.getTime(), 4, context);
        return null;
    }

    /**
     * An end is appended only when duration is positive. If DateHelpers.compareDate finds start
     * and end on the same date, only the end time is added; otherwise the end date and time are
     * added.
     */
    public String getSlotPlannedDateString(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSlotFromDate(context)).append(" ").append(getSlotFromTime());

        if (duration > 0) {
            sb.append(" - ");
            if (DateHelpers.compareDate(getPlannedFrom(),getPlannedTo()) == 0 )
                sb.append(getSlotToTime());
            else
                sb.append(getSlotToDate(context)).append(" ").append(getSlotToTime());
        }
        return sb.toString();
    }

    public void setIsCircleSlot(boolean b) {
        isCircleSlot = b;
    }

    public boolean isCircleSlot() {
        return isCircleSlot;
    }

    /**
     * Needs a non-null task. It returns false when the task's state is 5 or when the slot has no
     * circulation.
     */
    public boolean hasTaskCirculationOnDate(Date date) {
        if (task.getTaskState() != 5 && (tc != null && tc.isOnDate(date)))
            return true;
        return false;
    }

    public String getTaskCircleString(Context context) {
        if (tc != null)
            return tc.getStringForMode(context);
        return "";
    }

    public long getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(long deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public UUID getCost_resource_oid() {
        return cost_resource_oid;
    }

    public void setCost_resource_oid(UUID cost_resource_oid) {
        this.cost_resource_oid = cost_resource_oid;
    }

    /**
     * Looked up once among loaded resources and cached. A failed lookup leaves the field null, so
     * the search repeats on the next call.
     */
    public Resource getCost_resource() {
        if (cost_resource == null && cost_resource_oid != null)
            cost_resource = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(cost_resource_oid);
        return cost_resource;
    }

    /**
     * Blocked when the task's state is 5 or 6, the slot is finished, the slot has an extra status,
     * isActive rejects its validity window, or it is a circulation copy.
     */
    public boolean allowTaskAction(Context context) {
        if (getTask().getTaskState() == 6 || getTask().getTaskState() == 5 || getClientStatus() == STATE_FINISHED || hasExtraStatus() || !isActive(context) || isCircleSlot())
            return false;
        return true;
    }

    /**
     * A slot without validTo never expires. Otherwise it expires once the controller clock is past
     * validTo according to DateHelpers.isDateAfter.
     */
    public boolean isExpired() {
        if ((validTo != null) && (DateHelpers.isDateAfter(new Date(Controller.get().clock_getCurrentTimeMillis()), validTo))) {
            return true;
        }
        return false;
    }

    /**
     * The preference TASK_RUNMODE picks the rule: 1 needs validTo ahead, 2 needs validFrom behind,
     * and 0 needs validFrom <= now < validTo. With a window of 08:00 to 17:00 in mode 0, 12:00 is
     * active and 17:00 is not. Any other mode is always active, and a null bound fails modes 0 to
     * 2.
     */
    public boolean isActive(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int taskActiveMode = preferences.getInt("TASK_RUNMODE", 0);
        switch (taskActiveMode) {
            case 1:
                return validTo != null && validTo.after(new Date(Controller.get().clock_getCurrentTimeMillis()));
            case 2:
                return validFrom != null && validFrom.before(new Date(Controller.get().clock_getCurrentTimeMillis()));
            case 0:
                return validTo != null && validTo.after(new Date(Controller.get().clock_getCurrentTimeMillis())) && validFrom != null && !validFrom.after(new Date(Controller.get().clock_getCurrentTimeMillis()));
            default:
                return true;
        }
    }

    /**
     * Cancelled slots count as finished too. Stopped, declined and revoked do not.
     */
    public boolean isFinished() {
        return clientStatus == STATE_FINISHED || clientStatus == STATE_CANCLED;
    }

    /**
     * Without a planned start this is always false.
     */
    public boolean isPlannedStartDateExpired(){
        if( plannedFrom != null ){
            Date nowDate = new Date(Controller.get().clock_getCurrentTimeMillis());
            if (plannedFrom.before(nowDate)){
                return true;
            }
        }
        return false;
    }

    public boolean hasExtraStatus() {
        return isExtraStatus;
    }

    public String getActDetailView() {
        return actDetailView;
    }

    public void setActDetailView(String actDetailView) {
        this.actDetailView = actDetailView;
    }

    /**
     * Only this slot's compareMode is read, and the other slot's mode is ignored. Address, project
     * and task-type modes fall back to status order and then to compareTime when their first key
     * ties.
     */
    @Override
    public int compareTo(TaskSlot ts) {
        int result = 0;
        switch (compareMode) {
            case COMPARE_MODE_TIME:
                result = compareTime(ts);
                break;
            case COMPARE_MODE_ADDRESS:
                // Stays 0 when either task is null. A slot with an address line sorts before one
                // without.
                int resultA = 0;
                if (task != null && ts.task != null) {
                    if (task.getTaskAddress() != null && task.getTaskAddress().getAddressLine() != null && ts.task.getTaskAddress() != null && ts.getTask().getTaskAddress().getAddressLine() != null)
                        resultA = task.getTaskAddress().getAddressLine().compareTo(ts.task.getTaskAddress().getAddressLine());
                    else if (task.getTaskAddress() != null && task.getTaskAddress().getAddressLine() != null)
                        resultA = -1;
                    else if (ts.task.getTaskAddress() != null && ts.getTask().getTaskAddress().getAddressLine() != null)
                        resultA = 1;
                }
                if (resultA == 0) {
                    result = Integer.valueOf(clientStatus).compareTo(ts.getClientStatus());
                    if (result == 0)
                        result = compareTime(ts);
                } else
                    result = resultA;
                break;
            case COMPARE_MODE_PROJECT:
                int resultP = 0;
                // Slots with a project sort before those without, and two project slots are
                // ordered by project name.
                if (task != null && task.getProjectId() != null && ts.getTask() != null && ts.getTask().getProjectId() != null)
                    resultP = task.getProject().getName().compareTo(ts.getTask().getProject().getName());
                else if(task != null && task.getProjectId() != null)
                    resultP = -1;
                else if(ts.getTask() != null && ts.getTask().getProjectId() != null)
                    resultP = 1;

                if (resultP == 0) {
                    result = Integer.valueOf(clientStatus).compareTo(ts.getClientStatus());
                    if (result == 0)
                        result = compareTime(ts);
                } else
                    result = resultP;
                break;
            case COMPARE_MODE_TASKTYPE:
                // result stays 0 when either task is null, so those slots fall through to status
                // and time.
                if (task != null && ts.getTask() != null)
                    result = task.getTaskDescription().getTaskKey().compareTo(ts.getTask().getTaskDescription().getTaskKey());
                if (result == 0) {
                    result = Integer.valueOf(clientStatus).compareTo(ts.getClientStatus());
                    if (result == 0)
                        result = compareTime(ts);
                }
                break;
            // Ordered by the numeric status value: active 0 first, then running 1, finished 2 and
            // so on.
            case COMPARE_MODE_STATE:
                result = Integer.valueOf(clientStatus).compareTo(ts.getClientStatus());
                if (result == 0)
                    result = compareTime(ts);
                break;
        }
        return result;
    }

    /**
     * Returns 0 when either slot lacks a planned start. Equal starts fall back to tour_order, so
     * orders 2 and 5 give a negative result.
     */
    private int compareTime(TaskSlot ts) {
        if (plannedFrom != null && ts.plannedFrom != null) {//By planned start, then by rank in tour
            int result = plannedFrom.compareTo(ts.getPlannedFrom());
            if (result == 0)
                return Integer.valueOf(tour_order).compareTo(ts.getTour_order());
            return result;
        } else return 0;
    }

    /**
     * Values are stored exactly as given. Zero dates are not turned into null and plannedTo is not
     * derived from the duration, so the caller must pass matching values.
     */
    public void updateTaskSlotTime(Date validFrom, Date validTo, Date plannedFrom, Date plannedTo, long durationMinutes) {
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.plannedFrom = plannedFrom;
        this.plannedTo = plannedTo;
        this.duration = durationMinutes;
    }

    /**
     * Needs a planned start, because plannedFrom is dereferenced. A start at 10:00 with 45 minutes
     * gives an end at 10:45.
     */
    public void updateDuration(long durationMinutes) {
        this.duration = durationMinutes;
        this.plannedTo = new Date(this.plannedFrom.getTime() + durationMinutes * 1000 * 60 );
    }

    public boolean isFix() {
        return isFix;
    }

    public void setFix(boolean isFix) {
        this.isFix = isFix;
    }

    public int getFinishState() {
        return finishState;
    }

    public void setFinishState(int finishState) {
        this.finishState = finishState;
    }

    /**
     * Returns the slot to STATE_ACTIVE (0). Resolution, extra status and recording fields are
     * kept.
     */
    public void resetClientState() {
        clientStatus = 0;
    }

    public double getCurrentDistance() {
        return currentDistance;
    }

    public void setCurrentDistance(double currentDistance) {
        this.currentDistance = currentDistance;
    }

    public int getCurrentDistanceUnit() {
        return currentDistanceUnit;
    }

    public void setCurrentDistanceUnit(int currentDistanceUnit) {
        this.currentDistanceUnit = currentDistanceUnit;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public int getCreationType() {
        return creationType;
    }

    public void setCreationType(int creationType) {
        this.creationType = creationType;
    }

    public int getRecordingDurationMinutes() {
        return recordingDurationMinutes;
    }

    public void setRecordingDurationMinutes(int recordingDurationMinutes) {
        this.recordingDurationMinutes = recordingDurationMinutes;
    }

    public Date getRecordingStartDate() {
        return recordingStartDate;
    }

    public void setRecordingStartDate(Date recordingStartDate) {
        this.recordingStartDate = recordingStartDate;

    }

    public Date getRecordingEndDate() {
        return recordingEndDate;
    }

    public void setRecordingEndDate(Date recordingEndDate) {
        this.recordingEndDate = recordingEndDate;
    }

    public Date getStatusUpdateDate() {
        return statusUpdateDate;
    }

    public void setStatusUpdateDate(Date statusUpdateDate) {
        this.statusUpdateDate = statusUpdateDate;
    }

    public Resource getPlace() {
        return place;
    }

    public void setPlace(Resource place) {
        this.place = place;
    }

    public boolean hasSlotResources() {
        return slotResources != null && slotResources.size() > 0;
    }

    public List<Resource> getSlotResources() {
        return slotResources;
    }

    public void setSlotResources(List<Resource> slotResources) {
        this.slotResources = slotResources;
    }

    public UUID getResID() {
        return resID;
    }

    public void setResID(UUID resID) {
        this.resID = resID;
    }

    public String getTour_oid() {
        return tour_oid;
    }

    public void setTour_oid(String tour_oid) {
        this.tour_oid = tour_oid;
    }

    public int getTour_order() {
        return tour_order;
    }

    public void setTour_order(int tour_order) {
        this.tour_order = tour_order;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * When a resolution is set, the action with the same key is dropped. For resolution 3 and keys
     * [1, 3, 4] the result is [1, 4]. With resolution 0, or a null list, the description's list is
     * returned as is.
     */
    public ArrayList<TaskResolution> getSlotStateActionList() {

        ArrayList<TaskResolution> taskresList = task.getTaskDescription().getSlotActionByState(clientStatus);
        if (this.resolution != 0 && taskresList != null) {
            ArrayList<TaskResolution> newList = new ArrayList<TaskResolution>();
            for (TaskResolution taskRes : taskresList) {
                if (taskRes.getKey() != this.resolution) {
                    newList.add(taskRes);
                }
            }
            return newList;
        }
        return taskresList;
    }

    /**
     * Needs a task. A task without an address counts as not geocoded.
     */
    public boolean isGeocoded() {
        return (this.task.getTaskAddress() != null && this.task.getTaskAddress().isGeocoded());
    }

    /**
     * Only the flag is recorded. The file argument is not stored.
     */
    public void setSignature(EntityBlob file) {
        signatureDone = true;
    }

    public boolean isSigned() {
        return signatureDone;
    }

    /**
     * Loads active blobs whose EntityGuid is this slot's id. A null result becomes an empty list,
     * so callers never get null and an empty result is not queried again.
     */
    public List<EntityBlob> getSlotFiles() {
        if( slotFiles == null ) {
            this.slotFiles = DaoFactory.getInstance().createEntityBlobDao().getByGuids( "EntityGuid", EntityHelper.entityToList( this.getId() ), "active = 1", null );
        }

        if(slotFiles == null)
            slotFiles = new ArrayList<EntityBlob>();

        return slotFiles;
    }

    /**
     * getSlotFiles triggers the lazy load and never returns null.
     */
    public boolean hasFilesForCreationType(int type) {
        if( getSlotFiles() != null )
            for( EntityBlob file : getSlotFiles() )
                if( file.getCreationType() == type )
                    return true;
        return false;
    }

    public ArrayList<EntityBlob> getSlotFilesForCreationType(int type) {
        ArrayList<EntityBlob> files = new ArrayList<EntityBlob>();
        if( getSlotFiles() != null )
            for( EntityBlob file : getSlotFiles() )
                if( file.getCreationType() == type )
                    files.add(file);
        return files;
    }

    /**
     * True for server-created slot files, server-created task files of type "Task", or any
     * task-description files. The task and its description must be present.
     */
    public boolean hasServerFiles() {
        return ((!EntityHelper.listIsNullOrEmpty(getSlotFiles()) && hasFilesForCreationType(CREATION_SERVER)) ||
        (getTask().hasFilesForType("Task") && getTask().hasFilesForCreationType(CREATION_SERVER)) || getTask().getTaskDescription().hasTDFiles()) ;
    }

    /**
     * Same test as hasServerFiles for client-created files, without the task-description files.
     */
    public boolean hasClientFiles(){
        return (!EntityHelper.listIsNullOrEmpty(getSlotFiles()) && hasFilesForCreationType(CREATION_CLIENT)) ||
                (task.hasFilesForType("Task") && task.hasFilesForCreationType(CREATION_CLIENT));
    }

    public void setSlotFiles(List<EntityBlob> slotFiles) {
        this.slotFiles = slotFiles;
    }

    /**
     * Adds slot, task and description file counts: 2, 1 and 3 give 6. Unlike getAllFiles,
     * task.getTaskFiles() must not be null here.
     */
    public int getFileCount(){
        int count = 0;
        count += getSlotFiles().size();
        count += task.getTaskFiles().size();
        if( task.getTaskDescription().hasTDFiles() )
            count += task.getTaskDescription().getTdFiles().size();

        return count;
    }

    /**
     * Combines slot, task and description files in that order into a new list.
     */
    public List<EntityBlob> getAllFiles(){
        List<EntityBlob> retFiles = new ArrayList<EntityBlob>();
        if( !EntityHelper.listIsNullOrEmpty(getSlotFiles()) )
            retFiles.addAll( getSlotFiles() );
        if( !EntityHelper.listIsNullOrEmpty(task.getTaskFiles()) )
            retFiles.addAll( task.getTaskFiles() );
        if( task.getTaskDescription().hasTDFiles() )
            retFiles.addAll( task.getTaskDescription().getTdFiles() );
        return retFiles;
    }

    public void setTmpClientStatus(int state, String comment) {
        tmpClientStatus = state;
        tmpComment = comment;
    }

    public String getTmpComment() {
        return tmpComment;
    }

    public int getTmpClientStatus() {
        return tmpClientStatus;
    }

    /**
     * The preference TASK_HASRUNNING (default true) chooses between full time recording and only
     * stamping an end date. statusUpdateDate is read for the duration before it is overwritten at
     * the end.
     */
    public void updateTaskSlotState(int newstate, Context context) {
        boolean hasRunning = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_HASRUNNING", true);
        if (hasRunning) {
            // Only the first start is kept, so resuming after a stop does not move the recording
            // start.
            if (newstate == TaskSlot.STATE_RUNNING && getRecordingStartDate() == null)
                setRecordingStartDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
            if (newstate == TaskSlot.STATE_FINISHED || newstate == TaskSlot.STATE_STOPPED) {
                // With no accumulated minutes, time counts from the
                // recording start. Otherwise the time since the last status change is added: 30
                // minutes plus a change at 10:00 finished at 10:45 gives 75. The second form
                // is skipped while statusUpdateDate is unset.
                if (getRecordingDurationMinutes() == 0 && getRecordingStartDate() != null)
                    setRecordingDurationMinutes((int) ((Controller.get().clock_getCurrentTimeMillis() - getRecordingStartDate().getTime()) / 60000));
                else if (getStatusUpdateDate() != null)
                    setRecordingDurationMinutes(getRecordingDurationMinutes() + (int) ((Controller.get().clock_getCurrentTimeMillis() - getStatusUpdateDate().getTime()) / 60000));
            }
            // Only finishing sets an end date. Stopping keeps the slot open for more time.
            if (newstate == TaskSlot.STATE_FINISHED)
                setRecordingEndDate(new Date(Controller.get().clock_getCurrentTimeMillis()));

            // Cancelling or reopening discards all recorded time.
            if (newstate == TaskSlot.STATE_CANCLED || newstate == TaskSlot.STATE_ACTIVE) {
                setRecordingEndDate(null);
                setRecordingStartDate(null);
                setRecordingDurationMinutes(0);
            }
        } else if (newstate == TaskSlot.STATE_FINISHED || newstate == TaskSlot.STATE_CANCLED) {
            // Without running states, finishing or cancelling only stamps the end time and no
            // minutes are computed.
            setRecordingEndDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
        }
        // Stamped after the duration step on every call, so the next finish or stop adds minutes
        // from this change.
        setStatusUpdateDate(new Date(Controller.get().clock_getCurrentTimeMillis()));

    }
    public long getConfirmation_date() {
        return confirmation_date;
    }

    public void setConfirmation_date(long confirmation_date) {
        this.confirmation_date = confirmation_date;
    }

    public UUID getParent_slot_oid() {
        return parent_slot_oid;
    }

    private void setParent_slot_oid(UUID parent_slot_oid) {
        this.parent_slot_oid = parent_slot_oid;
    }

    /**
     * Creates and keeps an empty list on first access. countSubTasks avoids that.
     */
    public List<TaskSlot> getSubTasks() {
        if( subTasks == null )
            subTasks = new ArrayList<TaskSlot>();
        return subTasks;
    }

    public void setSubTasks(List<TaskSlot> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * FINISHED only when there is at least one sub-slot and every one is finished. Three sub-slots
     * with two finished, or none at all, give ACTIVE.
     */
    public int getTaskStateForSubTasks() {
        int countFinished = 0;
        for (TaskSlot ts : getSubTasks()) {
            if (ts.getClientStatus() == TaskSlot.STATE_FINISHED)
                countFinished++;
        }
        if (getSubTasks().size() > 0 && getSubTasks().size() == countFinished)
            return TaskSlot.STATE_FINISHED;

        return TaskSlot.STATE_ACTIVE;
    }

    public void addSubTask(TaskSlot subTaskWithOldGUID) {
        if( subTasks == null )
            subTasks = new ArrayList<TaskSlot>();
        subTasks.add(subTaskWithOldGUID);
    }


    public UUID getGeoObjectId() {
        return geoObjectId;
    }

    public void setGeoObjectId(UUID geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public void setCompareMode(int compareMode) {
        this.compareMode = compareMode;
    }

    /**
     * A slot without a task never matches. Otherwise the task is searched first and then its
     * description, if there is one.
     */
    @Override
    public boolean search(String searchString) {
        if(task == null)
            return false;
        if(task.search( searchString ))
            return true;
        if(task.getTaskDescription() != null && task.getTaskDescription().search(searchString))
            return true;
        
        return false;
    }

    /**
     * The parent's planned start and end become the child's validity window, and the parent's
     * start also becomes its planned start. The same duration gives the same planned end, and the
     * child is linked back through parent_slot_oid.
     */
    public TaskSlot createSubTaskForSlot() {
        TaskSlot ts = new TaskSlot(UUID.randomUUID(), this.taskID, STATE_ACTIVE, this.plannedFrom, this.plannedTo, this.duration, this.plannedFrom, 0);
        ts.setResID(this.resID);
        ts.setTask(this.task);
        ts.setCreationType(TaskSlot.CREATION_CLIENT);
        ts.setParent_slot_oid(this.getId());
        ts.setDeliveredDate(Controller.get().clock_getCurrentTimeMillis());
        ts.setDispostionDate(Controller.get().clock_getCurrentTimeMillis());
        ts.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
        return ts;
    }

    /**
     * from serves as both validFrom and plannedFrom, and to as validTo. The copy keeps the
     * duration, resource and task but gets a new id and no parent link.
     */
    public TaskSlot copyTask(Date from, Date to) {
        TaskSlot ts = new TaskSlot(UUID.randomUUID(), this.taskID, STATE_ACTIVE, from, to, this.duration, from, 0);
        ts.setResID(this.resID);
        ts.setTask(this.task);
        ts.setCreationType(TaskSlot.CREATION_CLIENT);

        ts.setDeliveredDate(Controller.get().clock_getCurrentTimeMillis());
        ts.setDispostionDate(Controller.get().clock_getCurrentTimeMillis());
        ts.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
        return ts;
    }

    public void setDispostionDate(long dispositionDate) {
        this.dispositionDate = dispositionDate;
    }

    public long getDispositionDate(){
        return dispositionDate;
    }

    public boolean isAbsence() {
        return isAbsence;
    }

    public void setIsAbsence(boolean isAbsence) {
        this.isAbsence = isAbsence;
    }

    @Override
    public String getEntityHistoryType() {
        return EntityHistoryEntry.TYPE_TASKSLOT;
    }

    public long getInvoicePrintDate() {
        return invoicePrintDate;
    }

    public void setInvoicePrintDate(long invoicePrintDate) {
        this.invoicePrintDate = invoicePrintDate;
    }

    /**
     * Needs the preference TASK_INVOICE_REQUEST (default false). With it on, every slot needs a
     * print except a finished one whose resolution is RESOLUTION_INVOICE_PROCESSED; finished with
     * resolution 3 still needs one.
     */
    public boolean needInvoicePrint(Context context) {
        boolean settingForInvoicePrint = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_INVOICE_REQUEST", false);
        boolean workerDone = !(this.clientStatus == TaskSlot.STATE_FINISHED && this.resolution == RESOLUTION_INVOICE_PROCESSED);
        return settingForInvoicePrint && workerDone;
    }

    /**
     * Queried by this slot's id and cached. A null result is queried again on the next call.
     */
    public List<TaskSlotArticle> getTaskSlotArticles() {
        if( taskArticles == null )
            taskArticles = DaoFactory.getInstance().createTaskSlotArticleDao().getBySlotId(this.getId());
        return taskArticles;
    }

    public GeoObject getGeoObject() {
        return geoObject;
    }


    public void setGeoObject(GeoObject geoObject) {
        this.geoObject = geoObject;
    }


    public GeoObjectCategory getCategory() {
        return category;
    }


    public void setCategory(GeoObjectCategory category) {
        this.category = category;
    }

    /**
     * Counts without creating the list, so it gives 0 before any sub-slot is added.
     */
    public int countSubTasks() {
        return subTasks != null ? subTasks.size() : 0;
    }

    public String getStateKey() {
        return stateKey;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    /**
     * The query for active geo objects by slot_oid runs only while the cache is null and the
     * project type reports isSynfraDSP. The task must be set.
     */
    public List<GeoObject> getTaskGeoObjects() {
        if(taskGeoObjects == null && task.getProject() != null && task.getProject().getProjectType() != null && task.getProject().getProjectType().isSynfraDSP()) {

            taskGeoObjects = DaoFactory.getInstance().createGeoObjectDao().getByGuids("slot_oid", EntityHelper.entityToList(getId()), " active = 1", null);
        }
        return taskGeoObjects;
    }

    public void setTaskGeoObjects(List<GeoObject> taskGeoObjects) {
        this.taskGeoObjects = taskGeoObjects;
    }
    
    /**
     * A day task starts exactly at DateHelpers' day start and lasts 1440 minutes (24 × 60). A
     * start at 00:00 with 1439 minutes does not qualify.
     */
    public boolean isDayTask() {
        return plannedFrom!= null && duration == 1440 && DateHelpers.getDayStartDate( plannedFrom.getTime() ) == plannedFrom.getTime();
    }
}
