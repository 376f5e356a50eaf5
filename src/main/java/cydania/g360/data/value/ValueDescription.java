/*
 * Describes one form input field: its value type, input-mode flags, bounds, defaults, list items,
 * nested sub-fields and extra configuration. A description is built in one of two ways. The first
 * is from a server XML element, whose embedded valueConstraints string is parsed into a second XML
 * tree that later lookups query. The second is from an object attribute description, whose numeric
 * type codes are mapped onto the type constants here. STRUCT descriptions hold child descriptions
 * built recursively by the same path. The accessors then answer form questions such as labels,
 * visibility rules, duration limits and vehicle references, and build a matching Value from an
 * attribute.
 */
package cydania.g360.data.value;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.extensions.ExtDependency;
import cydania.g360.data.value.extensions.ShowConstraint;
import cydania.g360.data.value.extensions.ValueExtension;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

public class ValueDescription extends AbstractMomentEntity<UUID> {

  private int model_version;
  /**
   * One of the type constants declared below. An int field starts at 0, so a description that
   * never gets a type counts as INTEGER.
   */
  private int type;
  /**
   * Resource kind for VEHICLE and the resource types. It is only set by setType(String) and
   * setResourceType, and otherwise stays 0.
   */
  private int resType;
  /**
   * Raw bit field from the XML inputMode element. It is tested against the ONENTRY, ONEXIT,
   * MANDATORY, READONLY and MULTIPLE masks.
   */
  private int inputMode;
  private boolean mandatory;
  private int priority;
  private String description;
  private String unitLabel;
  private String label;
  private String vdDefault;
  private String varKey;

  private boolean isSubValue;

  private boolean multipleEntries;

   /**
    * Lower and upper bounds used instead of len1/len2 when the type is DECIMAL. The constructor
    * fills either the double pair or the int pair, never both.
    */
   private double len1Double;
   private double len2Double;

  /**
   * Integer bounds for non-DECIMAL types. For INTEGER and PLUSMINUS built from an attribute
   * description they hold the min and max values. len2 also drives getLoadModeFromDescription.
   */
  private int len1;
  private int len2;

  private int decimalPlaces;

  /**
   * setInputmode resets this to true, so descriptions parsed from XML always start with override
   * enabled whatever the inputMode bits say.
   */
  private boolean override = true;

  private boolean hiddenOnClient;

  private UUID valueGroupId;

  private boolean valueComment;
  private boolean valueFotoComment;
  private boolean defaultView;
  private boolean important;

  private boolean readOnly;

  /* Anzeige in Bearbeitungs View sichtbar oder nicht */
  private boolean editVisible = true;

  /**
   * Describes where list entries come from when the field is external, CHECKLIST or ACTIVITY. It
   * stays null when none of these apply.
   */
  private ExternalData external;

  private boolean isExternal;

  private List<ValueExtension> valueExtensions;

  private static final String XML_VEHICLEMILAGE = "VEHICLEMILAGE";
  private static final String XML_VEHICLEDRIVINGHOURS = "VEHICLEDRIVINGHOURS";
  private static final String XML_LASTREF = "LASTENTRY";

  /**
   * List entries for list-like fields. The constructor sorts them; descriptions made from
   * attribute descriptions take the desc's list as given.
   */
  private List<Item> items;

  /**
   * Child descriptions of a STRUCT field. It stays null for other types unless setStructVD is
   * called.
   */
  private List<ValueDescription> structVD;

  /**
   * Second XML tree parsed from the valueConstraints string. Every getXMLNode-based query returns
   * null or false while it is null.
   */
  private kXMLElement xmlConfig;

  /**
   * Properties of the label node, keyed by language code. getLabel() picks the entry for the
   * device language, for example "en", before falling back to label.
   */
  private Hashtable<String, String> lang;

  public static final int INTEGER = 0;
  /**
   * Besides being a type code, MULTIPLE (0x01) is also used by setInputmode as the bit mask for
   * multiple entries.
   */
  public static final int MULTIPLE = 1;
  public static final int STRING = 2;
  public static final int TEXTAREA = 3;
  public static final int BOOLEAN = 4;
  public static final int LIST = 5;
  public static final int COMBOBOX = 6;
  public static final int DURATION = 7;
  public static final int DATETIME = 8;
  public static final int DECIMAL = 9;
  public static final int PHOTO = 10;
  public static final int SIGN = 11;
  public static final int AUDIO = 12;
  public static final int STRUCT = 13;
  public static final int LOCATION = 14;
  public static final int BARCODE = 15;
  public static final int NFC = 16;
  public static final int NFCWRITE = 17;
  public static final int CHECKLIST = 18;
  public static final int PLACE = 19;
  public static final int VEHICLE = 20;
  public static final int DOCUMENT = 21;
  public static final int PROJECT = 22;
  public static final int EMPLOYEE = 23;
  public static final int ACTIVITY = 24;
  public static final int EMAIL = 25;
  public static final int SLIDER = 26;
  public static final int PLUSMINUS = 27;
  public static final int GASMEASUREMENT = 28;
  public static final int PHONE = 29;
  public static final int IBAN = 30;
  public static final int ADDRESS_MANUAL = 31;
  public static final int URL = 32;
  public static final int RESOURCE = 33;
  public static final int TIME = 34;

  public static final int SLIDER_MAX_ELEMENTS = 5;

  /* for compare to inputMode Wert */
  public static final int ONENTRY = 0x04;
  /**
   * Bit masks for inputMode. For example, inputMode 100 is 0x40 + 0x20 + 0x04, which gives
   * read-only, mandatory and on-entry, but not multiple.
   */
  public static final int ONEXIT = 0x08;
  public static final int MANDATORY = 0x20;
  public static final int READONLY = 0x40;
  public static final int INSTATE = 0x10;
  public static final int OVERRIDE = 0x02;

