/*
 * Holds one form's schema, its instance record, the recorded values, the entity history,
 * checklists and attached documents, and answers the questions the form-editing flow asks about
 * them. Two factories build a new form from a geo object or a project by turning their object
 * attributes into Value records, including grouped children and defaults. Most queries link a
 * value to its value description by comparing the value's description id with the description's
 * id, scanning the flat values list each time. Other methods walk descriptions in form order,
 * optionally split into value groups, to find missing mandatory entries, stop criteria and
 * visibility. finishForm then persists the finished state through the data-access layer.
 */
package cydania.g360.data.forms;

import android.content.Context;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.activities.ActFormInstance;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.MainViewValue;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueGroup;
import cydania.g360.data.value.ValueStruct;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.interfaces.IHasName;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements IHasName by delegating name and description to the form description, so a
 * FormDescription must be set before getName or getDescription is called.
 */
public class FormInfo implements IHasName {

    /**
     * Schema side of the form. Only isFormDescriptionType, the four vehicle-reference lookups and
     * resetOnExitValues check it for null; the other methods that use it dereference it directly.
     */
    private FormDescription formDescription;
    /**
     * Instance record. Its id decides equality between two FormInfo objects, and its date_valid is
     * the fallback for the creation and last-change dates.
     */
    private FormInstance formInstance;
    private List<EntityBlob> docs;

    /**
     * Flat list of all recorded values, struct children included; a child's struct_oid holds the
     * id of its parent value. It may be null: getValues replaces null with an empty list, some
     * lookups guard against null, and the rest iterate it directly.
     */
    private List<Value> values;
    /**
     * Read by getCreationDate and getLastChangeDate; when it is null or empty, both fall back to
     * the instance's date_valid.
     */
    private List<EntityHistoryEntry> history;
    private List<CheckList> checkLists;

    /**
     * Clock value in milliseconds before which checkFinishTimer refuses to finish; 0 turns the
     * check off.
     */
    private long allowFinishTimer;
    private ExifInterface currentImageMetaData;
    private File currentImage;

    public ExifInterface getCurrentImageMetaData() {
        return currentImageMetaData;
    }

    public void setCurrentImageMetaData(ExifInterface currentImageMetaData) {
        this.currentImageMetaData = currentImageMetaData;
    }

    public void setAllowFinishTimer(long allowFinishTimer) {
        this.allowFinishTimer = allowFinishTimer;
    }

    /**
     * Loads the blobs that match the active 'Value' entity filter and attaches each one to the
     * value whose id equals the blob's entity guid. A blob can match at most one value id, but
     * nothing is removed from the comment lists first, so the result depends on those lists being
     * empty. The cost is values times blobs comparisons.
     */
    public void initFotoComments() {
        List<EntityBlob> comments = DaoFactory.getInstance().createEntityBlobDao().get("EntityType like 'Value' AND active = 1", "FileName");
        for (Value value : values) {
            for (EntityBlob comment : comments) {
                // The entity guid is the receiver, so a blob without a guid would throw here
                // rather than be skipped.
                if(comment.getEntityGuid().equals(value.getId())) {
                    value.getFotoComments().add(comment);
                }
            }
        }
    }

    public List<CheckList> getCheckLists() {
        return checkLists;
    }

    public void setCheckLists(List<CheckList> checkLists) {
        this.checkLists = checkLists;
    }

    /**
     * Previous form that supplies last-entry references; while it is null,
     * getLastValueForValueDescription returns null.
     */
    private FormInfo lastForm = null;


    /**
     * Keeps the given lists by reference, so later changes the caller makes to them show up in
     * this object.
     */
    public FormInfo(FormInstance formInstance, FormDescription formDescription, ArrayList<Value> values, ArrayList<EntityHistoryEntry> history) {
        this.formInstance = formInstance;
        this.formDescription = formDescription;
        this.values = values;
        this.history = history;
    }

    /**
     * The factories use this constructor and then fill in description, instance and values through
     * setters.
     */
    public FormInfo() {}

    /**
     * Builds an unsaved form for a geo object: the description comes from the object and category,
     * the instance gets a fresh random id, and the values come from optional name entries plus the
     * converted object attributes.
     */
    public static FormInfo fromGeoObject(GeoObjectView geoObject, GeoObjectCategory category, boolean addFormName, Context context) {
        FormDescription description = FormDescription.createFormDescriptionFromObjectDescription(geoObject, category, context);
        FormInstance instance = new FormInstance(UUID.randomUUID(), description.getId(), 0, true, null, geoObject.getGeoObject().getDate_created());
        List<Value> values = new ArrayList<Value>();
        // Both keys must exist in the generated description, because the result of
        // getValueDescriptionByKey is dereferenced without a check.
        if (addFormName) {
            values.add(new Value(UUID.randomUUID(), description.getValueDescriptionByKey("GEOOBJECTNAME").getId(), null, 0, "GEOOBJECTNAME", geoObject.getGeoObject().getName(), null, false));
            values.add(new Value(UUID.randomUUID(), description.getValueDescriptionByKey("GEOOBJECTDESCRIPTION").getId(), null, 0, "GEOOBJECTDESCRIPTION", geoObject.getGeoObject().getDescription(), null, false));
        }

        // Attributes are converted only when the category has a generic description with attribute
        // descriptions and there is either a default to apply or an attribute list to read. A
        // missing attribute list becomes an empty list, so in that case only defaults are
        // produced.
        if (category != null
                && category.hasGenericDescription()
                && category.getAttributeDescriptions() != null
                && (category.hasDefaultValueAttributes() || geoObject.getGeoObject().getAttributes() != null)) {
            List<ObjectAttribute> geoAttributes = geoObject.getGeoObject().getAttributes() != null ? geoObject.getGeoObject().getAttributes() : new ArrayList<ObjectAttribute>();
            values.addAll(getValuesFromObjectAttributes(geoAttributes, category.getAttributeDescriptions(), context));
        }


        FormInfo info = new FormInfo();
        info.setFormDescription(description);
        info.setFormInstance(instance);
        info.setValues(values);

        // Turns on the multiple flag for any description that received more than one value. For
        // example, two attributes with the same name produce two values for one description, which
        // flags it. The flag is never turned off here.
        for (ValueDescription vd : info.getValueDescriptions()) {
            if (info.getValuesForDescription(vd.getId()).size() > 1) {
                vd.setMultiple(true);
            }
        }

        return info;
    }

