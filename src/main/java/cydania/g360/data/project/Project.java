/*
 * Represents a project loaded from a database row, with its attributes kept as an XML body that is
 * parsed into ObjectAttribute objects only when first asked for. compareTo orders projects by
 * name, or by distance first when compareMode is set to distance, with name breaking ties. search
 * matches a string case-insensitively against the name, the description and the main-visible
 * attributes, falling back to each attribute's label from the ProjectType resolved through pt_oid.
 */
package cydania.g360.data.project;

import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Entity to save all necessary information of a project
 */
public class Project extends MyFavorite implements Comparable<Project> {

    /**
     * Values for compareMode; any other value gives name order, because compareTo only checks for
     * distance.
     */
    public static final int COMPAREMODE_NAME = 0;
    public static final int COMPAREMODE_DISTANCE = 1;

    private UUID pt_oid;
    private UUID cc_oid;
    private String name;
    private String decription;
    private boolean active;
    private Date date_valid;
    /**
     * Raw XML text whose attributes node parseBody turns into ObjectAttribute objects.
     */
    private String body;

    private String epsg_code_key;

    private int object_count;

    private float center_latitude;
    private float center_longitude;

    private String referenceId = null;

    /**
     * A distance of 0 counts as unknown in compareTo and sorts after any non-zero distance.
     */
    private double distance;

    /**
     * Defaults to 0, so a new project sorts by name until setCompareMode is called.
     */
    private int compareMode;

    /**
     * Null until getAttributes parses body or setAttributes supplies a list.
     */
    private ArrayList<ObjectAttribute> attributes;

    /**
     * Default constructor
     *
     * @param oid         {@link UUID} of {@link Project}
     * @param cc_oid      {@link UUID}
     * @param name        {@link String} Name of project
     * @param description {@link String} Description of project
     * @param active      <code>true</code> if project is active otherwise <code>false</code>
     * @param date_valid  {@link Date} valid of project
     */
    public Project(UUID oid, UUID cc_oid, String name, String description,
                   boolean active, Date date_valid) {
        super(oid, 13);
        this.cc_oid = cc_oid;
        this.name = name;
        this.decription = description;
        this.active = active;
        this.date_valid = date_valid;
    }

