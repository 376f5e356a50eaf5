/*
 * Represents a state that also serves as a time recording. It links to a state description and
 * model version, the previous state, the u_oid and v_oid references, a parent state and a team
 * leader, and holds system and user begin and end times in milliseconds. getObjectFromCursor
 * rebuilds it from a database row. An optional session-check XML block is either built from a
 * yes/no answer with a comment or parsed from the stored xmlValues column, then read back by the
 * session-check getters. getDurationMinutesFromState derives the recorded minutes from the times.
 */
package cydania.g360.data.state;

import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.UUID;

public class MState extends AbstractMomentEntity<UUID>
{
    private int sd_model_version, modelId;

    /**
     * An end time of 0 means not set. getDurationMinutesFromState then falls back to endTimeUser,
     * and if that is 0 too it measures up to the current clock.
     */
    private long beginTime;
    private long endTime;
    private long beginTimeUser;
    private long endTimeUser;

    private UUID stateDescriptionId, previosStateId, u_oid, v_oid;
    private UUID parentState, teamLeader, cost_resource_oid;

    private boolean isEndState;
    private boolean deleted;
    
    /**
     * Root xmlValues element with a sessionCheck child and an optional sessionComment child. It is
     * null when no session check exists.
     */
    private kXMLElement sessionCheck;

    /**
     * State constructor which also represents a time recording. MStates are
     * differentiated by their state descriptions.
     *
     * @param stateKey           Id of the state (a new one is generated if null)
     * @param stateDescriptionId Related StateDescription
     * @param sd_model_version   Related StateDescription Version
     * @param previousStateId    State which was current before this State
     * @param u_oid              UUID of the assigned User to this State
     */
    public MState(UUID stateKey, UUID stateDescriptionId, int sd_model_version, UUID previousStateId, int modelId,
            UUID u_oid)
    {
        super(UUID.class);
        // A null key means a new state, so a random id is generated. Rows loaded from the database
        // pass their stored oid instead.
        if(stateKey == null)
        {
            setId(UUID.randomUUID());
        }
        else
        {
            setId(stateKey);
        }

        this.stateDescriptionId = stateDescriptionId;
        this.sd_model_version = sd_model_version;
        this.previosStateId = previousStateId;
        this.modelId = modelId;
        this.endTime = 0;
        this.endTimeUser = 0;
        this.isEndState = false;
        this.u_oid = u_oid;
    }

    /**
     * cost_resource_oid, the end-state flag and the deleted flag are not read from the row, so
     * they keep null, false and false. Date columns go through cursorGetDateMillis, so the entity
     * holds milliseconds.
     */
    public static MState getObjectFromCursor(Cursor cursor)
    {
        MState state = new MState(DatabaseHelper.cursorGetUUID(cursor, "oid"),
                DatabaseHelper.cursorGetUUID(cursor, "sd_oid"),
                DatabaseHelper.cursorGetInt(cursor, "sd_model_version"),
                DatabaseHelper.cursorGetUUID(cursor, "previousState"),
                DatabaseHelper.cursorGetInt(cursor, "sm_oid"), DatabaseHelper.cursorGetUUID(cursor, "u_oid"));

        state.setBeginTime(DatabaseHelper.cursorGetDateMillis(cursor, "beginTime"));
        state.setEndTime(DatabaseHelper.cursorGetDateMillis(cursor, "endTime"));
        state.setV_oid(DatabaseHelper.cursorGetUUID(cursor, "v_oid"));
        state.setParentState(DatabaseHelper.cursorGetUUID(cursor, "parentState"));
        state.setBeginTimeUser(DatabaseHelper.cursorGetDateMillis(cursor, "beginTimeUser"));
        state.setEndTimeUser(DatabaseHelper.cursorGetDateMillis(cursor, "endTimeUser"));
        // xmlValues is parsed only when the column is not NULL, so hasSessionCheck stays false for
        // rows without it.
        if(!cursor.isNull(cursor.getColumnIndex("xmlValues")))
        {
        	state.setSessionCheck(DatabaseHelper.cursorGetString(cursor, "xmlValues"));
        }
        state.setTeamLeader(DatabaseHelper.cursorGetUUID(cursor, "team_leader"));
        return state;
    }

    public UUID getCost_resource_oid()
    {
        return cost_resource_oid;
    }

    public void setCost_resource_oid(UUID cost_resource_oid)
    {
        this.cost_resource_oid = cost_resource_oid;
    }

    public UUID getU_oid()
    {
        return u_oid;
    }

    /**
     * Returns the time in milliseconds
     */
    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public UUID getStateDescriptionId()
    {
        return stateDescriptionId;
    }

    public int getSDModelVersion()
    {
        return sd_model_version;
    }

