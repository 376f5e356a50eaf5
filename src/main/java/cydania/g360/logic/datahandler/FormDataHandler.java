/*
 * Keeps one shared registry of form descriptions, parsed from the XML files in the app's forms
 * directory, and builds FormInfo bundles that pair those descriptions with form instances, values
 * and history read through DaoFactory DAOs. The static helpers build the form list for a task slot
 * or geo feature in two steps: they first wrap the stored active instances, then append any
 * matching description whose key no instance already covers. The singleton also holds editing
 * state: the current FormInfo, the current ValueStruct and the loaded instances, which the value
 * methods read and change. loadAllFormDescriptions must run before lookups find anything, and
 * initNewForm (or setCurrentFormInfo) must run before the value methods, several of which
 * dereference currentFormInfo without a null check.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueStruct;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.ValueDao;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FormDataHandler {

    public static final int POS_FORMS_OPEN = 0;
    public static final int POS_FORMS_ACTIVE = 1;
    public static final int POS_FORMS_FINISHED = 2;
    private static final String TAG = FormDataHandler.class.getSimpleName();
    /**
     * Created lazily by getInstance; every static helper reaches the description registry through
     * this one object.
     */
    private static FormDataHandler instance;
    /**
     * The form being edited; initNewForm replaces it, and saveValue, checkStruct, deleteValue,
     * updateValues and the value lookups all read its value list.
     */
    private FormInfo currentFormInfo;
    /**
     * The struct whose children are being edited; while it is set, initNewValue and checkStruct
     * stamp its value id as struct_oid on new non-struct values, and lookups only return struct
     * children belonging to it.
     */
    private ValueStruct currentStruct;
    /**
     * Null until loadAllFormDescriptions runs and again after resetFormData; while null, lookups
     * return null or empty lists, but addFormDescription would throw.
     */
    private List<FormDescription> formDescriptions;
    /**
     * Instances accepted by initCurrentForms or addFormInstance; getFormsCount and
     * getActiveFormsCount count over this list.
     */
    private List<FormInstance> currentForms; // active TaskSlot Forms

    /**
     * @return Instance
     */
    public static FormDataHandler getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new FormDataHandler();
        }
        return instance;
    }

    /**
     * Filters by resource group. A null resGroups keeps only descriptions with no resource groups,
     * while any non-null list, even an empty one, keeps only descriptions that have groups and
     * match one. Example: A has no groups and B has group g1; null gives [A], and [g1] gives [B]
     * if isInResGroup matches. formDescriptions must not be null.
     */
    public static ArrayList<FormDescription> getFormDescriptionsForResource(List<ResourceGroup> resGroups,
                                                                            List<FormDescription> formDescriptions) {
        ArrayList<FormDescription> resFormDescriptions = new ArrayList<>();

        if (resGroups == null) {
            for (FormDescription formDescription : formDescriptions) {
                if (!formDescription.hasResGroups()) {
                    resFormDescriptions.add(formDescription);
                }
            }
        } else {

            for (FormDescription formDescription : formDescriptions) {
                if (formDescription.hasResGroups() && formDescription.isInResGroup(resGroups)) {
                    resFormDescriptions.add(formDescription);
                }
            }
        }

        return resFormDescriptions;
    }

    /**
     * Builds the task slot list with canEdit false, then keeps only entries whose
     * countTopLevelValues is above zero. Descriptions with no stored instance have no values, so
     * they fall out here.
     */
    public static List<FormInfo> getFormInfoForDescriptionsWithValues(Context context, TaskSlot taskSlot) {
        List<FormInfo> formInfo;
        List<FormInfo> result = new ArrayList<>();
        formInfo = getFormInfoForDescriptions(context, taskSlot);
        if (formInfo != null && formInfo.size() > 0) {
            for (FormInfo formInfo1 : formInfo) {
                if (formInfo1.countTopLevelValues() > 0)
                    result.add(formInfo1);
            }
        }
        return result;
    }

    /**
     * With a null category the full list from getFormInfoForDescriptions is returned unfiltered,
     * as the same list object. Otherwise only entries whose description has geo categories and
     * includes the given one are copied into a new list.
     */
    public static List<FormInfo> getFormInfoForDescriptionsWithGeoCategories(Context context,
                                                                             TaskSlot taskSlot,
                                                                              GeoObjectCategory category,
                                                                              boolean canEdit) {
        List<FormInfo> formInfo;
        List<FormInfo> result = new ArrayList<>();
        formInfo = getFormInfoForDescriptions(context, taskSlot, canEdit);

        if (formInfo != null && formInfo.size() > 0) {
            if (category == null) {
                return formInfo;
            }
            for (FormInfo formInfo1 : formInfo) {
                if (formInfo1.getFormDescription().hasGeoCategories() && formInfo1.getFormDescription().isInGeoCategory(category))
                    result.add(formInfo1);
            }
        }
        return result;
    }

    /**
     * Collects the instances stored for a geo object whose status is 1, without checking their
     * active flag, and pairs each with its description. Any exception is printed and the entries
     * gathered so far are returned.
     */
    public List<FormInfo> getRecordedFormFeatureInfo(Context context, UUID featureId) {
        List<FormInfo> result = new ArrayList<>();
        try {
            List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForGeoObjectId(featureId);
            if (instances != null && instances.size() > 0) {
                for (FormInstance inst : instances) {
                    if (inst.getStatus() == 1) {
                        // getFormDescriptionAndInit ignores the description's active flag and
                        // initializes the form on first use, so the returned FormInfo is ready to
                        // read.
                        FormDescription fd = getInstance().getFormDescriptionAndInit(context, inst.getFd_oid());
                        if (fd != null) {
                            result.add(initFormInfo(inst, fd, false));
                        } else {
                            // The instance's description is no longer in the registry, so the
                            // instance is marked inactive and saved instead of being shown.
                            inst.setActive(false);
                            DaoFactory.getInstance().createFormInstanceDao().save(inst);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the forms for a geo feature. Active instances whose status is not 1 come first, then
     * every active type-6 description for the category that no instance covers yet, matched by
     * key. Example: instances for keys "a" and "b" and descriptions "a", "c" give entries a, b and
     * a blank c. Exceptions are printed and the partial list is returned.
     */
    public List<FormInfo> getFormFeatureInfo(Context context, UUID featureID, GeoObjectCategory geocategory) {
        List<FormInfo> result = new ArrayList<>();

        try {

            // Fetched before the instances so that the blank entries appended below are already
            // initialized.
            List<FormDescription> formsForFeatures = getActiveFormDescriptionsForTypeByCategories(context,
                    6,
                    geocategory);
            List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForGeoObjectId(featureID);
            if (instances != null && instances.size() > 0) {
                for (FormInstance inst : instances) {
                    if (inst.isActive() && inst.getStatus() != 1) {
                        FormDescription fd = getInstance().getFormDescriptionAndInit(context, inst.getFd_oid());
                        if (fd != null) {
                            result.add(initFormInfo(inst, fd, false));
                        } else {
                            inst.setActive(false);
                            DaoFactory.getInstance().createFormInstanceDao().save(inst);
                        }
                    }
                }
            }
            if (formsForFeatures != null) {
                for (FormDescription form : formsForFeatures) {
                    boolean exists = false;
                    // Linear key match against the entries built so far; duplicate descriptions
                    // with one key would still get only one blank entry.
                    for (FormInfo info : result) {
                        if (form.getKey().equals(info.getFormDescription().getKey())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        FormInfo formInfo = new FormInfo();
                        formInfo.setFormDescription(form);
                        result.add(formInfo);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Shortcut with canEdit false, which allows the fallback to task-description forms in
     * getFormDescriptionsForTask.
     */
    public static List<FormInfo> getFormInfoForDescriptions(Context context, TaskSlot taskSlot) {
        return getFormInfoForDescriptions(context, taskSlot, false);
    }

    /**
     * Same two-step build as getFormFeatureInfo, but the instances come from the task slot id and
     * every active one is kept whatever its status. canEdit only changes which descriptions are
     * offered; initFormInfo is still called with false, so no documents are loaded here. taskSlot
     * must not be null.
     */
    public static List<FormInfo> getFormInfoForDescriptions(Context context, TaskSlot taskSlot, boolean canEdit) {
        List<FormInfo> result = new ArrayList<>();
        try {

            List<FormDescription> formDescriptions = getFormDescriptionsForTask(context, taskSlot, canEdit);

            List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(taskSlot.getId());
            if (instances != null && instances.size() > 0) {
                for (FormInstance inst : instances) {
                    if (inst.isActive()) {
                        FormDescription fd = getInstance().getFormDescriptionAndInit(context, inst.getFd_oid());
                        if (fd != null) {
                            result.add(initFormInfo(inst, fd, false));
                        } else {
                            inst.setActive(false);
                            DaoFactory.getInstance().createFormInstanceDao().save(inst);
                        }
                    }
                }
            }
            if (formDescriptions != null) {
                for (FormDescription form : formDescriptions) {
                    boolean exists = false;
                    for (FormInfo info : result) {
                        if (form.getKey().equals(info.getFormDescription().getKey())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        FormInfo formInfo = new FormInfo();
                        formInfo.setFormDescription(form);
                        result.add(formInfo);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves the slot's own description keys through getFormDescriptionByKey, which skips
     * inactive and unknown keys. Only when the slot lists no keys and canEdit is false does it
     * fall back to the active type-2 descriptions that reference the task's description id.
     * Example: keys ["a","x"] with x unknown gives [a], with no fallback because the key list was
     * not empty.
     */
    public static List<FormDescription> getFormDescriptionsForTask(Context context, TaskSlot taskSlot, boolean canEdit) {
        List<FormDescription> formDescriptions = new ArrayList<>();
        if (taskSlot.getForm_descriptions() != null) {
            for (String key : taskSlot.getForm_descriptions()) {
                FormDescription form = getInstance().getFormDescriptionByKey(key);
                if (form != null) {
                    formDescriptions.add(form);
                }
            }
        }

        if (EntityHelper.listIsNullOrEmpty(taskSlot.getForm_descriptions()) && !canEdit) {
            formDescriptions.addAll(getInstance()
                    .getActiveFormDescriptionsForTaskId(context, taskSlot.getTask().getTaskDescriptionId()));
        }
        return formDescriptions;
    }

    /**
     * Returns the stored instance for this feature and description, or creates and saves a new one
     * with status 0, active, no slot id and the controller clock as its time. The lookup still
     * runs when featureOId is null, while the geo id is only set when it is non-null.
     */
    public static FormInstance getFormForFeature(FormInfo formInfo, UUID featureOId, Context context) {
        FormInstance form = DaoFactory.getInstance().createFormInstanceDao().getFeatureFormInstanceByFormDescId(featureOId, formInfo.getFormDescription().getId());

        if (form == null) { //create new instance

            form = new FormInstance(UUID.randomUUID(), formInfo.getFormDescription().getId(), 0,
                    true, null, Controller.get().clock_getCurrentTimeMillis());

            if (featureOId != null) form.setGoOid(featureOId);

            // New instances are stamped with the current resource key from ResourceDataHandler;
            // deleteFormInfo later falls back to the same key when this one is missing.
            form.setR_oid(ResourceDataHandler.getInstance().getParkey());

            DaoFactory.getInstance().createFormInstanceDao().save(form);
        }

        return form;
    }

    /**
     * Returns the slot's instance for this description or creates one. Only a new instance gets
     * seeded values; an existing one is returned untouched. The instance is saved before the
     * values so that each value can carry its id as fi_oid.
     */
    public static FormInstance getFormForTaskAndDescription(FormInfo formInfo, TaskSlot taskSlot, UUID objectGeoId, Context context) {
        FormInstance form = DaoFactory.getInstance().createFormInstanceDao().getTaskFormInstanceByFormDescId(taskSlot.getId(), formInfo.getFormDescription().getId());
        if (form == null) { //create new instance

            form = new FormInstance(UUID.randomUUID(), formInfo.getFormDescription().getId(), 0,
                    true, taskSlot.getId(), Controller.get().clock_getCurrentTimeMillis());

            if (objectGeoId != null) form.setV_oid(objectGeoId);
            form.setR_oid(ResourceDataHandler.getInstance().getParkey());
            DaoFactory.getInstance().createFormInstanceDao().save(form);
            /**
             * Initialize the form with values from the task attributes
             */
            List<Value> defVals = new ArrayList<>();
            // Each task attribute is matched to its attribute description by name, then to a form
            // value description whose key equals that name. Unmatched attributes are skipped. For
            // group attributes the child attributes are matched through the group's child
            // descriptions instead. The task and its description must not be null.
            for (ObjectAttribute oa : taskSlot.getTask().getAttributes()) {
                ObjectAttributeDesc oad = taskSlot.getTask().getTaskDescription().getTaskAttributeDesc(oa.getName());
                if (oad != null && oad.isGroup()) {
                    if (oa.getGroupAttributes() != null) {
                        for (ObjectAttribute oaa : oa.getGroupAttributes()) {
                            ObjectAttributeDesc oadc = oad.getGroupChildAttrDesc(oaa.getName());
                            if (oadc != null) {
                                if (formInfo.getFormDescription().getValueDescriptionByKey(oadc.getName()) != null) {
                                    // The lookup by key runs twice, once as a check and once to
                                    // build the value; the value takes its content from the
                                    // attribute through
                                    // createValueForDescriptionUsingObjectAttribute.
                                    Value val = formInfo.getFormDescription()
                                            .getValueDescriptionByKey(oadc.getName()).createValueForDescriptionUsingObjectAttribute(oaa, context);
                                    val.setFi_oid(form.getId());
                                    defVals.add(val);
                                }
                            }
                        }
                    }
                } else {
                    if (oad != null && formInfo.getFormDescription().getValueDescriptionByKey(oad.getName()) != null) {
                        Value val = formInfo.getFormDescription().getValueDescriptionByKey(oad.getName()).createValueForDescriptionUsingObjectAttribute(oa, context);
                        val.setFi_oid(form.getId());
                        defVals.add(val);
                    }
                }
            }

            // Values are saved one by one after all have been built, outside any transaction.
            for (Value v : defVals) {
                DaoFactory.getInstance().createValueDao().save(v);
            }
        }

        return form;
    }

    /**
     * Returns false at the first form whose allowFormFinish is false; a slot with no forms counts
     * as finished.
     */
    public static boolean hasAllFormsFinished(Context context, TaskSlot task) {

        for (FormInfo formInfo : getFormInfoForDescriptions(context, task)) {
            if (!formInfo.allowFormFinish()) return false;
        }
        return true;
    }

    /**
     * Same check, but only forms whose description is in the given category count; other forms
     * cannot make it fail.
     */
    public static boolean hasAllFormsFinishedForCategory(Context context, TaskSlot task, GeoObjectCategory category) {

        for (FormInfo formInfo : getFormInfoForDescriptions(context, task)) {
            if (formInfo.getFormDescription().isInGeoCategory(category)) {
                if (!formInfo.allowFormFinish()) return false;
            }
        }
        return true;
    }

    /**
     * Loads the instance's values and entity history, newest entry first, and attaches the
     * description. Active documents are loaded only when canEdit is true. The finish timer is read
     * from the loaded values; if that throws, the error is printed and the info is still returned
     * without the timer set.
     */
    public static FormInfo initFormInfo(FormInstance formInstance, FormDescription formDescription, boolean canEdit) {
        FormInfo info = new FormInfo();
        info.setFormInstance(formInstance);
        info.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(formInstance.getId()));
        info.setHistory(DaoFactory.getInstance().createEntityHistoryDao()
                .getByGuids("entityGuid", EntityHelper.entityToList(formInstance.getId()), "", "timeStamp desc"));
        info.setFormDescription(formDescription);
        if (canEdit) {
            info.setDocs(DaoFactory.getInstance().createEntityBlobDao()
                    .getByGuids("EntityGuid",
                                EntityHelper.entityToList(formInstance.getId()),
                                "active = 1",
                                null));
        }

        try {
            info.setAllowFinishTimer(info.getValueForFinishTimerVD());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Helper for GeoObjects
     * @return
     */
    public ArrayList<FormDescription> getActiveFormDescriptions() {
        ArrayList<FormDescription> result = new ArrayList<>();
        if (formDescriptions != null) {
            for (FormDescription desc : formDescriptions) {
                if (desc.isActive()) {
                    result.add(desc);
                }
            }
        }

        return result;
    }

    public FormInfo getCurrentFormInfo() {
        return currentFormInfo;
    }

    public void setCurrentFormInfo(FormInfo form) {
        currentFormInfo = form;
    }

    /**
     * The list is a synchronizedList, and iterating one needs a manual lock on the list itself,
     * hence the synchronized block. Matching descriptions are initialized on first use. A null
     * category matches every description of the type.
     */
    public List<FormDescription> getActiveFormDescriptionsForTypeByCategories(Context context, int type, GeoObjectCategory category) {
        List<FormDescription> result = new ArrayList<>();
        if (formDescriptions == null)
            return result;
        synchronized (formDescriptions) {
            for (FormDescription desc : formDescriptions) {
                if (desc.isActive()) {
                    /**
                     * if No Category is selected - all forms should be proposed
                     */
                    if (desc.getType() == type && (category == null || desc.isInGeoCategory(category))) {
                        if (!desc.isFormInit()) {
                            desc.initForm(context);
                        }
                        result.add(desc);
                    }
                }
            }
        }
        return result;
    }

    public List<FormDescription> getActiveFormDescriptionsForType(Context context, int type) {
        return getActiveFormDescriptionsForTypeByCategories(context, type, null);
    }

    /**
     * @param keys
     * @return
     */
    public List<FormDescription> getActiveFormDescriptionsByKeySet(List<String> keys) {
        List<FormDescription> result = new ArrayList<>();
        if (formDescriptions != null) {
            for (String key : keys) {
                FormDescription description = getFormDescriptionByKey(key);
                if (description != null && description.isActive()) {
                    result.add(description);
                }
            }
        }

        return result;
    }

    /**
     * Get all active Task Forms that contain a reference matching the task
     * @param taskId
     * @return
     */
    public List<FormDescription> getActiveFormDescriptionsForTaskId(Context context, UUID taskId) {
        List<FormDescription> taskForms = getActiveFormDescriptionsForType(context, 2);

        List<FormDescription> matchedForms = new ArrayList<>();

        for (FormDescription desc : taskForms) {
            if (desc.isActive() && desc.hasTaskReferenceForId(taskId)) {
                matchedForms.add(desc);
            }
        }
        return matchedForms;
    }

    /**
     * The candidates come from getActiveFormDescriptionsForType, so only active descriptions can
     * appear here, just as in getActiveFormDescriptionsForTaskId.
     */
    public List<FormDescription> getAllFormDescriptionsForTaskId(Context context, UUID taskId) {
        List<FormDescription> taskForms = getActiveFormDescriptionsForType(context, 2);

        List<FormDescription> matchedForms = new ArrayList<>();

        for (FormDescription desc : taskForms) {
            if (desc.hasTaskReferenceForId(taskId)) {
                matchedForms.add(desc);
            }
        }
        return matchedForms;
    }

    /**
     * Returns null, not an empty array, when nothing is loaded or no description matches the type
     * and input mode; callers must check for null.
     */
    public UUID[] getFormDescriptionIDs(Context context, int type, int state) {
        if (formDescriptions != null) {
            List<FormDescription> currentFormDescriptions = getFormDescriptionsForInputMode(context, type, state);

            if (currentFormDescriptions.size() > 0) {
                UUID[] ids = new UUID[currentFormDescriptions.size()];
                for (int i = 0; i < currentFormDescriptions.size(); i++) {
                    ids[i] = currentFormDescriptions.get(i).getId();
                }
                return ids;
            }
        }
        return null;
    }

    /**
     * @param descriptionUUID id of the form
     * @return FormDescription
     */
    public FormDescription getFormDescriptionAndInit(Context context, UUID descriptionUUID) {
        if (formDescriptions != null) {
            for (FormDescription desc : formDescriptions) {
                if (desc.getId().equals(descriptionUUID)) {
                    if (!desc.isFormInit()) {
                        desc.initForm(context);
                    }
                    return desc;
                }
            }
        }
        return null;
    }

    /**
     * Appends without a duplicate check; loadAllFormDescriptions must have run, since the list is
     * null before that.
     */
    public void addFormDescription(FormDescription formDescription) {
        formDescriptions.add(formDescription);
    }

    /**
     * A state of 0 skips the input mode test; any other state must satisfy compareInputMode. With
     * resource groups the candidates are the active descriptions of the type, filtered by
     * getFormDescriptionsForResource, and they get initialized on the way. Without groups the
     * registry is scanned directly and nothing is initialized.
     */
    public List<FormDescription> getFormDescriptionsForInputMode(Context context,
                                                                 int type,
                                                                 int state,
                                                                 List<ResourceGroup> reGroups) {
        List<FormDescription> result = new ArrayList<>();
        if (reGroups != null && reGroups.size() > 0) {
            List<FormDescription> resFormDescriptions = getFormDescriptionsForResource(reGroups,
                    getActiveFormDescriptionsForType(context, type));

            for (FormDescription desc : resFormDescriptions) {
                if (desc.isActive() && desc.getType() == type) {
                    if (state == 0 || desc.compareInputMode(state)) {
                        result.add(desc);
                    }
                }
            }
        } else {
            if (formDescriptions != null) {
                for (FormDescription desc : formDescriptions) {
                    if (desc.isActive() && desc.getType() == type) {
                        if (state == 0 || desc.compareInputMode(state)) {
                            result.add(desc);
                        }
                    }
                }
            }
        }
        return result;
    }

    public List<FormDescription> getFormDescriptionsForInputMode(Context context, int type, int state) {
        return getFormDescriptionsForInputMode(context, type, state, null);
    }

    /**
     * Returns false when some in-state description of type 3 with input mode 32 has no active
     * instance with status 1 in currentForms. It returns true early when no such descriptions
     * exist. Example: one such description with only a status-0 instance gives false. currentForms
     * must not be null once such descriptions exist.
     */
    public boolean checkMandatoryVehicleForms(Context context, List<FormInstance> currentForms) {
        List<FormDescription> vehicleForms = getActiveFormDescriptionsForType(context, 3);

        if (vehicleForms == null || vehicleForms.size() <= 0) return true;

        List<FormDescription> vehicleMandatory = getFormDescriptionsForInputMode(context,
                3,
                32);

        if (vehicleMandatory == null || vehicleMandatory.size() <= 0) return true;

        for (FormDescription formDesc : vehicleMandatory) {
            if (formDesc.isInState()) {
                boolean exists = false;
                for (FormInstance dbInstance : currentForms) {
                    if (dbInstance.isActive() && dbInstance.getFd_oid().equals(formDesc.getId())) {
                        if (dbInstance.getStatus() == 1) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Unlike getFormDescriptionAndInit, inactive descriptions are skipped and nothing is
     * initialized.
     */
    public FormDescription getFormDescriptionById(UUID id) {
        if (formDescriptions != null) {
            for (FormDescription desc : formDescriptions) {
                if (desc.isActive() && desc.getId().equals(id)) {
                    return desc;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active description with this key, or null.
     */
    public FormDescription getFormDescriptionByKey(String key) {
        if (formDescriptions != null) {
            for (FormDescription desc : formDescriptions) {
                if (desc.isActive() && desc.getKey().equals(key)) {
                    return desc;
                }
            }
        }
        return null;
    }

    /**
     * Loads the descriptions once per process; after the first successful call it returns at once
     * until resetFormData clears the list. The method is synchronized, so two first callers cannot
     * both build the list. A file that fails to read or parse is printed and skipped, so the
     * registry holds only the files that parsed.
     */
    public synchronized void loadAllFormDescriptions(Context context) {
        if (formDescriptions != null) return;

        formDescriptions = Collections.synchronizedList(new ArrayList<FormDescription>());
        // Every entry in this directory is treated as a form XML file; a subdirectory would fail
        // to open and be skipped.
        String ordner = context.getFilesDir() + "/forms/";
        File formsDir = new File(ordner);
        // File.list returns null when the path is not a readable directory, which leads to the "no
        // forms" branch and leaves an empty list in place.
        String[] formFiles = formsDir.list();

        if (formFiles != null) {
            long ts = System.currentTimeMillis();
            long size = 0;
            for (String formFile : formFiles) {
                kXMLElement xml = new kXMLElement();
                try {
                    File file = new File(formsDir, formFile);
                    FileInputStream fis = new FileInputStream(file);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    int nbread;
                    // Copies the file into memory in 512-byte chunks; the running size feeds only
                    // the log line below.
                    while ((nbread = fis.read(buffer)) != -1) {
                        bos.write(buffer, 0, nbread);
                    }
                    fis.close();
                    size += bos.size();

                    // ByteArrayOutputStream.toString decodes with the platform default charset
                    // before the XML is parsed.
                    xml.parseString(bos.toString());
                    bos.close();
                    FormDescription desc = new FormDescription(xml);
                    formDescriptions.add(desc);



                    // Logs the input mode flags of type-3 descriptions only.
                    if (desc.getType() == 3) {
                        Log.i("FORM INPUTMODE", "FORM: " + desc.getName()
                                + "MULT: " + desc.isMultiple() + " OVERR: " + desc.isOverride()
                                + " ONENTRY: " + desc.isOnEntry() + " ONEXIT: " + desc.isOnExit()
                                + " INSTATE: " + desc.isInState() + " MANDATORY: " + desc.isMandatory());
                    }

                } catch (kXMLParseException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sorts by FormDescription's natural order, so later scans return matches in that
            // order.
            Collections.sort(formDescriptions);

            Logger.info("MEMORY LOAD DURATION(ms): " + (System.currentTimeMillis() - ts)
                    + " NUM FORMS: " + formFiles.length + "  SIZE(bytes):" + size);
        } else {
            Logger.info("NO FORMS AVAILABLE!");
        }
    }

    /**
     * The next loadAllFormDescriptions call re-reads the files, because its early-return check
     * sees null.
     */
    public void resetFormData() {
        formDescriptions = null;
        currentFormInfo = null;
        if (currentForms != null) {
            currentForms.clear();
        }
    }

    /**
     * Replaces the list and keeps only instances whose description is in the registry, active or
     * not; each such description is initialized on the way.
     */
    public void initCurrentForms(Context context, List<FormInstance> insances) {
        long ts = System.currentTimeMillis();
        currentForms = new ArrayList<>();

        if (insances != null) {
            for (FormInstance formInstance : insances) {
                if (getFormDescriptionAndInit(context, formInstance.getFd_oid()) != null) {
                    currentForms.add(formInstance);
                }
            }
        }
        Log.d(TAG, "LOADED " + currentForms.size() + " FORM RECORD(s). DURATION: " + (System.currentTimeMillis() - ts));
    }

    /**
     * May be null before initCurrentForms or addFormInstance has run.
     */
    public List<FormInstance> getCurrentForms() {
        return currentForms;
    }

    /**
     * @return form count int[0] = active, int[1] = open, int[2] = finished
     */
    public int[] getFormsCount(Context context, ResourceGroup resourceGroup) {
        int activeCount = getActiveFormDescriptionsForType(context, 1).size();
        int openCount = 0, finishedCount = 0;
        if (!EntityHelper.listIsNullOrEmpty(getCurrentForms())) {

            for (FormInstance form : getCurrentForms()) {
                if (resourceGroup != null && !form.isForResGroup(resourceGroup))
                    continue;
                FormDescription description = getFormDescriptionById(form.getFd_oid());
                if (description != null
                        && description.getType() == 1) {
                    if (form.getStatus() == 0) {
                        openCount++;
                    } else if (form.getStatus() == 1) {
                        finishedCount++;
                    }
                }
            }
        }
        return new int[]{activeCount, openCount, finishedCount};
    }

    /**
     * Counts status-0 instances of active type-1 descriptions across all resource groups;
     * instances of inactive descriptions are not found by getFormDescriptionById and are not
     * counted.
     */
    public int getActiveFormsCount() {
        int openCount = 0;
        if (!EntityHelper.listIsNullOrEmpty(getCurrentForms())) {
            for (FormInstance form : getCurrentForms()) {
                FormDescription description = getFormDescriptionById(form.getFd_oid());
                if (description != null
                        && description.getType() == 1
                        && form.getStatus() == 0) {
                    openCount++;
                }
            }
        }
        return openCount;
    }

    /**
     * Creates the list on first use, so adding works even before initCurrentForms.
     */
    public void addFormInstance(FormInstance form) {
        if (currentForms == null) {
            currentForms = new ArrayList<>();
        }
        currentForms.add(form);
    }

    /**
     * Removes only the first instance with this id and stops there.
     */
    public void removeFormInstance(UUID formId) {
        if (currentForms != null && formId != null) {
            for (Iterator<FormInstance> iterator = currentForms.iterator(); iterator.hasNext(); ) {
                FormInstance form = iterator.next();
                if (form.getId().equals(formId)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * A hard delete first soft-deletes the recorded values. With canEdit nothing else is stored,
     * and true is returned. Otherwise the instance is marked inactive and saved, and then a delete
     * history entry is written. A negative DAO result on either save gives false. An info with no
     * instance counts as deleted.
     */
    public boolean deleteFormInfo(FormInfo info, boolean canEdit, boolean hardDelete) {
        if (hardDelete) {
            deleteRecordedValues(info, canEdit);
        }

        if (canEdit) {
            return true;
        }
        if (info.getFormInstance() == null) {
            return true;
        }
        info.getFormInstance().setActive(false);

        boolean success = DaoFactory.getInstance().createFormInstanceDao().save(info.getFormInstance()) >= 0;

        if (!success) return false;
        else {
            // The history entry is credited to the instance's resource id, or to the current
            // resource key when the instance has none.
            success = DaoFactory.getInstance().createEntityHistoryDao()
                    .save(info.getFormInstance()
                            .createEntityHistoryEntry(EntityHistoryEntry.ENTITY_DELETE,
                                                      info.getFormInstance().getR_oid() != null ?
                                                              info.getFormInstance().getR_oid() :
                                                              ResourceDataHandler.getInstance().getParkey())) >= 0;
        }
        return success;
    }

    /**
     * Without canEdit, every value is marked deleted and saved inside one transaction, so the
     * whole batch is written together. Checklists are flagged as not loaded so that their items
     * get reloaded. The info's value list is replaced by an empty one in both cases.
     */
    public void deleteRecordedValues(FormInfo info, boolean canEdit) {
        if (!canEdit) {

            ValueDao valueDao = DaoFactory.getInstance().createValueDao();

            valueDao.openTransaction();

            for (Value value : info.getValues()) {
                value.setDeleted(true);
                valueDao.save(value);
            }

            valueDao.endTransaction(true);
        }
        if (info.getCheckLists() != null) {
            for (CheckList checkList : info.getCheckLists()) {
                checkList.setValueItemsLoaded(false);
            }
        }
        info.setValues(new ArrayList<Value>());
    }

    /**
     * A DAO result of 0 is returned at once and leaves memory untouched. A result of 2 appends the
     * value to the current form's list. For 1 the list is only searched to log the update, and
     * nothing is added. currentFormInfo must be set.
     */
    public int saveValue(Value value) {
        // save value in db
        int res = DaoFactory.getInstance().createValueDao().save(value);
        if (res == 0) {
            return res;
        } // if the value is new add it
        else if (res == 2) {
            Log.i("VALUE", "NEW VALUE RECORDED!" + value.getValue());
            currentFormInfo.getValues().add(value);
        } // if the value was updated
        else if (res == 1) {
            for (Value old : currentFormInfo.getValues()) {
                if (old.getId().equals(value.getId())) {
                    Log.i("VALUE", "VALUE UPDATED!");
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Struct values (type 13) and the current struct's own value get no struct_oid; every other
     * value is linked to the current struct. The first call for a struct adds the struct value to
     * the form's list and marks it saved, and only that call returns true. A value without a key
     * gets a random one. Its description must be found by getValueDescription, or the type check
     * throws.
     */
    public boolean checkStruct(Value value) {
        boolean savedStruct = false;
        if (currentStruct != null) {
            // check if the current Struct should be assigned to the value
            if (this.getValueDescription(value.get_vdOid()).getType() == 13
                    || value.getId().equals(
                    currentStruct.getStructValue().getId())
                ) {
                value.setStruct_oid(null);
            } else {
                value.setStruct_oid(currentStruct.getStructValue().getId());
            }
            // check if the struct was saved before
            if (!currentStruct.isSaved()) {
                currentStruct.setSaved(true);
                currentFormInfo.getValues().add(currentStruct.getStructValue());
                savedStruct = true;
            }
        }

        if (value.getKey() == null) {
            value.setKey(UUID.randomUUID().toString());
        }
        return savedStruct;
    }

    /**
     * Does nothing when no struct is being edited.
     */
    public void deleteStruct(boolean canEdit) {
        if (currentStruct != null) {
            deleteStruct(currentStruct.getStructValue(), canEdit);
        }
    }

    /**
     * Marks each value linked to this struct as deleted and saves it unless canEdit is set.
     * deleteValue then removes those children from the list when the struct's description is type
     * 13, together with the struct value itself. Afterwards no struct is current.
     */
    public void deleteStruct(Value value, boolean canEdit) {
        List<Value> values = getInstance().getCurrentFormInfo().getValues();
        for (Value val : values) {
            if (val.getStruct_oid() != null && val.getStruct_oid().equals(value.getId())) {
                val.setDeleted(true);
                if (!canEdit) {
                    DaoFactory.getInstance().createValueDao().save(val);
                }
            }
        }
        deleteValue(value, canEdit);
        getInstance().setCurrentStruct(null);
    }

    /**
     * For a type-13 value, its child values are first marked deleted, saved unless canEdit is set,
     * and removed from the list. The value itself is then saved as deleted unless canEdit is set.
     * Finally every list entry with the same description and a matching id or key is removed.
     * Always returns true.
     */
    public boolean deleteValue(Value value, boolean canEdit) {
        FormInfo info = getInstance().getCurrentFormInfo();

        if (getValueDescription(value.get_vdOid()).getType() == 13) {
            List<Value> valuesToDelete = new ArrayList<>();
            // if the value to remove is a struct - remove all child values
            for (Value val : info.getValues()) {
                if (val.getStruct_oid() != null && val.getStruct_oid().equals(value.getId())) {
                    valuesToDelete.add(val);
                    val.setDeleted(true);
                    if (!canEdit) {
                        DaoFactory.getInstance().createValueDao().save(val);
                    }
                }
            }

            if (valuesToDelete.size() > 0) {
                for (Value valDel : valuesToDelete) {
                    info.getValues().remove(valDel);
                }
            }
        }
        // delete the value
        if (!canEdit) {
            value.setDeleted(true);
            DaoFactory.getInstance().createValueDao().save(value);
        }
        List<Value> valuesToDelete = new ArrayList<>();
        for (Value val : info.getValues()) {
            // Example: entries with the same description and key "k" in structs S1 and S2,
            // deleting a value of S1 removes only the S1 entry; if either side has no struct id,
            // both entries match and both are removed.
            if (((val.getId() != null && val.getId().equals(value.getId())) ||
                    (val.getKey() != null && val.getKey().equals(value.getKey())))
                    && val.get_vdOid() != null && val.get_vdOid().equals(value.get_vdOid())) {
                // also check the structure
                if (val.getStruct_oid() != null && value.getStruct_oid() != null) {
                    if (val.getStruct_oid().equals(value.getStruct_oid())) {
                        valuesToDelete.add(val);
                    }
                } else {
                    valuesToDelete.add(val);
                }
            }
        }
        if (valuesToDelete.size() > 0) {
            for (Value valDel : valuesToDelete) {
                info.getValues().remove(valDel);
            }
        }

        return true;
    }

    /**
     * Uses the same match rule as deleteValue: same description plus an equal id or key. The first
     * match takes the new value and key. If nothing matches, the value is appended. Returns true
     * only when an existing entry was changed.
     */
    public boolean updateValues(Value value) {
        boolean updated = false;
        for (Value old : currentFormInfo.getValues()) {
            if (((old.getId() != null && old.getId().equals(value.getId())) ||
                    (old.getKey() != null && old.getKey().equals(value.getKey())))
                    && old.get_vdOid() != null && old.get_vdOid().equals(value.get_vdOid())) {
                old.setValue(value.getValue());
                old.setKey(value.getKey());
                updated = true;
                break;
            }
        }

        if (!updated) {
            currentFormInfo.getValues().add(value);
        }

        return updated;
    }

    /**
     * Replaces currentFormInfo before anything is checked, so a false return still leaves an empty
     * FormInfo as the current form. The values must be in place before the slider loop, because
     * initDefault looks up existing values through getValueForDescription.
     */
    public boolean initNewForm(Context context, UUID formInstanceId, UUID currentGeoObjectId) {

        currentFormInfo = new FormInfo();

        FormInstance formInstance = DaoFactory.getInstance()
                .createFormInstanceDao()
                .getById(formInstanceId);
        if (formInstance == null) return false;

        currentFormInfo.setFormInstance(formInstance);
        FormDescription description = getInstance().getFormDescriptionAndInit(context, formInstance.getFd_oid());
        if (description == null) {
            description = getInstance().getFormDescriptionById(formInstance.getFd_oid());
        }
        if (description == null) return false;

        currentFormInfo.setFormDescription(description);
        List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId(formInstanceId);
        currentFormInfo.setValues(values);

        if (description.hasFotoComments()) {
            if (values != null && values.size() > 0) {
                currentFormInfo.initFotoComments();
            }
        }
        // check if we have sliders to initialize default values
        for (ValueDescription valDesc : currentFormInfo.getValueDescriptions()) {
            // External type-26 descriptions take their items from the dynamic item table, filtered
            // by their external data filter, and get no default value. Other type-26 descriptions
            // and all type-27 descriptions go through initDefault.
            if (valDesc.getType() == 26 && valDesc.isExternal()) {
                valDesc.setItems(DaoFactory.getInstance().createDynamicValueItemDao()
                        .getByColumn("dt_oid",
                                EntityHelper.entityToList(
                                        valDesc.getExternalData().filter)));
            } else if (valDesc.getType() == 27
                    || valDesc.getType() == 26) {
                initDefault(valDesc);
            }
        }

        // History comes back newest first, and here no filter is passed, while initFormInfo passes
        // an empty string.
        currentFormInfo.setHistory(DaoFactory.getInstance().createEntityHistoryDao()
                .getByGuids("entityGuid", EntityHelper.entityToList(formInstanceId), null, "timeStamp desc"));

        if (currentFormInfo.hasLastFormInstanceReference()) {
            initLastFormInstance(currentGeoObjectId);
        }

        return true;
    }

    /**
     * A type-27 description has a default when its default string is not empty. A type-26
     * description has one when one of its items is flagged as default; the first flagged item
     * wins. If there is a default, the existing value is reused or a new one is made. It gets the
     * current clock time, is linked through checkStruct and is saved through saveValue. A type-26
     * description with no items only logs a warning.
     */
    private void initDefault(ValueDescription valDesc) {
        boolean isDefinedVal = false;
        Item defaultItem = null;

        if (valDesc.getType() == 27) {
            isDefinedVal = !StringHelpers.IsNullOrEmpty(valDesc.getVdDefault());

        } else if (valDesc.getType() == 26) {
            if (!CollectionHelper.isEmpty(valDesc.getItems())) {

                for (Item item : valDesc.getItems()) {
                    if (item.isDefault()) {
                        defaultItem = item;
                        break;
                    }
                }
                isDefinedVal = defaultItem != null;
            } else {
                String formName = currentFormInfo != null ? currentFormInfo.getName() : "";
                String msg = TextUtils.isEmpty(formName) ? "Slider initialized without any values!" : "Slider of form " + formName + " initialized without any values!";
                Logger.warning(msg);
            }

        }

        if (isDefinedVal) {
            Value value = getValueForDescription(valDesc);
            if (value == null) {
                value = initNewValue(valDesc);
            }
            if (value != null) {
                value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));

                // Only the type-26 branch sets defaultItem, so here the value takes the item's
                // value, and the item's id as its key.
                if (defaultItem != null) {
                    value.setValue(defaultItem.getiValue());
                    if (valDesc.getType() == 26)
                        value.setKey(defaultItem.getId().toString());
                    else value.setKey(defaultItem.getiKey());

                } else {
                    value.setValue(valDesc.getVdDefault());
                }

                // When checkStruct has just added the struct's own value to the list, that value's
                // struct link is cleared so it stays top-level.
                if (checkStruct(value)) {
                    getInstance().getCurrentStruct().getStructValue()
                            .setStruct_oid(null);
                }

                saveValue(value);
            }
        }
    }


    /**
     * Searches the current form's top-level descriptions, and the child descriptions of type-13
     * ones. It returns null when the id matches neither, and callers that read the type from the
     * result then throw.
     */
    private ValueDescription getValueDescription(UUID vdId) {
        // check in the general value descriptions
        List<ValueDescription> genericVD = getInstance().getCurrentFormInfo()
                .getValueDescriptions();
        for (ValueDescription valDesc : genericVD) {
            if (valDesc.getId().equals(vdId)) {
                return valDesc;
            }
            if (valDesc.getType() == 13) {
                List<ValueDescription> structVDs = valDesc.getStructVDs();
                if (structVDs != null) {
                    for (ValueDescription childDesc : structVDs) {
                        if (childDesc.getId().equals(vdId)) {
                            return childDesc;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds an unsaved value with a random id, linked to the current form instance and, unless it
     * is a struct (type 13), to the current struct. The current form must have an instance.
     */
    public Value initNewValue(ValueDescription valDesc) {
        Value value = new Value(valDesc.getId(), valDesc
                .getModel_version(), null);
        value.setId(UUID.randomUUID());

        if (currentFormInfo != null) {
            value.setFi_oid(currentFormInfo.getFormInstance().getId());
        }
        if (currentStruct != null && valDesc.getType() != 13) {
            value.setStruct_oid(currentStruct.getStructValue().getId());
        }
        return value;
    }

    /**
     * For type 3 the first instance from getVehicleFormInstanceByLastDate, queried with the geo
     * object and 0L, is used; for other types, the last instance of the description. Its values
     * are loaded and attached as lastForm. When no instance is found, lastForm is left unset.
     */
    private void initLastFormInstance(UUID currentGeoObjectId) {

        FormDescription currentFormDesc = currentFormInfo.getFormDescription();

        FormInstance formInstance = null;

        if (currentFormDesc.getType() == 3) {
            List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao()
                    .getVehicleFormInstanceByLastDate(currentGeoObjectId, 0L,
                            currentFormInfo.getFormDescription().getId());

            if (instances != null && instances.size() > 0) {
                formInstance = instances.get(0);
            }
        } else {
            formInstance = DaoFactory.getInstance().createFormInstanceDao()
                    .getLastFormInstanceForFormDescription(currentFormDesc.getId());

        }
        if (formInstance != null) {
            FormInfo formInfo = new FormInfo();
            formInfo.setFormInstance(formInstance);
            formInfo.setFormDescription(currentFormDesc);
            formInfo.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(formInstance.getId()));
            currentFormInfo.setLastForm(formInfo);
        }

    }

    /**
     * Each child description is resolved with getValueForDescription, which matches struct
     * children against currentStruct, not against the struct passed in. Descriptions without a
     * value are skipped.
     */
    public List<Value> getValuesForStruct(ValueStruct struct) {
        List<Value> values = new ArrayList<>();
        List<ValueDescription> childDescs = struct.getStructVDs();
        for (ValueDescription desc : childDescs) {
            Value val = getValueForDescription(desc);
            if (val != null) {
                values.add(val);
            }
        }
        return values;
    }

    /**
     * Skips deleted values. For a type-18 description in external mode 4, values are matched
     * through their checklist, whose key must equal the description's var key. Otherwise the
     * value's description id must match. Top-level values always qualify; struct children qualify
     * only when they belong to currentStruct. The result is sorted by Value's natural order.
     */
    public ArrayList<Value> getAllValuesForDescription(ValueDescription valDesc) {
        ArrayList<Value> result = new ArrayList<>();
        FormInfo info = getInstance().getCurrentFormInfo();
        boolean equalId;
        for (Value val : info.getValues()) {
            if (val.isDeleted()) {
                continue;
            } else if (valDesc.getType() == 18
                    && valDesc.getExternalData().mode == 4) {
                if (val.getCl_oid() != null) {
                    // The checklist list must be non-null for this branch; a value whose checklist
                    // is not found is dropped.
                    for (CheckList cl : info.getCheckLists()) {
                        if (val.getCl_oid().equals(cl.getId())
                                && cl.getKey().equals(valDesc.getVarKey())) {
                            result.add(val);
                            break;
                        }
                    }
                }
                continue;
            } else if (val.get_vdOid().equals(valDesc.getId())) {

                if (val.getStruct_oid() != null && currentStruct != null) {
                    equalId = val.getStruct_oid().equals(currentStruct.getStructValue().getId());
                    if (equalId) {
                        result.add(val);
                    }

                } else if (val.getStruct_oid() == null) {
                    result.add(val);
                }
            }
        }

        Collections.sort(result);

        return result;
    }


    /**
     * Returns the first value found under the matching rules of getAllValuesForDescription, in
     * list order rather than sorted order, or null. currentFormInfo must be set.
     */
    public Value getValueForDescription(ValueDescription valDesc) {

        FormInfo info = currentFormInfo;

        for (Value val : info.getValues()) {
            if (val.isDeleted()) {
                continue;
            }
            else if (val.getStruct_oid() != null
                    && (currentStruct != null && val.getStruct_oid().equals(currentStruct.getStructValue()))) {
                continue;
            } else if (valDesc.getType() == 18
                    && valDesc.getExternalData().mode == 4
                ) {
                if (val.getCl_oid() != null) {
                    for (CheckList cl : info.getCheckLists()) {
                        if (val.getCl_oid().equals(cl.getId()) && cl.getKey()
                                .equals(valDesc.getVarKey())) {

                            return val;

                        }
                    }
                }
                continue;
            } else if (val.get_vdOid().equals(valDesc.getId())) {
                if (val.getStruct_oid() != null && currentStruct != null) {
                    if (currentStruct.getStructValue().getId().equals(val.getStruct_oid())) {
                        return val;
                    }
                } else if (val.getStruct_oid() == null) {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the value for the given struct id instead of currentStruct; returns null when no
     * form is current.
     */
    public Value getValueForDescriptionInStruct(ValueDescription valDesc, UUID structId) {
        if (currentFormInfo == null) return null;
        return currentFormInfo.getValueForDescriptionInStruct(valDesc.getId(), structId);

    }

    public ValueStruct getCurrentStruct() {
        return currentStruct;
    }

    /**
     * Changing this changes which struct initNewValue and checkStruct link new values to and which
     * children the lookups return; pass null to go back to top-level values.
     */
    public void setCurrentStruct(ValueStruct currentStruct) {
        this.currentStruct = currentStruct;
    }


}
