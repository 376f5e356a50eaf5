/*
 * Represents one history record about an entity: the entity's id and type name, a numeric history
 * type, a timestamp, an optional XML change set, an optional message and a user id. Records are
 * read from a database cursor or created with the current time from the Controller clock. The
 * static helpers decide which records are shown and build a change set holding a single change.
 * For display, the history type maps to a localized label and an icon, the entity type maps to a
 * localized name, and getExtendedTypeInfo loads related task, form or state data through the DAO
 * factory to produce a descriptive text.
 */
package cydania.g360.data.entityhistory;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.MState;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.UUID;

public class EntityHistoryEntry extends AbstractMomentEntity<UUID> {
	
	// constants for typeinformation
	public static String TYPE_TASKSLOT = "TaskSlot";
	public static String TYPE_GEOOBJECT ="GeoObject";
	public static String TYPE_FORMINSTANCE ="FormInstance";
	public static String TYPE_PROJETTIMEENTRY ="ProjectTimeEntry";
	public static String TYPE_DRIVERASSIGMENT = "DriverAssignment";
	public static String TYPE_TIMERECORDING = "State";
	
	//Static types for internal entities
	public static int  ENTITY_CREATE=0;
    public static int  ENTITY_UPDATE=1;
    public static int  ENTITY_DELETE=3;

    // constants for tasktype information
    public static int  TASKSLOT_CREATE=101;
    public static int  TASKSLOT_RECEIVED=105;				//10 each type of task information
    public static int  TASKSLOT_DATACHANGED=106;			//0: status information > 100
    public static int  TASKSLOT_STARTED=107;				//1: activity information > 110 
    public static int  TASKSLOT_FINISHED=108;				//2: other information> 120 
    public static int  TASKSLOT_STOPPED=109;				
    public static int  TASKSLOT_CANCELED=110;				
    public static int  TASKSLOT_ACTIVITYRECORDED=111;			
    public static int  TASKSLOT_ACTIVITYUPDATED=112;			
    public static int  TASKSLOT_ACTIVITYDELETED=113;		
     
    // constants for usheet entries
    public static int  FORM_FINISHED=300;
    
    // constants for timerecording
    public static int TIME_RECORDING_STARTED = 203;
    public static int TIME_RECORDING_STOPPED = 204;
    public static int TIME_RECORDING_PAUSED = 205;
    
    public static int TIME_RECORDING_PREPARETIME_IGNORED = 206;
    public static int TIME_RECORDING_PAUSEEXCEEDED_IGNORED = 207;
    public static int TIME_RECORDING_MINPAUSE_IGNORED = 208;
    public static int TIME_RECORDING_MAXDAYHOURS_IGNORED = 209;
    public static int TIME_RECORDING_REWORKTIME_IGNORED = 210;

    // constants for drivingoptions
    public static int  DRIVER_ASSIGNMENT_STARTED=400;
    public static int  DRIVER_ASSIGNMENT_STOPPED=401;
    
    // constants for geoobject options
    public static int  GEOOBJECT_POINTSHAVECHANGED=600;
    
	/**
	 * Id of the entity this record describes; getExtendedTypeInfo reads it as a task slot, form
	 * instance or state id depending on entityType.
	 */
	private UUID entityGuid;
	private String entityType;
	private int historyType;
	private long timeStamp;
	/**
	 * Optional change set; null when the stored column was null.
	 */
	private kXMLElement changeSet;
	private String message;
	/**
	 * User id, loaded from the userId column.
	 */
	private UUID r_oid;
	
	/**
	 * Constructors
	 */
	public EntityHistoryEntry(UUID oid, UUID entityGuid, String entityType, int historyType, long timeStamp, kXMLElement changeSet, UUID r_oid, String i_message) {
		super(UUID.class);
		setId(oid);
		this.entityGuid = entityGuid;
		this.entityType = entityType;
		this.historyType = historyType;
		this.timeStamp = timeStamp;
		this.changeSet = changeSet;
		this.message=i_message;
		this.r_oid = r_oid;
	}
	
	/**
	 * Stamps the record with the current time from the Controller clock.
	 */
	public EntityHistoryEntry(UUID oid, UUID entityGuid, String entityType, int historyType, kXMLElement changeSet, UUID r_oid, String i_message) {
		this(oid, entityGuid, entityType, historyType, Controller.get().clock_getCurrentTimeMillis(), changeSet, r_oid, i_message);
	}
	
