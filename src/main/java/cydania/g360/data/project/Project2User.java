package cydania.g360.data.project;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

/**
 * Links a project to a user by their two ids.
 */
public class Project2User extends AbstractMomentEntity<UUID>{

    /**
     * This field is separate from the entity id set through setId. getObjectFromCursor fills only
     * this field.
     */
    private UUID oid;

    private UUID projectOid;

    private UUID rOid;

    public Project2User() {
	super(UUID.class);
    }

    public UUID getOid() {
	return oid;
    }

    public void setOid(UUID oid) {
	this.oid = oid;
    }

    public UUID getProjectOid() {
	return projectOid;
    }

    public void setProjectOid(UUID projectOid) {
	this.projectOid = projectOid;
    }

    /**
     * Returns user Id of this connection {@link Project2User}
     *
     * @return {@link UUID} of user
     */
    public UUID getrOid() {
	return rOid;
    }

    public void setrOid(UUID rOid) {
	this.rOid = rOid;
    }

    /**
     * Created a new instance of the entities from given {@link Cursor}
     * 
     * @param cursor
     * @return
     */
    public static Project2User getObjectFromCursor(Cursor cursor) {

	// The column names read here must match the table exactly.
	UUID oid = DatabaseHelper.cursorGetUUID(cursor,
		"oid");
	UUID prjoid = DatabaseHelper.cursorGetUUID(cursor,
		"projct_oid");
	UUID user = DatabaseHelper.cursorGetUUID(cursor,
		"r_oid");

	Project2User p2uEntity = new Project2User();
	p2uEntity.setOid(oid);
	p2uEntity.setProjectOid(prjoid);
	p2uEntity.setrOid(user);

	return p2uEntity;
    }

}