    public UUID getPreviosStateId()
    {
        return previosStateId;
    }

    /**
     * Returns the time in milliseconds
     */
    public long getBeginTime()
    {
        return beginTime;
    }

    public void setBeginTime(long beginTime)
    {
        this.beginTime = beginTime;
    }

    public int getModelId()
    {
        return modelId;
    }

    public UUID getV_oid()
    {
        return v_oid;
    }

    public void setV_oid(UUID v_oid)
    {
        this.v_oid = v_oid;
    }

    public UUID getParentState()
    {
        return parentState;
    }

    public void setParentState(UUID parentState)
    {
        this.parentState = parentState;
    }

    public UUID getTeamLeader()
    {
        return teamLeader;
    }

    public void setTeamLeader(UUID teamLeader)
    {
        this.teamLeader = teamLeader;
    }

    public boolean isEndState()
    {
        return isEndState;
    }

    public void setEndState(boolean isEndState)
    {
        this.isEndState = isEndState;
    }

    /**
     * Replaces any earlier block with a new xmlValues root. Its sessionCheck child holds OK or
     * NOK, and a sessionComment child is added only when the text is non-empty.
     */
    public void setSessionCheck(boolean yes, String sessionCheckText)
    {
    	sessionCheck = new kXMLElement();
    	sessionCheck.setTagName("xmlValues");
    	
    	kXMLElement ele = new kXMLElement();
    	ele.setTagName("sessionCheck");
    	ele.setContent(yes ? "OK" : "NOK");
    	
    	sessionCheck.addChild(ele);
    	
    	if(!TextUtils.isEmpty(sessionCheckText))
    	{
    		kXMLElement ele2 = new kXMLElement();
        	ele2.setTagName("sessionComment");
        	ele2.setContent(sessionCheckText);
        	sessionCheck.addChild(ele2);
    	}
    }
    private void setSessionCheck(String sessionCheckXML)
    {
    	sessionCheck = new kXMLElement();
    	sessionCheck.parseString(sessionCheckXML);
    }
    
    public boolean hasSessionCheck()
    {
    	return sessionCheck != null;
    }
    /**
     * True only when the sessionCheck child exists and its content is exactly "OK". A missing
     * block or child gives false.
     */
    public boolean isSessionCheckOK()
    {
    	if(hasSessionCheck())
    	{
    		kXMLElement ele = sessionCheck.get_kXMLNode("sessionCheck");
    		if(ele != null)
    		{
    			return ele.getContents().equals("OK");
    		}
    	}
    	return false;
    }
    
    /**
     * Returns null when there is no block or it has no sessionComment child.
     */
    public String getSessionCheckText()
    {
    	if(hasSessionCheck())
    	{
    		kXMLElement ele = sessionCheck.get_kXMLNode("sessionComment");
    		if(ele != null)
    		{
    			return ele.getContents();
    		}
    	}
    	return null;
    }
    
    public kXMLElement getSessionCheckXML()
    {
    	return sessionCheck;
    }

    public long getBeginTimeUser()
    {
        return beginTimeUser;
    }

    private void setBeginTimeUser(long beginTimeUser)
    {
        this.beginTimeUser = beginTimeUser;
    }

    public long getEndTimeUser()
    {
        return endTimeUser;
    }

    public void setEndTimeUser(long endTimeUser)
    {
        this.endTimeUser = endTimeUser;
    }

    /**
     * Uses endTime, or endTimeUser when endTime is 0. For any preferedState other than 5, both
     * times are cut to whole seconds and the difference is divided by 60, dropping the partial
     * minute. For 5, the difference of the whole-minute floors is taken. Example: begin 50000 ms,
     * end 130000 ms gives (130 - 50) / 60 = 1 in the first case and 2 - 0 = 2 in the second.
     */
    public int getDurationMinutesFromState(int preferedState)
    {
        int minutes = 0;

        long t_EndTime = endTime;
        if(t_EndTime == 0)
        {
            t_EndTime = endTimeUser;
        }

        if(t_EndTime != 0)
        {
            if(preferedState != 5)
            {
                minutes = (int)(((t_EndTime / 1000) - (beginTime / 1000)) / 60);
            }
            else
            {
                minutes = (int)((t_EndTime / 60000) - (beginTime / 60000));
            }
        }
        else
        { // timerec not finished yet
            // With no end time the recording is still running. The whole-minute floor difference
            // to the controller clock is used whatever preferedState is.
            minutes = (int)((Controller.get().clock_getCurrentTimeMillis() / 60000) - (beginTime / 60000));
        }
        return minutes;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    @Override
    public String getEntityHistoryType()
    {
        return EntityHistoryEntry.TYPE_TIMERECORDING;
    }

}