	/**
	 * Also generates a random id for the record, so every call creates a distinct entry.
	 */
	public EntityHistoryEntry(UUID entityGuid, String entityType, int historyType, kXMLElement changeSet, UUID r_oid, String i_message) {
		this(UUID.randomUUID(), entityGuid, entityType, historyType, Controller.get().clock_getCurrentTimeMillis(), changeSet, r_oid, i_message);
	}
	
	/**
	 * STATIC FACTORY METHODS
	 */
	
	public static boolean checkEntityRecordForView(String i_entityType,int i_historyType){
		
		// exclude task log records
		if(i_entityType.equals("Task")){
			return false;
		}
		
		// exclude task slot log records except the main once
		else if(i_entityType.equals(TYPE_TASKSLOT)){
			if(i_historyType<=100){
				return false;
			}
		}
		
		
		return true;
		
	}
	
	/**
	 * Builds a changeset element with one change child that carries key, oldVal and newValue
	 * attributes. For example, the arguments status, 1 and 2 give one change with key status,
	 * oldVal 1 and newValue 2.
	 */
	public static  kXMLElement getChangeSetXML(String i_changeSupkXML, String i_oldVal, String i_newValue){
		kXMLElement l_changeSetXML= new kXMLElement();
		l_changeSetXML.setTagName("changeset");
		kXMLElement l_changeSupkXML= new kXMLElement();
		l_changeSupkXML.setTagName("change");
		l_changeSupkXML.addProperty("key", i_changeSupkXML);
		l_changeSupkXML.addProperty("oldVal", i_oldVal);
		l_changeSupkXML.addProperty("newValue", i_newValue);
		l_changeSetXML.addChild(l_changeSupkXML);
		
		return l_changeSetXML;
		
		
	}
	
	/**
	 * Parser Method
	 */
	public static EntityHistoryEntry getObjectFromCursor(Cursor historyQuery) {

		// The user id column is named userId but is stored in r_oid.
		UUID oid = DatabaseHelper.cursorGetUUID(historyQuery, "oid");
		UUID r_oid = DatabaseHelper.cursorGetUUID(historyQuery, "userId");
		UUID entityGuid = DatabaseHelper.cursorGetUUID(historyQuery, "entityGuid");
		String entityType = DatabaseHelper.cursorGetString(historyQuery, "entityType");
		int historyType = DatabaseHelper.cursorGetInt(historyQuery, "historyType");
		
		kXMLElement xml = null;
		// The change set text is parsed into a new element only when the column is not null;
		// otherwise the entry keeps a null change set.
		if(!DatabaseHelper.cursorIsNull(historyQuery, "changeSet")){
			 xml= new kXMLElement();
			 xml.parseString(DatabaseHelper.cursorGetString(historyQuery, "changeSet"));
		}
		
		long timeStamp = DatabaseHelper.cursorGetDateMillis(historyQuery, "timeStamp");
		
		
		// Check for message Field
		String message= null;
		// The message stays null when the column is null, rather than being read as a string.
		if (!DatabaseHelper.cursorIsNull(historyQuery, "message")){
			message = DatabaseHelper.cursorGetString(historyQuery, "message");			
		}
		
		
		
		return new EntityHistoryEntry(oid, entityGuid, entityType, historyType, timeStamp, xml, r_oid, message);

	}
	/**
	 * GETTER AND SETTER
	 */

	public UUID getEntityGuid() {
		return entityGuid;
	}

	public String getEntityType() {
		return entityType;
	}

