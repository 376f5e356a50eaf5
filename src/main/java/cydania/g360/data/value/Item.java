/*
 * A selectable list entry pairing a display value with a key, with display, selection, priority
 * and hidden fields added, and usable as a favorite. compareTo sorts items by the mode set through
 * setCompareMode and falls back to ordering by value. contains gives a case-insensitive filter
 * over key and description. itemToXML writes the persistent fields into an item element.
 */
package cydania.g360.data.value;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.interfaces.IHasName;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.UUID;

public class Item extends MyFavorite implements IHasName, Comparable<Item> {

	public static final int TYPE_STRING = 0;
	public static final int TYPE_STRUCT = 1;

	public static final int COMPAREMODE_NAME = 0;
	public static final int COMPAREMODE_KEY = 1;
	public static final int COMPAREMODE_PRIORITY = 2;
	public static final int COMPAREMODE_HIDDEN_BOOL = 3;
	public static final int COMPAREMODE_STRINGSEARCH = 4;

	private String iValue;
	private String iKey;
	private boolean iDefault;
	private String description;
	private boolean isStruct;
	private boolean isSelected;
	private int priority;
	private String color;
	private boolean isStop;
	private Bitmap icon;
	/**
	 * hiddenInt starts at -1, while the other numeric fields start at 0.
	 */
	private int hiddenInt = -1;
	private String hiddenString;
	private boolean hiddenBool;
	private int compareMode;
	private UUID org_unit_oid;
	private String searchString;
	private int intParam;

	/**
	 * Constructors without an oid assign a random UUID, so two items built from the same value and
	 * key get different ids.
	 */
	public Item(String iValue, String iKey) {
		super(UUID.randomUUID(), TYPE_STRING);

		this.iValue = iValue;
		this.iKey = iKey;
	}

	public Item(String iValue, String iKey, String description) {
		super(UUID.randomUUID(), TYPE_STRING);

		this.iValue = iValue;
		this.iKey = iKey;
		this.description = description;
	}

	public Item(UUID oid, String iValue, String iKey) {
		super(oid, TYPE_STRING);

		this.iValue = iValue;
		this.iKey = iKey;
	}

	public Item(UUID oid, String iValue, String iKey, boolean iDefault, String description) {
		super(oid, TYPE_STRING);

		this.iValue = iValue;
		this.iKey = iKey;
		this.iDefault = iDefault;
		this.description = description;
	}

	public String getiValue() {
		return iValue;
	}

	public String getiKey() {
		return iKey;
	}

	public boolean isDefault() {
		return iDefault;
	}

	/**
	 * The display name is the value, not the key.
	 */
	@Override
	public String getName() {
		return iValue;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStruct() {
		this.isStruct = true;
	}

	public boolean isStruct() {
		return isStruct;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public int getCompareMode() {
		return compareMode;
	}

	public void setCompareMode(int compareMode) {
		this.compareMode = compareMode;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setIsStop(boolean isStop) {
		this.isStop = isStop;
	}

	public String getHiddenString() {
		return hiddenString;
	}

	public void setHiddenString(String hiddenString) {
		this.hiddenString = hiddenString;
	}

	public int getHiddenInt() {
		return hiddenInt;
	}

	public void setHiddenInt(int hiddenInt) {
		this.hiddenInt = hiddenInt;
	}

	public boolean isHiddenBool() {
		return hiddenBool;
	}

	public void setHiddenBool(boolean hiddenBool) {
		this.hiddenBool = hiddenBool;
	}

	public UUID getOrg_unit_oid() {
		return org_unit_oid;
	}

	public void setOrg_unit_oid(UUID org_unit_oid) {
		this.org_unit_oid = org_unit_oid;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * Matches the key or the description case-insensitively, but not the value; for example, key
	 * AB12 matches b1. The key and the search string must be non-null, while a null description is
	 * simply skipped.
	 */
	public boolean contains(String searchString) {
		return getiKey().toUpperCase().contains(searchString.toUpperCase())
				|| (getDescription() != null
				&& getDescription().toUpperCase().contains(searchString.toUpperCase()));
	}

	/**
	 * Only this item's compare mode and search string are read. Any mode that finds the two items
	 * equal, or whose condition is not met, falls through to the value ordering at the end.
	 */
	@Override
	public int compareTo(Item another) {

		// Key ordering applies only while both keys are non-null. Otherwise it falls through to
		// value ordering.
		if (compareMode == COMPAREMODE_KEY && iKey != null && another.getiKey() != null)
			return iKey.compareTo(another.getiKey());

		// Lower priority sorts first, so 1 against 3 gives a negative result; equal priorities go
		// on to the value ordering.
		if (compareMode == COMPAREMODE_PRIORITY) {
			int result = Integer.valueOf(priority).compareTo(another.getPriority());

			if (result != 0)
				return result;
		} else if (compareMode == COMPAREMODE_HIDDEN_BOOL) {

			// Items with hiddenBool false sort before items with hiddenBool true.
			if (hiddenBool != another.isHiddenBool())
				return hiddenBool ? 1 : -1;

		} else if (compareMode == COMPAREMODE_STRINGSEARCH && !TextUtils.isEmpty(searchString)) {

			// Values that start with the search string, compared case-insensitively, sort first:
			// searching ab puts Abc before xab. If both values match or neither does, value
			// ordering decides.
			if (iValue.toUpperCase().startsWith(searchString.toUpperCase())
					&& !another.iValue.toUpperCase().startsWith(searchString.toUpperCase()))
				return -1;
			else if (!iValue.toUpperCase().startsWith(searchString.toUpperCase())
					&& another.iValue.toUpperCase().startsWith(searchString.toUpperCase()))
				return 1;
		}

		// Null or empty values sort after non-empty ones, and two empty values count as equal.
		if (TextUtils.isEmpty(iValue) && TextUtils.isEmpty(another.getiValue())) {
			return 0;
		} else if (TextUtils.isEmpty(iValue)) {
			return 1;
		} else if (TextUtils.isEmpty(another.getiValue())) {
			return -1;
		}

		// The final ordering is case-sensitive String order, so Zeta sorts before alpha.
		return iValue.compareTo(another.getiValue());
	}

	/**
	 * Writes value, key, default, priority, color and isStop as child elements in that order, with
	 * the id as the ObjectId property. Description, selection and hidden fields are not written.
	 */
	public kXMLElement itemToXML() {
		kXMLElement item = new kXMLElement();

		item.setTagName("item");
		item.addProperty("ObjectId", getId().toString());

		// 1
		kXMLElement value = new kXMLElement();
		value.setTagName("value");
		value.setContent(iValue);
		item.addChild(value);

		// 2
		kXMLElement key = new kXMLElement();
		key.setTagName("key");
		key.setContent(iKey);
		item.addChild(key);

		// 3
		kXMLElement _default = new kXMLElement();
		_default.setTagName("default");
		_default.setContent(iDefault ? "true" : "false");
		item.addChild(_default);

		// 4
		kXMLElement _priority = new kXMLElement();
		_priority.setTagName("priority");
		_priority.setContent(String.valueOf(priority));
		item.addChild(_priority);

		// 5
		kXMLElement _color = new kXMLElement();
		_color.setTagName("color");
		_color.setContent(color);
		item.addChild(_color);

		// 6
		kXMLElement _isStop = new kXMLElement();
		_isStop.setTagName("isStop");
		_isStop.setContent(isStop ? "true" : "false");
		item.addChild(_isStop);

		return item;
	}

	public int getIntParam() {
		return intParam;
	}

	public void setIntParam(int intParam) {
		this.intParam = intParam;
	}
}
