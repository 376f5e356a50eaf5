/*
 * Represents one entry of a checklist, built from a database row by getObjectFromCursor and later
 * paired with its recorded ValueCheckItem through setValueCheckItem. For read-only entries, the
 * row's status column supplies predefinedState, which CheckList's count methods use in place of a
 * recorded value.
 */
package cydania.g360.data.checklist;

import android.database.Cursor;

import cydania.g360.activities.ActMoment;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

public class CheckListItem extends AbstractMomentEntity<UUID> {

	private final UUID cl_oid;
	private String name;
	private String key;
	private String description;
	private int priority;
	private boolean isReadOnly, isClientAdded, isActive;
	/**
	 * Null until setValueCheckItem is called; CheckList reads it on every item once its value
	 * items are marked loaded.
	 */
	private ValueCheckItem item;

	/**
	 * Stays 0, the same as ValueCheckItem.ITEM_NOT_CHECKED, unless it is set, so it only counts
	 * toward a checked state in CheckList when assigned.
	 */
	private int predefinedState;
	private boolean isMandatory;

	public CheckListItem(UUID oid, UUID cl_oid, String name, String key, String description,
						 int priority, boolean isReadOnly, boolean isClientAdded, boolean isActive) {
		super(UUID.class);
		setId(oid);
		this.cl_oid = cl_oid;
		this.name = name;
		this.key = key;
		this.description = description;
		this.priority = priority;
		this.isReadOnly = isReadOnly;
		this.isClientAdded = isClientAdded;
		this.isActive = isActive;
	}

	public static CheckListItem getObjectFromCursor(Cursor cursor) {
		UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
		String name = DatabaseHelper.cursorGetString(cursor, "name");
		String key = DatabaseHelper.cursorGetString(cursor, "key");
		String description = DatabaseHelper.cursorGetString(cursor, "description");
		UUID cl_oid = DatabaseHelper.cursorGetUUID(cursor, "cl_oid");
		int priority = DatabaseHelper.cursorGetInt(cursor, "priority");
		boolean isReadOnly = DatabaseHelper.cursorGetBoolean(cursor, "readonly");
		boolean isClient = DatabaseHelper.cursorGetBoolean(cursor, "isClient");
		boolean active = DatabaseHelper.cursorGetBoolean(cursor, "active");
		CheckListItem checkListItem = new CheckListItem(oid, cl_oid, name, key, description, priority, isReadOnly, isClient, active);
		// The status column is read only for read-only items and only when it is not null;
		// editable items keep predefinedState at 0.
		if (checkListItem.isReadOnly() && !DatabaseHelper.cursorIsNull(cursor, "status")) {
			checkListItem.setPredefinedState(DatabaseHelper.cursorGetInt(cursor, "status"));
		}
		boolean mandatory = DatabaseHelper.cursorGetBoolean(cursor, "is_mandatory");
		checkListItem.setMandatory(mandatory);
		return checkListItem;
	}

	public UUID getCl_oid() {
		return cl_oid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The parent argument is not used; this returns the same name as getName(), and
	 * getDescription(ActMoment) does the same for the description.
	 */
	public String getName(ActMoment parent) {
		return name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription(ActMoment parent) {
		return description;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public ValueCheckItem getValueCheckItem() {
		return item;
	}

	public void setValueCheckItem(ValueCheckItem item) {
		this.item = item;
	}

	public boolean isClientAdded() {
		return isClientAdded;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getPredefinedState() {
		return predefinedState;
	}

	public void setPredefinedState(int predefinedState) {
		this.predefinedState = predefinedState;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean mandatory) {
		isMandatory = mandatory;
	}
}
