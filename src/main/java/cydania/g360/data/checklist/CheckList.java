/*
 * Models one checklist read from a database row. getObjectFromCursor builds it, reading the min,
 * max and default values only in CHECK_MODE_MINMAX, and callers then attach items with setItems.
 * Once every item carries a ValueCheckItem, setValueItemsLoaded(true) switches the counting and
 * averaging methods from read-only predefined states to each item's recorded status. The count
 * methods compare against the ValueCheckItem status codes, so the two classes must agree on those
 * numbers.
 */
package cydania.g360.data.checklist;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.List;
import java.util.UUID;

public class CheckList extends AbstractMomentEntity<UUID> {

	public static final int CHECK_MODE_SINGLE = 0;
	public static final int CHECK_MODE_MULTICHOICE = 1;
	public static final int CHECK_MODE_MINMAX = 2;
	public static final int CHECK_MODE_MULTI_AND_NOTRELEVANT = 3;
	public static final int CHECK_MODE_EXTERNAL = 5;


	private final String key;
	private final String name;
	private final String description;
	private final int mode;
	private final boolean allowComment;

	/**
	 * Only getObjectFromCursor fills these, and only in CHECK_MODE_MINMAX; in other modes they
	 * stay 0 unless set explicitly.
	 */
	private int value_min, value_max, value_default;
	private List<CheckListItem> items;
	/**
	 * When true, the counting and average methods call getValueCheckItem() on every item, so each
	 * item must already have one attached.
	 */
	private boolean valueItemsLoaded;

	private boolean allowAddItem;
	private kXMLElement externalConfig;

	private int refItemList;

	public CheckList(UUID oid, String name, String key, String desc, int mode,
	                 boolean allowComment) {
		super(UUID.class);
		setId(oid);
		this.key = key;
		this.name = name;
		description = desc;
		this.mode = mode;
		this.allowComment = allowComment;
	}

	public static CheckList getObjectFromCursor(Cursor cursor) {
		UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
        String name = DatabaseHelper.cursorGetString(cursor, "name");
        String description = DatabaseHelper.cursorGetString(cursor, "description");
        String key = DatabaseHelper.cursorGetString(cursor, "key");
        // CHECK_MODE_SINGLE is passed as the fallback value for the mode column.
        int mode = DatabaseHelper.cursorGetInt(cursor, "mode", CHECK_MODE_SINGLE);
        boolean allowComment = DatabaseHelper.cursorGetBoolean(cursor, "allow_comment");
		CheckList checkList = new CheckList(oid, name, key, description, mode, allowComment);
		if (mode == CHECK_MODE_MINMAX) {
		    checkList.setValue_default(DatabaseHelper.cursorGetInt(cursor, "value_default"));
		    checkList.setValue_min(DatabaseHelper.cursorGetInt(cursor, "value_min"));
		    checkList.setValue_max(DatabaseHelper.cursorGetInt(cursor, "value_max"));
		}
		return checkList;
	}

	public boolean isAllowAddItem() {
		return allowAddItem;
	}

	public void setAllowAddItem(boolean allowAddItem) {
		this.allowAddItem = allowAddItem;
	}

	public int getRefItemList() {
		return refItemList;
	}

	public void setRefItemList(int refItemList) {
		this.refItemList = refItemList;
	}

	public List<CheckListItem> getItems() {
		return items;
	}

	public void setItems(List<CheckListItem> items) {
		this.items = items;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getValue_min() {
		return value_min;
	}

	public void setValue_min(int value_min) {
		this.value_min = value_min;
	}

	public int getValue_max() {
		return value_max;
	}

	public void setValue_max(int value_max) {
		this.value_max = value_max;
	}

	public int getValue_default() {
		return value_default;
	}

	public void setValue_default(int value_default) {
		this.value_default = value_default;
	}

	public int getMode() {
		return mode;
	}

	public boolean isAllowComment() {
		return allowComment;
	}

    public kXMLElement getExternalConfig() {
        return externalConfig;
    }

    public void setExternalConfig(kXMLElement eConfig) {
        externalConfig = eConfig;
    }

    public void setValueItemsLoaded(boolean b) {
		valueItemsLoaded = b;
	}
	public boolean hasValueItemsLoaded() {
		return valueItemsLoaded;
	}

	/**
	 * Only this count tolerates a null item list, returning 0. An item counts when its loaded
	 * value is anything but ITEM_NOT_CHECKED. Failing that, a read-only item counts whatever its
	 * predefined state, so with values loaded an unchecked read-only item still counts.
	 */
	public int countChecked() {
		int count = 0;
		if (items != null) {
			for (CheckListItem item : items) {
				if (valueItemsLoaded
						&& item.getValueCheckItem().getStatus() != ValueCheckItem.ITEM_NOT_CHECKED) {
					count++;
				} else if (item.isReadOnly()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Counts ITEM_CHECKED_OK items, taking the status from the loaded value when values are
	 * loaded, else from predefinedState for read-only items only. The item list must be non-null
	 * here, and the negative and not-relevant counts below follow the same pattern with their own
	 * codes.
	 */
	public int countCheckedPositive() {
		int count = 0;
		for (CheckListItem item : items) {
			if (valueItemsLoaded
					&& item.getValueCheckItem().getStatus() == ValueCheckItem.ITEM_CHECKED_OK) {
				count++;
			} else if (item.isReadOnly() && item.getPredefinedState() == ValueCheckItem.ITEM_CHECKED_OK) {
				count++;
			}
		}
		return count;
	}

	public int countCheckedNegative() {
		int count = 0;
		for (CheckListItem item : items) {
			if (valueItemsLoaded
					&& item.getValueCheckItem().getStatus() == ValueCheckItem.ITEM_CHECKED_NOK) {
				count++;
			} else if (item.isReadOnly() && item.getPredefinedState() == ValueCheckItem.ITEM_CHECKED_NOK) {
				count++;
			}
		}
		return count;
	}

	public int countCheckedNotRelevant() {
		int count = 0;
		for (CheckListItem item : items) {
			if (valueItemsLoaded
					&& item.getValueCheckItem().getStatus() == ValueCheckItem.ITEM_CHECKED_NR) {
				count++;
			} else if (item.isReadOnly() && item.getPredefinedState() == ValueCheckItem.ITEM_CHECKED_NR) {
				count++;
			}
		}
		return count;
	}

	/**
	 * With values loaded, this returns the mean of the raw status numbers; for example, statuses
	 * 1, 1 and 2 give 4/3, about 1.33. An empty list gives 0.0/0, which is NaN in double
	 * arithmetic. Without loaded values it returns value_default.
	 */
	public double calculateAverage() {
		double sum = 0;
		if (valueItemsLoaded) {
			for (CheckListItem item : items) {
				sum += item.getValueCheckItem().getStatus();
			}
			return sum / items.size();
		} else {
			return value_default;
		}
	}

	/**
	 * Starts at -1, so an empty list returns -1 and any item priority of 0 or more replaces it.
	 */
	public int getHighestPrio() {
		int highest = -1;
		for (CheckListItem item : items)
			if (item.getPriority() > highest)
				highest = item.getPriority();
		return highest;
	}
}
