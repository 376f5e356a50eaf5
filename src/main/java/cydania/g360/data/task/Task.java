/*
 * Represents a task row read from an Android database cursor. It keeps its XML body as a string
 * that initXMLBody parses once into a kXML tree, an optional map address and a list of
 * ObjectAttribute values. Related objects (customer, place, cost resource, project and attached
 * files) are resolved on first request through the ResourceDataHandler or DaoFactory singletons
 * and cached in fields, so a null result is looked up again on the next call. getTaskAttribute,
 * getMultipleGroupAttribute and getAttributes read the list that only initXMLBody fills, so
 * callers parse first. Lookups that read getTaskDescription expect setDescription to have run
 * before them, and createTaskBodyForCustomer and addPlaceToBody build a new body tree from
 * resolved resources.
 */
package cydania.g360.data.task;

import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Task extends AbstractMomentEntity<UUID> {
    public static final int SERVER_ACTIVE = 1;
    public static final int SERVER_DISPOSED = 2;
    public static final int SERVER_FINISHED = 5;
    public static final int SERVER_CANCELED = 6;

    /**
     * When set, getCustomer resolves the customer directly from this id instead of from the body
     * attributes.
     */
    private UUID cc_oid;
    /**
     * Raw XML text from the body column, parsed by initXMLBody.
     */
    private String stringBody;
    private Date from;
    private Date to;
    private String foreignKey;
    private int taskState;
    private UUID taskDescriptionId;
    private List<TaskActivity> activities;
    private TaskDescription taskDescription;
    private Boolean active;
    private UUID projectId;
    private Project project;
    private String creation_comment;
    private int creation_type;
    private UUID cost_resource_oid;
    private Resource cost_resource;
    /**
     * Parsed tree. It is null until initXMLBody, createTaskBodyForCustomer or addPlaceToBody
     * assigns it, and once it is non-null initXMLBody no longer parses.
     */
    private kXMLElement body;
    /**
     * Built from the mapinfo node of the parsed body; null before parsing or when the body has no
     * such node.
     */
    private TaskAddress address;
    private List<EntityBlob> taskFiles;

    //plain attributes
    private ArrayList<ObjectAttribute> attributes;


    /**
     * Caches for getCustomer and getPlace; they stay null until a lookup succeeds.
     */
    private Resource customer;
    private Resource place;

    public Task() {
        super(UUID.class);
    }

    public Task(UUID oid, String stringBody, Date from, Date to, String foreignKey, int taskState, UUID taskDescriptionId) {
        this();
        setId(oid);
        this.stringBody = stringBody;
        this.from = from;
        this.to = to;
        this.foreignKey = foreignKey;
        this.taskState = taskState;
        this.taskDescriptionId = taskDescriptionId;
    }

    /**
     * Builds a task from the current cursor row. The td_oid, oid, body, from, to, status and
     * foreign_key columns are always read, while cc_oid, cost_resource_oid, project_oid,
     * creation_type and creation_comment are read only when the query selected them, since
     * getColumnIndex returns -1 for an absent column; fields left unread keep null or 0. The
     * description, activities and files are not loaded here.
     */
    public static Task getObjectFromCursor(Cursor c) {
        UUID taskDescriptionId = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("td_oid")));
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        String stringBody = c.getString(c.getColumnIndex("body"));
        Date from = null;
        if (!c.isNull(c.getColumnIndex("from"))) {
            // The column holds seconds, and multiplying by 1000 gives the milliseconds Date
            // expects, so 90 becomes 90000. A SQL NULL leaves the date null rather than at epoch
            // zero.
            from = new Date(c.getLong(c.getColumnIndex("from")) * 1000);
        }
        Date to = null;
        if (!c.isNull(c.getColumnIndex("to"))) {
            to = new Date(c.getLong(c.getColumnIndex("to")) * 1000);
        }
        int taskState = c.getInt(c.getColumnIndex("status"));
        String foreignKey = c.getString(c.getColumnIndex("foreign_key"));

        Task task = new Task(oid, stringBody, from, to, foreignKey, taskState, taskDescriptionId);

        // Both the column's presence and a non-null value are required before the blob is turned
        // into a UUID.
        if(c.getColumnIndex("cc_oid") != -1) {

            if (!c.isNull(c.getColumnIndex("cc_oid"))) {
                UUID cc_oid = null;
                cc_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("cc_oid")));
                task.setCc_oid(cc_oid);
            }

        }

        if(c.getColumnIndex("cost_resource_oid") != -1){
            if (!c.isNull(c.getColumnIndex("cost_resource_oid"))) {
                UUID cost_resource_oid = null;
                cost_resource_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("cost_resource_oid")));
                task.setCost_resource_oid(cost_resource_oid);
            }
        }

        if(c.getColumnIndex("project_oid") != -1){
            if (!c.isNull(c.getColumnIndex("project_oid"))) {
                UUID project_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("project_oid")));
                task.setProjectId(project_oid);
            }
        }

        if(c.getColumnIndex("creation_type")!= -1){
            task.setCreation_type(c.getInt(c.getColumnIndex("creation_type")));
        }

        if(c.getColumnIndex("creation_comment")!=-1){
            task.setCreation_comment(c.getString(c.getColumnIndex("creation_comment")));
        }


        return task;
    }

    /**
     * Parses stringBody at most once. After the first call body is non-null and later calls return
     * at once, even if body was built by createTaskBodyForCustomer or addPlaceToBody. A null or
     * empty stringBody yields an empty element and leaves address and attributes null.
     */
    public void initXMLBody() {
        if (body == null) {
            body = new kXMLElement();
            if (stringBody != null && !stringBody.equals("")) {
                body.parseString(stringBody);

                // The address takes the link and coord properties and the text content of the
                // mapinfo node, with null as the fourth argument.
                if(body.get_kXMLNode("mapinfo") != null)
                 address = new TaskAddress(body.get_kXMLNode("mapinfo").getProperty("link"), body.get_kXMLNode("mapinfo").getProperty("coord"), body.get_childContent("mapinfo"), null);

                // Each direct child of the attributes node becomes one ObjectAttribute in document
                // order; a non-empty body without that node gives an empty, non-null list.
                attributes = new ArrayList<>();
                if (body.get_kXMLNode("attributes") != null) {
                    for (kXMLElement e : body.get_kXMLNode("attributes").getChildren()) {
                        ObjectAttribute attr = new ObjectAttribute(e);
                        attributes.add(attr);
                    }
                }
            }
        }
    }

    public UUID getProjectId() {
        return projectId;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    public void setDescription(TaskDescription description) {
        this.taskDescription = description;
    }

    public UUID getCc_oid() { return cc_oid;}

    public void setCc_oid(UUID cc_oid){this.cc_oid=cc_oid;}

    public String getForeignKey() {
        return foreignKey;
    }

    public String getCreation_comment() { return creation_comment;}

    public void setCreation_comment(String creation_comment){this.creation_comment=creation_comment;}

    public int getCreation_type(){ return creation_type;}

    public void setCreation_type(int creation_type){this.creation_type=creation_type;}

    /**
     * Looks the cost resource up among the resources ResourceDataHandler has already loaded; a
     * null result is looked up again on the next call.
     */
    public Resource getCost_resource() {
        if(cost_resource==null && cost_resource_oid!=null){
            this.cost_resource = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(getCost_resource_oid());
        }
        return cost_resource;
    }

    public UUID getCost_resource_oid(){return cost_resource_oid;}

    public void setCost_resource_oid(UUID cost_resource_oid){this.cost_resource_oid=cost_resource_oid;}


    /**
     * Parses the body on first use so that the mapinfo address is available.
     */
    public TaskAddress getTaskAddress(){
        if(body == null)
            initXMLBody();
       return address;
    }

    public int getTaskState() {
        return taskState;
    }

    /**
     * Resolves the customer once and caches it. A non-null cc_oid wins. Otherwise the task
     * description names the customer attribute, whose tag is qualified as group.name when the
     * descriptor has a group, e.g. group contact and name customer give contact.customer. The
     * attribute's key must be a UUID string, since UUID.fromString throws IllegalArgumentException
     * for anything else.
     */
    public Resource getCustomer() {
        if(this.customer == null){
            if(this.cc_oid != null) {
                this.customer = ResourceDataHandler.getInstance().getResource(this.cc_oid);
            }else{
                ObjectAttributeDesc customerDesc = getTaskDescription().getCustomer();
                if (customerDesc != null) {
                    if (hasTaskBody()) {
                        initXMLBody();
                        String customerTagName = customerDesc.getGroupName() == null ? customerDesc.getName() : customerDesc.getGroupName() + "." + customerDesc.getName();
                        ObjectAttribute customerAttr = getTaskAttribute(customerTagName);
                        if (customerAttr != null) {
                            this.customer = ResourceDataHandler.getInstance().getResource(UUID.fromString(customerAttr.getKey()));
                        }
                    }
                }
            }
        }
        return this.customer;
    }

    /**
     * Uses the same attribute lookup as getCustomer, driven by the description's place descriptor.
     * It has no id-field shortcut, and a null result is looked up again on the next call.
     */
    public Resource getPlace() {
        if(this.place == null) {
            ObjectAttributeDesc placeDesc = getTaskDescription().getPlace();
            if (placeDesc != null) {
                if (hasTaskBody()) {
                    initXMLBody();
                    String placeTagName = placeDesc.getGroupName() == null ? placeDesc.getName() : placeDesc.getGroupName() + "." + placeDesc.getName();
                    ObjectAttribute placeAttr = getTaskAttribute(placeTagName);
                    if (placeAttr != null) {
                        this.place = ResourceDataHandler.getInstance().getResource(UUID.fromString(placeAttr.getKey()));
                    }
                }
            }
        }
        return this.place;
    }

    /**
     * False when the attribute is missing or its value is null or empty; the name follows the
     * group.name form of getTaskAttribute.
     */
    public boolean taskAttrExistsAndHasValue(String attName){
        ObjectAttribute attr = getTaskAttribute(attName);
        if(attr == null || attr.getValue() == null || attr.getValue().equals(""))
            return false;
        return true;
    }

    /**
     * Splits the name at its first dot. The part before the dot selects the first top-level
     * attribute with that name, which must be a group, and the rest is looked up as its child, so
     * a.b.c asks group a for child b.c. A name without a dot matches the first top-level attribute
     * exactly. Returns null when nothing matches or the selected attribute is not a group.
     */
    public ObjectAttribute getTaskAttribute(String attrGroupTagName) {
        ObjectAttribute attr = null;
        ObjectAttribute returnAttr = null;

        if (attrGroupTagName.indexOf('.') != -1) {
            String groupName = attrGroupTagName.substring(0, attrGroupTagName.indexOf('.'));

            for (ObjectAttribute groupAttr : attributes) {
                if (groupAttr.getName().equals(groupName)) {
                    attr = groupAttr;
                    break;
                }
            }

            if (attr != null && attr.isGroup()) {
                String attributeName = attrGroupTagName.substring(attrGroupTagName.indexOf('.') + 1);
                returnAttr = attr.getGroupChildAttr(attributeName);
            }
        } else {
            for (ObjectAttribute objectAttribute : attributes) {
                if (objectAttribute.getName().equals(attrGroupTagName)) {
                    returnAttr = objectAttribute;
                    break;
                }
            }
        }

        return returnAttr;
    }

    /**
     * Returns every top-level attribute with the given name in body order, so repeated groups are
     * all kept; the list is empty when none match.
     */
    public ArrayList<ObjectAttribute> getMultipleGroupAttribute(String groupName) {
        ArrayList<ObjectAttribute> returnAttr = new ArrayList<>();
        for (ObjectAttribute attr : attributes) {
            if (attr.getName().equals(groupName)) {
                returnAttr.add(attr);
            }
        }
        return returnAttr;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public TaskDescription getTaskDescription() {
        return taskDescription;
    }

    public kXMLElement getBody(){
        return this.body;
    }

    /**
     * True only when stringBody is non-empty and parsing produced at least one attribute. Because
     * initXMLBody does not parse again once body is set, a tree built in memory by
     * createTaskBodyForCustomer or addPlaceToBody is not reflected in attributes.
     */
    public boolean hasTaskBody() {
        if(body == null)
            initXMLBody();
        if (stringBody != null && !stringBody.equals(""))
            return attributes != null && attributes.size() > 0;
        return false;
    }

    public List<TaskActivity> getActivities() {
        return activities;
    }

    public void setActivities(List<TaskActivity> activities) {
        this.activities = activities;
    }

    /**
     * Keeps the activities in STATE_ACTIVE; a null activity list gives an empty list.
     */
    public ArrayList<TaskActivity> getActiveActivities(){
        ArrayList<TaskActivity> activeActivities=new ArrayList<>();
        if(activities!=null) {
            for (TaskActivity act:activities) {
                if(act.getState()== TaskActivity.STATE_ACTIVE)
                    activeActivities.add(act);

            }
        }
        return activeActivities;
    }

    public UUID getTaskDescriptionId() {
        return taskDescriptionId;
    }

    /**
     * Returns the attached files whose creation type equals the argument, as a new list that is
     * never null.
     */
    public ArrayList<EntityBlob> getTaskFilesForCreationType(int creationType){
        ArrayList<EntityBlob> attachmentsForType = new ArrayList<>();

        if(getTaskFiles() == null)
            return attachmentsForType;

        for (EntityBlob res : getTaskFiles()) {
            if(res.getCreationType() == creationType ){
                attachmentsForType.add(res);
            }
        }

        return attachmentsForType;
    }

    /**
     * Appends to the list that getTaskFiles loads and caches, so the addition is visible to later
     * calls on this instance.
     */
    public void addTaskFile(EntityBlob newTaskFile){
        getTaskFiles().add(newTaskFile);
    }

    public void setTaskFiles(List<EntityBlob> taskFiles){
        this.taskFiles = taskFiles;
    }

    /**
     * On first call, loads the entity blobs whose EntityGuid equals this task's id and that have
     * active = 1, then keeps the list. A null DAO result is replaced by an empty list, so this
     * never returns null and addTaskFile can always add.
     */
    public List<EntityBlob> getTaskFiles(){
        if(taskFiles == null
                ) {
            setTaskFiles(DaoFactory.getInstance().createEntityBlobDao().getByGuids("EntityGuid", EntityHelper.entityToList(getId()), "active = 1", null));
        }
        if(taskFiles == null){
            taskFiles = new ArrayList<>();
        }

        return taskFiles;
    }

    /**
     * Compares each blob's entity type with the given name exactly and case-sensitively.
     */
    public boolean hasFilesForType(String pluginName){
        if (getTaskFiles() == null)
            return false;

        for (EntityBlob res : getTaskFiles()) {
            if(res.getEntityType().equals(pluginName))
                return true;
        }
        return false;
    }

    public boolean hasFilesForCreationType(int creationType){
        if (getTaskFiles() == null)
            return false;

        for (EntityBlob res : getTaskFiles()) {
            if(res.getCreationType() == creationType)
                return true;
        }

        return false;
    }

    /**
     * Replaces body with a body element holding an attributes element with one attr element for
     * the customer. That attr is named after the description's customer descriptor, keyed by the
     * customer id, and carries the customer name as content; it is wrapped in a group element when
     * the descriptor has a group name. Without a descriptor or a customer the attributes element
     * stays empty.
     */
    public void createTaskBodyForCustomer(){
        body = new kXMLElement();
        body.setTagName("body");

        kXMLElement xmlAttributes = new kXMLElement();
        xmlAttributes.setTagName("attributes");

        ObjectAttributeDesc customerAttrDesc = getTaskDescription().getCustomer();
        // body is replaced before getCustomer runs, so getCustomer cannot parse stringBody here
        // and finds the customer only through the cache, cc_oid or attributes parsed earlier.
        if (customerAttrDesc != null && getCustomer() != null){
            kXMLElement xmlAttribute = new kXMLElement();
            xmlAttribute.setTagName("attr");

            xmlAttribute.addProperty("name", customerAttrDesc.getName());
            xmlAttribute.addProperty("key", customer.getId());

            // Coordinates and address text are added only for geocoded resources or ones that
            // reference a main address. A main address known only by id is loaded through the DAO
            // and stored on the resource for later calls.
            if (customer.isGeoCoded() || customer.getMainAddressOid() != null) {
                if (customer.getMainAddress() == null) {
                    customer.setMainAddress(DaoFactory.getInstance().createResourceAddressDao().getById(customer.getMainAddressOid()));
                }

                if (customer.getMainAddress() != null) {
                    // coord joins two coordinates with a semicolon, read from the main address
                    // when one exists and from the resource's own fields otherwise; info is
                    // written only when a main address exists.
                    xmlAttribute.addProperty("coord", customer.getMainAddress().getLongitude() + ";" + customer.getMainAddress().getLatitude());
                } else {
                    xmlAttribute.addProperty("coord", customer.getLatitude() + ";" + customer.getLongitude());
                }

                if (customer.getMainAddress() != null) {
                    xmlAttribute.addProperty("info", customer.getMainAddress().getMainAdressString());
                }
            }

            xmlAttribute.setContent(customer.getName());


            if (customerAttrDesc.getGroupName() != null) {
                kXMLElement xmlGroup = new kXMLElement();
                xmlGroup.setTagName("group");
                xmlGroup.addProperty("name", customerAttrDesc.getGroupName());

                xmlGroup.addChild(xmlAttribute);
                xmlAttributes.addChild(xmlGroup);
            } else
                xmlAttributes.addChild(xmlAttribute);
        }
        body.addChild(xmlAttributes);
    }

    /**
     * Adds an attr element for the given place to the existing body, creating body and its
     * attributes element when they are absent. It writes the argument, not the cached place field,
     * and adds nothing when the description has no place descriptor or the argument is null.
     */
    public void addPlaceToBody(Resource place){
        if(body == null){
            body = new kXMLElement();
            body.setTagName("body");
        }

        kXMLElement xmlAttributes = body.get_kXMLNode("attributes");
        if(xmlAttributes == null){
            xmlAttributes = new kXMLElement();
            xmlAttributes.setTagName("attributes");
        }



        ObjectAttributeDesc placeAttrDesc = getTaskDescription().getPlace();
        if (placeAttrDesc != null && place != null){
            kXMLElement xmlAttribute = new kXMLElement();
            xmlAttribute.setTagName("attr");

            xmlAttribute.addProperty("name", placeAttrDesc.getName());
            xmlAttribute.addProperty("key", place.getId());

            if (place.isGeoCoded() || place.getMainAddressOid() != null) {
                if (place.getMainAddress() == null) {
                    place.setMainAddress(DaoFactory.getInstance().createResourceAddressDao().getById(place.getMainAddressOid()));
                }

                if (place.getMainAddress() != null) {
                    xmlAttribute.addProperty("coord", place.getMainAddress().getLongitude() + ";" + place.getMainAddress().getLatitude());
                } else {
                    xmlAttribute.addProperty("coord", place.getLatitude() + ";" + place.getLongitude());
                }

                if (place.getMainAddress() != null) {
                    xmlAttribute.addProperty("info", place.getMainAddress().getMainAdressString());
                }
            }

            xmlAttribute.setContent(place.getName());


            if (placeAttrDesc.getGroupName() != null) {
                kXMLElement xmlGroup = new kXMLElement();
                xmlGroup.setTagName("group");
                xmlGroup.addProperty("name", placeAttrDesc.getGroupName());

                xmlGroup.addChild(xmlAttribute);
                xmlAttributes.addChild(xmlGroup);
            } else
                xmlAttributes.addChild(xmlAttribute);
        }
        // Only a newly created attributes element is attached, because an existing one already
        // sits in the tree and attaching it again would duplicate it.
        if (body.get_kXMLNode("attributes") == null)
            body.addChild(xmlAttributes);
    }

    public void setActive(Boolean isActiveTask){
        this.active = isActiveTask;
    }

    public Boolean isActive(){
        return this.active;
    }

    /**
     * Joins the values of the description's default-visible attributes, each followed by a
     * newline, so values A and B give A, newline, B, newline. Returns null when the task has no
     * attributes or no default-visible descriptors, and an empty string when none of them is
     * present. The lookup uses the descriptor's bare name, so only top-level attributes match.
     */
    public String getLabelTextByDefaultViewFlags(){
        initXMLBody();

        String liContent = null;
        ArrayList<ObjectAttribute> taskAttributes = getAttributes();
        if (taskAttributes != null && taskAttributes.size() > 0) {
            List<ObjectAttributeDesc> defaultVisibleAttributes = getTaskDescription().getDefaultVisibleAttributes();
            if (defaultVisibleAttributes.size() > 0) {
                liContent = "";
                for (ObjectAttributeDesc visibleAttrDesc : defaultVisibleAttributes) {
                    String attrName = visibleAttrDesc.getName();
                    ObjectAttribute visibleAttr = getTaskAttribute(attrName);
                    if (visibleAttr != null) {
                        liContent += visibleAttr.getValue() + "\n";
                    }
                }
            }
        }
        return liContent;
    }

    /**
     * Checks in order the foreign key, the cost resource, the customer, the map address and the
     * attribute values, stopping at the first match. The foreign key test ignores case by
     * upper-casing both sides.
     */
    public boolean search(String text) {
        if (getForeignKey().toUpperCase().contains(text.toUpperCase())) {
            return true;
        }
        if(getCost_resource_oid()!= null && getCost_resource()!= null){
            if(getCost_resource().search(text))
                return true;
        }
        if(getCustomer()!=null){
            if(getCustomer().search(text))
                return true;
        }
        // address is filled only by initXMLBody, which the getCustomer call above can trigger;
        // without a parsed body this check is skipped.
        if(address!= null){
            if(address.search(text))
                return true;
        }

        if (searchInAttributes(text))
            return true;

        return false;
    }

    /**
     * Runs a case-insensitive substring test on each top-level attribute value, and for attributes
     * whose descriptor has type 9 searches the link text as well. Returns false when the task has
     * no parsed attributes.
     */
    public boolean searchInAttributes(String text) {

        if (hasTaskBody()) {
            for (ObjectAttribute attr : getAttributes()) {
                ObjectAttributeDesc attrDesc = getTaskDescription().getTaskAttributeDesc(attr.getName());
                if (!TextUtils.isEmpty(attr.getValue())) {
                    if (attr.getValue().toLowerCase().contains(text.toLowerCase())) {
                        return true;
                    }
                }
                // Also check the link value for attributes of type 9
                if (attrDesc != null && attrDesc.getType() == 9) {
                    if (attr.getLink() != null) {
                        if (attr.getLink().toLowerCase().contains(text.toLowerCase()))
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads the project by id through the DAO on first call and caches it; without a project id it
     * returns null.
     */
    public Project getProject() {
        if (projectId != null && project == null) {
            this.project = DaoFactory.getInstance().createProjectDao().getById(projectId);
        }
        return project;
    }

    public ArrayList<ObjectAttribute> getAttributes() {
        return attributes;
    }
}