    /**
     * Like fromGeoObject, but the instance is dated with the current clock time, no name values
     * are added and there is no multiple-flag pass. Attributes are converted only when the
     * project, its attributes and a project type with a generic description are all present.
     */
    public static FormInfo fromProject(Project project, ProjectType projectType, Context context) {
        FormDescription description = FormDescription.createFormDescriptionFromProject(project, projectType);
        FormInstance instance = new FormInstance(UUID.randomUUID(), description.getId(), 0, true, null, Controller.get().clock_getCurrentTimeMillis());
        List<Value> values = new ArrayList<Value>();

        if (project != null && project.getAttributes() != null && projectType != null && projectType.hasGenericDescription()) {
            values.addAll(getValuesFromObjectAttributes(project.getAttributes(), projectType.getAttributeDescriptions(), context));
        }

        FormInfo info = new FormInfo();
        info.setFormDescription(description);
        info.setFormInstance(instance);
        info.setValues(values);


        return info;
    }

    /**
     * For each attribute description, scans every attribute with the same name and turns it into a
     * Value bound to the description's uuid, followed by values for the attribute's group
     * children. When nothing matched a description, a fallback value is added: the default item
     * for types 21 and 15, otherwise the default string. The counter includes children, so a
     * matched group always suppresses the fallback.
     */
    private static List<Value> getValuesFromObjectAttributes(List<ObjectAttribute> attributes, List<ObjectAttributeDesc> attributeDescs, Context ctx) {
        List<Value> createdValues = new ArrayList<Value>();
        for (ObjectAttributeDesc attrDesc : attributeDescs) {
            int valuesForAttributeDesc = 0;
            for (ObjectAttribute attr : attributes) {
                // Attributes with an empty value are dropped unless they are groups, because a
                // group carries its content in its children.
                if (StringHelpers.IsNullOrEmpty(attr.getValue()) && !attr.isGroup()) continue;
                if (!attr.getName().equals(attrDesc.getName())) continue;
                // A group description stores the literal text STRUCT as its value; other
                // descriptions get the attribute's value converted for the description's type.
                Value createdValue = new Value(UUID.randomUUID(), attrDesc.getUuid(), null,
                       0, attr.getKey(), attrDesc.isGroup() ? "STRUCT" : attr.getValue(attrDesc.getType(), ctx) , null, false);
                // The parent value's own id becomes the struct id of its children, so children are
                // only linked when the parent value reads STRUCT.
                UUID structUUID = createdValue.getValue().equals("STRUCT") ? createdValue.getId() : null;

                // Type 5 values also keep the attribute's raw value next to the converted one.
                if (attrDesc.getType() == 5) {
                    createdValue.setRawValue(attr.getRawValue());
                }

                // For type 15 with a resource type, the key may be the GUID of a dynamic list
                // item; when one is found, its text replaces the value, and otherwise the
                // converted value stays.
                if (attrDesc.getType() == 15 && attrDesc.getResType() > -1) {
                    String value = checkExternalValue(attr.getKey());
                    if (!TextUtils.isEmpty(value)) createdValue.setValue(value);
                }

                createdValues.add(createdValue);
                ++valuesForAttributeDesc;

                // Child attributes are matched to child descriptions by name. Children whose name
                // has no child description are skipped and do not count toward the fallback
                // decision.
                if (attr.isGroup() && attr.getGroupAttributes() != null) {
                    for (ObjectAttribute groupAttr : attr.getGroupAttributes()) {
                        ObjectAttributeDesc childDesc = attrDesc.getGroupChildAttrDesc(groupAttr.getName());

                        if (childDesc == null) continue;

                        Value childAttrValue = new Value(UUID.randomUUID(), childDesc.getUuid(), null,
                                0, groupAttr.getKey(), groupAttr.getValue(childDesc.getType(), ctx), null, false);
                        // Without a STRUCT parent the child still gets its own value but stays
                        // unlinked.
                        if(structUUID!=null)
                            childAttrValue.setStruct_oid(structUUID);

                        // Same dynamic-item replacement as for the parent, applied to the child's
                        // key.
                        if (childDesc.getType() == 15 && childDesc.getResType() > -1) {
                            String value = checkExternalValue(groupAttr.getKey());
                            if (!TextUtils.isEmpty(value)) childAttrValue.setValue(value);
                        }

                        createdValues.add(childAttrValue);
                        ++valuesForAttributeDesc;
                    }
                }

            }

            // This branch is chosen for types 21 and 15 even when no default item exists, so such
            // descriptions never fall through to the default string below.
            if (valuesForAttributeDesc == 0 && (attrDesc.getType() == 21 || attrDesc.getType() == 15)) {
                Item defaultItem = attrDesc.getDefaultItem();
                if (defaultItem != null) {
                    Value value = new Value(UUID.randomUUID(), attrDesc.getUuid(), null, 0, defaultItem.getiKey(), defaultItem.getiValue(), null, false);
                    createdValues.add(value);
                }
            } else if (valuesForAttributeDesc == 0 && !TextUtils.isEmpty(attrDesc.getDefaultValue())) {
                Value value = new Value(UUID.randomUUID(), attrDesc.getUuid(), null, 0, null, attrDesc.getDefaultValue(), null, false);
                createdValues.add(value);
            }
        }
        return createdValues;
    }

    /**
     * Check if current Value is a GUID then check if we have
     * a corresponding list value and return that list value as string
     *
     * @param key the key
     * @return the string
     */
    private static String checkExternalValue(String key) {
        // Stays null when the key is empty, is not a GUID, or points to no dynamic item; both
        // callers keep their existing value in that case.
        String externalValue = null;
        if (!TextUtils.isEmpty(key) && ParserHelper.isGuid(key)) {
            Item dynamicValue = DaoFactory.getInstance().createDynamicValueItemDao().getById(UUID.fromString(key));
            if (dynamicValue != null) {
                externalValue = dynamicValue.getiValue();
            }
        }
        return externalValue;
    }

    public FormInstance getFormInstance() {
        return formInstance;
    }

    public void setFormInstance(FormInstance formInstance) {
        this.formInstance = formInstance;
    }

    /**
     * Replaces a null list with an empty one stored in the field, so values added to the result
     * are kept.
     */
    public List<Value> getValues() {
        if (values == null)
            values = new ArrayList<Value>();
        return values;
    }