    /**
     * Reads the constructor values first, then sets the remaining columns through setters;
     * date_valid comes from the valid_thru column.
     */
    public static Project getObjectFromCursor(Cursor c) {
        UUID oid = DatabaseHelper.cursorGetUUID(c, "oid");
        UUID cc_oid = DatabaseHelper.cursorGetUUID(c, "cc_oid");
        String name = DatabaseHelper.cursorGetString(c, "name");
        String description = DatabaseHelper.cursorGetString(c, "description");
        boolean active = DatabaseHelper.cursorGetBoolean(c, "active");
        Date date_valid = DatabaseHelper.cursorGetDate(c, "valid_thru");

        Project result = new Project(oid, cc_oid, name, description, active, date_valid);
        result.setPt_oid(DatabaseHelper.cursorGetUUID(c, "pt_oid"));
        result.setBody(DatabaseHelper.cursorGetString(c, "body"));
        result.setEpsg_code_key(DatabaseHelper.cursorGetString(c, "epsg_code_key"));
        result.setReferenceId(DatabaseHelper.cursorGetString(c, "reference_id"));
        result.setObject_count(DatabaseHelper.cursorGetInt(c, "object_count"));
        result.setCenter_latitude(DatabaseHelper.cursorGetFloat(c, "center_latitude"));
        // No distance is set here, so distance stays 0 until setDistance is called.
        result.setCenter_longitude(DatabaseHelper.cursorGetFloat(c, "center_longitude"));

        return result;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public int getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(int compareMode) {
        this.compareMode = compareMode;
    }

    public String getName() {
        return name;
    }

    public String getDecription() {
        return decription;
    }

    public boolean isActive() {
        return active;
    }

    public Date getDate_valid() {
        return date_valid;
    }

    public String getEpsg_code_key() {
        return epsg_code_key;
    }

    public void setEpsg_code_key(String epsg_code_key) {
        this.epsg_code_key = epsg_code_key;
    }

    public int getObject_count() {
        return object_count;
    }

    public void setObject_count(int object_count) {
        this.object_count = object_count;
    }

    public float getCenter_latitude() {
        return center_latitude;
    }

    public void setCenter_latitude(float center_latitude) {
        this.center_latitude = center_latitude;
    }

    public float getCenter_longitude() {
        return center_longitude;
    }

    public void setCenter_longitude(float center_longitude) {
        this.center_longitude = center_longitude;
    }

    @Override
    public int compareTo(Project another) {

        // In distance mode, 0 against 3.5 returns 1 and 3.5 against 0 returns -1, so unknown
        // distances go last. Two zeros or two equal distances fall through to name order.
        if (compareMode == COMPAREMODE_DISTANCE) {
            if (distance == 0 || another.getDistance() == 0) {
                if (distance == 0 && another.getDistance() != 0)
                    return 1;
                if (another.getDistance() == 0 && distance != 0)
                    return -1;
            } else {
                // Both distances are non-zero here, and Double.compareTo puts the smaller first,
                // e.g. 1.2 before 4.0.
                int compareTo = Double.valueOf(distance).compareTo(
                        another.getDistance());
                if (compareTo != 0) {
                    return compareTo;
                }
            }
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return name.compareTo(another.getName());
    }

    /**
     * Returns the Project Type oid
     *
     * @return {@link UUID}
     */
    public UUID getPt_oid() {
        return pt_oid;
    }

    public void setPt_oid(UUID pt_oid) {
        this.pt_oid = pt_oid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Parses the XML {@link #body} to {@link ObjectAttribute}s and add it with
     * {@link #attributes}
     *
     * @see #body
     * @see #attributes
     */
    private void parseBody() {

        // With no body, attributes stays null and getAttributes returns null.
        if (body != null) {
            kXMLElement element = new kXMLElement();
            element.parseString(body);

            // A body without an attributes node still yields an empty list, which stops
            // getAttributes from parsing again.
            attributes = new ArrayList<>();
            if (element.get_kXMLNode("attributes") != null) {
                for (kXMLElement e : element.get_kXMLNode("attributes")
                        .getChildren()) {
                    attributes.add(new ObjectAttribute(e));
                }
            }
        }
    }

    /**
     * Returns the added {@link ObjectAttribute}s through {@link #attributes}
     *
     * @return {@link ArrayList} with {@link ObjectAttribute}s
     * @see #attributes
     */
    public ArrayList<ObjectAttribute> getAttributes() {
        // Parses at most once: after a parse, calling setBody alone does not refresh the list;
        // only setAttributes replaces it.
        if (attributes == null && body != null) {
            parseBody();
        }
        return attributes;
    }

    /**
     * Set a list with {@link ObjectAttribute}s
     *
     * @param attributes {@link ArrayList}
     * @see #attributes
     */
    public void setAttributes(ArrayList<ObjectAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the first attribute whose name equals the argument exactly, case included, or null
     * when none matches or there are no attributes.
     */
    public ObjectAttribute getAttributeByName(String name) {
        if (getAttributes() != null) {
            // getAttributes is called twice, but the second call reuses the list already parsed by
            // the first.
            for (ObjectAttribute a : getAttributes()) {
                if (a.getName().equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the order of the description list and skips descriptions with no matching attribute,
     * so the result can be shorter but is never null.
     */
    public List<ObjectAttribute> getMainVisibleAttributes(
            List<ObjectAttributeDesc> listMainVisibleAttributes) {

        List<ObjectAttribute> temp = new ArrayList<>();

        for (ObjectAttributeDesc d : listMainVisibleAttributes) {
            ObjectAttribute a = getAttributeByName(d.getName());
            if (a != null) {
                temp.add(a);
            }

        }
        return temp;
    }

    /**
     * Returns the {@link ProjectType} of this {@link Project} through
     * {@link #pt_oid}
     *
     * @return {@link ProjectType}
     */
    public ProjectType getProjectType() {
        // Looks the type up in the ResourceDataHandler singleton on each call; nothing is cached
        // here.
        if (pt_oid != null) {
            return ResourceDataHandler.getInstance().getProjectType(pt_oid);
        }
        return null;
    }

    /**
     * Checks run in order name, description, attributes and stop at the first match; upper-casing
     * both sides makes "ber" match "Berlin". A null description list skips the attribute check.
     */
    public boolean search(String searchString, List<ObjectAttributeDesc> listMainVisibleAttributes) {
        return getName().toUpperCase()
                .contains(searchString.toUpperCase())
                || (getDecription() != null && getDecription()
                .toUpperCase().contains(
                        searchString.toUpperCase()))
                || (listMainVisibleAttributes != null && searchInMainVisibleAttributes(
                listMainVisibleAttributes, searchString));
    }

    /**
     * Searches in the Main Visible {@link ObjectAttribute}s.
     *
     * @param listMainVisibleAttributes {@link List} with {@link ObjectAttributeDesc}s
     * @param searchString              {@link String} to search for.
     * @return <code>true</code> if search string is contained otherwise
     * <code>false</code>
     */
    private boolean searchInMainVisibleAttributes(
            List<ObjectAttributeDesc> listMainVisibleAttributes,
            String searchString) {

        // getMainVisibleAttributes always returns a list, so an empty description list ends the
        // search with false.
        List<ObjectAttribute> mainAttributes = getMainVisibleAttributes(listMainVisibleAttributes);

        // Each attribute is tested on its value first; only when that misses is its label from the
        // project type tried.
        if (mainAttributes != null && mainAttributes.size() > 0) {
            for (ObjectAttribute objectAttribute : mainAttributes) {
                if (!TextUtils.isEmpty(objectAttribute.getValue())
                        && objectAttribute.getValue().toUpperCase()
                        .contains(searchString.toUpperCase())) {

                    // Success
                    return true;
                } else {
                    // Without a project type no label can be looked up, so the loop moves on to
                    // the next attribute.
                    ProjectType projectType = getProjectType();
                    if (projectType == null) {
                        continue;
                    }
                    ObjectAttributeDesc objectAttributeDescriptionByKey = projectType
                            .getAttributeDescriptionByKey(
                                    objectAttribute.getName());

                    if (objectAttributeDescriptionByKey != null) {
                        String label = objectAttributeDescriptionByKey
                                .getLabel();
                        // A label match counts even when the value is empty, e.g. searching
                        // "street" finds an attribute labelled "Street" that has no value.
                        if (label != null
                                && label.toUpperCase().contains(
                                searchString.toUpperCase())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
