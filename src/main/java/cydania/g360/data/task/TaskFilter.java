/*
 * Describes one task filter read from an XML element and applies it to lists of task slots:
 * grouping them into TaskGroup buckets, querying them by an attribute value, or sorting them by an
 * attribute or by distance to the device. The constructor turns the element's properties into
 * type, context, query and unit settings and collects its "ref" children as FilterReference
 * objects. The grouping, query and group-sorting methods use only the first of these references,
 * so they need at least one. Grouping builds buckets in first-seen order and then reorders them
 * through sortGroups. Like sortElements, sortGroups does an insertion sort back into the very list
 * it was given.
 */
package cydania.g360.data.task;

import android.location.Location;
import android.text.TextUtils;

import dravaria.android.aMobis.util.MathHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskFilter {

    /**
     * Type codes stored in type. The constructor maps the XML "type" values Group, Sort, Query and
     * SortNearMe to 1, 2, 3 and 4, and any other value leaves type at 0.
     */
    public static final int TYPE_GROUP = 1;

    public static final int TYPE_SORT = 2;

    /**
     * Context codes. An explicit XML "context" of One, All or Both wins. Without one, Group
     * defaults to ONE and the other types to ALL. An unrecognized value leaves 0, which is ALL.
     */
    public static final int CONTEXT_ALL = 0;

    public static final int CONTEXT_ONE = 1;

    public static final int CONTEXT_BOTH = 2;

    /**
     * Units for SortNearMe filters, taken from the "unit" property "m" or "km". Any other or
     * missing unit leaves 0, meters.
     */
    public static final int DISTANCEUNIT_METER = 0;

    public static final int DISTANCEUNIT_KM = 1;

    /**
     * Query match modes. The property value "Equal" selects EQUAL, any other given value selects
     * CONTAINS, and a missing value selects EQUAL. Both modes compare case-insensitively by
     * upper-casing both sides.
     */
    public static final int QUERYMODE_EQUAL = 0;

    public static final int QUERYMODE_CONTAINS = 1;

    /**
     * Parsed from the "modelId" property with Integer.parseInt. It stays 0 when the property is
     * absent and throws NumberFormatException when the property is not numeric.
     */
    private int modelID;

    /**
     * Enthält das Layout-Element des Filters aus der Task XML
     */
    private kXMLElement filterLayout;

    /**
     * Speichert den Typ des Filters (Sortierung, Gruppierung, Abfrage oder Sortierung nach Entfernung)
     */
    private int type;

    /**
     * Enthält den Namen des Filters
     */
    private String filterName;

    /**
     * Enthält die Beschriftung des Filters
     */
    private String label;

    /**
     * Enthält die Kurzbeschriftung des Filters
     */
    private String shortLabel;


    /**
     * Enthält die Referenzen des Filters
     */
    private List<FilterReference> filters;

    private int context;

    /**
     * Parsed for SortNearMe filters. sortElementsByDistanceToMe takes the unit as a parameter
     * instead of reading this field.
     */
    private int distanceUnit;

    private int queryMode;

    /**
     * Names the attribute of the selected slot whose value querySlotsForSingleTask searches for.
     * That method strips a "$body" wrapper from it in place.
     */
    private String queryKey;

    public static final int TYPE_QUERY = 3;

    public static final int TYPE_SORTDISTANCETOME = 4;

    public TaskFilter(String id, String description, String label, kXMLElement xmlElement) {
        this.filterName = xmlElement.getProperty("name");
        if (xmlElement.getProperty("modelId") != null) {
            this.modelID = Integer.parseInt(xmlElement.getProperty("modelId"));
        }
        // A missing "type" property throws NullPointerException here, because a switch on a String
        // dereferences it.
        switch (xmlElement.getProperty("type")) {
            case "Sort":
                this.type = TYPE_SORT;
                if (xmlElement.getProperty("context") == null)
                    context = CONTEXT_ALL;
                break;
            case "Group":
                this.type = TYPE_GROUP;
                if (xmlElement.getProperty("context") == null)
                    context = CONTEXT_ONE;
                break;
            case "Query":
                this.type = TYPE_QUERY;
                if (xmlElement.getProperty("context") == null)
                    context = CONTEXT_ALL;
                String qm = xmlElement.getProperty("queryMode");
                if (qm != null)
                    this.queryMode = (qm.equals("Equal")) ? QUERYMODE_EQUAL : QUERYMODE_CONTAINS;
                else
                    this.queryMode = QUERYMODE_EQUAL;
                this.queryKey = xmlElement.getProperty("queryKey");
                break;
            case "SortNearMe":
                this.type = TYPE_SORTDISTANCETOME;
                if (xmlElement.getProperty("context") == null)
                    context = CONTEXT_ALL;
                if (xmlElement.getProperty("unit") != null)
                    if (xmlElement.getProperty("unit").equals("m"))
                        this.distanceUnit = DISTANCEUNIT_METER;
                    else if (xmlElement.getProperty("unit").equals("km"))
                        this.distanceUnit = DISTANCEUNIT_KM;
                break;
        }
        // Runs after the switch so that an explicit context overrides the per-type default. When
        // the property exists, no default was set, so an unrecognized value leaves context at 0.
        if (xmlElement.getProperty("context") != null) {
            if (xmlElement.getProperty("context").equals("One")) {
                context = CONTEXT_ONE;
            } else if (xmlElement.getProperty("context").equals("All")) {
                context = CONTEXT_ALL;
            } else if (xmlElement.getProperty("context").equals("Both")) {
                context = CONTEXT_BOTH;
            }
        }
        this.label = xmlElement.getProperty("label");
        this.shortLabel = xmlElement.getProperty("shortl");

        this.filters = new ArrayList<FilterReference>();

        // Children tagged "ref" become FilterReference entries in document order, and the first of
        // them drives grouping, querying and group sorting. If there are several "layout"
        // children, the last one is kept.
        for (kXMLElement filter : xmlElement.getChildren()) {
            if (filter.getTagName().equals("ref")) {
                this.filters.add(new FilterReference(filter));
            } else if (filter.getTagName().equals("layout")) {
                this.filterLayout = filter;
            }
        }

        // Type 1 is TYPE_GROUP. Grouping filters without their own layout get a two-line default
        // layout built from the $filterGroupName$ and $filterCountTaskDesc$ placeholders.
        if (this.type == 1 && this.filterLayout == null) {
            this.filterLayout = new kXMLElement();
            this.filterLayout
                    .parseString("<layout><line><element align=\"left\" style=\"TEXTSTYLE=Bold\" >$filterGroupName$</element></line>"
                            + "<line><element align=\"left\">$filterCountTaskDesc$</element></line></layout>");
        }
    }

    public String getName() {
        return this.filterName;
    }

    public int getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this filter.
     */
    public List<FilterReference> getFilters() {
        return this.filters;
    }

    public kXMLElement getFilterLayout() {
        return this.filterLayout;
    }

    public int getContext() {
        return this.context;
    }

    /**
     * Buckets the slots by the first reference's value and returns the buckets ordered by
     * sortGroups, or null for a null or empty list. Slots with state key FINISHED or NOFIXED are
     * left out, while a null or empty state key counts as open. Type 1 groups by the raw attribute
     * value. Type 2 groups by the address as getPlz, comma, street, space, number, e.g. "12345,
     * Main Street 7".
     */
    public List<TaskGroup> groupElements(List<TaskSlot> slots) {
        if (slots != null && slots.size() > 0) {
            // Throws IndexOutOfBoundsException when the filter had no "ref" child.
            FilterReference ref = this.getFilters().get(0);
            int refType = ref.getRefType();
            String referenceString = ref.getRefernce();

            List<TaskGroup> taskGroups = new ArrayList<TaskGroup>();
            String group = null;
            for (TaskSlot slot : slots) {
                if (TextUtils.isEmpty(slot.getStateKey()) || !(slot.getStateKey().equals("FINISHED") || slot.getStateKey().equals("NOFIXED"))) {
                    switch (refType) {
                        case 1:
                            try {
                                group = slot.getTask().getTaskAttribute(referenceString).getValue();
                            } catch (Exception e) {
                                group = null;
                            }
                            break;
                        case 2: { // ADRESSE
                            try {
                                TaskAddress address = slot.getTask()
                                        .getTaskAttribute(referenceString).parseAddress();

                                group = address.getPlz() + ", " + address.getStreet() + " "
                                        + address.getNumber();
                            } catch (Exception e) {
                                group = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Unreadable or empty values, from a caught exception or a null result, all
                    // share this one bucket.
                    if (group == null || group.equals(""))
                        group = "Kein Eintrag";

                    // A linear lookup by id keeps the buckets in the order their first slot
                    // appears. For example, values A, B, A yield bucket A with two slots, then
                    // bucket B, before sorting.
                    boolean found = false;
                    for (TaskGroup taskGroup : taskGroups) {
                        if (taskGroup.getId().equals(group)) {
                            found = true;
                            taskGroup.addGroupElement(slot);
                            break;
                        }
                    }

                    if (!found) {
                        TaskGroup newGroup = new TaskGroup(group, this);
                        newGroup.addGroupElement(slot);
                        taskGroups.add(newGroup);
                    }
                }
            }

            // sortGroups clears and refills taskGroups and returns that same list.
            return sortGroups(taskGroups);
        } else {
            return null;
        }
    }

    /**
     * Groups slots relative to one selected slot. Open slots with the same task-description model
     * id as selectedSlot are grouped by the first reference, and all other open slots fall into
     * one "kein Eintrag" bucket. Unlike groupElements, reads here are not wrapped in try blocks,
     * so exceptions propagate, as does a null state key. Slots with client status 2 are skipped
     * unless doNotValidateTaskClient is true.
     */
    public List<TaskGroup> groupElementForSingleTask(ArrayList<TaskSlot> slots, TaskSlot selectedSlot, boolean doNotValidateTaskClient) {
        if (slots != null && slots.size() > 0) {
            FilterReference ref = this.getFilters().get(0);
            int refType = ref.getRefType();
            String referenceString = ref.getRefernce();
            ArrayList<TaskGroup> taskGroups = new ArrayList<>();
            String group = null;
            String distance = "";
            for (TaskSlot slot : slots) {
                if (!slot.getStateKey().equals("FINISHED") && !slot.getStateKey().equals("NOFIXED") && (doNotValidateTaskClient || slot.getClientStatus() != 2)) {
                    if (slot.getTask().getTaskDescription().getModelId() == selectedSlot.getTask().getTaskDescription().getModelId()) {
                        switch (refType) {
                            case 1:
                                group = slot.getTask().getTaskAttribute(referenceString).getValue();
                                break;
                            case 2: { // ADRESSE
                                TaskAddress address = slot.getTask().getTaskAttribute(referenceString).parseAddress();
                                group = address.getPlz() + ", " + address.getStreet() + " " + address.getNumber();
                                // A geocoded address gives the bucket the distance from this
                                // slot's address to the selected slot's address. A non-geocoded
                                // address gives "-1", which sortGroups parses and places with the
                                // no-distance groups.
                                if (address.isGeocoded()) {
                                    double lat = address.getLatitude();
                                    double lng = address.getLongitude();
                                    // The selected slot's address is parsed again for every
                                    // geocoded slot, and its coordinates are the end point.
                                    address = selectedSlot.getTask().getTaskAttribute(referenceString).parseAddress();
                                    double endlat = address.getLatitude();
                                    double endlng = address.getLongitude();
                                    double distanceValue = MathHelpers.Distance(lng, lat, endlng, endlat);
                                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                                    // Dezimaltrennzeichen unabhängig von der Gerätesprache auf Punkt setzen
                                    distance = decimalFormat.format(distanceValue);
                                    // Example: 1234.5678 formats as "1234.57". Under a locale with
                                    // a comma decimal separator it formats as "1234,57", and this
                                    // replace turns it back into "1234.57" so that Double.valueOf
                                    // in sortGroups can parse it. "#.##" uses no grouping, so the
                                    // only comma is the decimal one.
                                    if (distance.contains(",")) {
                                        distance = distance.replace(',', '.');
                                    }
                                } else {
                                    distance = "-1";
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        // Slots of other models get an empty group, which becomes "kein Eintrag"
                        // below, and an empty distance. sortGroups recognizes that id and uses -1
                        // instead of parsing the empty distance.
                        group = "";
                        distance = "";
                    }
                    if (group == null || group.equals("")) group = "kein Eintrag";
                    boolean found = false;
                    for (TaskGroup taskGroup : taskGroups) {
                        if (taskGroup.getId().equals(group)) {
                            found = true;
                            taskGroup.addGroupElement(slot);
                            break;
                        }
                    }
                    if (!found) {
                        TaskGroup newGroup = new TaskGroup(group, this);
                        // Only a bucket's first slot sets its distance; later slots with the same
                        // key join without changing it.
                        if (refType == 2) {
                            newGroup.setDistance(distance);
                        }
                        newGroup.addGroupElement(slot);
                        taskGroups.add(newGroup);
                    }
                }
            }
            return sortGroups(taskGroups);
        } else {
            return null;
        }
    }

    /**
     * Returns the open slots whose first-reference attribute value matches queryValue. It returns
     * null for a null or empty list and an empty list when nothing matches. A slot is skipped when
     * its state key is FINISHED or NOFIXED, or when isFinished() is true, unless
     * doNotValidateTaskClient is set. queryValue must not be null, because it is upper-cased for
     * every candidate.
     */
    public ArrayList<TaskSlot> querySlots(ArrayList<TaskSlot> allSlots, String queryValue, boolean doNotValidateTaskClient) {
        if (allSlots != null && allSlots.size() > 0) {
            FilterReference ref = this.getFilters().get(0);
            int refType = ref.getRefType();
            String referenceString = ref.getRefernce();
            String currentValue;

            ArrayList<TaskSlot> queryResult = new ArrayList<>();
            for (TaskSlot slot : allSlots) {
                if (!slot.getStateKey().equals("FINISHED") && !slot.getStateKey().equals("NOFIXED") && (doNotValidateTaskClient || !slot.isFinished())) {
                    switch (refType) {
                        case 1:
                            try {
                                currentValue = slot.getTask().getTaskAttribute(referenceString).getValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                                currentValue = "";
                            }
                            break;
                        // Address references are matched on the attribute's raw value, exactly
                        // like type 1, not on a parsed address.
                        case 2: // ADRESSE
                            try {
                                currentValue = slot.getTask().getTaskAttribute(referenceString).getValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                                currentValue = "";
                            }
                            break;
                        default:
                            currentValue = "";
                            break;
                    }
                    // Empty or unreadable values never match, even an empty query in CONTAINS
                    // mode.
                    if (currentValue == null || currentValue.equals("")) continue;
                    // Example in CONTAINS mode: the value "Main Street 5" and the query "street"
                    // compare as "MAIN STREET 5" and "STREET", so the slot is included. EQUAL mode
                    // would reject it.
                    if (queryMode == QUERYMODE_EQUAL) {
                        if (currentValue.toUpperCase().equals(queryValue.toUpperCase())) {
                            queryResult.add(slot);
                        }
                    } else if (queryMode == QUERYMODE_CONTAINS) {
                        if (currentValue.toUpperCase().contains(queryValue.toUpperCase())) {
                            queryResult.add(slot);
                        }
                    }
                }
            }
            return queryResult;
        }
        return null;
    }

    /**
     * Works like querySlots, but the search value is the selected slot's attribute named by
     * queryKey. It returns null when the list is null or empty, or when that attribute is missing
     * or has no value.
     */
    public ArrayList<TaskSlot> querySlotsForSingleTask(ArrayList<TaskSlot> slots, TaskSlot selectedSlot, boolean doNotValidateTaskClient) {
        if (slots != null && slots.size() > 0) {
            FilterReference ref = this.getFilters().get(0);
            int refType = ref.getRefType();
            String referenceString = ref.getRefernce();
            String queryValue;
            String currentValue;
            // Strips the wrapper by keeping the text from index 6 up to the last character, so
            // "$body.Street$" becomes "Street". Because the field is overwritten, later calls see
            // no prefix and use the stripped key as it is.
            if (this.queryKey.startsWith("$body")) {
                this.queryKey = this.queryKey.substring(6, this.queryKey.length() - 1);
            }
            if (selectedSlot.getTask().taskAttrExistsAndHasValue(this.queryKey)) {
                queryValue = selectedSlot.getTask().getTaskAttribute(this.queryKey).getValue();
                ArrayList<TaskSlot> queryResult = new ArrayList<>();
                for (TaskSlot slot : slots) {
                    if (!slot.getStateKey().equals("FINISHED") && !slot.getStateKey().equals("NOFIXED") && (doNotValidateTaskClient || !slot.isFinished())) {
                        switch (refType) {
                            case 1:
                                try {
                                    currentValue = slot.getTask().getTaskAttribute(referenceString).getValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    currentValue = "";
                                }
                                break;
                            case 2: // ADRESSE
                                try {
                                    currentValue = slot.getTask().getTaskAttribute(referenceString).getValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    currentValue = "";
                                }
                                break;
                            default:
                                currentValue = "";
                                break;
                        }
                        if (currentValue == null || currentValue.equals("")) continue;
                        if (queryMode == QUERYMODE_EQUAL) {
                            if (currentValue.toUpperCase().equals(queryValue.toUpperCase())) {
                                queryResult.add(slot);
                            }
                        } else if (queryMode == QUERYMODE_CONTAINS) {
                            if (currentValue.toUpperCase().contains(queryValue.toUpperCase())) {
                                queryResult.add(slot);
                            }
                        }
                    }
                }
                return queryResult;
            }
        }
        return null;
    }

    /**
     * Sorts the given list in place by the attribute named in ref and returns that same list. The
     * list must be an ArrayList because it is cast and cloned. The slots are copied out, the list
     * is cleared, and each slot is inserted back one by one. Equal values keep their input order,
     * because a slot goes only before a strictly greater value (direction 0) or a strictly smaller
     * one (direction 1).
     */
    public List<TaskSlot> sortElements(List<TaskSlot> slots, FilterReference ref) {
        if (slots != null && slots.size() > 0) {
            int refType = ref.getRefType();
            String referenceString = ref.getRefernce();
            // sortType holds the direction, 0 ascending or 1 descending. sortingRule chooses the
            // value kind: 0 string, 2 double, 4 integer.
            int sortType = ref.getSortDirection();
            int sortingRule = ref.getSortType();
            ArrayList<TaskSlot> clonedSlots = (ArrayList<TaskSlot>) ((ArrayList<TaskSlot>) slots)
                    .clone();
            slots.clear();
            for (TaskSlot slot : clonedSlots) {
                String currentValue = "";

                if (refType == 1 || refType == 2) {
                    try {
                        currentValue = slot.getTask().getTaskAttribute(referenceString).getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The first slot always goes in as it is, even if its value is empty.
                if (slots.size() == 0) {
                    slots.add(slot);
                } else if (currentValue.equals("")) {
                    if (sortType == 0) {
                        slots.add(slot);
                    } else {
                        slots.add(0, slot);
                    }
                } else {
                    int posInArray = -1;
                    for (TaskSlot sortedSlot : slots) {
                        String compareValue = "";
                        switch (refType) {
                            case 1:
                                try {
                                    compareValue = sortedSlot.getTask()
                                            .getTaskAttribute(referenceString).getValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2: // ADRESSE
                                try {
                                    compareValue = sortedSlot.getTask()
                                            .getTaskAttribute(referenceString).getValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                        // A non-empty value is placed before the first already sorted slot whose
                        // value is empty.
                        if (compareValue.equals("")) {
                            posInArray = slots.indexOf(sortedSlot);
                            break;
                        }
                        Object sortValue;
                        Object sortValueNextSlot;
                        if (sortingRule == 0) {// String
                            sortValueNextSlot = currentValue;
                            sortValue = compareValue;
                        } else if (sortingRule == 2) { // Double
                            Double sortValue1 = Double
                                    .parseDouble(currentValue.replace(',', '.'));
                            Double sortValue2 = Double.parseDouble(compareValue.replace(',', '.'));
                            sortValueNextSlot = sortValue1;
                            sortValue = sortValue2;
                        } else if (sortingRule == 4) { // Integer
                            Integer sortValue1 = Integer.parseInt(currentValue);
                            Integer sortValue2 = Integer.parseInt(compareValue);
                            sortValueNextSlot = sortValue1;
                            sortValue = sortValue2;
                        } else {
                            sortValue = null;
                            sortValueNextSlot = null;
                        }
                        // Example for direction 0 with strings: with [A, C] already sorted and
                        // current B, B is not below A but is below C, so B goes in at index 1,
                        // giving [A, B, C].
                        if ((sortType == 0
                                && compareObjects(sortValueNextSlot, sortValue) < 0)
                                || (sortType == 1
                                && compareObjects(sortValueNextSlot, sortValue) > 0)) {
                            posInArray = slots.indexOf(sortedSlot);
                            break;
                        }
                    }

                    if (posInArray == -1) {
                        slots.add(slot);
                    } else {
                        slots.add(posInArray, slot);
                    }
                }
            }
        }
        return slots;
    }

    /**
     * Returns a new list ordered by ascending distance from deviceLocation, with slots that have
     * no usable coordinates at the end. Each slot also stores its distance and unit on itself. A
     * missing address, or a latitude or longitude of exactly 0, gives distance -1. When
     * distanceUnit is 1 (DISTANCEUNIT_KM) the distance is divided by 1000, e.g. 2500 becomes 2.5.
     */
    public ArrayList<TaskSlot> sortElementsByDistanceToMe(List<TaskSlot> taskSlotList, Location deviceLocation, int distanceUnit) {
        ArrayList<TaskSlot> sortedTaskList = new ArrayList<>();
        for (TaskSlot slot : taskSlotList) {
            double distance;
            TaskAddress taskAddress = slot.getTask().getTaskAddress();
            if (taskAddress == null || taskAddress.getLatitude() == 0 || taskAddress.getLongitude() == 0) {
                distance = -1;
            } else {
                distance = MathHelpers.Distance(taskAddress.getLongitude(), taskAddress.getLatitude(), deviceLocation.getLongitude(), deviceLocation.getLatitude());
                if (distanceUnit == 1) {//km
                    distance = distance / 1000;
                }
            }
            slot.setCurrentDistance(distance);
            slot.setCurrentDistanceUnit(distanceUnit);
            // Slots at -1 are appended. Other slots go before the first slot that is farther away
            // or at -1, so equal distances keep their input order.
            if (sortedTaskList.size() == 0 || slot.getCurrentDistance() == -1) {
                sortedTaskList.add(slot);
            } else {
                boolean slotAdded = false;
                int sortPosition = 0;
                for (TaskSlot sortedSlot : sortedTaskList) {
                    if (sortedSlot.getCurrentDistance() > slot.getCurrentDistance() || sortedSlot.getCurrentDistance() == -1) {
                        slotAdded = true;
                        sortPosition = sortedTaskList.indexOf(sortedSlot);
                        break;
                    }
                }
                if (slotAdded) {
                    sortedTaskList.add(sortPosition, slot);
                } else {
                    sortedTaskList.add(slot);
                }
            }
        }
        return sortedTaskList;
    }

    /**
     * Reorders groups in place by the first reference's sort type and direction and returns the
     * same list, which must therefore be modifiable. Type 0 and any unknown type compare group
     * ids. Type 1 compares the element count converted to a String. Type 2 compares the distance
     * parsed with Double.valueOf. The first group always goes in first; each later group is
     * inserted before the first sorted group it precedes in the chosen direction.
     */
    public List<TaskGroup> sortGroups(List<TaskGroup> groups) {
        FilterReference ref = this.getFilters().get(0);
        int sortType = ref.getSortDirection();
        int sortingRule = ref.getSortType();

        List<TaskGroup> clonedGroups = new ArrayList<TaskGroup>(groups);
        groups.clear();
        for (TaskGroup group : clonedGroups) {
            if (groups.size() == 0) {
                groups.add(group);
            } else {
                Object sortValue = null;
                switch (sortingRule) {
                    case 0:
                    default:
                        sortValue = group.getId();
                        break;
                    case 1:
                        sortValue = String.valueOf(group.getGroupElements().size());
                        break;
                    case 2:
                        // The "kein Eintrag" group made by groupElementForSingleTask gets -1
                        // without its distance being parsed. A "-1" distance from a non-geocoded
                        // address parses to the same value.
                        if (group.getId().equals("kein Eintrag"))
                            sortValue = -1d;
                        else
                            sortValue = Double.valueOf(group.getDistance());
                        break;
                }

                // A new group at -1 skips the scan entirely: it goes to the end when ascending and
                // to the front when descending.
                if (sortingRule == 2 && (double) sortValue == -1d) {
                    if (sortType == 0) {
                        groups.add(group);
                    } else {
                        groups.add(0, group);
                    }
                } else {
                    int posInArray = -1;
                    for (TaskGroup sortedGroup : groups) {
                        Object compareValue = null;
                        switch (sortingRule) {
                            case 0:
                            default:
                                compareValue = sortedGroup.getId();
                                break;
                            case 1:
                                compareValue = String.valueOf(sortedGroup.getGroupElements()
                                        .size());
                                break;
                            case 2:
                                if (sortedGroup.getId().equals("kein Eintrag"))
                                    compareValue = -1d;
                                else
                                    compareValue = Double.valueOf(sortedGroup.getDistance());
                                break;
                        }

                        // In ascending order new groups are inserted before the first -1 group;
                        // in descending order they skip the leading -1 groups.
                        if (sortingRule == 2 && (double) compareValue == -1d) {
                            if (sortType == 1) continue;
                            posInArray = groups.indexOf(sortedGroup);
                            break;
                        }

                        if ((sortType == 0 && compareObjects(sortValue, compareValue) < 0)
                                || (sortType == 1 && compareObjects(sortValue, compareValue) > 0)) {
                            posInArray = groups.indexOf(sortedGroup);
                            break;
                        }
                    }

                    if (posInArray == -1) {
                        groups.add(group);
                    } else {
                        groups.add(posInArray, group);
                    }
                }
            }
        }
        return groups;

    }

    /**
     * Chooses the comparison by the runtime type of the first argument and casts the second
     * argument to that type, so both must be of the same kind. A null or any other type gives 0,
     * which the sort loops treat as "not before this one".
     */
    private int compareObjects(Object sortValue, Object compareValue) {
        if (sortValue instanceof String) {
            return ((String) sortValue).compareTo((String) compareValue);
        } else if (sortValue instanceof Double) {
            return Double.compare((Double) sortValue, (Double) compareValue);
        } else if (sortValue instanceof Integer) {
            return ((Integer) sortValue).compareTo((Integer) compareValue);
        }
        return 0;
    }

    public int getModelID() {
        return modelID;
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }
}