    /**
     * Deduplicates by value id with a linear scan, so a value already present, even in changed
     * form, is left as it is.
     */
    public void addValueIfNotAdded(Value v) {
        for (Value value : getValues()) {
            if(value.getId().equals(v.getId())) {
                return;
            }
        }
        getValues().add(v);
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    public FormInfo getLastForm() {
        return lastForm;
    }

    public void setLastForm(FormInfo lastForm) {
        this.lastForm = lastForm;
    }

    /**
     * Returns a new list in values order, so callers may sort or discard it without touching the
     * form's list. A null values list gives an empty result.
     */
    public List<Value> getValuesForDescription(UUID descriptionID) {
        List<Value> result = new ArrayList<Value>();
        if (values != null) {
            for (Value value : values) {
                if (value.get_vdOid().equals(descriptionID))
                    result.add(value);
            }
        }
        return result;
    }

    /**
     * Only values whose struct_oid is set and equal to structOid qualify, so a null structOid
     * matches nothing.
     */
    public List<Value> getValuesForDescriptionInCurrentStruct(UUID descriptionID, UUID structOid) {
        List<Value> result = new ArrayList<Value>();
        if (values != null) {
            for (Value value : values) {
                if (value.get_vdOid().equals(descriptionID) && value.getStruct_oid() != null && value.getStruct_oid().equals(structOid))
                    result.add(value);
            }
        }
        return result;
    }

    /**
     * Returns the first matching value in list order; any further values for the same description
     * in that struct are ignored.
     */
    public Value getValueForDescriptionInStruct(UUID descriptionID, UUID structOid) {
        if (values != null) {
            for (Value value : values) {
                if (value.getStruct_oid() != null && value.getStruct_oid().equals(structOid) && value.get_vdOid().equals(descriptionID))
                    return value;
            }
        }
        return null;
    }

    /**
     * Counts distinct descriptions, not values. Each value's description must be found in the form
     * description and must not be hidden on the client. For example, two values for description A
     * and one for a hidden description B give 1.
     */
    public int countTopLevelValues() {
        int valuesCount = 0;
        List<UUID> countedValues = new ArrayList<UUID>();
        if (values != null) {
            for (Value value : values) {
                ValueDescription vd = getFormDescription().getValueDescriptionById(value.get_vdOid());
                if (vd != null && !vd.isHiddenOnClient()) {
                    boolean alreadyCounted = false;
                    // Linear scan of the already counted ids. It keeps scanning after a hit, which
                    // has no effect on the result.
                    for (UUID vdOID : countedValues) {
                        if (vdOID.equals(value.get_vdOid()))
                            alreadyCounted = true;
                    }
                    if (!alreadyCounted) {
                        ++valuesCount;
                        countedValues.add(value.get_vdOid());
                    }
                }
            }
        }
        return valuesCount;
    }

    /**
     * Walks descriptions in form order and adds each one once as soon as any value refers to it,
     * skipping descriptions hidden on the client. values must not be null here.
     */
    public ArrayList<ValueDescription> getRecordedValueDescriptions() {
        ArrayList<ValueDescription> recordedVDs = new ArrayList<ValueDescription>();
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            for (Value v : values) {
                if (v.get_vdOid().equals(vd.getId()) && !vd.isHiddenOnClient()) {
                    recordedVDs.add(vd);
                    break;
                }
            }
        }
        return recordedVDs;
    }