	public int getHistoryType() {
		return historyType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public kXMLElement getChangeSet() {
		return changeSet;
	}

	public String getMessage() {
		return message;
	}
	
	public UUID getR_oid() {
		return r_oid;
	}

	public void setR_oid(UUID r_oid) {
		this.r_oid = r_oid;
	}

	/*
	 * STRING REPRESENTATION
	 */
	
	/**
	 * HISTORY RECORD TYPE
	 */
	public String getTypeString(Context i_context){
		// Maps the history type to a localized label through ActMoment.getCustomString. A code
		// without a branch, such as GEOOBJECT_POINTSHAVECHANGED (600), keeps the N/A default.
		String l_typeString="N/A";
		if (historyType==ENTITY_CREATE){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_ENTRY_CREATE);
		}else if (historyType==ENTITY_UPDATE){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_ENTRY_UPDATE);
		}else if (historyType==ENTITY_DELETE){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_ENTRY_DELETE);
		}else if (historyType==TASKSLOT_CREATE){
			l_typeString=ActMoment.getCustomString(i_context, R.string.TASK_NEWSLOT);
		}else if (historyType==TASKSLOT_RECEIVED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_SLOTRECEIVED);
		}else if (historyType==TASKSLOT_DATACHANGED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_SLOTCHANGED);
		}else if (historyType==TASKSLOT_STARTED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_SLOTSTARTED);
		}else if (historyType==TASKSLOT_CANCELED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_SLOTSTORNO);
		}else if (historyType==TASKSLOT_STOPPED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.TASK_RECORDING_STOPPED);
		}else if (historyType==TASKSLOT_FINISHED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.HISTORY_SLOTFINISHED);
		}
		else if (historyType==TASKSLOT_ACTIVITYRECORDED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.T_ActNewEntryAdded);
		}
		else if (historyType==TASKSLOT_ACTIVITYUPDATED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.T_ActEntryUpdated);
		}
		else if (historyType==TASKSLOT_ACTIVITYDELETED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.T_ActEntryDeleted);
		}
		
		else if(historyType == TIME_RECORDING_STARTED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_TIMESTARTED);
		}
		else if(historyType == TIME_RECORDING_STOPPED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_TIMESTOPPED);
		}
		else if(historyType == TIME_RECORDING_PAUSED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_TIMEPAUSED);
		}
		
		
		else if(historyType == FORM_FINISHED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_FORMFINISHED);
		}
		
		
		else if(historyType == DRIVER_ASSIGNMENT_STARTED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_DRIVERSTARTED);
		}
		else if(historyType == DRIVER_ASSIGNMENT_STOPPED){
			l_typeString = ActMoment.getCustomString(i_context, R.string.HISTORY_DRIVERFINISHED);
		}else if (historyType==TIME_RECORDING_PAUSEEXCEEDED_IGNORED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.MAXPAUSEEXPIRED);
		}else if (historyType==TIME_RECORDING_PREPARETIME_IGNORED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.TASKPREPARATIONEXCEEDED);
		}else if (historyType==TIME_RECORDING_MINPAUSE_IGNORED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.MINPAUSEEXPIRED);
		}else if (historyType==TIME_RECORDING_MAXDAYHOURS_IGNORED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.DAYTOTALREACHED);
		}else if (historyType==TIME_RECORDING_REWORKTIME_IGNORED){
			l_typeString=ActMoment.getCustomString(i_context, R.string.REWORKTIMEEXCEEDED);
		}
		
				
		return l_typeString;
	}
	
	/**
	 * ENTITY TYPE INFORMATION
	 */
	public String getEntityTypeString(Context context){
		// Returns a localized name for known entity types and the raw type string otherwise, so
		// GeoObject comes back unchanged; entityType must not be null, since equals is called on
		// it.
		if(entityType.equals(TYPE_FORMINSTANCE)){
			return ActMoment.getCustomString(context, R.string.HISTORY_ENTITY_FORM);
		}else if(entityType.equals(TYPE_PROJETTIMEENTRY)){
	
			// Project time entries are labelled as project or as activities depending on the
			// PROJECTTIME_CHOOSEPROJECT preference, which defaults to true.
			SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(context);
			boolean choosePROJECT = prefs.getBoolean("PROJECTTIME_CHOOSEPROJECT", true);
			if(choosePROJECT){
			return ActMoment.getCustomString(context, R.string.OVPROJECT);
			}
			else{
				return ActMoment.getCustomString(context, R.string.Menu_Activities);
			}
		}else if(entityType.equals(TYPE_TASKSLOT)){
			return ActMoment.getCustomString(context, R.string.Menu_Actions);
		}else if(entityType.equals(TYPE_DRIVERASSIGMENT)){
			return ActMoment.getCustomString(context, R.string.HISTORY_ENTITY_DRIVING);
		}else if(entityType.equals(TYPE_TIMERECORDING)){
			return ActMoment.getCustomString(context, R.string.OVTIME_TIMERECORDING);
		}
		
		return entityType;
	}

	/**
	 * RETURNS THE IMAGE RESOURCE FOR THE ROW
	 */
	public int getImageResourceForType(Context context){
		// Chooses the row icon from the history type alone; the context is not used, and any type
		// without a branch falls back to the clock icon.
		if(historyType == TASKSLOT_RECEIVED){
			return R.drawable.ic_arrow_down_bold_circle_blue_24dp;
		}else if(historyType == TASKSLOT_DATACHANGED){
			return R.drawable.ic_pencil_blue_24dp;
		}else if(historyType == TASKSLOT_STARTED){
			return R.drawable.ic_play_circle_blue_24dp;
		}else if(historyType == TASKSLOT_STOPPED){
			return R.drawable.ic_pause_circle_blue_24dp;
		}else if(historyType == TASKSLOT_FINISHED){
			return R.drawable.ic_check_circle_blue_24dp;
		}else if(historyType == TASKSLOT_CANCELED){
			// Cancelled task slots and deleted entities share the close icon.
			return R.drawable.ic_close_circle_blue_24dp;
		}else if(historyType == ENTITY_DELETE){
			return R.drawable.ic_close_circle_blue_24dp;
		}else if(historyType == ENTITY_UPDATE){
			return R.drawable.ic_pencil_blue_24dp;
		}else if(historyType == ENTITY_CREATE){
			// Creation, started task slots, started time recording and started driver assignment
			// all use the play icon.
			return R.drawable.ic_play_circle_blue_24dp;
		}else if(historyType == TIME_RECORDING_STARTED){
			return R.drawable.ic_play_circle_blue_24dp;
		}else if(historyType == TIME_RECORDING_PAUSED){
			return R.drawable.ic_pause_circle_blue_36dp;
		}else if(historyType == TIME_RECORDING_STOPPED){
				return R.drawable.ic_check_circle_blue_24dp;
		}else if(historyType == FORM_FINISHED){
			return R.drawable.ic_check_circle_blue_24dp;
		}else if(historyType == DRIVER_ASSIGNMENT_STARTED){
			return R.drawable.ic_play_circle_blue_24dp;
		}else if(historyType == DRIVER_ASSIGNMENT_STOPPED){
			return R.drawable.ic_check_circle_blue_24dp;
		}
		else if(historyType ==TIME_RECORDING_PREPARETIME_IGNORED ){
			return R.drawable.ic_alert_blue_24dp;
		}
		else if(historyType ==TIME_RECORDING_PAUSEEXCEEDED_IGNORED ){
		return R.drawable.ic_alert_blue_24dp;
		}
		else if(historyType ==TIME_RECORDING_MINPAUSE_IGNORED ){
		return R.drawable.ic_alert_blue_24dp;
		}
		else if(historyType ==TIME_RECORDING_MAXDAYHOURS_IGNORED ){
		return R.drawable.ic_alert_blue_24dp;
		}
		else if(historyType ==TIME_RECORDING_REWORKTIME_IGNORED ){
		return R.drawable.ic_alert_blue_24dp;
		}
		else{
		return R.drawable.ic_clock_blue_24dp;
		}
	}
	
	@Override
	public String getEntityHistoryType() {
		return null;
	}

	
	public String getExtendedTypeInfo(Context context){
		// For task slots, loads the slot, then its task, and returns the task's foreign key when
		// set, otherwise the text of the task's description.
		if(entityType.equals(TYPE_TASKSLOT)){
			TaskSlot slot= DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(entityGuid, context);
			if(slot!=null){
				Task task= DaoFactory.getInstance().createTaskDao().getTaskWithAllData(slot.getTaskID(), context);
				if(task!=null){
					if(task.getForeignKey()!= null){
						return task.getForeignKey();
					}else{
						//return task description
						TaskDescription description = DaoFactory.getInstance().createTaskDescriptionDao().getById(task.getTaskDescriptionId());
						if(description!=null){
							return description.getDescription();
						}
					}
				}
				
			}
		}else if(entityType.equals(TYPE_FORMINSTANCE)){
			// For forms, returns the name of the form description; the cast means the context must
			// be an ActMoment.
			FormInstance form= DaoFactory.getInstance().createFormInstanceDao().getById(entityGuid);
			if(form!=null){
				FormDescription fdesc= FormDataHandler.getInstance().getFormDescriptionAndInit(context, form.getFd_oid());
				if(fdesc!=null){
					return fdesc.getName((ActMoment)context);
				}
			}
		}else if(entityType.equals(TYPE_TIMERECORDING)){
			// For time recording, returns the name of the resource for the state's user, but only
			// when the MODULE_TIME4TEAMS_ACTIVE preference is on, which defaults to off.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs.getBoolean("MODULE_TIME4TEAMS_ACTIVE", false)){
			
				MState state= DaoFactory.getInstance().createStateDao().getById(entityGuid);
				if(state!=null){
					Resource res=ResourceDataHandler.getInstance().getResource(state.getU_oid());
					if(res!=null){
						return res.getName();
					}
				}			
			
			}
				
		}
		
		// Null when the entity type has no extra info or any lookup along the chain returns null.
		return null;
	}

}
