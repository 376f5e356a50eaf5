/*
 * Represents one named attribute of an object, either a single value or a group of child
 * attributes. It is parsed from attr and group XML elements or built in code. getValue returns the
 * stored value or formats it by type, and it can resolve list types to item values through an
 * ObjectAttributeDesc. getBodyFromAttributes writes a list back to a body XML string. Parsing
 * recurses into nested groups, but writing emits only one level of children.
 */
package cydania.g360.data.task;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.value.Item;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ObjectAttribute {
	private String name;
	private String value;
	private String rawValue; // preferred over value for date and time types
	private String key;
	private String coords;
	private String link;
	private String info;
	private boolean isGroup; // if false the objAtt is a simple attr

	private ArrayList<ObjectAttribute> groupAttr;

	/**
	 * A missing name throws into the catch below, and so does a null xml on its first call. Either
	 * way the attribute falls back to a plain, non-group one.
	 */
	public ObjectAttribute(kXMLElement xml) {
		try {
			if (xml.getProperty("name") == null) {
				throw new Exception();
			}

			this.name = xml.getProperty("name");

			if (xml.getProperty("rawValue") != null)
				this.rawValue = xml.getProperty("rawValue");

			if (xml.getContents() != null)
				this.value = xml.getContents().trim();

			if (xml.getProperty("key") != null)
				this.key = xml.getProperty("key");

			if (xml.getTagName().equals("attr")) {
				isGroup = false;
				coords = xml.getProperty("coord");
				link = xml.getProperty("link");
				info = xml.getProperty("info");

			}

			else if (xml.getTagName().equals("group")) {
				isGroup = true;

				// Each child is parsed with this same constructor, so nested groups recurse. A
				// group with no children keeps groupAttr null.
				if (xml.countChildren() > 0) {
					Enumeration<kXMLElement> attrs = xml.enumerateChildren();

					groupAttr = new ArrayList<ObjectAttribute>();

					while (attrs.hasMoreElements()) {
						kXMLElement e = attrs.nextElement();
						groupAttr.add(new ObjectAttribute(e));

					}
				}
			}
		}

		catch (Exception e) {
			// For a null xml, name and value become empty strings. Otherwise the tag name serves
			// as the name and the untrimmed contents as the value, and any fields set before the
			// failure remain.
			if (xml == null) {
				this.name = "";
				this.value = "";
				isGroup = false;
			} else {
				this.name = xml.getTagName();
				this.value = xml.getContents();
				isGroup = false;
			}

		}
	}

	/**
	 * With a null objDesc every field stays null, including the key and values passed in.
	 */
	public ObjectAttribute(ObjectAttributeDesc objDesc, String key, String value, String rawValue) {
		if (objDesc != null) {
			this.name = objDesc.getName();
			this.key = key;
			this.value = value;
			this.rawValue = rawValue;
		}
	}

	public ObjectAttribute(ObjectAttributeDesc objDesc, String value, String rawValue) {
		if (objDesc != null) {
			this.name = objDesc.getName();
			this.value = value;
			this.rawValue = rawValue;
		}
	}

	public ObjectAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Produces body, then attributes, then one element per attribute. A null list returns null,
	 * while an empty list still yields the two wrapping elements.
	 */
	public static String getBodyFromAttributes(List<ObjectAttribute> attrs) {
		if (attrs != null) {

			kXMLElement body = new kXMLElement();
			body.setTagName("body");

			kXMLElement attributes = new kXMLElement();
			attributes.setTagName("attributes");

			for (ObjectAttribute attr : attrs) {

				kXMLElement attrElem = new kXMLElement();

				attrElem.setTagName(attr.isGroup ? "group" : "attr");
				attrElem.addProperty("name", attr.getName());

				if (!TextUtils.isEmpty(attr.getKey())) {
					attrElem.addProperty("key", attr.getKey());
				}

				// Plain attributes become attr elements with their value as content. A group with
				// null or empty children is dropped entirely. A group's children are always
				// written as attr elements, even if they are groups themselves.
				if (!attr.isGroup() || EntityHelper.listIsNullOrEmpty(attr.getGroupAttributes())) {
					if (!attr.isGroup()) {
						attrElem.setContent(attr.getValue());
						attributes.addChild(attrElem);
					}
				} else {
					for (ObjectAttribute objAttr : attr.getGroupAttributes()) {

						kXMLElement childElem = new kXMLElement();
						childElem.setTagName("attr");
						childElem.addProperty("name", objAttr.getName());
						if (!TextUtils.isEmpty(objAttr.getKey())) {
							childElem.addProperty("key", objAttr.getKey());
						}
						childElem.setContent(objAttr.getValue());
						attrElem.addChild(childElem);
					}

					attributes.addChild(attrElem);
				}
			}

			body.addChild(attributes);

			return body.toString();
		}

		return null;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getRawValue() {
		return rawValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue(int type, Context context) {

		return getValue(type, null, context);
	}
	
	/**
	 * @param type
	 *            The type of the ObjectAttribute for specific handling.
	 */
	public String getValue(int type, ObjectAttributeDesc objAttr, Context context) {

		// Dates use rawValue when it is set, are parsed as UTC and then reformatted; time below
		// follows the same raw-first rule.
		if (type == 5) { // date
			String date;
			if (rawValue == null) {
				date = value;
			} else {
				date = rawValue;
			}
			date = DateHelpers.getUTCString(DateHelpers.parseUTCDateString(date), false);
			return date;
		}

		if (type == 6) { // time
			String time;

			if (rawValue == null) {
				time = value;
			} else {
				time = rawValue;
			}

			time = DateHelpers.getDaytimeFromTime(DateHelpers.parseStringTime(time), 5);
			return time;
		}
		if (type == 4) {
			// Anything other than "true", ignoring case, displays as No, including a null value.
			return ActMoment.getCustomString(context, ("true".equalsIgnoreCase(value) ? R.string.T_Yes : R.string.T_No));
		}

		// List types need a description that has items. If there is none, or no item matches key,
		// the stored value is returned instead.
		if ((type == 18 || type == 15 || type == 21) && objAttr != null && !EntityHelper.listIsNullOrEmpty(objAttr.getItems())) {
			Item item = objAttr.getItemById(key);
			if (item != null) {
				return item.getiValue();
			}
		}

		return value;
	}

	public String getLink() {
		return link;
	}

	public String getCoords() {
		return coords;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ArrayList<ObjectAttribute> getGroupAttributes() {
		return this.groupAttr;
	}

	public ObjectAttribute getGroupChildAttr(String attName) {
		if (isGroup && groupAttr != null) {
			for (ObjectAttribute a : groupAttr) {
				if (a.getName().equals(attName)) {
					return a;
				}
			}
		}
		return null;
	}

	public TaskAddress parseAddress() {
		// An address exists only when link is non-empty; coords, value and info may still be null.
		if (link != null && !link.equals(""))
			return new TaskAddress(link, coords, value, info);
		else
			return null;
	}

	public void setRawValue(String rawValue) {
		this.rawValue = rawValue;
	}

	// Overrule if objectAttribute is checkbox(bool type) and the value is false
	// by returning true.
	public boolean overruleImportantFlag(ObjectAttributeDesc objAttr) {
		// Lowercasing lets FALSE match as well; value must be non-null here.
		return ((objAttr.getType() == 4) && value.toLowerCase().equals("false"));
	}

	public boolean hasGroupAttributes() {
		// True only when at least one child has a non-empty value, so a group of blank children
		// counts as empty.
		if (EntityHelper.listIsNullOrEmpty(groupAttr)) {
			return false;
		}

		for (ObjectAttribute objAttr : groupAttr) {
			if (!TextUtils.isEmpty(objAttr.getValue())) {
				return true;
			}
		}

		return false;
	}

	public void addGroupAttribute(ObjectAttribute objAttr) {

		// The list is created lazily, but isGroup is not set here. Call setIsGroup(true) so that
		// getBodyFromAttributes writes the children.
		if (getGroupAttributes() == null) {
			groupAttr = new ArrayList<ObjectAttribute>();
		}

		groupAttr.add(objAttr);
	}

	public void setIsGroup(boolean group) {
		this.isGroup = group;
	}

	public boolean hasValue(int type) {
		// list types are identified by their key
		if (type == 18 || type == 15 || type == 21) {
			return !TextUtils.isEmpty(key);
		} 
		return !TextUtils.isEmpty(value);
	}

	public Item getItemRef(ObjectAttributeDesc desc) {
		// For list types this checks key, for other types it checks value, but the lookup always
		// uses key.
		if (hasValue(desc.getType())) {
			return desc.getItemById(key);
		}
		return null;
	}
}