  public static final int EXTRA_EMAIL = 1;
  public static final int EXTRA_PHONE = 2;
  
  public static final int FILTER_TASKS_OPEN = 0x01;
  public static final int FILTER_TASKS_RUNNING = 0x02;
  public static final int FILTER_TASKS_CANCELED = 0x03;
  public static final int FILTER_TASKS_CLOSED = 0x04;
  
  public static final String CONST_CLIENTLIST = "clientList";
  public static final String CONST_PICINFO = "infotext";

  public ValueDescription() {
    super(UUID.class);
  }

  public ValueDescription(kXMLElement elem) {
    super(UUID.class);

    // ObjectId, label, type, isSubValue, priority, description, inputMode, len1, len2,
    // clientHidden and externalData are read with no presence check. The optional elements below
    // are read only after get_kXMLNode confirms that they exist.
    setId(UUID.fromString(elem.getProperty("ObjectId")));

    this.label = elem.get_childContent("label");
    this.lang = elem.get_kXMLNode("label").getAllProperties();
    
    setType(elem.get_childContent("type"));
    this.isSubValue = elem.get_childContent("isSubValue").equals("true");

    this.priority = Integer.valueOf(elem.get_childContent("priority"));

    this.description = elem.get_childContent("description");
    this.vdDefault = elem.get_childContent("default");
    this.unitLabel = elem.get_childContent("unitLabel");

    if (elem.get_kXMLNode("varKey") != null) {
      varKey = elem.get_childContent("varKey");
    }

    setInputmode(elem.get_childContent("inputMode"));

    // The len elements are parsed according to the type, so setType must already have run. For
    // example, DECIMAL with len1 "0.5" fills len1Double, while INTEGER needs whole-number text
    // such as "10".
    if (getType() == DECIMAL) {
      len1Double = Double.parseDouble(elem.get_childContent("len1"));
      len2Double = Double.parseDouble(elem.get_childContent("len2"));
    } else {
      len1 = Integer.valueOf(elem.get_childContent("len1"));
      len2 = Integer.valueOf(elem.get_childContent("len2"));
    }

    String valConstraint = elem.get_childContent("valueConstraints");

    hiddenOnClient = elem.get_childContent("clientHidden").equals("true");

    if (elem.get_kXMLNode("valueGroupId") != null) {
      String valGroupId = elem.get_childContent("valueGroupId");
      // An empty valueGroupId element leaves the id null rather than passing an empty string to
      // UUID.fromString.
      valueGroupId = TextUtils.isEmpty(valGroupId) ? null : UUID.fromString(valGroupId);
    }

    if (elem.get_kXMLNode("valueComment") != null) {
      valueComment = elem.get_childContent("valueComment").equals("true");
    }

    if (elem.get_kXMLNode("valueFotoComment") != null) {
      valueFotoComment = elem.get_childContent("valueFotoComment").equals("true");
    }

    if (elem.get_kXMLNode("defaultView") != null) {
      defaultView = elem.get_childContent("defaultView").equalsIgnoreCase("true");
    }

    if (elem.get_kXMLNode("important") != null) {
      important = elem.get_childContent("important").equalsIgnoreCase("true");
    }

    if (valConstraint != null) {
      xmlConfig = new kXMLElement();
      // xmlConfig is assigned before the decimalplaces lookup below, because getXMLNode reads from
      // it.
      xmlConfig.parseString(valConstraint);

      if (getType() == DECIMAL) {
        if (getXMLNode("decimalplaces") != null) {
          decimalPlaces = Integer.valueOf(getXMLNode("decimalplaces").getContents());
        }
      }

      if (xmlConfig.countChildren() > 0) {
        if (xmlConfig.get_kXMLNode("valueExtensions") != null) {
          valueExtensions = new ArrayList<ValueExtension>();
          Enumeration<kXMLElement> extEnum =
              xmlConfig.get_kXMLNode("valueExtensions").enumerateChildren();

          while (extEnum.hasMoreElements()) {
            kXMLElement ext = extEnum.nextElement();
            // Standard: true
            boolean showInMainView = ext.getProperty("showInMainView") == null || ext.getProperty("showInMainView").equals("True");

            // signname and showInSignature default to false when the attribute is missing, and
            // likewise need the exact text "True".
            boolean isSignatureName = ext.getProperty("signname") != null ? ext.getProperty("signname").equals("True") : false;
            
            boolean isSignName = ext.getProperty("showInSignature") != null ? ext.getProperty("showInSignature").equals("True") : false;
            
            ValueExtension valExt = new ValueExtension(ext.getProperty("type"), showInMainView, isSignatureName, isSignName);
            // compare value
            if (ext.get_kXMLNode("val") != null) {
              valExt.setCompareValue(ext.get_childContent("val"));
            }
            if (ext.get_kXMLNode("op") != null) {
              valExt.setOpCode(ext.get_childContent("op"));
            }

            Vector<kXMLElement> deps = ext.get_AllkXMLNodes("dep");

            if (deps != null && deps.size() > 0) {

              ArrayList<ExtDependency> dependencies = new ArrayList<ExtDependency>();

              for (int i = 0; i < deps.size(); i++) {
                kXMLElement dep = deps.elementAt(i);
                ExtDependency extDep = new ExtDependency(dep.getProperty("type"), dep.getContents());

                if (dep.getProperty("warningString") != null) {
                  extDep.setWarningString(dep.getProperty("warningString"));
                }

                if (dep.getProperty("structVals") != null) {
                  // structVals is a semicolon list. For example, "a;b" becomes the array
                  // {"a","b"}.
                  extDep.setStructVals(dep.getProperty("structVals").split(";"));
                }

                dependencies.add(extDep);
              }
              valExt.setDependencies(dependencies);
            }

            kXMLElement showConstraint = ext.get_kXMLNode("showConstraint");
            if (showConstraint != null) {
              // A showConstraint node must contain a dep child, whose type and contents form the
              // dependency checked with the constraint's op and val.
              kXMLElement dep = showConstraint.get_kXMLNode("dep");
              ExtDependency extDep = new ExtDependency(dep.getProperty("type"), dep.getContents());
              ShowConstraint show =
                  new ShowConstraint(extDep, showConstraint.get_childContent("op"),
                      showConstraint.get_childContent("val"));
              valExt.setShowConstraint(show);
            }
            valueExtensions.add(valExt);
          }
        }
      }
    }

    isExternal = elem.get_childContent("externalData").equals("true");

    if (isExternal || type == CHECKLIST || type == ACTIVITY) {
      // externalMode is read for every external, CHECKLIST or ACTIVITY field. Modes 5 and 6 build
      // their ExternalData from a mode number alone; mode 1 binds the DynamicValue table; any
      // other mode keeps only the filter.
      int externalMode = Integer.valueOf(elem.get_childContent("externalMode"));
      if (externalMode == 5) {
        this.external = new ExternalData(5);
        // externalResource must hold at least three semicolon-separated parts. For example,
        // "R;1;0" gives ressource "R", write allowed and delete not allowed.
        String[] split = elem.get_childContent("externalResource").split(";");
        external.ressource = split[0];
        external.cl_write = split[1].equals("1");
        external.cl_delete = split[2].equals("1");

      } else if (externalMode == 6) {
        this.external = new ExternalData(6);

      } else {
        if (externalMode == 1) {

          this.external = new ExternalData(elem.get_childContent("externalResource"),
          /* Data table */
          "DynamicValue",
          /* Mode */
          externalMode,
          /* Key */
          "key",
          /* Text */
          "value",
          /* Description */
          "description",
          /* Filter condition */
          elem.get_childContent("externalFilter"));

        } else {

          this.external = new ExternalData(externalMode,
          /* Filter condition */
          elem.get_childContent("externalFilter"));

          if (externalMode == 2) {
            // Only mode 2 parses externalResource into the ExternalData. Other modes outside 1, 5
            // and 6 carry just the filter.
            this.external.parseExternalString(elem.get_childContent("externalResource"));
          }
        }
      }
    }

    // cache items?
    if (elem.get_kXMLNode("Items") != null && elem.get_kXMLNode("Items").countChildren() > 0) {
      Enumeration<kXMLElement> iEnum = elem.get_kXMLNode("Items").enumerateChildren();

      items = new ArrayList<Item>();

      while (iEnum.hasMoreElements()) {
        Item item = parseItem(iEnum.nextElement());
        if (item != null) {
          items.add(item);
        }
      }

      // sort list:
      if (!EntityHelper.listIsNullOrEmpty(items)) {
        try {
          // Items must be Comparable for this sort. A failure is only printed, and construction
          // continues with the list as it stands.
          Collections.sort(items);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (getType() == ValueDescription.STRUCT) {
      structVD = new ArrayList<ValueDescription>();

      // A STRUCT element must contain a ValueDescriptions node. Each child is parsed by this same
      // constructor, so structs can nest to any depth.
      Enumeration<kXMLElement> iEnum =
          elem.get_kXMLNode("ValueDescriptions").enumerateChildren();

      while (iEnum.hasMoreElements()) {
        kXMLElement node = iEnum.nextElement();

        ValueDescription vd = new ValueDescription(node);
        structVD.add(vd);
      }
    }
  }

  public boolean isHiddenOnClient() {
    return hiddenOnClient;
  }

  public void setHiddenOnClient(boolean hiddenOnClient) {
    this.hiddenOnClient = hiddenOnClient;
  }

  /**
   * Builds an Item from its ObjectId, value, key and default children, which are read without
   * checks. The priority, color, icon and isStop children are optional.
   */
  public static Item parseItem(kXMLElement iXML) {
    Item item = new Item(UUID.fromString(iXML.getProperty("ObjectId")),
        iXML.get_childContent("value"), iXML.get_childContent("key"), iXML
            .get_childContent("default").equals("true"), "");

    if (iXML.get_kXMLNode("priority") != null) {
      item.setPriority(Integer.valueOf(iXML.get_childContent("priority")));
    }

    if (iXML.get_kXMLNode("color") != null) {
      item.setColor(iXML.get_childContent("color"));
    }

    try {
      if (iXML.get_kXMLNode("icon") != null) {
        String sIcon = iXML.get_childContent("icon");
        if (sIcon != null) {
          // The icon is Base64 text decoded into a Bitmap. A decoding error is caught and printed,
          // and the item is still returned without an icon.
          byte[] data = Base64Coder.decode(sIcon);
          Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
          item.setIcon(bitmap);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (iXML.get_kXMLNode("isStop") != null) {
      item.setIsStop(iXML.get_childContent("isStop").equals("true"));
    }

    return item;
  }

  /**
   * Maps an attribute description onto a new description. Fields not set here keep their Java
   * defaults, so an unmapped type code leaves the type at 0, which is INTEGER.
   */
  public static ValueDescription fromObjectAttributeDesc(ObjectAttributeDesc desc) {

    ValueDescription vDescription = new ValueDescription();

    vDescription.setId(desc.getUuid());
    // An empty label falls back to the attribute name, which is also used as the varKey.
    vDescription.setLabel(TextUtils.isEmpty(desc.getLabel()) ? desc.getName() : desc.getLabel());
    vDescription.setVarKey(desc.getName());
    vDescription.setImportant(desc.isImportant());
    vDescription.setMandatory(desc.isMandatory());
    vDescription.setReadOnly(desc.isReadOnly());
    vDescription.setDefaultView(desc.isShowInMain());
    vDescription.setUnitLabel(desc.getUnitLabel());

    if (!TextUtils.isEmpty(desc.getDefaultValue())) {
      vDescription.vdDefault = desc.getDefaultValue();
    }

    // A group becomes a STRUCT and returns early. Each group attribute is converted recursively,
    // and structVD is left null when the group has none.
    if (desc.isGroup()) {
      vDescription.setType(ValueDescription.STRUCT);
      vDescription.setMultiple(desc.isMultiple());

      if (!EntityHelper.listIsNullOrEmpty(desc.getGroupAttributes())) {
        List<ValueDescription> subStructValueDescriptions = new ArrayList<>();

        for (ObjectAttributeDesc structDesc : desc.getGroupAttributes()) {
          subStructValueDescriptions.add(ValueDescription.fromObjectAttributeDesc(structDesc));
        }

        if(!EntityHelper.listIsNullOrEmpty(subStructValueDescriptions)){
          vDescription.setStructVD(subStructValueDescriptions);
        }
      }

      return vDescription;
    } else {

      // The numeric codes on the left are attribute description types; several of them map onto
      // the same constant, such as STRING or DATETIME.
      if (desc.getType() == 1) {
        vDescription.setType(ValueDescription.STRING);
      } else if (desc.getType() == 8) {
        vDescription.setType(ValueDescription.TEXTAREA);
        // For TEXTAREA the int minimum becomes len2. A minimum of 0 leaves len2 at 0.
        if (desc.getType() == 8
            && desc.getIntMinValue() != 0) {
          vDescription.setLen2(desc.getIntMinValue());
        }
      } else if (desc.getType() == 4) {
        vDescription.setType(ValueDescription.BOOLEAN);

      } else if (desc.getType() == 14) {
        vDescription.setType(ValueDescription.URL);

      } else if (desc.getType() == 9) {
        vDescription.setType(ValueDescription.LOCATION);

      } else if (desc.getType() == 7
          || desc.getType() == 5) {
        vDescription.setType(ValueDescription.DATETIME);

      } else if (desc.getType() == 3) {
        vDescription.setType(ValueDescription.DECIMAL);

        vDescription.len1Double = desc.getDoubleMinValue();
        vDescription.len2Double = desc.getDoubleMaxValue();
        vDescription.decimalPlaces = desc.getDecimalPlaces();

      } else if (desc.getType() == 10) {
        vDescription.setType(ValueDescription.EMAIL);

      } else if (desc.getType() == 12) {
        vDescription.setType(ValueDescription.STRING);
      } else if (desc.getType() == 2) {
        vDescription.setType(ValueDescription.INTEGER);

        vDescription.len1 = desc.getIntMinValue();
        vDescription.len2 = desc.getIntMaxValue();

      } else if (desc.getType() == 11) {
        vDescription.setType(ValueDescription.STRING);
      } else if (desc.getType() == 16) {
        vDescription.setType(ValueDescription.PHOTO);
      } else if (desc.getType() == 17) {
        vDescription.setType(ValueDescription.PLUSMINUS);
        vDescription.len1 = desc.getIntMinValue();
        vDescription.len2 = desc.getIntMaxValue();
      } else if (desc.getType() == 13) {
        vDescription.setType(ValueDescription.LIST);
      } else if (desc.getType() == 15) {
        vDescription.setType(ValueDescription.LIST);

        // A resType other than -1 makes the list external in mode 5, with the filter set to the
        // resType as text; for example, 9 becomes "9". Otherwise the desc's own items are used.
        if (desc.getResType() != -1) {
          vDescription.isExternal = true;
          vDescription.external = new ExternalData(5);
          vDescription.external.filter = String.valueOf(desc.getResType());
        } else {
          vDescription.setItems(desc.getItems());
        }
      } else if (desc.getType() == 18) {
        vDescription.setType(ValueDescription.SLIDER);
        vDescription.setItems(desc.getItems());
      } else if (desc.getType() == 19) {
        vDescription.setType(ValueDescription.DATETIME);
      } else if (desc.getType() == 6) {
        vDescription.setType(ValueDescription.TIME);
      } else if (desc.getType() == 22) {
        vDescription.setType(ValueDescription.PROJECT);
      }

    }

    return vDescription;
  }

  private static String replaceLetters(String insert) {

    StringBuilder builder = new StringBuilder();
    for (char ch : insert.toCharArray()) {
      if (ch >= '0' && ch <= '9') {
        builder.append(ch);
      } else {
        builder.append(String.valueOf(10 + (ch - 65)));
      }
    }
    return builder.toString();
  }

  public void setStructVD(List<ValueDescription> structVD) {
    this.structVD = structVD;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Anzeigeparameter für Bearbeitungs und Anzeigemode
   */
  private void setInputmode(String test) {

    // Parses the decimal mode string and derives the flags from its bits. For example, "33" (0x21)
    // sets mandatory and multiple but not read-only.
    inputMode = Integer.parseInt(test);

    mandatory = /* 0x20 */(inputMode & 0x20) == 0x20;
    multipleEntries = (inputMode & MULTIPLE) == MULTIPLE;
    override = true;

    readOnly = (inputMode & 0x40) == 0x40;
  }

  public boolean isMultiple() {
    return multipleEntries;
  }

  public void setMultiple(boolean multipleEntries) {
    this.multipleEntries = multipleEntries;
  }

  public int getModel_version() {
    return model_version;
  }

  /**
   * Without a language table, as for descriptions built from attribute descriptions, this is just
   * the stored label.
   */
  public String getLabel() {
    if(lang != null) {
      String lng = Locale.getDefault().getLanguage();
      if (lang.get(lng) != null) {
        return lang.get(lng);
      }
    }
    return label;
  }
  
  
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Skips the lookup when the device language is "de", when the label is empty, or when there is
   * no context. The label text itself is the lookup key in the form context, and getLabel() is the
   * fallback when no translation is found.
   */
  public String getLabel(Context context) {
    String richtigeSprache = Locale.getDefault().getLanguage();
    if (label != null && !label.equals("") && !richtigeSprache.equals("de") && context != null) {

      // suche translatedText:
      String translatedText =
          ((MomentApp) context.getApplicationContext()).getTranslatedTextHandler()
              .getStringForLanguageAndContext(richtigeSprache, TextLookUpHandler.KEY_FORM, label);

      if (translatedText != null) {
        return translatedText;
      }
    }
    return getLabel();
  }


  public boolean isMandatory() {
    return mandatory;
  }

  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  public int getPriority() {
    return this.priority;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Translates the same way as getLabel(Context), but has no per-language table to fall back on;
   * it returns the stored description instead.
   */
  public String getDescription(Context context) {
    String richtigeSprache = Locale.getDefault().getLanguage();

    if (description != null && !description.equals("") && !richtigeSprache.equals("de")
        && context != null) {
      String translatedText =
          ((MomentApp) context.getApplicationContext()).getTranslatedTextHandler()
              .getStringForLanguageAndContext(richtigeSprache, TextLookUpHandler.KEY_FORM,
                  description);

      if (translatedText != null) {
        return translatedText;
      }
    }
    return getDescription();
  }


  /**
   * Returns true only when the FORM_TEXTINPUTDIRECT preference is on (it defaults to off) and the
   * type is STRING, DECIMAL, INTEGER or EMAIL.
   */
  public boolean hasEditText(Context context){
    boolean direktEingabe =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "FORM_TEXTINPUTDIRECT", false);
    
    if (direktEingabe) {
      if (type == ValueDescription.STRING || type == ValueDescription.DECIMAL
          || type == ValueDescription.INTEGER || type == EMAIL) {
        return true;
      }
    }
    
    return false;
  }
  
  public int getType() {
    return this.type;
  }

  /**
   * Maps the XML type name onto a constant, for example "DICTAPHONE" to AUDIO and "PROJECTTIME" to
   * ACTIVITY. Any unknown name becomes STRING. VEHICLE and the four resource names also set
   * resType.
   */
  private void setType(String name) {
    if (name.equals("BOOL")) {

      type = BOOLEAN;
    } else if (name.equals("STRING")) {

      type = STRING;
    } else if (name.equals("TEXTAREA")) {
      type = TEXTAREA;
    } else if (name.equals("DATETIME")) {

      type = DATETIME;
    } else if (name.equals("LIST")) {
      type = LIST;
    } else if (name.equals("COMBOBOX")) {
      type = COMBOBOX;
    } else if (name.equals("DECIMAL")) {
      type = DECIMAL;
    } else if (name.equals("INTEGER")) {
      type = INTEGER;
    } else if (name.equals("IBAN")) {
      type = IBAN;
    } else if (name.equals("DURATION")) {
      type = DURATION;
    } else if (name.equals("SIGN")) {
      type = SIGN;
    } else if (name.equals("LOCATION")) {
      type = LOCATION;
    } else if (name.equals("PHOTO")) {
      type = PHOTO;
    } else if (name.equals("DICTAPHONE")) {
      type = AUDIO;
    } else if (name.equals("STRUCT")) {
      type = STRUCT;
    } else if (name.equals("BARCODE")) {
      type = BARCODE;
    } else if (name.equals("NFCREADER")) {
      type = NFC;
    } else if (name.equals("NFCWRITER")) {
      type = NFCWRITE;
    } else if (name.equals("CHECKLIST")) {
      type = CHECKLIST;
    } else if (name.equals("PLACE")) {
      type = PLACE;
    } else if (name.equals("VEHICLE")) {
      type = VEHICLE;
      resType = 2;
    } else if (name.equals("DOCUMENT")) {
      type = DOCUMENT;
    } else if (name.equals("PROJECT")) {
      type = PROJECT;
    } else if (name.equals("EMPLOYEE")) {
      type = EMPLOYEE;
    } else if (name.equals("PROJECTTIME")) {
      type = ACTIVITY;
    } else if (name.equals("EMAIL")) {
      type = EMAIL;
    } else if (name.equals("PHONE")) {
      type = PHONE;
    } else if (name.equals("SLIDER")) {
      type = SLIDER;
    } else if (name.equals("PLUSMINUSPICKER")) {
      type = PLUSMINUS;
    } else if (name.equals("ADDRESSMANUAL")) {
      type = ADDRESS_MANUAL;
    } else if (name.equals("GASMEASUREMENT")) {
      type = GASMEASUREMENT;
    } else if (name.equals("URL")) {
      type = URL;
    } else if (name.equals("CUSTOMER") || name.equals("LOCATABLERESOURCE") || name.equals("SUPPLIER") || name.equals("SUPERSTRUCTURE")) {
      type = RESOURCE;
      setResourceType(name);
    } else {
      type = STRING;
    }
  }
  
  /**
   * Any name not listed here gives resType 0. For example, "CUSTOMER" gives 9.
   */
  private void setResourceType(String type) {
    switch (type) {
      case "LOCATABLERESOURCE": resType = 12; break;
      case "CUSTOMER": resType = 9; break;
      case "SUPPLIER": resType = 13; break;
      case "SUPERSTRUCTURE": resType = 14; break;
      default: resType = 0; break;
    }
  }

  public boolean isEditVisible() {
    return editVisible;
  }

  public void setEditVisible(boolean editVisible) {
    this.editVisible = editVisible;
  }

  public boolean isOnEntry() {
    return ((inputMode & ONENTRY) == ONENTRY);
  }

  /**
   * True whenever neither the ONENTRY nor the ONEXIT bit is set. The INSTATE bit 0x10 is not
   * consulted.
   */
  public boolean isInState() {
    return !isOnEntry() && !isOnExit();
  }

  public boolean isOnExit() {
    return ((inputMode & ONEXIT) == ONEXIT);
  }

  public boolean IsSubValue() {
    return isSubValue;
  }

  public ExternalData getExternalData() {
    return external;
  }

  public boolean isOverride() {
    return override;
  }

  public void setOverride(boolean override) {
    this.override = override;
  }

  public boolean isExternal() {
    return isExternal;
  }

  public String getVarKey() {
    return varKey;
  }

  public void setVarKey(String varKey) {
    this.varKey = varKey;
  }

  public int getLen1() {
    return len1;
  }

  public void setLen1(int len1) {
    this.len1 = len1;
  }

  public int getLen2() {
    return len2;
  }

  public void setLen2(int len2) {
    this.len2 = len2;
  }

  public boolean hasValueFotoComment() {
    return valueFotoComment;
  }

  public boolean hasValueComment() {
    return valueComment;
  }

  public List<ValueDescription> getStructVDs() {
    return structVD;
  }

  /**
   * Linear search by id that returns null when no child matches. It needs structVD to be set,
   * which means a STRUCT description.
   */
  public ValueDescription getStructVDById(UUID id) {
    for (ValueDescription vd : structVD) {
      if (vd.getId().equals(id)) {
        return vd;
      }
    }

    return null;
  }

  public List<Item> getItems() {
    return items;
  }

  public void setItems(List<Item> items) {
    this.items = items;
  }

  public String getXMLStyle() {
    if (xmlConfig != null && xmlConfig.get_kXMLNode("style") != null) {
      return xmlConfig.get_childContent("style");
    }
    return null;
  }

  /**
   * Looks up a direct child of the valueConstraints tree by name, and returns null when no such
   * tree was parsed.
   */
  public kXMLElement getXMLNode(String name) {
    if (xmlConfig != null) {
      return xmlConfig.get_kXMLNode(name);
    }
    return null;
  }

  /**
   * True only when the LASTENTRY node exists and its contents equal "true" ignoring case.
   */
  public boolean hasLastEntryReference() {
    if (xmlConfig == null) {
      return false;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_LASTREF);

    if (ref != null && ref.getContents().toLowerCase().equals("true")) {
      return true;
    }

    return false;
  }

  public boolean hasVehicleMilageReference() {
    if (xmlConfig == null) {
      return false;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEMILAGE);

    if (ref != null && ref.getContents().toLowerCase().equals("true")) {
      return true;
    }

    return false;
  }

  /**
   * Despite the name, this returns the COMP attribute of the VEHICLEMILAGE node, or null when
   * there is no such node or no such attribute.
   */
  public String hasVehicleMilageConstraintReference() {
    if (xmlConfig == null) {
      return null;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEMILAGE);

    if (ref != null) {
      return ref.getProperty("COMP");
    }

    return null;
  }

  /**
   * Returns the raw MAXDIFF text, which is left unparsed for the caller.
   */
  public String getVehicleMilageMaxDiff() {
    if (xmlConfig == null) {
      return null;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEMILAGE);

    if (ref != null) {
      return ref.getProperty("MAXDIFF");
    }

    return null;
  }

  public boolean hasVehicleDrivingHoursReference() {
    if (xmlConfig == null) {
      return false;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEDRIVINGHOURS);

    if (ref != null && ref.getContents().toLowerCase().equals("true")) {
      return true;
    }

    return false;
  }

  public String hasVehicleDrivingHoursConstraintReference() {
    if (xmlConfig == null) {
      return null;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEDRIVINGHOURS);

    if (ref != null) {
      return ref.getProperty("COMP");
    }

    return null;
  }

  public String getVehicleDrivingHoursMaxDiff() {
    if (xmlConfig == null) {
      return null;
    }

    kXMLElement ref = xmlConfig.get_kXMLNode(XML_VEHICLEDRIVINGHOURS);

    if (ref != null) {
      return ref.getProperty("MAXDIFF");
    }

    return null;
  }

  /**
   * Reads the duration node's max attribute. When it contains char1, the text after the first ':'
   * is parsed; for example, "h:8" with "h" gives 8. Otherwise the result is -1.
   */
  public int getMaxValueForDurationUnit(String char1) {
    kXMLElement node = getXMLNode("duration");
    if (node != null) {
      String string = node.getProperty("max");
      if (string != null && string.contains(char1)) {
        String stringNumber = string.substring(string.indexOf(':') + 1);
        int intNumber = Integer.parseInt(stringNumber);
        return intNumber;
      }
    }
    return -1;
  }

  public kXMLElement getBarcodeReaderXML() {
    return getXMLNode("BARCODE");

  }

  /**
   * Parsed the same way as getMaxValueForDurationUnit, but falls back to a step of 5 when the node
   * or the unit is absent.
   */
  public int getStepForDurationUnit(String char1) {
    kXMLElement node = getXMLNode("duration");
    if (node != null) {
      String string = node.getProperty("step");
      if (string != null && string.contains(char1)) {
        String stringNumber = string.substring(string.indexOf(':') + 1);
        int intNumber = Integer.parseInt(stringNumber);
        return intNumber;
      }
    }
    return 5;
  }

  public boolean isExternalDataReader() {
    return false;
  }

  public boolean isCheckListControl() {
    return getXMLNode("checklist") != null;
  }

  public kXMLElement getCheckListXML() {
    return getXMLNode("checklist");
  }

  public List<ValueExtension> getValueExtensions() {
    return valueExtensions;
  }

  /**
   * Iterates valueExtensions directly, so it relies on the constructor having built that list;
   * hasValueExtensions tells whether it exists.
   */
  public List<ValueExtension> getValueExtensionsForType(int type) {
    List<ValueExtension> myValExt = new ArrayList<ValueExtension>();

    for (ValueExtension e : valueExtensions) {

      if (e.getType() == type) {
        myValExt.add(e);
      }
    }
    return myValExt;
  }

  public boolean hasValueExtensions() {
    return this.valueExtensions != null && valueExtensions.size() > 0;
  }

  /**
   * True only when the gps node's contents are exactly "1".
   */
  public boolean isGPSValue() {
    kXMLElement xml = getXMLNode("gps");
    return xml != null && xml.getContents().equals("1");
  }

  public String getVdDefault() {
    return vdDefault;
  }

  public String getUnitLabel() {
    return unitLabel;
  }

  /**
   * The copy is shallow: external, xmlConfig, lang, items, structVD and valueExtensions are shared
   * with the original. resType, valueGroupId and the view flags are not copied and keep their
   * defaults.
   */
  @Override
  public ValueDescription clone() {
    ValueDescription vd = new ValueDescription();
    vd.setId(getId());
    vd.description = description;
    vd.editVisible = editVisible;
    vd.external = external;
    vd.isExternal = isExternal;
    vd.isSubValue = isSubValue;
    vd.label = label;
    vd.len1 = len1;
    vd.len2 = len2;
    vd.mandatory = mandatory;
    vd.model_version = model_version;
    vd.multipleEntries = multipleEntries;
    vd.override = override;
    vd.priority = priority;
    vd.type = type;
    vd.unitLabel = unitLabel;
    vd.varKey = varKey;
    vd.vdDefault = vdDefault;
    vd.xmlConfig = xmlConfig;
    vd.lang = lang;
    vd.readOnly = readOnly;
    vd.len1Double = len1Double;
    vd.len2Double = len2Double;
    vd.decimalPlaces = decimalPlaces;
    vd.items = items;
    vd.structVD = structVD;
    vd.valueExtensions = valueExtensions;
    
    return vd;
  }

  @Override
  public String toString() {
    return label + " - " + type;
  }

  /**
   * Picks an icon by type. Any type not listed, such as STRING, EMAIL or TEXTAREA, gets the pencil
   * icon.
   */
  public int getVDImage() {
    switch (type) {
      case ValueDescription.PLUSMINUS:
      case ValueDescription.DECIMAL:
      case ValueDescription.INTEGER:
      case ValueDescription.SLIDER:
        return R.drawable.ic_counter_blue_24dp;
      case ValueDescription.COMBOBOX:
      case ValueDescription.LIST:
        return R.drawable.ic_format_list_bulleted_blue_24dp;
      case ValueDescription.BOOLEAN:
        return R.drawable.ic_checkbox_marked_outline_blue_24dp;
      case ValueDescription.TIME:
      case ValueDescription.DURATION:
      case ValueDescription.DATETIME:
        return R.drawable.ic_clock_blue_24dp;
      case ValueDescription.PHOTO:
        return R.drawable.ic_image_blue_24dp;
      case ValueDescription.AUDIO:
        return R.drawable.ic_microphone_blue_24dp;
      case ValueDescription.STRUCT:
        return R.drawable.ic_checkbox_multiple_blank_blue_24dp;
      case ValueDescription.LOCATION:
      case ValueDescription.ADDRESS_MANUAL:
        return R.drawable.ic_map_marker_blue_24dp;
      case ValueDescription.BARCODE:
        return R.drawable.ic_barcode_scan_blue_24dp;
      case ValueDescription.NFC:
        return R.drawable.ic_tag_text_outline_blue_24dp;
      case ValueDescription.CHECKLIST:
        return R.drawable.ic_playlist_check_blue_24dp;
      case ValueDescription.PLACE:
        return R.drawable.ic_home_variant_blue_24dp;
      case ValueDescription.VEHICLE:
        return R.drawable.ic_car_blue_24dp;
      case ValueDescription.DOCUMENT:
        return R.drawable.ic_clipboard_text_blue_36dp;
      case ValueDescription.PROJECT:
        return R.drawable.ic_briefcase_check_blue_24dp;
      case ValueDescription.EMPLOYEE:
        return R.drawable.ic_account_box_blue_24dp;
      case ValueDescription.ACTIVITY:
        return R.drawable.ic_briefcase_check_blue_24dp;
      case ValueDescription.PHONE:
        return R.drawable.ic_phone_blue_24dp;
      case ValueDescription.RESOURCE:
        return R.drawable.ic_account_box_blue_24dp;
      
      default:
        return R.drawable.ic_pencil_blue_24dp;
    }
  }

  public UUID getValueGroupId() {
    return valueGroupId;
  }

  public void setValueGroupId(UUID valueGroupId) {
    this.valueGroupId = valueGroupId;
  }


  /**
   * Maps len2 to a load mode: 1→7, 2→8, 3→9, 4→10, and any other value, including 0, gives 3.
   */
  public int getLoadModeFromDescription() {
    switch (len2) {
      case 1:
        return 7;
      case 2:
        return 8;
      case 3:
        return 9;
      case 4:
        return 10;
      default:
        return 3;
    }
  }

  public boolean isDefaultView() {
    return defaultView;
  }

  public void setDefaultView(boolean defaultView) {
    this.defaultView = defaultView;
  }

  public boolean isImportant() {
    return important;
  }

  public void setImportant(boolean important) {
    this.important = important;
  }

  // im Fall von Liste
  public boolean isStopValue(String value) {
    // Uses the first item whose non-empty key equals value. It returns false when there are no
    // items or no match.
    if (items != null) {
      for (Item i : items) {
        if (!TextUtils.isEmpty(i.getiKey()) && i.getiKey().equals(value)) {
          return i.isStop();
        }
      }
    }
    return false;
  }

  /**
   * Collects field→value pairs from every viewCondition node. A repeated field keeps the last
   * value seen, and errors are printed while the pairs collected so far are still returned.
   */
  public HashMap<String, String> getVisibilityRules() {

    HashMap<String, String> rules = new HashMap<String, String>();

    if (xmlConfig != null) {
      try {
        Vector<kXMLElement> conditionXML = xmlConfig.get_AllkXMLNodes("viewCondition");

        if (conditionXML != null) {
          for (kXMLElement cond : conditionXML) {
            rules.put(cond.getProperty("field"), cond.getProperty("value"));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return rules;
  }

  public boolean isMainSignature() {
    return getType() == SIGN && this.getXMLNode("masterSignature") != null;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Requires a DATETIME field with a HIDEDAY node whose value attribute is either absent or
   * exactly "TRUE". isFullAge applies the same test to FULLAGE.
   */
  public boolean isHideDayControl() {
    return type == DATETIME && this.getXMLNode("HIDEDAY") != null
        && (this.getXMLNode("HIDEDAY").getProperty("value") == null
        || this.getXMLNode("HIDEDAY").getProperty("value").equals("TRUE"));
  }

  public boolean isFullAge() {
    return type == DATETIME && this.getXMLNode("FULLAGE") != null
        && (this.getXMLNode("FULLAGE").getProperty("value") == null
        || this.getXMLNode("FULLAGE").getProperty("value").equals("TRUE"));
  }

  /**
   * Only ONENTRY and ONEXIT can yield true. Passing any other mode, such as INSTATE, returns
   * false.
   */
  public boolean isInputMode(int mode) {
    return (mode == ValueDescription.ONENTRY && isOnEntry())
        || (mode == ValueDescription.ONEXIT && isOnExit());
  }

  public String getSignatureInfo() {
    String info = null;

    if (this.getXMLNode("signatureInfo") != null) {
      return this.getXMLNode("signatureInfo").getContents();
    }
    return info;
  }

  /**
   * Returns the first item whose key equals key exactly, or null when there are no items or no
   * match.
   */
  public Item getItemByKey(String key) {

    if (this.getItems() != null) {

      for (Item item : this.getItems()) {
        if (item.getiKey().equals(key)) {

          return item;
        }
      }
    }

    return null;
  }

  public boolean isVehicleProperty() {
    return !TextUtils.isEmpty(varKey) && (varKey.equals("INT_KM") || varKey.equals("OPERATING_HOURS"));
  }

  /**
   * Each Value gets a fresh random id and a timestamp from the Controller clock. For LIST the
   * attribute value is looked up as an item key and the item's id and display value are stored; an
   * unknown key returns null.
   */
  public Value createValueForDescriptionUsingObjectAttribute(ObjectAttribute attr, Context context) {

    if (getType() == ValueDescription.LIST) {
      Item item = getItemByKey(attr.getValue());
      return item != null ? new Value(UUID.randomUUID(), getId(), null, 0,
          item.getId().toString(), item.getiValue(), new Date(Controller.get().clock_getCurrentTimeMillis()), false) : null;
    } else if(getType() == ValueDescription.ADDRESS_MANUAL && !TextUtils.isEmpty(attr.getLink())) {
      // A manual address with a link stores the link as the value. Without a link it falls through
      // to the generic branch.
      return new Value(UUID.randomUUID(), getId(), null, 0,
          attr.getKey(), attr.getLink(), new Date(Controller.get().clock_getCurrentTimeMillis()), false);
    } else if (getType() == ValueDescription.BOOLEAN) {
      // The flag is normalised case-insensitively. "True" or "TRUE" becomes "true", and any other
      // text becomes "false".
      return new Value(UUID.randomUUID(), getId(), null, 0,
          attr.getKey(), attr.getValue().toUpperCase().equals("TRUE") ? "true" : "false", new Date(Controller.get().clock_getCurrentTimeMillis()), false);
    } else {
      return new Value(UUID.randomUUID(), getId(), null, 0, attr.getKey(),
          attr.getValue(getType(), context), new Date(Controller.get().clock_getCurrentTimeMillis()), false);
    }
  }

  /**
   * Returns a new list that is empty, never null, when there are no items or none is marked
   * default.
   */
  public List<Item> getDefaultItems() {
    List<Item> defaultItems = new ArrayList<>();

    if (!EntityHelper.listIsNullOrEmpty(items)) {
      for (Item item : items) {
        if (item.isDefault()) {
          defaultItems.add(item);
        }
      }
    }

    return defaultItems;
  }

  public double getLen1Double() {
    return len1Double;
  }

  public void setLen1Double(double len1Double) {
    this.len1Double = len1Double;
  }

  public double getLen2Double() {
    return len2Double;
  }

  public void setLen2Double(double len2Double) {
    this.len2Double = len2Double;
  }

  public int getDecimalPlaces() {
    return decimalPlaces;
  }

  public void setDecimalPlaces(int decimalPlaces) {
    this.decimalPlaces = decimalPlaces;
  }

  public int getResType() {
    return resType;
  }
  
  public void setUnitLabel(String unitLabel) {
    this.unitLabel = unitLabel;
  }

  public static boolean checkIban(String iban) {
    return true;
  }

}
