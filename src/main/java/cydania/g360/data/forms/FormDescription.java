/*
 * Describes one input form, built either from a form XML element or directly from a geo object
 * category or a project type. The XML constructor reads only header data: names and descriptions
 * with per-language variants, key, type, input mode, and the id lists for tasks, resource groups
 * and geo categories. Value groups and field descriptions are parsed later by initForm, which must
 * run before the field lookups because they iterate valueDescriptions. The factory methods fill
 * valueDescriptions directly and mark the form initialised. Input mode is a bit set read through
 * the INPUT_ flags.
 */
package cydania.g360.data.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueGroup;
import cydania.g360.interfaces.IHasName;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FormDescription extends AbstractMomentEntity<UUID> implements
        Comparable<FormDescription>, IHasName {

    // generalDescription types
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_TASK = 2;
    public static final int TYPE_VEHICLE = 3;
    public static final int TYPE_RESLINK = 4;
    public static final int TYPE_PLACE = 5;
    public static final int TYPE_FEATURE = 6;

    /**
     * Id of the catch-all group that initForm appends last; fields with no group id of their own
     * are assigned to it.
     */
    public static final UUID GROUP_DEFAULT_ID = EntityHelper.GUID_EMPTY;

    /**
     * Bit flags combined in inputMode; for example a value of 0x21 sets both 0x20 and 0x01, so
     * isMandatory and isMultiple both return true.
     */
    public static final int INPUT_MULTIPLE = 0x01;
    public static final int INPUT_OVERRIDE = 0x02;
    public static final int INPUT_ONENTRY = 0x04;
    public static final int INPUT_ONEXIT = 0x08;
    public static final int INPUT_INSTATE = 0x10;
    public static final int INPUT_MANDATORY = 0x20;

    // group definition
    private List<ValueGroup> groups;
    /**
     * Null until initForm or setValueDescriptions runs; most lookups below iterate it without a
     * null check.
     */
    private List<ValueDescription> valueDescriptions;
    /**
     * Set only by initForm when it meets a field of type 20, and checked by getVehicleVD before it
     * searches.
     */
    private boolean hasVehicle;

    private boolean active;
    private String name;
    private Hashtable<String, String> langName;
    private String description;
    private Hashtable<String, String> langDescription;
    private String key;
    private int type;
    private int inputMode;

    /**
     * Reported by isFormInit; stays false if initForm fails part way.
     */
    private boolean isInit;

    // form as xml
    private kXMLElement formXML;
    /**
     * Filled only for TYPE_TASK forms that carry a TaskDescriptions node, otherwise left null.
     */
    private List<UUID> taskRefs;
    /**
     * Resource group and geo category ids are kept as strings and parsed to UUID on each
     * comparison.
     */
    private List<String> resGroups;
    private List<String> geoCategories;

    public FormDescription(UUID id) {
        super(UUID.class);
        this.setId(id);
    }

    public FormDescription(kXMLElement form) {
        super(UUID.class);

        this.setId(UUIDHelper.StringToUUID(form.getProperty("ObjectId")));
        // wenn aktive property nicht gesetzt wird automatisch aktiv (bsp. alte
        // gormulare)
        this.active = form.getProperty("Active") == null
                || form.getProperty("Active").equals("true");
        this.name = form.get_childContent("name");
        // The attributes of the name element serve as translations keyed by language code, which
        // getName looks up.
        this.langName = form.get_kXMLNode("name").getAllProperties();
        this.key = form.get_childContent("key");
        this.description = form.get_childContent("description");
        this.langDescription = form.get_kXMLNode("description")
                .getAllProperties();
        // Without a type element the form is TYPE_DEFAULT; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException out of the constructor.
        if(form.get_kXMLNode("type") != null){
        	this.type = Integer.valueOf(form.get_childContent("type"));
        } else {
        	this.type = TYPE_DEFAULT;
        }
        
        // Without an inputMode element only the INPUT_INSTATE bit is set, so isInState is true and
        // the other flag checks are false.
        if(form.get_kXMLNode("inputMode") != null){
        	this.inputMode = Integer.valueOf(form.get_childContent("inputMode"));
        } else {
        	this.inputMode = INPUT_INSTATE;
        }
        this.formXML = form;

        // Each child's ObjectId is parsed with UUID.fromString, which throws
        // IllegalArgumentException on a malformed id.
        if (this.type == TYPE_TASK
                && this.formXML.get_kXMLNode("TaskDescriptions") != null) {
            this.taskRefs = new ArrayList<UUID>();
            Enumeration<kXMLElement> taskDescs = this.formXML
                    .get_kXMLNode("TaskDescriptions").enumerateChildren();
            while (taskDescs.hasMoreElements()) {
                String taskDescId = taskDescs.nextElement().getProperty(
                        "ObjectId");
                this.taskRefs.add(UUID.fromString(taskDescId));
            }
        }

        // Unlike task references, these ids are stored unparsed, so a malformed one only fails
        // later inside isInResGroup.
        if (this.formXML.get_kXMLNode("ResourceGroups") != null) {

            this.resGroups = new ArrayList<String>();
            Enumeration<kXMLElement> resGroups = this.formXML
                    .get_kXMLNode("ResourceGroups").enumerateChildren();
            while (resGroups.hasMoreElements()) {
                String resGroupId = resGroups.nextElement().getProperty(
                        "ObjectId");
                this.resGroups.add(resGroupId);
            }
        }
        
        // Same scheme as the resource groups; the stored strings are parsed in isInGeoCategory.
        if (this.formXML.get_kXMLNode("GeoObjectCategories") != null) {

            this.geoCategories = new ArrayList<String>();
            Enumeration<kXMLElement> categories = this.formXML
                    .get_kXMLNode("GeoObjectCategories").enumerateChildren();
            while (categories.hasMoreElements()) {
                String categoryId = categories.nextElement().getProperty(
                        "ObjectId");
                this.geoCategories.add(categoryId);
            }
        }
    }

    /**
     * erzeugt zur GeoObjectCategory ein dynamisches Formular Standard Texte
     * Sind aus String Ressourcen zu beziehen
     * Attribute kommen von der GeoObjectCategory
     * 
     * @param view
     * @param cat
     * @param context
     * @return
     */
    public static FormDescription createFormDescriptionFromObjectDescription(
            GeoObjectView view, GeoObjectCategory cat, Context context) {
        // The form takes the geo object's id, not the category's, so each geo object gets its own
        // form id.
        FormDescription form = new FormDescription(view.getObjectId());

        // default data
        form.setActive(true);
        // The category name is preferred; without a category the geo object's own name is used.
        form.setName(cat != null ? cat.getName() : view.getGeoObject()
                .getName());
        // No formXML exists here, so a later initForm call would only set isInit and keep the
        // fields set below.
        form.setIsInit(true); // default, attr vds werden direkt gefüllt

        List<ValueDescription> vds = new ArrayList<ValueDescription>();
        // add standard GeoObject Fields
        ValueDescription vd = new ValueDescription();
        vd.setType(2);
        vd.setLabel(ActMoment.getCustomString(context,
                R.string.GEOOBJECT_NAME));
        vd.setId(UUID.randomUUID());
        vd.setVarKey("GEOOBJECTNAME");
        vds.add(vd);

        vd = new ValueDescription();
        vd.setType(2);
        vd.setLabel(ActMoment.getCustomString(context,
                R.string.GEOOBJECT_DESCRIPTION));
        vd.setId(UUID.randomUUID());
        vd.setVarKey("GEOOBJECTDESCRIPTION");
        vds.add(vd);

        // add object vds, dabei beachten, ob wichtige attribute enthalten sind
        // wenn ja und Einstellung "Attributen-Inspektion" gesetzt ->
        // geoobjectname und geoobject beschreibung mit editVisible=false
        // setzen
        boolean hasImportantAttr = false;
        // Category attributes follow the standard fields in category order; a single important
        // attribute is enough to set the flag.
        if (cat != null && cat.getAttributeDescriptions() != null) {
            for (ObjectAttributeDesc choice : cat.getAttributeDescriptions()) {
                vd = ValueDescription.fromObjectAttributeDesc(choice);
                if (vd.isImportant()) {
                    hasImportantAttr = true;
                }
                vds.add(vd);
            }
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean taskEnabled = prefs.getBoolean("GEO_INSPECTION_TASK_ENABLED",
                false);
        // Both conditions must hold: with the inspection setting on and one important attribute,
        // the name and description fields are hidden from editing; with the setting off they stay
        // visible.
        boolean hideBasicObjectAttributes = taskEnabled && hasImportantAttr;
        if (hideBasicObjectAttributes) {
            // Matching is by var key, so any category attribute carrying one of these two keys is
            // hidden as well.
            for (ValueDescription vDesc : vds) {
                if (vDesc.getVarKey().equals("GEOOBJECTNAME")
                        || vDesc.getVarKey().equals("GEOOBJECTDESCRIPTION")) {
                    vDesc.setEditVisible(false);
                }
            }
        }

        form.setValueDescriptions(vds);
        return form;
    }

    public static FormDescription createFormDescriptionFromProject(
            Project project, ProjectType type) {
        // The project's id becomes the form id; there is no formXML, so only the fields added
        // below describe the form.
        FormDescription form = new FormDescription(project.getId());

        // default data
        form.setActive(true);
        form.setName(project.getName());
        form.setIsInit(true); // default, attr vds werden direkt gefüllt

        List<ValueDescription> vds = new ArrayList<ValueDescription>();

        // add project type vds
        if (type != null && type.hasGenericDescription()) {
            for (ObjectAttributeDesc choice : type
                    .getAttributeDescriptions()) {
                vds.add(ValueDescription.fromObjectAttributeDesc(choice));
            }
        }

        form.setValueDescriptions(vds);
        return form;
    }

    /**
     * prüft, ob das Formular bereits initialisiert ist
     * 
     * @return true: initialisiert, false: nicht
     */
    public boolean isFormInit() {
        return this.isInit;
    }

    /**
     * Parses the value groups and field descriptions out of formXML and attaches each field to its
     * group. The context must be an ActMoment: the cast below throws inside the try block, which
     * ends the method with isInit still false. Calling it again rebuilds both lists from the XML.
     */
    public void initForm(Context context) {
        if (this.formXML != null) {
            try {
                // Hier FormXML parsen und father/ValueGroups setzen
                if (this.formXML.get_kXMLNode("ValueGroups") != null
                        && this.formXML.get_kXMLNode("ValueGroups").countChildren() > 0) {
                    this.groups = new ArrayList<ValueGroup>();

                    Enumeration<kXMLElement> groupEnum = this.formXML
                            .get_kXMLNode("ValueGroups").enumerateChildren();
                    while (groupEnum.hasMoreElements()) {
                        ValueGroup group = new ValueGroup(
                                groupEnum.nextElement());
                        this.groups.add(group);
                    }

                    ValueGroup group = new ValueGroup(GROUP_DEFAULT_ID, 0,
                            ((ActMoment) context)
                                    .getCustomString(R.string.MODULE_GENERAL),
                            ((ActMoment) context)
                                    .getCustomString(R.string.no_group_values));
                    this.groups.add(group);
                }

                // Reset to an empty list even when the XML has no field elements, so the lookups
                // can iterate it afterwards.
                this.valueDescriptions = new ArrayList<ValueDescription>();
                if (this.formXML.get_kXMLNode("ValueDescriptions") != null
                        && this.formXML.get_kXMLNode("ValueDescriptions")
                        .countChildren() > 0) {

                    List<kXMLElement> child = this.formXML
                            .get_kXMLNode("ValueDescriptions").getChildren();
                    for (kXMLElement element : child) {
                        ValueDescription vd = new ValueDescription(element);

                        // A field naming a group goes into the first group with that id; if none
                        // matches it is attached to no group but is still kept in
                        // valueDescriptions.
                        if (vd.getValueGroupId() != null && this.groups != null) {
                            for (ValueGroup group : this.groups) {
                                if (group.getId().equals(vd.getValueGroupId())) {
                                    group.addVDToGroup(vd);
                                    break;
                                }
                            }
                        } else if (this.groups != null) {
                            for (ValueGroup group : this.groups) {
                                if (group.getId().equals(GROUP_DEFAULT_ID)) {
                                    vd.setValueGroupId(GROUP_DEFAULT_ID);
                                    group.addVDToGroup(vd);
                                    break;
                                }
                            }
                        }
                        // vehicle field
                        if (vd.getType() == 20) {
                            this.hasVehicle = true;
                        }
                        this.valueDescriptions.add(vd);
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
        // Also reached when formXML is null, so forms from the factory methods count as
        // initialised.
        this.isInit = true;
    }

    public int getType() {
        return this.type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        // Looks up the exact language code of the default locale; for example with language "en"
        // an en attribute on the name element wins, otherwise the plain name is returned.
        if (this.langName != null) {
            String searchLang = Locale.getDefault().getLanguage();
            if (this.langName.get(searchLang) != null) {
                return this.langName.get(searchLang);
            }
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For languages other than "de" the plain name is used as the lookup key in the app's
     * translation handler under KEY_FORM; without a translation, or with an empty name, it falls
     * back to getName, which still tries the per-language attributes.
     */
    public String getName(ActMoment context) {
        String searchLang = Locale.getDefault().getLanguage();

        if (this.name != null && !this.name.equals("")) {

            if (!searchLang.equals("de") && context != null) {
                String translation = ((MomentApp) context.getApplication())
                        .getTranslatedTextHandler().getStringForLanguageAndContext(
                                searchLang, TextLookUpHandler.KEY_FORM, this.name);
                if (translation != null) {
                    return translation;
                }
            }
        }
        return getName();
    }

    @Override
    public String getDescription() {
        if (this.langDescription != null) {
            String searchLang = Locale.getDefault().getLanguage();
            if (this.langDescription.get(searchLang) != null) {
                return this.langDescription.get(searchLang);
            }
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Same lookup order as getName(ActMoment), keyed by the plain description.
     */
    public String getDescription(ActMoment context) {
        String searchLang = Locale.getDefault().getLanguage();

        if (this.description != null && !this.description.equals("")) {
            if (!searchLang.equals("de") && context != null) {
                String translation = ((MomentApp) context.getApplication())
                        .getTranslatedTextHandler().getStringForLanguageAndContext(
                                searchLang, TextLookUpHandler.KEY_FORM, this.description);
                if (translation != null) {
                    return translation;
                }
            }
        }
        return getDescription();
    }
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only writes Active="false" into formXML; the active field stays unchanged until a form is
     * rebuilt from that XML. Needs formXML, so it does not apply to forms from the factory
     * methods.
     */
    public void setInactive() {
        this.formXML.addProperty("Active", "false");
    }

    public void setIsInit(boolean isInit) {
        this.isInit = isInit;
    }

    public List<ValueDescription> getValueDescriptions() {
        return valueDescriptions;
    }

    public void setValueDescriptions(List<ValueDescription> vds) {
        valueDescriptions = vds;
    }

    /**
     * Returns the first field with the given id, or null when none matches.
     */
    public ValueDescription getValueDescriptionById(UUID id) {
        for (ValueDescription vd : this.valueDescriptions) {
            if (vd.getId().equals(id)) {
                return vd;
            }
        }
        return null;
    }

    /**
     * Null-safe: before initialisation, or with no mandatory field, it returns an empty list.
     */
    public List<ValueDescription> getMandatoryDescriptions() {
        List<ValueDescription> mandatoryDescriptions = new ArrayList<ValueDescription>();
        if (this.valueDescriptions != null) {
            for (ValueDescription vd : this.valueDescriptions) {
                if (vd.isMandatory()) {
                    mandatoryDescriptions.add(vd);
                }
            }
        }
        return mandatoryDescriptions;
    }

    /**
     * Serialises the form XML with toString and encodes it in the platform default charset.
     */
    public byte[] toByteArray() {
        return this.formXML.toString().getBytes();
    }

    /**
     * prüft, ob die Formulardefinition für eine Task-Beschreibung gilt
     * 
     * @param UUID uuid
     * @return boolean true/false
     */
    public boolean hasTaskReferenceForId(UUID uuid) {
        // Only task forms built from XML have references; every other form returns false.
        if (this.taskRefs != null && this.taskRefs.size() > 0) {
            for (UUID objId : this.taskRefs) {
                if (objId.equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasResGroups() {
        return this.resGroups != null && this.resGroups.size() > 0;
    }

    /**
     * hat die Form zuordnungen zu ResourceGroups aus mind. einen Labeln hinter
     * denen der Arbeiter/Vehicle steht?
     * 
     * @param List
     *            <ResourceGroup> groups (all groups)
     * @return boolean true/false
     */
    public boolean isInResGroup(List<ResourceGroup> groups) {
        // Returns true when any given group matches any stored id; each stored id is parsed again
        // for every group, so 3 groups and 2 ids mean up to 6 parses.
        if (this.hasResGroups()) {
            for (ResourceGroup grp : groups) {
                for (String id : this.resGroups) {
                    UUID groupId = UUID.fromString(id);
                    if (groupId.equals(grp.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasGeoCategories() {
        return this.geoCategories != null && this.geoCategories.size() > 0;
    }

    /**
     * hat die Form eine Zuordnung zur gegebenen Geo-Kategorie?
     * 
     * @param GeoObjectCategory category
     * @return boolean true/false
     */
    public boolean isInGeoCategory(GeoObjectCategory category) {
        // True as soon as one stored category id equals the given category's id; the category must
        // not be null when the form has categories.
        if (this.hasGeoCategories()) {
            for (String id : this.geoCategories) {
                UUID categoryId = UUID.fromString(id);
                if (categoryId.equals(category.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasValueGroups() {
        return this.groups != null && this.groups.size() > 0;
    }

    public ValueGroup getValueGroupById(UUID id) {
        if (this.hasValueGroups()) {
            for (ValueGroup group : this.groups) {
                if (group.getId().equals(id)) {
                    return group;
                }
            }
        }
        return null;
    }

    public List<ValueGroup> getValueGroups() {
        return this.groups;
    }

    /**
     * Fields with a null group id never match and fields hidden on the client are skipped, so the
     * default group only yields fields after initForm has assigned them its id.
     */
    public List<ValueDescription> getValueDescriptionsForGroup(UUID groupId) {
        List<ValueDescription> vds = new ArrayList<ValueDescription>();

        for (ValueDescription vd : this.valueDescriptions) {
            if (vd.getValueGroupId() != null
                    && vd.getValueGroupId().equals(groupId)
                    && !vd.isHiddenOnClient()) {
                vds.add(vd);
            }
        }
        return vds;
    }

    /**
     * Prüft, ob für dieses Formular ein Formularfelder mit gegebener Formularfeldart existiert
     *
     * @param int formular field type 
     * @return List<ValueDescription> list with all given formularfeldart 
     */
    public List<ValueDescription> hasValueDescriptionType(int type) {
        List<ValueDescription> vds = new ArrayList<ValueDescription>();
        for (ValueDescription vd : this.valueDescriptions) {
            if (vd.getType() == type) {
                vds.add(vd);
            }
        }
        return vds;
    }

    /**
     * False when the group is unknown, has no first field, or starts with a different field.
     */
    public boolean isFirstValueInGroup(UUID vdId, UUID groupId) {
        ValueGroup group = this.getValueGroupById(groupId);
        if (group != null && group.getFirstVDId() != null
                && group.getFirstVDId().equals(vdId)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first field without a group id is compared; if every field belongs to a group, the
     * result is false for any id.
     */
    public boolean isFirstValueInGeneralGroup(UUID vdId) {
        for (ValueDescription vd : this.valueDescriptions) {
            if (vd.getValueGroupId() == null) {
                return vd.getId().equals(vdId);
            }
        }
        return false;
    }

    /**
     * liefert das Vehicle-Feld des Formulars
     * 
     * @return ValueDescription oder null
     */
    public ValueDescription getVehicleVD() {
        // hasVehicle is set only by initForm, so forms built by the factory methods return null
        // here even when they hold a type 20 field.
        if (this.hasVehicle) {
            for (ValueDescription vd : this.valueDescriptions) {
                if (vd.getType() == 20) {
                    return vd;
                }
            }
        }
        return null;
    }

    public boolean isMultiple() {
        return (this.inputMode & INPUT_MULTIPLE) != 0;
    }

    public boolean isOverride() {
        return (this.inputMode & INPUT_OVERRIDE) != 0;
    }

    public boolean isOnEntry() {
        return (this.inputMode & INPUT_ONENTRY) != 0;
    }

    public boolean isOnExit() {
        return (this.inputMode & INPUT_ONEXIT) != 0;
    }

    public boolean isInState() {
        return (this.inputMode & INPUT_INSTATE) != 0;
    }

    public boolean isMandatory() {
        return (this.inputMode & INPUT_MANDATORY) != 0;
    }

    /**
     * Takes one flag at a time; a combined value such as 0x21 matches no case and returns false.
     */
    public boolean compareInputMode(int comparaValue) {

        switch (comparaValue) {
            case INPUT_MANDATORY:
                return isMandatory();
            case INPUT_MULTIPLE:
                return isMultiple();
            case INPUT_INSTATE:
                return isInState();
            case INPUT_ONENTRY:
                return isOnEntry();
            case INPUT_ONEXIT:
                return isOnExit();
            case INPUT_OVERRIDE:
                return isOverride();
            default:
                break;
        }
        return false;
    }

    /**
     * prüft, ob ein beliebiges Formularfeld einen FotoKommentar besitzt
     * 
     * @return boolean (true/false)
     */
    public boolean hasFotoComments() {

        // Checks each field and, for structure fields, their nested fields one level deep,
        // stopping at the first photo comment found.
        for (ValueDescription vd : this.valueDescriptions) {

            if (vd.hasValueFotoComment()) {
                return true;
            }

            // structure field
            if (vd.getType() == 13) {
                if (vd.getStructVDs() != null) {
                    for (ValueDescription svd : vd.getStructVDs()) {
                        if (svd.hasValueFotoComment()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;

    }

    @Override
    public int compareTo(FormDescription another) {

        // Orders forms case-insensitively by their locale-dependent name, so the sort order
        // follows the device language.
        return getName().compareToIgnoreCase(another.getName());

    }

    /**
     * Returns the first field whose var key equals the given key, or null.
     */
    public ValueDescription getValueDescriptionByKey(String key) {
        for (ValueDescription vD : this.getValueDescriptions()) {
            if (vD.getVarKey().equals(key)) {
                return vD;
            }
        }
        return null;
    }
    
    /**
     * Only INPUT_ONENTRY and INPUT_ONEXIT can match, and they are checked against each field's own
     * flags, not the form's inputMode; any other value yields an empty list.
     */
    public List<ValueDescription> getValueDescriptionByInputMode(int inputMode) {
        List<ValueDescription> vD = new ArrayList<ValueDescription>();
        for (ValueDescription valueDesc : this.getValueDescriptions()) {
            if (inputMode == FormDescription.INPUT_ONENTRY && valueDesc.isOnEntry()
                    || inputMode == FormDescription.INPUT_ONEXIT && valueDesc.isOnExit()) {
                vD.add(valueDesc);
            }
        }
        return vD;
    }
    
    /**
     * Hilfsmethode, findet die Anzahl der einem User sichtbaren Felder.
     *
     */
    public int countVisibleVDs() {
        int size = 0;
        for (ValueDescription vd : this.getValueDescriptions()) {
            if (vd.isEditVisible() && !vd.isHiddenOnClient()) {
                size++;
            }
        }
        return size;
    }

}