    /**
     * Same as getRecordedValueDescriptions, but only descriptions that are also edit-visible
     * qualify.
     */
    public ArrayList<ValueDescription> getVisibleRecordedValueDescriptions() {
        ArrayList<ValueDescription> recordedVDs = new ArrayList<ValueDescription>();
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            if (vd.isEditVisible() && !vd.isHiddenOnClient()) {
                for (Value v : values) {
                    if (v.get_vdOid().equals(vd.getId())) {
                        recordedVDs.add(vd);
                        break;
                    }
                }
            }
        }
        return recordedVDs;
    }

    public List<ValueDescription> getValueDescriptions() {
        return formDescription.getValueDescriptions();
    }

    /**
     * Searches top-level descriptions and one level into the children of type 13 descriptions;
     * deeper nesting is not searched.
     */
    public ValueDescription getValueDescriptionByID(UUID descriptionID) {
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            if (vd.getId().equals(descriptionID))
                return vd;

            if (vd.getType() == 13) {
                for (ValueDescription structVDs : vd.getStructVDs()) {
                    if (structVDs.getId().equals(descriptionID))
                        return structVDs;
                }
            }
        }

        return null;
    }

    /**
     * Counts mandatory descriptions that are editable, visible and have at least one value, the
     * counterpart of countMandatoryTopLevelValueDescriptions.
     */
    public int countMandatoryTopLevelRecordings() {
        int result = 0;
        for (ValueDescription vd : getFormDescription().getMandatoryDescriptions()) {
            if (!vd.isReadOnly() && vd.isEditVisible() && getValuesForDescription(vd.getId()).size() > 0)
                ++result;
        }
        return result;
    }

    public List<EntityHistoryEntry> getHistory() {
        return history;
    }

    public void setHistory(List<EntityHistoryEntry> history) {
        this.history = history;
    }

    /**
     * Returns the timestamp of the first ENTITY_CREATE entry in list order, not the earliest one.
     */
    public long getCreationDate() {
        if (history != null && history.size() > 0) {
            for (EntityHistoryEntry h : history) {
                if (h.getHistoryType() == EntityHistoryEntry.ENTITY_CREATE)
                    return h.getTimeStamp();
            }
        }

        return formInstance.getDate_valid();
    }

    /**
     * Takes the largest timestamp. The -1 start value means that history holding only timestamps
     * of -1 or less still falls back to date_valid.
     */
    public long getLastChangeDate() {
        if (history != null && history.size() > 0) {
            long latestStamp = -1;
            for (EntityHistoryEntry h : history) {
                if (h.getTimeStamp() > latestStamp)
                    latestStamp = h.getTimeStamp();
            }

            if (latestStamp != -1)
                return latestStamp;
        }

        return formInstance.getDate_valid();
    }

    public boolean isFormDescriptionType(int type) {
        return formDescription != null && formDescription.getType() == type;
    }

    /**
     * Returns true when any description carries a vehicle driving-hours reference;
     * getVehilceDrivingHourReferenceValue returns the first such description.
     */
    public boolean hasVehicleDrivingHourReference() {
        if (formDescription != null) {
            for (ValueDescription vd : formDescription.getValueDescriptions()) {
                if (vd.hasVehicleDrivingHoursReference()) return true;
            }
        }

        return false;
    }

    public ValueDescription getVehilceDrivingHourReferenceValue() {
        if (formDescription != null) {
            for (ValueDescription vd : formDescription.getValueDescriptions()) {
                if (vd.hasVehicleDrivingHoursReference()) return vd;
            }
        }

        return null;
    }

    /**
     * Returns true when any description carries a vehicle mileage reference;
     * getVehicleMilageReferenceValue below returns the first such description.
     */
    public boolean hasVehicleMilageReference() {
        if (formDescription != null) {
            for (ValueDescription vd : formDescription.getValueDescriptions()) {
                if (vd.hasVehicleMilageReference()) return true;
            }
        }

        return false;
    }

    public ValueDescription getVehicleMilageReferenceValue() {
        if (formDescription != null) {
            for (ValueDescription vd : formDescription.getValueDescriptions()) {
                if (vd.hasVehicleMilageReference()) return vd;
            }
        }

        return null;
    }

    public FormDescription getFormDescription() {
        return formDescription;
    }

    public void setFormDescription(FormDescription formDescription) {
        this.formDescription = formDescription;

    }

    /**
     * Checks run in this order: the finish timer, then any recorded stop value, which allows
     * finishing at once, then all mandatory descriptions. Any exception is logged and the method
     * returns true.
     */
    public boolean allowFormFinish() {
        try {

            if(!checkFinishTimer()) return false;

            //Allow to finish if we have any values for vd with recording that is a stop element
            List<ValueDescription> vds = getValueDescriptions();
            // Each value's key is tested with isStopValue directly, without the type 5 XML-key
            // handling in checkStopValue.
            for (ValueDescription vd : vds) {
                List<Value> vdvalues = getValuesForDescription(vd.getId());
                if (vdvalues != null && vdvalues.size() > 0) {
                    for (Value v : vdvalues) {
                        if (vd.isStopValue(v.getKey()))
                            return true;
                    }
                }
            }

            List<ValueDescription> mandatoryVDs = formDescription.getMandatoryDescriptions();
            // With mandatory descriptions but no values at all, finishing is refused before the
            // per-description scan.
            if (mandatoryVDs.size() > 0 && (values == null || values.size() == 0))
                return false;

            // A mandatory description counts as filled once any value refers to it; visibility and
            // read-only state are not considered here.
            for (ValueDescription vd : mandatoryVDs) {
                boolean result = false;
                for (Value value : values) {
                    if (value.get_vdOid().equals(vd.getId())) {
                        result = true;
                        break;
                    }
                }

                if (!result)
                    return false;
            }
        } catch (Exception ex) {
            Log.i("FORM CHECK", "ERROR ON ALLOW FORM FINISH CHECK: " + ex.getMessage());
        }

        return true;
    }

    /**
     * True when the form description declares at least one mandatory description, recorded or not.
     */
    public boolean hasMandatoryValues() {
        return formDescription.getMandatoryDescriptions().size() > 0;
    }

    /**
     * Same mandatory test as the end of allowFormFinish, but without the timer and stop-value
     * checks and without catching exceptions.
     */
    public boolean hasAllEnteredMandatoryValue() {
        List<ValueDescription> mandatoryVDs = formDescription.getMandatoryDescriptions();
        if (mandatoryVDs.size() > 0 && (values == null || values.size() == 0))
            return false;

        for (ValueDescription vd : mandatoryVDs) {
            boolean result = false;
            for (Value value : values) {
                if (value.get_vdOid().equals(vd.getId())) {
                    result = true;
                    break;
                }
            }
            if (!result)
                return false;
        }

        return true;
    }

    public List<EntityBlob> getDocs() {
        return docs;
    }

    /**
     * Builds a body element holding an empty mapinfo element and an attributes element with one
     * attr child per value, named after the description's var key. For example, a value "12" under
     * var key Menge becomes an attr named Menge with text 12. Returns null when the XML parser or
     * transformer fails.
     */
    public String generateXml() {
        String xmlString = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element bodyElement = doc.createElement("body");
            doc.appendChild(bodyElement);
            Element mapinfoElement = doc.createElement("mapinfo");
            bodyElement.appendChild(mapinfoElement);

            Element attrs = doc.createElement("attributes");
            bodyElement.appendChild(attrs);

            //Create all attributes to corresponding value recordings
            if (values != null) {
                for (Value val : values) {
                    UUID vdID = val.get_vdOid();
                    String value = val.getValue();

                    // Values without a description id or without text are left out of the XML.
                    if (vdID == null || value == null)
                        continue;

                    // Values whose description is not found in the form description are also left
                    // out, so the XML can hold fewer attr elements than there are values.
                    ValueDescription vd = formDescription.getValueDescriptionById(vdID);

                    if (vd != null) {
                        Element attribute = doc.createElement("attr");
                        attribute.setAttribute("name", vd.getVarKey());
                        attribute.setTextContent(val.getValue());
                        attrs.appendChild(attribute);
                    }
                }
            }

            // Use transformer method to create String XMl Document
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Leaves out the XML declaration, so the returned string starts with the body element.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            DOMSource source = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            StreamResult result = new StreamResult(xmlWriter);
            transformer.transform(source, result);
            xmlString = xmlWriter.toString();
        } catch (ParserConfigurationException | TransformerException e) {
            e.printStackTrace();
            return null;
        }

        return xmlString;
    }

    public void setDocs(List<EntityBlob> docs) {
        this.docs = docs;
    }

    /**
     * True when any top-level description references the last entry, meaning lastForm is needed.
     */
    public boolean hasLastFormInstanceReference() {
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            if (vd.hasLastEntryReference()) return true;
        }

        return false;
    }

    /**
     * Returns the newest value the previous form recorded for this description, provided the
     * previous form's description also has a last-entry reference.
     */
    public Value getLastValueForValueDescription(UUID vdOID) {
        if (lastForm == null) return null;

        ValueDescription lastDescription = lastForm.getFormDescription().getValueDescriptionById(vdOID);
        if (lastDescription == null) return null;

        // Repeats the lookup above; by this point the description is known to exist.
        if (!lastForm.getFormDescription().getValueDescriptionById(vdOID).hasLastEntryReference()) return null;

        List<Value> lastValuesforDescription = lastForm.getValuesForDescription(vdOID);
        if (!CollectionHelper.isEmpty(lastValuesforDescription)) {
            // Newest value first
            Collections.sort(lastValuesforDescription, new Comparator<Value>() {
                @Override
                public int compare(Value lhs, Value rhs) {
                    long vl = lhs.getTimeStamp().getTime();
                    long vr = rhs.getTimeStamp().getTime();

                    if (vl == vr)
                        return 0;
                    else if (vl < vr)
                        return 1;
                    else
                        return -1;
                }
            });

            return lastValuesforDescription.get(0);
        }

        return null;
    }

    /**
     * Finds the value by id, then resolves its description through getValueDescriptionByID, so
     * struct child descriptions are found too.
     */
    public ValueDescription getValueDescriptionByValueID(UUID valueOID) {
        for (Value value : values) {
            if (value.getId().equals(valueOID))
                return getValueDescriptionByID(value.get_vdOid());
        }

        return null;
    }

    public Value getValueById(UUID valueOID) {
        for (Value value : values) {
            if (value.getId().equals(valueOID))
                return value;
        }
        return null;
    }

    /**
     * Pairs each default-view description with its recorded values in form order. Descriptions
     * without values still get an entry with an empty list.
     */
    public List<MainViewValue> getDefaultViewValues() {
        List<MainViewValue> result = new ArrayList<MainViewValue>();
        for (ValueDescription vd : getValueDescriptions()) {
            if (vd.isDefaultView()) {
                MainViewValue main = new MainViewValue(vd);
                main.setValues(getValuesForDescription(vd.getId()));
                result.add(main);
            }
        }

        return result;
    }

    /**
     * Search for mandatory fields from start until position
     */
    public boolean requireMandatoryFieldsBeforePosition(int groupPosition, int descriptionPosition) {
        // Rejects a descriptionPosition of 0 or past the flat description count, and, when groups
        // exist, a groupPosition past the group count.
        if (descriptionPosition == 0 || descriptionPosition >= getValueDescriptions().size() || (getFormDescription().hasValueGroups() && groupPosition >= getFormDescription().getValueGroups().size()))
            return false;

        //Search on value groups. Stop if we found a group stop
        if (getFormDescription().hasValueGroups() && descriptionPosition != -1) {
            // Walks groups from the first up to groupPosition and stops at the first group holding
            // a stop value. Earlier groups are checked in full; the target group only below
            // descriptionPosition.
            for (int g = 0; g <= groupPosition; g++) {
                if (checkValueGroupHasStopValue(getFormDescription().getValueGroups().get(g)))
                    break;

                List<ValueDescription> descriptions = getFormDescription().getValueDescriptionsForGroup(getFormDescription().getValueGroups().get(g).getId());
                boolean visible = g == groupPosition ? searchMandatory(descriptions, descriptionPosition, false) : searchMandatory(descriptions, descriptions.size(), false);
                if (visible) return true;
            }
        } else if (searchMandatory(getValueDescriptions(), groupPosition, false)) {
            return true;
        }

        return false;
    }

    /**
     * With groups, every group other than the description's own is checked in full, whether it
     * comes before or after it, while in its own group only the descriptions above it count.
     * Without groups, a description missing from the flat list has index -1, which checks nothing
     * and returns false.
     */
    public boolean requireMandatoryFieldsBeforeValueDescription(ValueDescription valueDescription, boolean strict) {
        if (getFormDescription().hasValueGroups() && valueDescription.getValueGroupId() != null) {

            for (int i = 0; i < getFormDescription().getValueGroups().size(); ++i) {
                ValueGroup group = getFormDescription().getValueGroups().get(i);

                if (group.getId().equals(valueDescription.getValueGroupId())) {
                    int positionInSameGroup = formDescription.getValueDescriptionsForGroup(valueDescription.getValueGroupId()).indexOf(valueDescription);
                    if (positionInSameGroup != -1) {
                        if (searchMandatory(formDescription.getValueDescriptionsForGroup(valueDescription.getValueGroupId()), positionInSameGroup, strict)) {
                            return true;
                        }
                    }
                } else {
                    List<ValueDescription> vdsInGroup = formDescription.getValueDescriptionsForGroup(group.getId());
                    if (vdsInGroup.size() > 0 && searchMandatory(vdsInGroup, vdsInGroup.size(), strict))
                        return true;
                }

            }

        } else if (searchMandatory(getValueDescriptions(), getValueDescriptions().indexOf(valueDescription), strict)) {
            return true;
        }

        return false;
    }

    /**
     * A description is skipped unless it is mandatory, or strict is set and it is not type 10. A
     * remaining description returns true when it is visible and editable and has no values. For
     * example, with strict set, a visible non-mandatory type 4 field with no value makes the
     * search succeed.
     */
    private boolean searchMandatory(List<ValueDescription> descriptions, int toIndex, boolean strict) {
        for (int i = 0; i < toIndex; ++i) {
            ValueDescription vd = descriptions.get(i);
            if ((!strict || vd.getType() == 10) && !vd.isMandatory())
                continue;

            if (vd.isEditVisible() && !vd.isReadOnly() && (getValuesForDescription(vd.getId()).size() == 0))
                return true;
        }

        return false;
    }

    /**
     * Only the first value of each description in the description's group is tested against the
     * stop criteria; a description without a group returns false.
     */
    public boolean checkStopCriteriaForValueGroup(ValueDescription valueDescription) {
        if (valueDescription != null && valueDescription.getValueGroupId() != null) {
            List<ValueDescription> vdsInGroup = formDescription.getValueDescriptionsForGroup(valueDescription.getValueGroupId());
            for (ValueDescription vd : vdsInGroup) {
                List<Value> values = getValuesForDescription(vd.getId());
                if(values == null || values.size() == 0) continue;

                if(checkStopValue(vd, values.get(0)))
                    return true;
            }
        }

        return false;
    }

    /**
     * Tests the group through one of its own descriptions; each call to
     * checkStopCriteriaForValueGroup rescans the whole group.
     */
    public boolean checkValueGroupHasStopValue(ValueGroup valueGroup) {
        List<ValueDescription> valueDescriptionsForGroup = getFormDescription().getValueDescriptionsForGroup(valueGroup.getId());
        for (ValueDescription vd : valueDescriptionsForGroup) {
            if(checkStopCriteriaForValueGroup(vd))
                return true;
        }

        return false;
    }

    /**
     * Type 5 values are tested by the key stored in their XML when there is one, and by the plain
     * key only when the XML key is empty; other types always use the plain key.
     */
    public boolean checkStopValue(ValueDescription vd, Value v) {
        if (vd.getType() != 5 && vd.isStopValue(v.getKey())) return true;

        if (vd.getType() == 5) {
            if (!TextUtils.isEmpty(v.getKeyFromXML()) && vd.isStopValue(v.getKeyFromXML())) return true; //if non default item - check key xml

            //Fallback if there is no key entry at xml node and only attribute values project has been imported
            if(TextUtils.isEmpty(v.getKeyFromXML()) && vd.isStopValue(v.getKey())) return true;
        }
        return false;
    }

    /**
     * Looks only at the first recorded value of the description.
     */
    public boolean isStopCriteria(ValueDescription vd) {
        List<Value> values = getValuesForDescription(vd.getId());
        if(values == null || values.size() == 0) return false;

        if(checkStopValue(vd, values.get(0)))
            return true;
        return false;
    }

    /**
     * Check if a stop criteria ("Stopkriterium") is hit and there are
     * values recorded after the given ValueDescription's position
     * within its value group that would have to be deleted
     */
    public boolean needDeleteValuesForStopCriteria(Value value, ValueDescription vd) {
        // Returns true only when the new value is a stop value and some description after vd in
        // its group already has values. If vd is not found in its group, indexOf gives -1 and the
        // scan starts at the group's first description. Exceptions are printed and give false.
        try {
            //Check if we a stop criteria is hit on current VD recording
            boolean isStop = vd.isStopValue(value.getKey());
            if(!isStop) return false;

            //Check for values on all other VD's below recorded VD until end

            List<ValueDescription> vds = formDescription.getValueDescriptionsForGroup(vd.getValueGroupId());
            int valuesToDeleteStartindex = 0;
            if(vds.size() > 0)
                valuesToDeleteStartindex = vds.indexOf(vd);

            // For example, if vd is third in a group of five, the fourth and fifth descriptions
            // are checked.
            for (int i = valuesToDeleteStartindex + 1; i < vds.size(); i++) {
                List<Value> vdvalues = getValuesForDescription(vds.get(i).getId());
                if (vdvalues != null && vdvalues.size() > 0)
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
    /**
     * Top-level variant without a struct parent.
     */
    public ValueDescription getNextMandatoryDescription(ValueDescription valueDescription, boolean strict, int selectedInputMode) {
        return getNextMandatoryDescription(valueDescription, null, strict, selectedInputMode);
    }

    /**
     * Finds the first description after valueDescription, or from the start when it is null, that
     * is visible, editable and required, and that fits the input mode, where 0 accepts every mode.
     * Required means mandatory, or not type 10 when strict is set. With groups the search runs
     * through all groups in order; inside a struct it covers only the parent's children, and only
     * for type 13 parents.
     */
    public ValueDescription getNextMandatoryDescription(ValueDescription valueDescription, ValueDescription parent, boolean strict, int selectedInputMode) {
        ValueDescription nextMandatory = null;
        boolean isStruct = parent != null;
        boolean usesValueGroups = getFormDescription().hasValueGroups();

        if (usesValueGroups && !isStruct) {
            boolean passedCurrent = valueDescription == null;
            for (ValueGroup group : getFormDescription().getValueGroups()) {
                List<ValueDescription> descriptions = getFormDescription().getValueDescriptionsForGroup(group
                        .getId());
                for (ValueDescription vd : descriptions) {
                    // The current description itself is never returned, because passedCurrent
                    // turns true only in the else branch for that same element.
                    if (passedCurrent && vd.isEditVisible() && !vd.isReadOnly() && (strict && vd.getType() != 10 || vd.isMandatory()) && (selectedInputMode == 0 || vd.isInputMode(selectedInputMode))) {
                        nextMandatory = vd;
                        break;
                    } else if (!passedCurrent && vd.equals(valueDescription)) {
                        passedCurrent = true;
                    }
                }

                if (nextMandatory != null) return nextMandatory;
            }
        } else if (isStruct) {
            if (parent.getType() == 13) {
                List<ValueDescription> structVDs = parent.getStructVDs();
                if (!EntityHelper.listIsNullOrEmpty(structVDs)) { //Just search in struct VD's
                    nextMandatory = getNextMandatoryValueDescription(structVDs, valueDescription, strict, selectedInputMode);
                }
            }
        } else {

            nextMandatory = getNextMandatoryValueDescription(getValueDescriptions(), valueDescription, strict, selectedInputMode);
        }

        return nextMandatory;
    }

    /**
     * Fails when a required, visible, editable description in the group has no value, or when its
     * first value still lacks a mandatory address part. required has the same meaning as in
     * getNextMandatoryDescription.
     */
    public boolean hasRecordedAllMandatoryFieldsInValueGroup(UUID valueGroupId, boolean strict) {
        for (ValueDescription vd : getFormDescription().getValueDescriptionsForGroup(valueGroupId)) {
            if (strict && vd.getType() != 10 || vd.isMandatory()) {
                if (vd.isEditVisible() && !vd.isReadOnly()) {
                    if (getValuesForDescription(vd.getId()).size() == 0
                            || getValuesForDescription(vd.getId()).get(0)
                            .needMandatoryFieldInAddress(vd))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat form of the search in getNextMandatoryDescription; returns null when valueDescription
     * is not in the list or nothing qualifies after it.
     */
    private ValueDescription getNextMandatoryValueDescription(List<ValueDescription> descriptions, ValueDescription valueDescription, boolean strict, int selectedInputMode) {
        ValueDescription nextMandatory = null;
        boolean passedCurrent = valueDescription == null;
        for (ValueDescription vd : descriptions) {
            //First pass current item
            if (passedCurrent && (strict && vd.getType() != 10 || vd.isMandatory()) && vd.isEditVisible() && !vd.isReadOnly() && (selectedInputMode == 0 || vd.isInputMode(selectedInputMode))) {
                nextMandatory = vd;
                break;
            } else if (!passedCurrent && vd.equals(valueDescription)) {
                passedCurrent = true;
            }
        }
        return nextMandatory;
    }

    /**
     * Returns the group index and the index inside that group, or -1 and -1 when the description
     * is in no group. Without groups, the first slot holds the flat index and the second stays -1.
     */
    public int[] getPositionsForValueDescription(ValueDescription valueDescription) {
        int[] positions = new int[]{-1, -1};
        if (getFormDescription().hasValueGroups()) {
            for (int g = 0; g < getFormDescription().getValueGroups().size(); ++g) {
                ValueGroup valueGroup = getFormDescription().getValueGroups().get(g);

                int vdIndex = getFormDescription().getValueDescriptionsForGroup(valueGroup.getId()).indexOf(valueDescription);
                if (vdIndex != -1) {
                    positions[0] = g;
                    positions[1] = vdIndex;
                    break;
                }
            }
        } else {
            positions[0] = getValueDescriptions().indexOf(valueDescription);
            positions[1] = -1;
        }

        return positions;
    }

    @Override
    public String getName() {
        return getFormDescription().getName();
    }

    @Override
    public String getDescription() {
        return getFormDescription().getDescription();
    }

    /**
     * Identical objects are equal; otherwise both objects must be exactly FormInfo, not a
     * subclass, with instances that have the same id. A missing instance on either side makes them
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = super.equals(o);
        if (!isEqual && o != null && o.getClass() == FormInfo.class) {
            FormInfo o1 = (FormInfo) o;
            if (o1.getFormInstance() != null && getFormInstance() != null) {
                isEqual = o1.getFormInstance().getId().equals(getFormInstance().getId());
            }
        }
        return isEqual;
    }

    /**
     * Each rule key names another description by key, and the rule value lists the accepted
     * values. A description stays edit-visible only if every related description has at least one
     * matching value, and the loop stops at the first rule that fails. Rule keys without a
     * matching description are ignored. This changes the shared description objects, and a
     * description whose rules are all ignored keeps its previous visibility.
     */
    public void checkVisiblityRuleForValueDescriptions() {
        for (ValueDescription vd : getValueDescriptions()) {
            HashMap<String, String> visibilityRules = vd.getVisibilityRules();
            if (visibilityRules.size() > 0) {
                for (String ruleKey : visibilityRules.keySet()) {
                    ValueDescription relatedVD = getFormDescription().getValueDescriptionByKey(ruleKey);
                    if (relatedVD != null) {
                        List<Value> values = getValuesForDescription(relatedVD.getId());
                        // The visibility set here is overwritten below, where an empty value list
                        // also gives false.
                        if (values.size() == 0)
                            vd.setEditVisible(false);

                        boolean visible = false;
                        for (Value value : values) {
                            if (isRuleMatch(relatedVD, visibilityRules, ruleKey, value)) {
                                visible = true;
                                break;
                            }
                        }
                        vd.setEditVisible(visible);
                        if (!visible)
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the same rules as checkVisiblityRuleForValueDescriptions to the struct's child
     * descriptions, looking up related descriptions and values only inside this struct value.
     * Returns true when any child description has rules, whatever their outcome.
     */
    public boolean checkVisibilityRuleForStruct(ValueStruct structValue) {
        boolean hasRules = false;
        for (ValueDescription vd : structValue.getStructVDs()) {
            HashMap<String, String> visibilityRules = vd.getVisibilityRules();
            if (visibilityRules.size() > 0) {
                for (String ruleKey : visibilityRules.keySet()) {
                    ValueDescription relatedVD = structValue.getValueDescriptionByKey(ruleKey);
                    if (relatedVD != null) {
                        List<Value> values = getValuesForDescriptionInCurrentStruct(relatedVD.getId(), structValue.getStructValue().getId());
                        if (values.size() == 0)
                            vd.setEditVisible(false);

                        boolean visible = false;
                        for (Value value : values) {
                            if (isRuleMatch(relatedVD, visibilityRules, ruleKey, value)) {
                                visible = true;
                                break;
                            }
                        }

                        vd.setEditVisible(visible);
                        if (!visible) break;

                    }
                }
                hasRules = true;
            }
        }

        return hasRules;
    }

    /**
     * Accepted values are separated by semicolons and compared without regard to case. For type 5,
     * the value's key must parse as a UUID; an item with that id whose item key matches wins, and
     * otherwise the value text is compared. The rule text NOTEMPTY is only treated specially for
     * types other than 4 and 5.
     */
    public boolean isRuleMatch(ValueDescription vd, HashMap<String, String> visibilityRules, String ruleKey, Value value) {
        String[] expectedValues = visibilityRules.get(ruleKey).split(";");
        if (vd.getType() == 4)
            return isMatch(expectedValues, value.getValue());
        else if (vd.getType() == 5) {
            if (vd.getItems() != null) {
                for (Item item : vd.getItems()) {
                    if (item.getId().equals(UUID.fromString(value.getKey())) && isMatch(expectedValues, item.getiKey()))
                        return true;
                }
            }
            return isMatch(expectedValues, value.getValue());
        }

        if (visibilityRules.get(ruleKey).equals("NOTEMPTY")) {
            return value != null && !TextUtils.isEmpty(value.getValue());
        }

        return isMatch(expectedValues, value.getValue());
    }

    /**
     * An empty array gives false; the comparison upper-cases both sides, so "b" matches the rule
     * "A;B".
     */
    private boolean isMatch(String[] expectedValues, String value) {
        boolean valid = false;
        for (String expectedValue : expectedValues) {
            valid = expectedValue.toUpperCase().equals(value.toUpperCase());
            if (valid) break;
        }
        return valid;
    }

    /**
     * True when a recorded, client-visible description is marked as the main signature.
     */
    public boolean isMasterSigned() {
        for (ValueDescription vd : getRecordedValueDescriptions()) {
            if (vd.isMainSignature())
                return true;
        }
        return false;
    }

    /**
     * A group with no descriptions counts as read-only.
     */
    public boolean isReadOnlyGroup(UUID groupID) {
        List<ValueDescription> valueDescriptionsForGroup = formDescription.getValueDescriptionsForGroup(groupID);
        for (ValueDescription vd : valueDescriptionsForGroup) {
            if (!vd.isReadOnly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An invoice print is needed when the TASK_INVOICE_REQUEST preference is on and the instance
     * status is not 1.
     */
    public boolean needInvoicePrint(Context context) {
        return PreferenceHelper.getBoolean(context, "TASK_INVOICE_REQUEST") && !(getFormInstance().getStatus() == 1);
    }

    /**
     * Passes when no timer is set, or once the controller clock has moved past the stored
     * threshold.
     */
    public boolean checkFinishTimer() {
        return allowFinishTimer == 0 || Controller.get().clock_getCurrentTimeMillis() > allowFinishTimer;
    }

    /**
     * Reads a FINISHTIMER entry from the value configuration of the first value of any description
     * with var key Tatbestand. Returns 0 when no such entry exists; text that is not a number
     * makes parseLong throw.
     */
    public long getValueForFinishTimerVD() throws Exception {
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            if (vd.getVarKey() != null && vd.getVarKey().equals("Tatbestand")) {
                List<Value> values = getValuesForDescription(vd.getId());
                if (values != null && values.size() > 0 && values.get(0).getValueConfig() != null) {
                    if (values.get(0).getValueConfig().get_kXMLNode("FINISHTIMER") != null) {
                        return Long.parseLong(values.get(0).getValueConfig().get_childContent("FINISHTIMER"));
                    }
                }
            }
        }
        return 0;
    }

    public long getFinishTimer() {
        return allowFinishTimer;
    }

    /**
     * Order: status and finish date are set, the instance is saved, then removed from the form
     * data handler, and a FORM_FINISHED history entry is saved. The history entry uses the
     * instance's r_oid, or the resource handler's parkey when that is null.
     */
    public void finishForm() {
        formInstance.setStatus(1); //finished
        formInstance.setDateFinished(Controller.get().clock_getCurrentTimeMillis());

        DaoFactory.getInstance().createFormInstanceDao().save(formInstance);
        FormDataHandler.getInstance().removeFormInstance(formInstance.getId());
        DaoFactory.getInstance().createEntityHistoryDao().save(formInstance.createEntityHistoryEntry(EntityHistoryEntry.FORM_FINISHED,
                formInstance.getR_oid() != null ? formInstance.getR_oid() : ResourceDataHandler.getInstance().getParkey()));
    }

    /**
     * A description found by id can be overridden only if it is neither read-only nor bound to
     * entry or exit; an unknown id gives false.
     */
    public boolean allowOverride(UUID valueDescriptionUUID) {
        ValueDescription vd = getValueDescriptionByID(valueDescriptionUUID);

        return vd != null &&
                !vd.isReadOnly() &&
                !vd.isOnEntry() && !vd.isOnExit();
    }

    /**
     * Matches exactly the keys Tatbestand and Kennzeichen; a null key would throw.
     */
    private boolean isInOverrideIgnoreList(String vdKey) {
        return vdKey.equals("Tatbestand") || vdKey.equals("Kennzeichen");
    }

    /**
     * Counts mandatory descriptions that are editable, visible and not hidden on the client,
     * whether recorded or not.
     */
    public int countMandatoryTopLevelValueDescriptions() {
        int result = 0;
        for (ValueDescription vd : getFormDescription().getMandatoryDescriptions()) {
            if (!vd.isReadOnly() && vd.isEditVisible() && !vd.isHiddenOnClient())
                ++result;
        }
        return result;
    }

    /**
     * Counts descriptions that are edit-visible and not hidden on the client, regardless of
     * values.
     */
    public int countVisibleVDs() {
        int count = 0;
        for (ValueDescription vd : formDescription.getValueDescriptions()) {
            if (vd.isEditVisible() && !vd.isHiddenOnClient()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Checks descriptions of input mode 4. Unlike hasMandatoryOnExitValues, it does not exclude
     * read-only descriptions.
     */
    public boolean hasMandatoryOnEntryValues() {
        for (ValueDescription vd : formDescription.getValueDescriptionByInputMode(4)) {
            if (vd.isMandatory() && EntityHelper.listIsNullOrEmpty(getValuesForDescription(vd.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks descriptions of input mode 8 and ignores read-only ones, which
     * getMandatoryOnExitReadOnlyValues handles.
     */
    public boolean hasMandatoryOnExitValues() {
        for (ValueDescription vd : formDescription.getValueDescriptionByInputMode(8)) {
            if (vd.isMandatory() && EntityHelper.listIsNullOrEmpty(getValuesForDescription(vd.getId())) && !vd.isReadOnly())
                return true;
        }
        return false;
    }

    /**
     * Evaluated as (type is not 1 and the description is bound to entry or exit) or the instance
     * has a state id; a state id alone is enough.
     */
    public boolean isInstant() {
        return formDescription.getType() != 1
                && (formDescription.isOnEntry() || formDescription.isOnExit()) || formInstance.getState_id() != null;
    }

    /**
     * Deletes through the form data handler. The loop runs over a separate list from
     * getValuesForDescription, not over the values field itself.
     */
    public void resetOnExitValues() {
        if(formDescription == null) return;

        for (ValueDescription vd : formDescription.getValueDescriptionByInputMode(8)) {
            List<Value> values = getValuesForDescription(vd.getId());
            for (Value v : values) {
                FormDataHandler.getInstance().deleteValue(v, false);
            }
        }
    }

    /**
     * Collects mandatory read-only descriptions of input mode 8, which
     * needMandatoryOnExitReadOnlyRecordings then checks for values.
     */
    public List<ValueDescription> getMandatoryOnExitReadOnlyValues() {
        List<ValueDescription> readOnlyFields = new ArrayList<ValueDescription>();

        for (ValueDescription vd : formDescription.getValueDescriptionByInputMode(8)) {
            if (vd.isMandatory() && vd.isReadOnly())
                readOnlyFields.add(vd);
        }
        return readOnlyFields;
    }

    public boolean needMandatoryOnExitReadOnlyRecordings() {
        for (ValueDescription vd : getMandatoryOnExitReadOnlyValues()) {
            if (EntityHelper.listIsNullOrEmpty(getValuesForDescription(vd.getId())))
                return true;
        }
        return false;
    }

    /**
     * Without a context, values are created but this method saves none of them.
     */
    public void initDefaultValues() {
        initDefaultValues(null, null);
    }

    /**
     * Works on the struct's child descriptions when a struct is given, otherwise on the top-level
     * ones. Types 5 and 6 get their default items whether or not values already exist; other types
     * get their default text only when they have no value yet. Saving requires ctx to be an
     * ActFormInstance, because it is cast without a check.
     */
    public void initDefaultValues(ValueStruct struct, Context ctx) {
        List<ValueDescription> valueDescriptions = struct != null ? struct.getStructVDs() : formDescription.getValueDescriptions();
        for (ValueDescription vd : valueDescriptions) {
            if (vd.getType() == 5 || vd.getType() == 6) {
                List<Item> items = vd.getDefaultItems();
                if (EntityHelper.listIsNullOrEmpty(items)) continue;

                boolean valueRecorded = false;
                for (Item item : items) {
                    // Stops after the first default item unless the description allows multiple
                    // values; for example, three default items on a single-value description
                    // record only the first.
                    if (valueRecorded && !vd.isMultiple()) break;

                    Value value = FormDataHandler.getInstance()
                            .initNewValue(vd);
                    value.setValue(item.getiValue());
                    // For list types, the key holds the item's id as a string and the value holds
                    // its display text.
                    value.setKey(item.getId().toString());
                    value.setTimeStamp(new Date(Controller.get()
                            .clock_getCurrentTimeMillis()));
                    if (ctx != null) {
                        ((ActFormInstance) ctx).saveValue(value, vd);
                    }

                    valueRecorded = true;
                }
            } else if (EntityHelper.listIsNullOrEmpty(getValuesForDescription(vd.getId()))) {
                if (!TextUtils.isEmpty(vd.getVdDefault())) {
                    Value value = FormDataHandler.getInstance()
                            .initNewValue(vd);
                    value.setValue(vd.getVdDefault());

                    value.setTimeStamp(new Date(Controller.get()
                            .clock_getCurrentTimeMillis()));
                    if (ctx != null) {
                        ((ActFormInstance) ctx).saveValue(value, vd);
                    }
                }
            }
        }
    }

    public Value initNewValue(ValueDescription vd) {
        return initNewValue(vd, null, null);
    }

    /**
     * The new value carries the description id and model version and gets a fresh random id. The
     * form instance id and the parent struct id are set only when those arguments are given.
     */
    public Value initNewValue(ValueDescription vd, Value structValue, FormInstance forminstance) {
        Value newValue = new Value(vd.getId(), vd.getModel_version(), null);
        newValue.setId(UUID.randomUUID());
        if (forminstance != null)
            newValue.setFi_oid(forminstance.getId());
        if (structValue != null)
            newValue.setStruct_oid(structValue.getId());

        return newValue;
    }


    public File getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(File currentImage) {
        this.currentImage = currentImage;
    }
}
