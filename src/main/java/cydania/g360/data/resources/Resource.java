/*
 * Models one resource as read from a database row: its name, type code, coordinates, address and
 * contact references, parent link, current state, and attributes parsed from an XML body.
 * getObjectForCursor builds the object and calls setBody when a body is present. setBody fills the
 * attribute list that getTaskAttribute and getMultipleGroupAttribute search, so those lookups need
 * a successful setBody first. The parent is looked up lazily through ResourceDataHandler, and
 * calculateResourceTreeString walks that chain to build the prefix used by
 * getResourceTreeStringAndName. compareTo sorts in a mode each object gets from setCompareMode.
 */
package cydania.g360.data.resources;

import android.database.Cursor;

import cydania.g360.R;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.interfaces.IHasName;
import cydania.g360.interfaces.ISearchable;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Resource extends MyFavorite implements Comparable<Resource>, IHasName, ISearchable {

    /**
     * Type codes are matched against the rt_oid column and resType; codes not handled in the icon
     * methods fall back to their default icons.
     */
    public static final int TYPE_MA = 1;
    public static final int TYPE_VEHICLE = 2;
    public static final int TYPE_PLACE = 11;

    public static final int TYPE_CUSTOMER = 9;
    public static final int TYPE_TRACKING = 12;
    public static final int TYPE_SUPPLIER = 13;
    public static final int TYPE_SUPERSTRUCTURE = 14;


    /**
     * Values for setCompareMode; any other value, including the initial 0, gives plain
     * case-insensitive name ordering in compareTo.
     */
    public static final int COMPARE_MODE_NAME = 1;
    public static final int COMPARE_MODE_STATE = 2;
    public static final int COMPARE_MODE_TREE = 3;

    private String name;
    private int resType;
    private String description;
    private float latitude;
    private float longitude;
    private String shortName;
    private String pinCode;
    private String sortableKey;
    private ResourceAddress mainAddress;
    private UUID mainAddressOid;
    private UUID mainContactOid;
    private ResourceContact mainContact;
    private UUID parent_oid;
    private String comment;
    private boolean isPlannable;
    private UUID mandator_id;
    private Date createDate;
    private MState currentResourceState;
    private boolean selected;
    private boolean hasDetailData;
    private String resourceTreeString;
    private ResourcePositionLink currentLink;

    /**
     * Cache filled by getParentRes; hasInactiveParentRes reads this field directly, so it only
     * sees a parent that has already been looked up.
     */
    private Resource parentRes;
    private int compareMode;
    private boolean isDravaria;
    private StateRequestInfo openStateInfo;

    /**
     * The parsed XML body and one ObjectAttribute per child of its attributes node; attributes
     * stays null until a body parses successfully.
     */
    private kXMLElement body;
    private ArrayList<ObjectAttribute> attributes;

    /**
     * The type code is passed to the superclass as well as kept in resType.
     */
    public Resource(UUID oid, String name, int resType) {
        super(oid, resType);
        this.name = name;
        this.resType = resType;
    }

    /**
     * static method to check if a resource can be used to make favorite
     */
    public static boolean isFavorableResourceType(int resourceType) {
        // TYPE_TRACKING is the only type refused; every other code, including unknown ones, counts
        // as favorable.
        if (resourceType == TYPE_TRACKING) return false;
        return true;
    }

    /**
     * oid, name and rt_oid are read unconditionally. sortableKey, description and shortName are
     * read only when the cursor has that column. The other columns must be present and are skipped
     * when their value is SQL NULL, which leaves the Java defaults: 0 coordinates, null references
     * and false flags.
     */
    public static Resource getObjectForCursor(Cursor cursor) {
        UUID oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int typeId = cursor.getInt(cursor.getColumnIndex("rt_oid"));

        Resource res = new Resource(oid, name, typeId);
        if (cursor.getColumnIndex("sortableKey") != -1) {
            res.setSortableKey(cursor.getString(cursor.getColumnIndex("sortableKey")));
        }
        if (cursor.getColumnIndex("description") != -1) {
            res.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        }

        if (cursor.getColumnIndex("shortName") != -1) {
            res.setShortName(cursor.getString(cursor.getColumnIndex("shortName")));
        }

        if (cursor.isNull(cursor.getColumnIndex("latitude")) == false) {
            res.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        }

        if (cursor.isNull(cursor.getColumnIndex("longitude")) == false) {
            res.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        }

        if (cursor.isNull(cursor.getColumnIndex("body")) == false) {
            res.setBody(cursor.getString(cursor.getColumnIndex("body")));
        }
        if (cursor.isNull(cursor.getColumnIndex("main_address_oid")) == false) {
            res.setMainAddressOid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("main_address_oid"))));
        }

        if (cursor.isNull(cursor.getColumnIndex("main_contact_oid")) == false) {
            res.setMainContactOid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("main_contact_oid"))));
        }
        if (cursor.isNull(cursor.getColumnIndex("pin_code")) == false) {
            res.setPinCode(cursor.getString(cursor.getColumnIndex("pin_code")));
        }

        if (cursor.isNull(cursor.getColumnIndex("mandator_id")) == false) {
            res.setMandator_id(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("mandator_id"))));
        }
        if (cursor.isNull(cursor.getColumnIndex("parent_oid")) == false) {
            res.setParent_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("parent_oid"))));
        }

        if (cursor.isNull(cursor.getColumnIndex("plannable")) == false) {
            // Only the stored value 1 counts as plannable; 0, 2 or any other number gives false.
            res.setPlannable((cursor.getInt(cursor.getColumnIndex("plannable")) == 1) ? true : false);
        }

        if (cursor.isNull(cursor.getColumnIndex("is_dravaria")) == false) {
            res.setIsDravaria(ParserHelper.parseBoolean(cursor.getInt(cursor.getColumnIndex("is_dravaria"))));
        }
        if (cursor.isNull(cursor.getColumnIndex("createDate")) == false) {
            // The column holds seconds and Date needs milliseconds, so 1,500,000,000 becomes
            // 1,500,000,000,000 ms.
            res.setCreateDate(new Date(cursor.getLong(cursor.getColumnIndex("createDate")) * 1000L));
        }
        return res;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getResType() {
        return resType;
    }

    public UUID getParent_oid() {
        return parent_oid;
    }

    public void setParent_oid(UUID parent_oid) {
        this.parent_oid = parent_oid;
    }

    public String getSortableKey() {
        return sortableKey;
    }

    public void setSortableKey(String sortableKey) {
        this.sortableKey = sortableKey;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public UUID getMainAddressOid() {
        return mainAddressOid;
    }

    public void setMainAddressOid(UUID mainAddressOid) {
        this.mainAddressOid = mainAddressOid;
    }

    public ResourceAddress getMainAddress() {
        return mainAddress;
    }

    public void setMainAddress(ResourceAddress mainAddress) {
        this.mainAddress = mainAddress;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    /**
     * A coordinate of exactly 0 counts as unset, so latitude 48.2 with longitude 0 is not geocoded
     * unless the loaded main address is geocoded.
     */
    public boolean isGeoCoded() {
        if ((this.latitude != 0 && this.longitude != 0) ||
                (mainAddress != null && mainAddress.isGeoCoded() == true)
                ) {
            return true;
        }
        return false;
    }

    public boolean isPlannable() {
        return isPlannable;
    }

    public void setPlannable(boolean isPlannable) {
        this.isPlannable = isPlannable;
    }

    public MState getCurrentResourceState() {
        return currentResourceState;
    }

    public void setCurrentResourceState(MState currentResourceState) {
        this.currentResourceState = currentResourceState;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean hasDetails() {
        // The oid references alone make this true even when the address or contact objects have
        // not been loaded.
        return hasDetailData || mainAddress != null || mainAddressOid != null || mainContact != null || mainContactOid != null;
    }

    public ArrayList<ObjectAttribute> getAllBodyValues() {
        return attributes;
    }

    /**
     * Requires attributes to be set by a successful setBody. A dotted name splits at its first
     * dot: "Load.Weight" finds the first top-level attribute named "Load" and, if it is a group,
     * asks it for child "Weight". For "a.b.c" the group is "a" and the child name passed on is
     * "b.c". A missing or non-group parent gives null.
     */
    public ObjectAttribute getTaskAttribute(String tagName) {

        if (tagName.indexOf('.') != -1) {
            String groupAttributName = tagName.substring(0, tagName.indexOf('.'));
            ObjectAttribute groupAttribute = null;
            for (ObjectAttribute obAttr : attributes) {
                if (obAttr.getName().equals(groupAttributName)) {
                    groupAttribute = obAttr;
                    break;
                }
            }
            if (groupAttribute != null && groupAttribute.isGroup()) {
                return groupAttribute.getGroupChildAttr(tagName.substring(tagName.indexOf('.') + 1));

            }
            return null;

        } else {
            for (ObjectAttribute attribute : attributes) {
                if (attribute.getName().equals(tagName)) {
                    return attribute;
                }
            }
            return null;
        }

    }

    /**
     * Collects every top-level attribute with exactly this name, in body order, unlike
     * getTaskAttribute, which returns only the first. The result is empty when none match, and
     * attributes must already be set.
     */
    public List<ObjectAttribute> getMultipleGroupAttribute(String tagName) {
        List<ObjectAttribute> multiGroupObAttr = new ArrayList<ObjectAttribute>();
        for (ObjectAttribute obAttr : attributes) {
            if (obAttr.getName().equals(tagName)) {
                multiGroupObAttr.add(obAttr);
            }
        }
        return multiGroupObAttr;
    }


    public kXMLElement getBody() {
        return body;
    }

    public void setBody(String body) {
        // body is replaced before parsing, so after a parse failure getBody returns the new
        // element even though attributes and hasDetailData keep their earlier values.
        this.body = new kXMLElement();
        try {
            this.body.parseString(body);
            // The list is created only after parseString returns, so on a parse failure the stack
            // trace is printed and no exception reaches the caller.
            attributes = new ArrayList<>();
            if (this.body.get_kXMLNode("attributes") != null) {
                for (kXMLElement taskAttributeElement : this.body.get_kXMLNode("attributes").getChildren()) {
                    ObjectAttribute tA = new ObjectAttribute(taskAttributeElement);
                    attributes.add(tA);
                }
            }
            hasDetailData = true;
        } catch (kXMLParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlisted types such as customer or supplier get the TYPE_MA icon. The static overload below
     * uses the same mapping, so changes must be made in both.
     */
    public int getImageResourceForType() {
        if (resType == Resource.TYPE_MA) {
            return R.drawable.ic_account_box_blue_24dp;
        }
        if (resType == Resource.TYPE_PLACE) {
            return R.drawable.ic_home_variant_blue_24dp;
        }
        if (resType == Resource.TYPE_VEHICLE) {
            return R.drawable.ic_car_blue_24dp;
        }
        if (resType == Resource.TYPE_TRACKING) {
            return R.drawable.ic_link_variant_blue_24dp;
        }
        return R.drawable.ic_account_box_blue_24dp;
    }

    public static int getImageResourceForType(int resourceType) {
        if (resourceType == Resource.TYPE_MA) {
            return R.drawable.ic_account_box_blue_24dp;
        }
        if (resourceType == Resource.TYPE_PLACE) {
            return R.drawable.ic_home_variant_blue_24dp;
        }
        if (resourceType == Resource.TYPE_VEHICLE) {
            return R.drawable.ic_car_blue_24dp;
        }
        if (resourceType == Resource.TYPE_TRACKING) {
            return R.drawable.ic_link_variant_blue_24dp;
        }
        return R.drawable.ic_account_box_blue_24dp;
    }

    /**
     * returns the icon for resource types in menus etc.
     * (R.drawable.ic_...)
     *
     * @param isNegative if true, the negative version of the drawable is returned
     */
    public static int getMenuIconForResource(int resourceType, boolean isNegative) {
        // isNegative selects the white 36dp variant instead of the blue one; types without a case
        // get the clipboard icon.
        switch (resourceType) {
            case TYPE_MA:
                return isNegative ? R.drawable.ic_account_white_36dp : R.drawable.ic_account_blue_36dp;
            case TYPE_PLACE:
                return isNegative ? R.drawable.ic_home_white_36dp : R.drawable.ic_home_blue_36dp;
            case TYPE_VEHICLE:
                return isNegative ? R.drawable.ic_truck_white_36dp : R.drawable.ic_truck_blue_36dp;
            case TYPE_TRACKING:
                return isNegative ? R.drawable.ic_link_variant_white_36dp : R.drawable.ic_link_variant_blue_36dp;
            default:
                return isNegative ? R.drawable.ic_clipboard_text_white_36dp : R.drawable.ic_clipboard_text_blue_36dp;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UUID getMainContactOid() {
        return mainContactOid;
    }

    public void setMainContactOid(UUID mainContactOid) {
        this.mainContactOid = mainContactOid;
    }

    public ResourceContact getMainContact() {
        return mainContact;
    }

    public void setMainContact(ResourceContact mainContact) {
        this.mainContact = mainContact;
    }

    public UUID getMandator_id() {
        return mandator_id;
    }

    public void setMandator_id(UUID mandator_id) {
        this.mandator_id = mandator_id;
    }

    public String getResourceTreeString() {
        return resourceTreeString;
    }

    /**
     * The tree string already ends in " -> ", so "Root -> Mid -> " with name "Pump" gives "Root ->
     * Mid ->  Pump", with two spaces before the name.
     */
    public String getResourceTreeStringAndName() {
        if (resourceTreeString != null) {
            return resourceTreeString + " " + this.name;
        } else {
            return this.name;
        }
    }

    public ResourcePositionLink getCurrentLink() {
        return currentLink;
    }

    public void setCurrentLink(ResourcePositionLink currentLink) {
        this.currentLink = currentLink;
    }

    /**
     * The loop moves up one level before it appends anything, so the direct parent is left out.
     * Example: this <- Parent <- Mid <- Root, where Root has no parent_oid. Start at Parent; step
     * to Mid and prepend "Mid -> "; step to Root and prepend "Root -> "; stop because Root has no
     * parent_oid. The result is "Root -> Mid -> ".
     */
    public void calculateResourceTreeString() {
        StringBuilder resTreeSBuilder = new StringBuilder();
        Resource currentParentRes = getParentRes();
        if (currentParentRes != null) {
            List<Resource> parentResList = new ArrayList<>();
            do {
                currentParentRes = currentParentRes.getParentRes();
                // The visited list stops the walk when parent links form a cycle, which would
                // otherwise loop forever.
                if (currentParentRes != null && !isInStack(currentParentRes, parentResList)) {
                    resTreeSBuilder.insert(0, currentParentRes.getName() + " -> ");
                    parentResList.add(currentParentRes);
                } else {
                    currentParentRes = null;
                }
            } while (currentParentRes != null && currentParentRes.getParent_oid() != null);
            // When no ancestor above the direct parent was found, any earlier resourceTreeString
            // is kept.
            if (resTreeSBuilder.length() > 0) {
                this.resourceTreeString = resTreeSBuilder.toString();
            }
        }
    }

    /**
     * Matches by getId rather than by object identity, so two loaded copies of the same resource
     * count as one.
     */
    private boolean isInStack(Resource parentRes, List<Resource> resStack) {
        if (resStack == null) return false;
        boolean isInList = false;
        for (Resource res : resStack) {
            if (res.getId().equals(parentRes.getId())) {
                isInList = true;
                break;
            }

        }
        return isInList;
    }

    public Resource getParentRes() {
        // If the handler returns null, the lookup is repeated on the next call. setParent_oid does
        // not clear a cached parent.
        if (parent_oid != null && parentRes == null) {
            parentRes = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(this.parent_oid);
        }
        return parentRes;
    }

    public void setCompareMode(int compareMode) {
        this.compareMode = compareMode;
    }

    /**
     * returns true if parentRes is not null and has no current state
     */
    public boolean hasInactiveParentRes() {
        return (parentRes != null && parentRes.getCurrentResourceState() == null);
    }

    @Override
    public int compareTo(Resource rhs) {
        // A resource counts as active when it has a state and its cached parent is not stateless.
        // Active resources come before inactive ones. Two active resources are ordered by state
        // description UUID, and by tree string and name when that UUID is the same. Two inactive
        // resources are ordered by tree string and name. Only this object's compareMode is
        // consulted, so every element in a sorted list should have the same mode.
        if (compareMode == COMPARE_MODE_STATE) {

            if (this.currentResourceState != null && this.hasInactiveParentRes() == false && (rhs.getCurrentResourceState() == null || rhs.hasInactiveParentRes() == true)) {
                return -1;
            } else if ((this.currentResourceState == null || this.hasInactiveParentRes() == true) && rhs.getCurrentResourceState() != null && rhs.hasInactiveParentRes() == false) {
                return 1;
            } else if (this.currentResourceState != null && this.hasInactiveParentRes() == false && rhs.getCurrentResourceState() != null && rhs.hasInactiveParentRes() == false) {
                if (this.currentResourceState.getStateDescriptionId().equals(rhs.getCurrentResourceState().getStateDescriptionId()))
                    return this.getResourceTreeStringAndName().toLowerCase().compareTo(rhs.getResourceTreeStringAndName().toLowerCase());
                else
                    return this.currentResourceState.getStateDescriptionId().compareTo(rhs.getCurrentResourceState().getStateDescriptionId());
            } else {
                return this.getResourceTreeStringAndName().toLowerCase().compareTo(rhs.getResourceTreeStringAndName().toLowerCase());
            }
        } else if (compareMode == COMPARE_MODE_TREE) {

            // Resources without a parent_oid sort before those with one; within each group the
            // order is case-insensitive by tree string and name.
            if (this.parent_oid != null && rhs.getParent_oid() == null) {
                return 1;
            } else if (this.parent_oid == null && rhs.getParent_oid() != null) {
                return -1;
            } else {
                return this.getResourceTreeStringAndName().toLowerCase().compareTo(rhs.getResourceTreeStringAndName().toLowerCase());
            }

        } else {
            // natural ordering: A-Z on tree string and name
            return this.getResourceTreeStringAndName().toLowerCase().compareTo(rhs.getResourceTreeStringAndName().toLowerCase());
        }
    }

    @Override
    public boolean search(String searchString) {
        boolean retVal = false;
        // Matching is a case-insensitive substring test on name, then on description. name must be
        // non-null, and an empty search string matches every resource.
        if (name.toUpperCase().contains(searchString.toUpperCase())) {
            return true;
        }

        if (description != null && description.toUpperCase().contains(searchString.toUpperCase()))
            return true;

        return retVal;
    }

    public boolean isDravaria() {
        return isDravaria;
    }

    public void setIsDravaria(boolean isDravaria) {
        this.isDravaria = isDravaria;
    }

    /**
     * returns true if resource has a current state and its id
     * matches with given oid.
     */
    public boolean isInState(UUID stateOid) {
        // Compares the state's own id, not its state description id, which
        // getCurrentResourceStateDescription returns.
        return currentResourceState != null && this.currentResourceState.getId().equals(stateOid);
    }

    /**
     * returns true, if this resource has a current resource state or an open StateRequestInfo.
     */
    public boolean hasCurrentResourceState() {
        return openStateInfo != null || currentResourceState != null;
    }

    /**
     * @return oid of stateDescriptionId of the current state OR the state request info that has not been answered yet
     */
    public UUID getCurrentResourceStateDescription() {
        // A pending state request takes precedence over the current state. One of the two must be
        // set, so check hasCurrentResourceState before calling.
        if (openStateInfo != null) {
            return openStateInfo.getSdOid();
        } else {
            return currentResourceState.getStateDescriptionId();
        }
    }

    public UUID getCurrentResourceStateId() {
        // Uses the same precedence as getCurrentResourceStateDescription: the request's id while
        // one is open, otherwise the current state's id.
        if (openStateInfo != null) {
            return openStateInfo.getId();
        } else {
            return currentResourceState.getId();
        }
    }

    public StateRequestInfo getOpenStateInfo() {
        return openStateInfo;
    }

    public void setOpenStateInfo(StateRequestInfo openStateInfo) {
        this.openStateInfo = openStateInfo;
    }


    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
