/*
 * Abstract dashboard entry that stores a timestamp, type and icon and gives each instance a
 * freshly generated random UUID as its id.
 */
package cydania.g360.gui;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

public abstract class DashBoardItem extends AbstractMomentEntity<UUID> {
	
    public DashBoardItem (long timeStamp, int type, int icon, String title, String text, boolean isPosted) {
        // The super call passes UUID.class as the id type, which matches the random UUID that
        // setId assigns on the next line.
        super(UUID.class);
        this.setId(UUID.randomUUID());
        this.timeStamp = timeStamp;
        this.type = type;
        this.icon = icon;    
    }

	private long timeStamp;

    private int type;

    private int icon;

    public static final int TASKSTATE_ACTION = 1;

    public long getTimeStamp() {
		return this.timeStamp;
	}

    public int getType() {
        return this.type;
    }

    public int getIcon()
    {
        return this.icon;
    }

} //end class
