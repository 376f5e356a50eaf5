/*
 * Describes one attribute of a task form, built from an XML element tagged "attr", "group" or
 * "constant", or built directly from a type, name and label. The XML constructor reads the type
 * code, flags, bounds, list items, per-language labels and layout group; a group builds one child
 * descriptor per child element, recursively, and tags each child with the group's name. Accessors
 * work out the label from the device locale and an optional translation lookup, turn the bound
 * strings into numbers, and take a default value from the items. toXML writes part of the state
 * back, and static helpers turn descriptor lists into Items or filter them by layout group.
 */
package cydania.g360.data.task;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.XmlHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ObjectAttributeDesc {

	/**
	 * Type codes run from 1 to 22. parseType maps XML type strings to them, getTypeString maps
	 * them back, and any unknown code comes out as "STRING".
	 */
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_DECIMAL = 3;
	public static final int TYPE_BOOL = 4;
	public static final int TYPE_DATETIME = 5;
	public static final int TYPE_TIME = 6;
	public static final int TYPE_DATE = 7;
	public static final int TYPE_TEXTAREA = 8;
	public static final int TYPE_ADDRESS = 9;
	public static final int TYPE_EMAIL = 10;
	public static final int TYPE_PHONE = 11;
	public static final int TYPE_FAX = 12;
	public static final int TYPE_RESOURCE = 13;
	public static final int TYPE_URL = 14;
	public static final int TYPE_LIST = 15;
	public static final int TYPE_PHOTO = 16;
	public static final int TYPE_PLUSMINUSPICKER = 17;
	public static final int TYPE_SLIDER = 18;
    public static final int TYPE_DURATION = 19;
    public static final int TYPE_BARCODE = 20;
    public static final int TYPE_COMBO = 21;
    public static final int TYPE_PROJECT = 22;

	/**
	 * Read from the "name" property. For group children it becomes their groupName, and it is the
	 * key used by getGroupChildAttrDesc, toItemList and isHiddenKey.
	 */
	private String name;
	private int type;
	private String label;
	private String unitLabel;
	private boolean isGroup;
	private boolean showInMain;
	/**
	 * Stays -1 unless a RESOURCE or LIST attribute has a "referenceFilter" property.
	 */
	private int resType;
	private boolean important;
	private boolean clientHidden;
	/**
	 * Remains null unless a "group" element has at least one child.
	 */
	private List<ObjectAttributeDesc> groupAttributes;
	private boolean count;
	/**
	 * Maps a language code to a label, taken from properties named "label_<code>". It is null for
	 * group elements and for the programmatic constructor, so getLabel then returns the plain
	 * label.
	 */
	private Hashtable<String, String> labelLanguages;
	/**
	 * Filled only for LIST, SLIDER and COMBO attributes that have an "items" child element;
	 * otherwise null.
	 */
	private List<Item> items;
	private String groupName;
	private boolean mandatory;
	private boolean readOnly;
	private boolean multiple;
	private String minValue;
	private String maxValue;
	private int decimalPlaces;
	/**
	 * Set to a new random value by the XML constructor, so two descriptors parsed from the same
	 * XML never share one; it stays null with the three-argument constructor.
	 */
	private UUID uuid;
	private String defaultValue;
    private String layoutGroup;


    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public ObjectAttributeDesc(kXMLElement xmlDesc){
		super();
		name = xmlDesc.getProperty("name");
		// -1 marks "no reference filter", and the assignment inside the RESOURCE/LIST branch below
		// can replace it.
		resType = -1;
		if(xmlDesc.getTagName().equals("attr")){
            isGroup = false;
			type = parseType(XmlHelper.getStringProperty(xmlDesc, "type"));
			showInMain = XmlHelper.getBoolProperty(xmlDesc, "defaultView");
            // The type must already be parsed here, because the reference filter is read only for
            // RESOURCE and LIST attributes.
            if (type == TYPE_RESOURCE || type == TYPE_LIST) {
                resType = XmlHelper.getIntProperty(xmlDesc, "referenceFilter", -1);
            }
			important = XmlHelper.getBoolProperty(xmlDesc, "important");
			clientHidden = XmlHelper.getBoolProperty(xmlDesc, "clientHidden");
			mandatory = XmlHelper.getBoolProperty(xmlDesc, "isRequired");
			readOnly = XmlHelper.getBoolProperty(xmlDesc, "isReadOnly");
			multiple = XmlHelper.getBoolProperty(xmlDesc, "multiple");
			minValue = XmlHelper.getStringProperty(xmlDesc, "minValue");
			maxValue = XmlHelper.getStringProperty(xmlDesc, "maxValue");
			decimalPlaces = XmlHelper.getIntProperty(xmlDesc, "decimalplaces");
			defaultValue = XmlHelper.getStringProperty(xmlDesc, "defaultValue");
			label = xmlDesc.getProperty("label");
                    layoutGroup = XmlHelper.getStringProperty(xmlDesc, "layoutGroup");
                    unitLabel = XmlHelper.getStringProperty(xmlDesc, "unitLabel");

			//items for list attr
			if ((type == TYPE_LIST || type == ObjectAttributeDesc.TYPE_SLIDER || type == ObjectAttributeDesc.TYPE_COMBO) && xmlDesc.get_kXMLNode("items") != null) {
				items = new ArrayList<>();
				for (kXMLElement item : xmlDesc.get_kXMLNode("items").getChildren()) {
					items.add(ValueDescription.parseItem(item));
				}
			}
			//read label for different languages
			Hashtable<String, String> allProperties = xmlDesc.getAllProperties();
			labelLanguages = new Hashtable<String, String>();
			// The key is the text after the first underscore, so "label_en" is stored under "en",
			// which getLabel then matches against Locale.getDefault().getLanguage().
			for (String key : allProperties.keySet()) {
				if(key.startsWith("label_")){
					labelLanguages.put(key.substring(key.indexOf('_')+1), allProperties.get(key));
				}
			}
			
		}else if(xmlDesc.getTagName().equals("group")){
            isGroup = true;
            String labelValue = xmlDesc.getProperty("label");
			multiple = XmlHelper.getBoolProperty(xmlDesc, "multiple");
                    layoutGroup = XmlHelper.getStringProperty(xmlDesc, "layoutGroup");

                    // An empty or absent label leaves label null, so toItemList shows the group's
                    // name instead.
                    if (!TextUtils.isEmpty(labelValue)) {
                        label = labelValue;
			}

			if(xmlDesc.countChildren() > 0){
				groupAttributes = new ArrayList<>();
				Enumeration<kXMLElement> childEnumeration = xmlDesc.enumerateChildren();
				while (childEnumeration.hasMoreElements()) {
					kXMLElement child = childEnumeration.nextElement();
					// Recursive, so a child that is itself a "group" builds its own children
					// before it is added here.
					ObjectAttributeDesc attrChild = new ObjectAttributeDesc(child);
					// Children get the parent's name, which was read at the top of this
					// constructor before the tag dispatch.
					attrChild.setGroupName(name);
					groupAttributes.add(attrChild);
				}
			}
		} else if (xmlDesc.getTagName().equals("constant")) {
			// A constant shows its "value" property as its label. It keeps type 0 and isGroup
			// false.
			label = xmlDesc.getProperty("value");

			//read label for different languages
			Hashtable<String, String> allProperties = xmlDesc.getAllProperties();
			labelLanguages = new Hashtable<String, String>();
			for (String key : allProperties.keySet()) {
				if (key.startsWith("label_")) {
					labelLanguages.put(key.substring(key.indexOf('_') + 1), allProperties.get(key));
				}
			}
		}
		// Read for every tag, including groups, constants and unrecognized tags.
		count = XmlHelper.getBoolProperty(xmlDesc, "count");
		uuid = UUID.randomUUID();
	}

	/**
	 * Leaves labelLanguages, items, groupAttributes and uuid null, so label lookups return the
	 * given label and item lookups return null.
	 */
	public ObjectAttributeDesc(int type, String name, String label){
		super();
        this.type = type;
		this.name = name;
        this.label = label;
		resType = -1;
	}

	/**
	 * Each Item uses the locale-resolved label as its display text, or the name when that label is
	 * empty, and the name as its key. Order follows attrList.
	 */
	public static List<Item> toItemList(List<ObjectAttributeDesc> attrList) {
		List<Item> items = new ArrayList<>();
		for(ObjectAttributeDesc attrDesc : attrList){
			items.add(
            new Item(TextUtils.isEmpty(attrDesc.getLabel()) ? attrDesc.getName() : attrDesc.getLabel(), attrDesc.getName()));
		}
		return items;
	}

	String getGroupName() {
		return groupName;
	}

	private void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Matching is exact and case-sensitive: "INTEGER" gives 2, while "integer", null or "" give
	 * TYPE_STRING.
	 */
	private int parseType(String typeString){
		if(TextUtils.isEmpty(typeString))
			return TYPE_STRING;
		switch (typeString){
		case "INTEGER":
			return TYPE_INTEGER;
		case "DECIMAL":
			return TYPE_DECIMAL;
		case "BOOL":
			return TYPE_BOOL;
		case "DATETIME":
			return TYPE_DATETIME;
		case "TIME":
			return TYPE_TIME;
		case "DATE":
			return TYPE_DATE;
		case "TEXTAREA":
			return TYPE_TEXTAREA;
		case "ADDRESS":
			return TYPE_ADDRESS;
		case "EMAIL":
			return TYPE_EMAIL;
		case "PHONE":
			return TYPE_PHONE;
		case "FAX":
			return TYPE_FAX;
		case "URL":
			return TYPE_URL;
		case "RESOURCE":
			return TYPE_RESOURCE;
		case "LIST":
			return TYPE_LIST;
		case "PHOTO":
			return TYPE_PHOTO;
		case "PLUSMINUSPICKER":
			return TYPE_PLUSMINUSPICKER;
		case "SLIDER":
			return TYPE_SLIDER;
            case "DURATION":
                return TYPE_DURATION;
            case "COMBO":
                return TYPE_COMBO;
            case "BARCODE":
                return TYPE_BARCODE;
            case "PROJECT":
			    return TYPE_PROJECT;
		default:
			return TYPE_STRING;
		}
	}
	
	/**
	 * Inverse of parseType, used by toXML. Codes with no case, such as 0 for groups, give
	 * "STRING".
	 */
	private String getTypeString(){
		switch (type) {
		case TYPE_STRING:
			return "STRING";
		case TYPE_INTEGER:
			return "INTEGER";
		case TYPE_DECIMAL:
			return "DECIMAL";
		case TYPE_BOOL:
			return "BOOL";
		case TYPE_DATETIME:
			return "DATETIME";
		case TYPE_TIME:
			return "TIME";
		case TYPE_DATE:
			return "DATE";
		case TYPE_TEXTAREA:
			return "TEXTAREA";
		case TYPE_ADDRESS:
			return "ADDRESS";
		case TYPE_EMAIL:
			return "EMAIL";
		case TYPE_PHONE:
			return "PHONE";
		case TYPE_FAX:
			return "FAX";
		case TYPE_URL:
			return "URL";
		case TYPE_RESOURCE:
			return "RESOURCE";
		case TYPE_LIST:
			return "LIST";
		case TYPE_PHOTO:
			return "PHOTO";
		case TYPE_PLUSMINUSPICKER:
			return "PLUSMINUSPICKER";
		case TYPE_SLIDER:
			return "SLIDER";
            case TYPE_DURATION:
                return "DURATION";
            case TYPE_COMBO:
                return "COMBO";
            case TYPE_BARCODE:
                return "BARCODE";
            case TYPE_PROJECT:
                return "PROJECT";
		default:
			return "STRING";
		}
	}
	
	/**
	 * Returns a drawable resource id for the types that have one; every other type gets the pencil
	 * icon.
	 */
	public int getIconForType(){
		if(type == TYPE_ADDRESS){
			return R.drawable.ic_earth_blue_24dp;
		}else if(type == TYPE_EMAIL){
			return R.drawable.ic_email_blue_24dp;
		}else if(type == TYPE_PHONE){
			return R.drawable.ic_phone_blue_24dp;
		}else if(type == TYPE_FAX){
			return R.drawable.ic_email_blue_24dp;
		}else if(type == TYPE_RESOURCE){
			return R.drawable.ic_account_box_blue_24dp;
		}else if(type == TYPE_URL){
			return R.drawable.ic_magnify_blue_24dp;
		}else if(type == TYPE_PROJECT){
			return R.drawable.ic_folder_multiple_blue_36dp;
		}
		return R.drawable.ic_pencil_blue_24dp;
	}
	
	/**
	 * True only for the six contact- or link-like types; the same six, plus PROJECT, also get
	 * their own icons in getIconForType.
	 */
	public boolean isClickable(){
		if(type == TYPE_ADDRESS ||
				type == TYPE_EMAIL ||
				type == TYPE_PHONE ||
				type == TYPE_FAX ||
				type == TYPE_RESOURCE ||
				type == TYPE_URL){
			return true;
		}
		return false;
	}
	
	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getResType() {
		return resType;
	}

	public boolean isShowInMain() {
		return showInMain;
	}

	public boolean isMandatory() {
		return mandatory;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	/**
	 * With the device language "en" and a stored "label_en", that translation is returned; without
	 * one, the plain XML label is returned, which may be null.
	 */
	public String getLabel() {
		if(labelLanguages != null){
			String language = Locale.getDefault().getLanguage();
			if(labelLanguages.get(language) != null){
				return labelLanguages.get(language);
			}
		}
		return label;
	}

    /**
     * Just sets the labelProperty like XML without processing it.
     */
    public void setLabel(String label) {
        this.label = label;
	}

    /**
     * Starts from the locale-resolved label. When the raw label is non-empty, the language is not
     * "de" and a context is given, the raw label is used as the key for the application's
     * translation handler under KEY_TASK, and a non-null result replaces the label. The
     * application context must be a MomentApp for the cast to succeed.
     */
    public String getLabel(Context activity){
		String language = Locale.getDefault().getLanguage();
		String labelValue = getLabel();
        if(!TextUtils.isEmpty(label) && !language.equals("de") && activity != null){
            String translatedText = ((MomentApp) activity.getApplicationContext()).getTranslatedTextHandler().getStringForLanguageAndContext(language, TextLookUpHandler.KEY_TASK, label);
			if(translatedText != null){
				labelValue = translatedText;
			}
		}
		return labelValue;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public String getMinValue() {
		return minValue;
	}

	public boolean isCount() {
		return count;
	}

	public List<ObjectAttributeDesc> getGroupAttributes() {
		return groupAttributes;
	}
	
	/**
	 * Searches only the direct children of this group, returns the first one whose name equals the
	 * given name, and returns null for non-groups or when nothing matches.
	 */
	public ObjectAttributeDesc getGroupChildAttrDesc(String name){
		if(isGroup && groupAttributes != null){
			for (ObjectAttributeDesc childDesc : groupAttributes) {
				if(childDesc.getName().equals(name)){
					return childDesc;
				}
			}
		}
		return null;
	}

	public boolean isImportant() {
		return important;
	}

	public boolean isClientHidden() {
		return clientHidden;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Writes the tag, type, name, the five flags, the raw label and the items. Group children,
	 * bounds, decimal places, the default value, layout group and per-language labels are not
	 * written.
	 */
	public kXMLElement toXML(){
		kXMLElement xml = new kXMLElement();
		xml.setTagName(isGroup ? "group" : "attr");
		xml.addProperty("type", getTypeString());
		xml.addProperty("name", name);
		xml.addProperty("defaultView", Boolean.valueOf(showInMain));
		xml.addProperty("clientHidden", Boolean.valueOf(clientHidden));
		xml.addProperty("isRequired", Boolean.valueOf(mandatory));
		xml.addProperty("important", Boolean.valueOf(important));
		xml.addProperty("isReadOnly", Boolean.valueOf(readOnly));
		if(!TextUtils.isEmpty(label))
			xml.addProperty("label", label);
		
		if(getItems()!=null && items.size() > 0){
			kXMLElement itemsElement = new kXMLElement();
			itemsElement.setTagName("items");
			for (Item item : getItems()) {
				itemsElement.addChild(item.itemToXML());
			}
			xml.addChild(itemsElement);
		}
		return xml;
	}
	
	/**
	 * Returns the first item with a non-empty value equal to the argument. A null or empty
	 * argument never matches.
	 */
	public Item getItemByValue(String value) {
		if(getItems() != null)
		for (Item item : getItems()) {
			if(!TextUtils.isEmpty(item.getiValue()) && item.getiValue().equals(value)){
				return item;
			}
		}
		return null;
	}

    public Item getItemByKey(String key) {
        if(getItems() != null)
        for (Item item : getItems()) {
            if(!TextUtils.isEmpty(item.getiKey()) && item.getiKey().equals(key)){
                return item;
            }
        }
        return null;
    }

    /**
     * Compares the item's UUID in string form, so the argument must use the same textual format as
     * UUID.toString().
     */
    public Item getItemById(String id) {
        if(getItems() != null) {
            for (Item item : getItems()) {
                if (item.getId() != null && item.getId().toString().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

	/**
	 * Returns the first item flagged as default, in list order.
	 */
	public Item getDefaultItem() {
		List<Item> items = getItems();
		if(items != null){
			for (Item item : items) {
				if(item.isDefault()){
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Attribute names matched by isHiddenKey; the match is exact and case-sensitive.
	 */
	public static final List<String> excludeKeys = Arrays.asList(
			"ACCURACY",
			"ANTENNAHEIGHT",
			"RECORDINGMODE",
			"POINTINDEXREF",
			"REFOBJECTS",
			"depth_m",
			"depth_cm",
			"depth_mm",
			"depth_inch",
			"signalstrength",
			"device",
			"frequency_Hz",
			"current_mA",
			"current_a",
			"gain_dB",
			"format",
			"antenna",
			"direction"
			);

	public boolean isHiddenKey(){
		return excludeKeys.contains(name);
	}

	public UUID getUuid() {
		return uuid;
	}

	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * An empty or unparsable bound returns 0: "5" gives 5, while "2.5" throws, the exception is
	 * logged, and 0 is returned. A result of 0 therefore does not show whether a bound was set.
	 */
	public int getIntMinValue() {
		if (!TextUtils.isEmpty(minValue)) {
			try {
				return Integer.valueOf(minValue);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	public int getIntMaxValue() {
		if (!TextUtils.isEmpty(maxValue)) {
			try {
				return Integer.valueOf(maxValue);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Same fallback as the integer bounds: "2.5" gives 2.5, and an empty or unparsable string
	 * gives 0.
	 */
	public double getDoubleMinValue() {
		if (!TextUtils.isEmpty(minValue)) {
			try {
				return Double.valueOf(minValue);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	public double getDoubleMaxValue() {
		if (!TextUtils.isEmpty(maxValue)) {
			try {
				return Double.valueOf(maxValue);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	/**
	 * An explicit defaultValue wins whenever it is non-null. Otherwise the default item supplies
	 * its key, or its value when the key is empty; for example, key "" and value "Red" give "Red".
	 */
	public String getDefaultValue() {
		if(defaultValue == null){
			if(items != null){
				Item defaultItem = getDefaultItem();
				if(defaultItem != null){
					return TextUtils.isEmpty(defaultItem.getiKey()) ? defaultItem.getiValue() : defaultItem.getiKey();
				}
			}
		}
		return defaultValue;
	}

	public String getLayoutGroup() {
		return layoutGroup;
	}

	public void setLayoutGroup(String layoutGroup) {
		this.layoutGroup = layoutGroup;
	}

    /**
     * A null layoutGroup selects descriptors with no layout group. Otherwise only descriptors
     * whose layout group equals layoutGroup.getName() exactly are kept, in their original order.
     */
    public static List<ObjectAttributeDesc> getAttributeDescByLayoutGroup(LayoutGroup layoutGroup, List<ObjectAttributeDesc> descs){
        List<ObjectAttributeDesc> retList = new ArrayList<>();
        for(ObjectAttributeDesc desc : descs){
            if((layoutGroup == null && TextUtils.isEmpty(desc.getLayoutGroup())) //attrDesc ohne layoutGroup oder layoutGroup existiert nicht
                    || (layoutGroup != null && !TextUtils.isEmpty(desc.getLayoutGroup()) && desc.getLayoutGroup().equals(layoutGroup.getName()))   ){
                retList.add(desc);
            }
        }
        return retList;
    }

}
