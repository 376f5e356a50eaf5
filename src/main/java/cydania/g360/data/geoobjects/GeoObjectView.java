/*
 * Wraps a stored GeoObject with an in-memory coordinate list and the view state used to draw,
 * edit, sort and hit-test it on a map. Geometry is read lazily from the object's GeoJSON string by
 * initPointsFromJson, into the points list or, for type 5, into a list of SingleLine parts. Each
 * editing method changes the points, then writes the point count, rebuilds the GeoJSON through
 * MapHelper and recomputes the stored bounds with setObjectBoundaries, because later reads of
 * centre and bounds use those stored fields. The nearest-point searches set currentPointIndex and
 * currentHitLine, and getCurrentGeoPoint, updateCurrentPoint, getPoints and the stepping methods
 * read them, so a search has to run before the current point means anything. Static factories
 * build new objects from a category, a project or a task slot, and compareTo sorts by a selectable
 * mode with the name as tie breaker.
 */
package cydania.g360.data.geoobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.CoordinateText;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.proj4.PJException;

// geo object types: 1 = polygon, 3 = point, 4 = line, 5 = multi line
public class GeoObjectView implements Comparable<GeoObjectView> {

    /**
     * Object state values set by setGeoObjectStateFromTaskState and mapped to list colours and
     * icons by the static lookups below.
     */
    public static final int OBJECT_STATE_TASK_ACTIVE = 100;
    public static final int OBJECT_STATE_TASK_FINISHED = 102;
    public static final int OBJECT_STATE_TASK_CANCELED = 105;
    /**
     * Sort modes read by compareTo; COMPAREMODE_NAME has no branch of its own and sorts by name
     * alone, which is also the tie breaker for every other mode.
     */
    public static final int COMPAREMODE_NAME = 0;
    public static final int COMPAREMODE_VISIBLE = 1;
    public static final int COMPAREMODE_TYPE = 2;
    public static final int COMPAREMODE_DISTANCE = 3;
    public static final int COMPAREMODE_PRIORITY = 4;
    public static final int COMPAREMODE_MODIFIED = 5;
    /**
     * Recording modes that getRecordingModeString turns into the text stored on the object.
     */
    public static final int OBJECT_RECORDING_MODE_GPS = 1;
    public static final int OBJECT_RECORDING_MODE_MANUAL = 2;
    public static final int OBJECT_RECORDING_MODE_CONSTRUCTED = 3;
    public static final int OBJECT_RECORDING_MODE_TPS = 4;
    /**
     * Formats with exactly three fraction digits and is shared by all instances for distances,
     * lengths, areas, antenna height and depth.
     */
    private static DecimalFormat meterFormat = new DecimalFormat("##.000");
    private static DecimalFormat kmFormat = new DecimalFormat("##.000");
    /**
     * The wrapped entity that all geometry, bounds and attributes are written to; most methods use
     * it without a null check, and only isInit, getFormInfos, setObjectBoundaries and the
     * accuracy, antenna and depth strings test it for null.
     */
    private GeoObject geoObject;
    /**
     * Working coordinates for every type except 5; created empty by getPoints on first use and set
     * back to null by clearObject.
     */
    private List<Coordinate> points;
    /**
     * One list per polygon ring, filled by retrieveMultiPolygons, while the same coordinates are
     * also appended one after another to the points list.
     */
    private List<List<Coordinate>> multiPoints;
    /**
     * Line of a type 5 object picked by the last nearest-point search or by setCurrentHitLine;
     * while it is set, getPoints returns only this line's points.
     */
    private SingleLine currentHitLine;
    /**
     * Parts of a type 5 object; null means they have not been read from the JSON yet, which
     * getMultiline does once.
     */
    private List<SingleLine> multiline;
    /**
     * Cursor into getPoints(), moved by the distance and closest-point searches and by the
     * next-point stepping methods, and read by getCurrentGeoPoint.
     */
    private int currentPointIndex;
    /**
     * Visibility flag that COMPAREMODE_VISIBLE sorts by; false sorts before true, so shown objects
     * come first.
     */
    private boolean hideObject;
    private boolean isMovePointMode;

    /**
     * Sort mode of this instance; it starts at 0, the name mode.
     */
    private int compareMode;
    /**
     * Distance set by the caller for sorting; compareTo treats 0 as unknown and places such
     * objects after all that have a distance.
     */
    private double distance;
    private int priority;
    private ResourceAddress address;
    private boolean baseMap;
    private GeoObjectView linkedGeoObjectView;
    private List<EntityBlob> pictures;
    private List<FormInfo> formInfos;
    private UUID linkedCategoryId;
    /**
     * Starts at 0, which matches none of the state constants, until a task state is mapped into
     * it.
     */
    private int geoObjectState;
    private int constructionPointRef;
    private UUID constructionRefObject;

    /**
     * Only stores the entity; no coordinates are loaded, so callers either add points or rely on
     * initPointsFromJson being run by the lazy readers.
     */
    public GeoObjectView(GeoObject geoObject) {
        this.geoObject = geoObject;
    }

    public static Drawable getDefaultPointIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.ic_node_point_small);
    }

    /**
     * Builds a new, unsaved entity for the category: a random id, the category's name and geometry
     * type, the current time from the Controller clock and the creator parsed from the Controller
     * parkey with UUID.fromString, which throws if that text is not a UUID. It gets no
     * coordinates.
     */
    public static GeoObject createGeoObjectFromCategory(GeoObjectCategory category) {
        GeoObject n = new GeoObject();
        n.setId(UUID.randomUUID());
        n.setCategory_id(category.getId());
        n.setName(category.getName());
        n.setDate_created(Controller.get().clock_getCurrentTimeMillis());
        n.setCreatorOid(UUID.fromString(Controller.get().Mosys_GetParkey()));
        n.setType(category.getGeo_object_type());
        n.setActive(true);
        n.setMandator_id(GeoDataHandler.getInstance().getMandatorId());

        // Project and inspection slot are linked only when the data handler has a current one;
        // otherwise those fields stay unset.
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null) {
            n.setProjectOid(GeoDataHandler.getInstance().getCurrentProjectView().getProject().getId());
        }
        if (GeoDataHandler.getInstance().getCurrentInspection() != null) {
            n.setSlot_oid(GeoDataHandler.getInstance().getCurrentInspection().getId());
        }

        // Default attributes are added only when the category has both a generic description and
        // default value attributes.
        if(category.hasGenericDescription() && category.hasDefaultValueAttributes()) {
            List<ObjectAttribute> objAttributes = new ArrayList<>();
            for (ObjectAttributeDesc defaultValueDesc : category.getDefaultValueAttributes()) {
                Item defaultItem = defaultValueDesc.getDefaultItem();

                // A default item supplies its key and value, while a plain default value is passed
                // twice, once as value and once in the place the item's value takes in the other
                // constructor.
                objAttributes.add(defaultItem == null ?
                        new ObjectAttribute(defaultValueDesc, defaultValueDesc.getDefaultValue(), defaultValueDesc.getDefaultValue()) :
                        new ObjectAttribute(defaultValueDesc, defaultItem.getiKey(), defaultItem.getiValue(), defaultItem.getiValue()));
            }
            // Merging is skipped when no attribute was built, so an empty default list leaves the
            // entity's attributes untouched.
            if(!EntityHelper.listIsNullOrEmpty(objAttributes)) {
                n.mergeObjectAttributes(objAttributes);
            }
        }

        return n;
    }

    /**
     * Creates a new {@link GeoObjectView} object and
     * sets values based on a {@linkplain ProjectView} object.
     *
     * @param pv ProjectView object that should be wrapped into the GeoObjectView
     * @return GeoObjectView wrapping the {@code pv} passed as parameter.
     */
    public static GeoObjectView fromProjectView(ProjectView pv) {
        // Create GeoObject and set values
        GeoObject n = new GeoObject();
        // A fresh random id on every call, so wrapping the same project twice gives two distinct
        // objects.
        n.setId(UUID.randomUUID());
        // Type 3 with a point count of one, so the project is shown as a single point.
        n.setPoint_count(1);
        n.setType(3);
        n.setName(pv.getProject().getName());

        // Create GeoObjectView and set points and geometry
        GeoObjectView gov = new GeoObjectView(n);
        // Without a project centre the point is (0, 0); setObjectBoundaries then leaves every
        // bound at 0 and writes no bounds or centre, because 0 counts as unset there.
        gov.addPoint(pv.getProjectCenterPoint() != null ? pv.getProjectCenterPoint() : new Coordinate(0.0, 0.0));
        // The point is added first because the GeoJSON is built from this view's points; bounds
        // are computed after.
        n.setGeometry_json(MapHelper.toGeoJsonString(gov));
        gov.setObjectBoundaries();
        n.setProjectOid(pv.getProject().getId());
        return gov;
    }

    public static GeoObjectView fromTaskSlot(TaskSlot slot) {
        // Create GeoObject and set values
        GeoObject n = new GeoObject();
        // Reuses the slot's id, so the object's id and the slot's id are the same value.
        n.setId(slot.getId());
        n.setPoint_count(1);
        n.setType(3);
        n.setName(slot.getTask().getTaskAddress().getAddressLine());

        // Create GeoObjectView and set points and geometry
        GeoObjectView gov = new GeoObjectView(n);
        // Coordinate takes longitude as X first and latitude as Y second, matching the GeoJSON
        // order used everywhere in this class.
        gov.addPoint(new Coordinate(slot.getTask().getTaskAddress().getLongitude(), slot.getTask().getTaskAddress().getLatitude()));
        n.setGeometry_json(MapHelper.toGeoJsonString(gov));
        gov.setObjectBoundaries();
        n.setProjectOid(slot.getTask().getProjectId());
        return gov;
    }

    /**
     * GPS and TPS are fixed text, manual and constructed come from localized resources, and any
     * other mode gives "N/A".
     */
    private static String getRecordingModeString(int mode, Context context) {
        String s;
        switch (mode) {
            case OBJECT_RECORDING_MODE_GPS:
                s = "GPS";
                break;
            case OBJECT_RECORDING_MODE_MANUAL:
                s = ActMoment.getCustomString(context, R.string.TRACK_CAP_MAN);
                break;
            case OBJECT_RECORDING_MODE_CONSTRUCTED:
                s = ActMoment.getCustomString(context, R.string.CYDANIA_CONSTRUCTION);
                break;
            case OBJECT_RECORDING_MODE_TPS:
                s = "TPS";
                break;
            default:
                s = "N/A";
        }

        return s;
    }

    /**
     * Reports whether enough geometry is loaded for the type; a null entity gives false, and types
     * other than 1, 3 and 4, including 5, always give true, so callers never reload multi lines
     * through this check.
     */
    public boolean isInit() {
        if (geoObject == null) {
            return false;
        }
        if (geoObject.getType() == 1) {
            // Polygons may have one point fewer than the stored count: with a point count of 5,
            // four loaded points count as loaded; an empty list never does.
            return !(EntityHelper.listIsNullOrEmpty(points) || !(geoObject.getPoint_count() - 1 <= points.size()));
        } else if (geoObject.getType() == 4) {
            // Lines need at least as many loaded points as the stored count.
            return !(EntityHelper.listIsNullOrEmpty(points) || !(geoObject.getPoint_count() <= points.size()));
        } else if (geoObject.getType() == 3) {
            return !(EntityHelper.listIsNullOrEmpty(points));
        }
        return true;
    }

    /**
     * Parses the stored GeoJSON and fills the coordinates for the object's type, returning the
     * parsed object; on any failure, such as bad JSON or a missing key, it prints the trace and
     * returns null, and points added before the failure stay in place.
     */
    public JSONObject initPointsFromJson() {
        try {
            JSONObject json = new JSONObject(geoObject.getGeometry_json());
            // For types 1, 3 and 4 the points are read only while the list is empty, so calling
            // this again after a load changes nothing.
            if (geoObject.getType() == 3) {
                if (getPoints().size() == 0) {
                    JSONArray coordinate = json.getJSONArray("coordinates");
                    // A position is [x, y] or [x, y, z]; a missing third value becomes 0.0.
                    Coordinate c = new Coordinate(coordinate.getDouble(0), coordinate.getDouble(1), coordinate.length() >= 3 ? coordinate.getDouble(2) : 0.0);
                    addPoint(c);
                }
            } else if (geoObject.getType() == 4) {
                if (getPoints().size() == 0) {
                    JSONArray coordinates = json.getJSONArray("coordinates");
                    Coordinate c;
                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray inner = coordinates.getJSONArray(i);
                        c = new Coordinate(inner.getDouble(0), inner.getDouble(1), inner.length() >= 3 ? inner.getDouble(2) : 0.0);
                        // After the first position, any position equal to the first is skipped,
                        // which drops the closing point of a closed line: [A, B, C, A] becomes A,
                        // B, C.
                        if (i == 0 || (i > 0 && !c.equals(getFirstCoordinate()))) {
                            addPoint(c);
                        }
                    }

                }
            } else if (geoObject.getType() == 1) {
                if (getPoints().size() == 0) {
                    JSONArray coordinates = json.getJSONArray("coordinates");
                    // A GeoJSON polygon's coordinates are a list of rings; more than one ring goes
                    // to the per-ring reader, a single ring to the plain one.
                    if (coordinates.length() > 1) {

                        retrieveMultiPolygons(coordinates);

                    } else {

                        retrievePolygons(coordinates.getJSONArray(0));

                    }

                }
            } else if (geoObject.getType() == 5) {

                // Type 5 has no guard against existing data: each run appends every part to
                // multiline again, which getMultiline avoids by calling this only when it first
                // creates the list.
                JSONArray coordinates = json.getJSONArray("coordinates");
                for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray inner = coordinates.getJSONArray(i);
                    // Each inner array becomes its own SingleLine, and unlike lines and polygons
                    // no closing position is dropped here.
                    SingleLine sla = new SingleLine();
                    List<Coordinate> points = new ArrayList<Coordinate>();
                    for (int j = 0; j < inner.length(); j++) {
                        JSONArray innerCoordinate = inner.getJSONArray(j);
                        Coordinate c = new Coordinate(innerCoordinate.getDouble(0), innerCoordinate.getDouble(1), innerCoordinate.length() >= 3 ? innerCoordinate.getDouble(2) : 0.0);
                        // The coordinate goes to whatever list getPoints returns for type 5, which
                        // is the hit line's own list if one is selected, and otherwise a freshly
                        // built combined list.
                        addPoint(c);
                        points.add(c);
                    }
                    sla.setPoints(points);
                    multiline.add(sla);
                }
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one polygon ring into the points list, skipping any later position equal to the first,
     * so a ring [A, B, C, D, A] is stored open as four points.
     */
    private void retrievePolygons(JSONArray coordinates) throws JSONException {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray inner = coordinates.getJSONArray(i);
            Coordinate c;
            c = new Coordinate(inner.getDouble(0), inner.getDouble(1), inner.length() >= 3 ? inner.getDouble(2) : 0.0);

            if (i == 0 || (i > 0 && !c.equals(getFirstCoordinate()))) {
                addPoint(c);
            }
        }
    }

    /**
     * Reads every ring into its own list in multiPoints and also appends the same coordinates to
     * the flat points list, so bounds and distances cover all rings together.
     */
    private void retrieveMultiPolygons(JSONArray coordinates) throws JSONException {

        //TODO: MULTI-POLYGON AS MULTI-POLYGON NOT MULTI-POINTS

        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray inner = coordinates.getJSONArray(i);
            List<Coordinate> multi = new ArrayList<Coordinate>();
            for (int j = 0; j < inner.length(); j++) {
                Coordinate c;
                // The same [x, y] or [x, y, z] rule applies, with 0.0 as the default height.
                c = new Coordinate(coordinates.getJSONArray(i).getJSONArray(j).getDouble(0),
                        coordinates.getJSONArray(i).getJSONArray(j).getDouble(1),
                        coordinates.getJSONArray(i).getJSONArray(j).length() >= 3 ?
                                coordinates.getJSONArray(i).getJSONArray(j).getDouble(2) : 0.0);

                // The comparison is against the first point of the current ring, so each ring's
                // closing coordinate is dropped here.
                if (j == 0 || (j > 0 && !c.equals(multi.get(0)))) {
                    addPoint(c);
                    multi.add(c);
                }
            }
            // The ring is stored even when all but its first position were skipped.
            addMultiPoints(multi);
        }
    }

    /**
     * Joins the points of every part of a multi line, in part order, into a new list; adding to or
     * removing from it does not change the parts, though the coordinates are the same objects.
     */
    private List<Coordinate> getHitLines() {
        List<Coordinate> result = new ArrayList<>();
        for (SingleLine sla : getMultiline()) {
            result.addAll(sla.getPoints());
        }
        return result;
    }

    /**
     * Loaded once from the blob DAO by this object's id, newest first by creation date; the result
     * is cached, so pictures added later are not seen by this instance, and a null result is
     * queried again on the next call.
     */
    public List<EntityBlob> getPictures() {
        if (pictures == null) {
            pictures = DaoFactory.getInstance().createEntityBlobDao().getByGuids("EntityGuid",
                    EntityHelper.entityToList(geoObject.getId()), null, "creationDate desc");
        }
        return pictures;
    }

    /**
     * Looked up once through the form handler with this object's category and then cached; with no
     * entity it returns the field, which is still null.
     */
    public List<FormInfo> getFormInfos(Context context) {
        if (formInfos == null && geoObject != null) {
            formInfos = FormDataHandler.getInstance().getFormFeatureInfo(context, geoObject.getId(), GeoDataHandler.getInstance()
                    .getGeoObjectCategoryById(geoObject.getCategory_id()));
        }
        return formInfos;
    }

    /**
     * Only this instance's sort mode is used and the other object's mode is ignored; a tie or an
     * unknown mode falls through to a case-sensitive comparison of the names.
     */
    @Override
    public int compareTo(GeoObjectView another) {
        int result;
        if (compareMode == COMPAREMODE_VISIBLE) {
            // Boolean ordering puts false before true, so objects that are not hidden come first.
            result = Boolean.valueOf(hideObject).compareTo(another.isHideObject());
            if (result != 0) {
                return result;
            }
        } else if (compareMode == COMPAREMODE_TYPE) {
            result = Integer.valueOf(getGeoObject().getType()).compareTo(another.getGeoObject().getType());
            if (result != 0) {
                return result;
            }
        } else if (compareMode == COMPAREMODE_DISTANCE) {
            // Both distances known: nearest first. One of them 0: the unknown one goes last. Both
            // 0: by name. Distances 0, 12.5 and 3 sort as 3, 12.5, 0.
            if (distance != 0.0d && another.getDistance() != 0.0d) {
                result = Double.valueOf(distance).compareTo(another.getDistance());
                if (result != 0) {
                    return result;
                }
            } else {
                if (distance == 0.0d && another.getDistance() != 0.0d) {
                    return 1;
                } else if (distance != 0.0d && another.getDistance() == 0.0d) {
                    return -1;
                }
            }
        } else if (compareMode == COMPAREMODE_PRIORITY) {
            result = Integer.valueOf(priority).compareTo(another.getPriority());
            if (result != 0) {
                return result;
            }
        } else if (compareMode == COMPAREMODE_MODIFIED) {
            // compare newer = smaller
            result = Long.valueOf(getCompareDate()).compareTo(another.getCompareDate()) * -1;
            if (result != 0) {
                return result;
            }
        }
        // Tie breaker for every mode and the only rule for COMPAREMODE_NAME.
        return geoObject.getName().compareTo(another.getGeoObject().getName());
    }

    public GeoObject getGeoObject() {
        return geoObject;
    }

    public int getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(int compareMode) {
        this.compareMode = compareMode;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getGeoObjectState() {
        return this.geoObjectState;
    }

    public UUID getLinkedCategoryId() {
        return this.linkedCategoryId;
    }

    public void setLinkedCategoryId(UUID id) {
        this.linkedCategoryId = id;
    }

    public ResourceAddress getAddress() {
        return this.address;
    }

    public void setAddress(ResourceAddress address) {
        this.address = address;
    }

    public boolean isBaseMap() {
        return this.baseMap;
    }

    public void setBaseMap(boolean baseMap) {
        this.baseMap = baseMap;
    }

    /**
     * Case-insensitive substring match on the name, or on the description when it is present; an
     * empty search text matches every object.
     */
    public boolean search(String text) {
        return geoObject.getName().toLowerCase().contains(text.toLowerCase()) ||
                (geoObject.getDescription() != null && geoObject.getDescription().toLowerCase().contains(text.toLowerCase()));
    }

    /**
     * Point types return their last loaded point; other types, or a point with no loaded point,
     * return the centre of the stored bounds, so that result only moves after setObjectBoundaries
     * has run.
     */
    public Coordinate getCenterPoint() {
        if (geoObject.isPointType()) {
            Coordinate p = getLastPoint();
            if (p != null) {
                return p;
            }
        }
        return getBoundingBox().getCenterPoint();
    }

    /**
     * Loads the geometry first if isInit says it is missing; for a point type this returns null
     * when no point could be loaded.
     */
    public Coordinate getHitCenterPoint() {
        if (!isInit()) {
            initPointsFromJson();
        }
        if (geoObject.isPointType()) {
            return getLastPoint();
        } else if (geoObject.getType() == 5) {
            // Multi lines and all other non-point types alike use the centre of the stored bounds.
            return getBoundingBox().getCenterPoint();
        } else {
            return getBoundingBox().getCenterPoint();
        }
    }

    // maps the task state to the object state, other task states leave it unchanged
    public void setGeoObjectStateFromTaskState(int taskState) {
        switch (taskState) {
            case 0:
                geoObjectState = GeoObjectView.OBJECT_STATE_TASK_ACTIVE;
                break;
            case 2:
                geoObjectState = GeoObjectView.OBJECT_STATE_TASK_FINISHED;
                break;
            case 5:
                geoObjectState = GeoObjectView.OBJECT_STATE_TASK_CANCELED;
                break;
        }
    }

    /**
     * Only finished tasks get the dark green background; active, cancelled and unset states all
     * get steel blue.
     */
    public static int getListBGForGeoObjectState(int geoObjectState) {
        switch (geoObjectState) {
            case GeoObjectView.OBJECT_STATE_TASK_FINISHED:
                return R.color.GreenDark;
            default:
                return R.color.Steelblue;
        }
    }

    /**
     * Only finished tasks get the check icon; every other state gets the play icon.
     */
    public static int getListIconForGeoObjectState(int geoObjectState) {
        switch (geoObjectState) {
            case GeoObjectView.OBJECT_STATE_TASK_FINISHED:
                return R.drawable.ic_check_circle_white_24dp;
            default:
                return R.drawable.ic_play_circle_white_24dp;
        }
    }

    /**
     * Only finished tasks get the green marker; every other state gets the default marker.
     */
    public static int getMapIconForGeoObjectState(int geoObjectState) {
        switch (geoObjectState) {
            case GeoObjectView.OBJECT_STATE_TASK_FINISHED:
                return R.drawable.marker_icon_green;
            default:
                return R.drawable.marker_icon;
        }
    }

    public void setAccuracyForObject(float accuracy) {
        geoObject.setAccuracy(accuracy);
    }

    /**
     * Copies the antenna height currently configured in the app onto the entity at the moment of
     * the call.
     */
    public void setAntennaHeightForObject(Context context) {
        geoObject.setAntenna_height(GeoDataHandler.getCurrentAntennaHeight(context));
    }

    /**
     * Stores the display text of the mode rather than its number.
     */
    public void setRecordModeForObject(int mode, Context context) {
        geoObject.setRecordingMode(getRecordingModeString(mode, context));
    }

    /**
     * Requires an active category that is not a base map; type 5 is neither a point nor allowed by
     * the non-point check, so a multi line is never editable.
     */
    public boolean isEditable() {
        return this.isEditableNonPoint() || this.isEditablePoint();
    }

    /**
     * A modified date of 0 means never changed, so the creation date is used in its place.
     */
    private long getCompareDate() {
        return (geoObject.getDate_modified() != 0 ? geoObject.getDate_modified() : geoObject.getDate_created());
    }

    /**
     * Returns text for point types only, and only when a first point is loaded; any other case
     * gives null.
     */
    public CoordinateText getPositionText(Context context) {
        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(context);
        if (geoObject.isPointType() && getFirstPoint() != null) {
            final CoordinateText text = new CoordinateText();
            final DecimalFormat df = new DecimalFormat(GeoDataHandler.getInstance().getDecimalPrecisionFormat(context));
            final DecimalFormat lon = new DecimalFormat("#0.########");

            // For a single point the stored max bounds equal its coordinates, so they serve as
            // latitude and longitude, with up to eight fraction digits.
            text.lat = lon.format(geoObject.getMaxLat());
            text.longitude = lon.format(geoObject.getMaxLon());

            // Projected X, Y and Z are filled only when the current project has an EPSG code;
            // without one they stay unset.
            if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null) {
                try {
                    Coordinate projected =
                            Projection.Transformation(
                                    GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(),
                                    geoObject.getMaxLat(),
                                    geoObject.getMaxLon(),
                                    geoObject.getCenterAlt()
                            );

                    // z is first set without correction and replaced below once the antenna height
                    // is taken off and units applied; any other exception is swallowed, leaving x,
                    // y and z as far as they got.
                    text.x = df.format(projected.X);
                    text.y = df.format(projected.Y);
                    text.z = df.format(projected.Z);

                    if (getGeoObject().getAntenna_height() != 0) {
                        // The antenna height is subtracted from the projected height: Z 312.40
                        // with an antenna of 1.80 gives 310.60.
                        projected.Z = projected.Z - getGeoObject().getAntenna_height();
                    }
                    text.z = df.format(MapHelper.roundValue2(UnitHelper.ensureUnits(projected.Z, currentUnit))) + " " + UnitHelper.lengthUnit(currentUnit);
                } catch (PJException e) {
                    // the projection for the epsg code failed
                    e.printStackTrace();
                } catch (Exception e) {

                }
            }

            // A centre height of exactly 0 counts as no height, and alt is left unset.
            if (geoObject.getCenterAlt() != 0) {
                double alt = geoObject.getCenterAlt();
                if (getGeoObject().getAntenna_height() != 0) {
                    alt = alt - getGeoObject().getAntenna_height();
                }
                text.alt = df.format(MapHelper.roundValue2(UnitHelper.ensureUnits(alt, currentUnit))) + " " + UnitHelper.lengthUnit(currentUnit);
            }

            return text;
        }
        return null;

    }

    public boolean isHideObject() {
        return hideObject;
    }

    public void setHideObject(boolean hideObject) {
        this.hideObject = hideObject;
    }

    /**
     * Switches the category, converts the attributes to the new category's descriptions and saves
     * the entity at once through the DAO, unlike the geometry edits here, which change only the
     * in-memory entity.
     */
    public void changeCategory(GeoObjectCategory category) {
        geoObject.setCategory_id(category.getId());
        geoObject.changeObjectAttributes(category.getAttributeDescriptions());
        DaoFactory.getInstance().createGeoObjectDao().save(geoObject);
    }

    public UUID getObjectId() {
        return geoObject.getId();
    }

    /**
     * Points are drawn black by default and every other type red.
     */
    public int getDefaultColor() {
        if (getGeoObject().isPointType()) {
            return Color.BLACK;
        } else {
            return Color.rgb(255, 0, 0);
        }
    }

    /**
     * Type 5 returns the selected hit line's own list, so changes to it stay in that line, or,
     * with no hit line, a new combined list whose additions and removals reach no part; every
     * other type returns the stored list, created empty when missing, so the result is never null.
     */
    public List<Coordinate> getPoints() {
        if (geoObject.getType() == 5) {
            if (currentHitLine != null) {
                return getCurrentHitLine().getPoints();
            } else {
                return getHitLines();
            }
        } else {
            if (points == null) {
                points = new ArrayList<Coordinate>();
            }
            return points;
        }
    }

    /**
     * Created empty on first use, so callers can add rings without a null check.
     */
    public List<List<Coordinate>> getMultiPoints() {
        if (multiPoints == null) {
            multiPoints = new ArrayList<List<Coordinate>>();
        }
        return multiPoints;

    }

    /**
     * Takes the given list as it is without copying and updates neither point count, JSON nor
     * bounds; callers such as splitAtPoint do those steps themselves.
     */
    public void setPoints(List<Coordinate> points) {
        this.points = points;
    }

    /**
     * Plain append with no sync of count, JSON or bounds; addPointToObject is the variant that
     * keeps the entity in step.
     */
    public void addPoint(Coordinate coordinate) {
        getPoints().add(coordinate);
    }

    public void addMultiPoints(List<Coordinate> coordinate) {
        getMultiPoints().add(coordinate);
    }

    /**
     * A point type is replaced rather than extended: clearObject then one add leaves exactly one
     * point. Type 5 gets no new point, but its JSON and bounds are still rebuilt.
     */
    public void addPointToObject(Coordinate coordinate) {
        if (getGeoObject().isPointType()) {
            clearObject();
            addPoint(coordinate);
            geoObject.setPoint_count(1);

        } else if (geoObject.getType() != 5) {
            addPoint(coordinate);
            geoObject.setPoint_count(getPoints().size());
        }
        // JSON and bounds come after the list change because both are computed from the current
        // points.
        geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
        setObjectBoundaries();
    }

    public Coordinate getLastPoint() {
        if (getPoints().size() > 0) {
            return getPoints().get(getPoints().size() - 1);
        }
        return null;
    }

    public Coordinate getFirstPoint() {
        if (getPoints().size() > 0) {
            return getPoints().get(0);
        }
        return null;
    }

    /**
     * Does nothing on an empty list; otherwise the last point goes and count, JSON and bounds are
     * written again.
     */
    public void removeLastPoint() {
        if (points.size() > 0) {
            getPoints().remove(getPoints().size() - 1);
            geoObject.setPoint_count(getPoints().size());
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();
        }
    }

    /**
     * A type 3 object returns its centre and leaves the cursor alone; for other types the cursor
     * moves one step and wraps to 0 at the end, so with three points index 2 goes to 0.
     */
    public Coordinate getNextPoint() {

        if (getGeoObject().getType() == 3) {
            return getCenterPoint();
        } else if (getPoints() != null) {
            currentPointIndex += 1;
            if (currentPointIndex >= getPoints().size()) {
                currentPointIndex = 0;
            }
            return getPoints().get(currentPointIndex);
        }
        return null;
    }

    /**
     * Skips the first and last index, so at least three points are needed; with fewer there is
     * no middle point and null is returned. With five points, starting at index 3 the result is
     * index 1.
     */
    public Coordinate getNextPointInMiddle() {

        if (getPoints() != null && getPoints().size() > 2) {
            do {
                currentPointIndex += 1;
                // The modulo keeps the index inside the list, and the loop stops because more than
                // two points leave at least one index that is neither first nor last.
                currentPointIndex = currentPointIndex % getPoints().size();
            } while (currentPointIndex == 0 || currentPointIndex == getPoints().size() - 1);
            return getPoints().get(currentPointIndex);
        }
        return null;
    }

    /**
     * Same result as getFirstPoint; the readers use it to spot a position that repeats the first.
     */
    public Coordinate getFirstCoordinate() {
        if (getPoints().size() > 0) {
            return getPoints().get(0);
        }
        return null;
    }

    /**
     * The empty list is assigned before parsing, so a call that comes back here while the JSON is
     * read finds a non-null list and does not start a second parse.
     */
    public List<SingleLine> getMultiline() {
        if (multiline == null) {
            multiline = new ArrayList<SingleLine>();
            initPointsFromJson();
        }
        return multiline;
    }

    /**
     * Drops the loaded geometry: the next getPoints starts from an empty list and the next
     * getMultiline reads the JSON again; multiPoints and the hit line are kept.
     */
    public void clearObject() {
        points = null;
        multiline = null;
    }

    /**
     * Zero doubles as "not set yet" for every bound, so a coordinate of exactly 0 on an axis never
     * fixes that bound. If any bound is still 0 after the loop, the stored bounds and centre are
     * left as they were; otherwise the centre is the middle of the bounds.
     */
    public void setObjectBoundaries() {

        List<Coordinate> points = getPoints();
        if (geoObject != null && !CollectionHelper.isEmpty(points)) {
            double minLon = 0, maxLat = 0, maxLon = 0, minLat = 0;
            double alt = 0;
            int altCount = 0;

            for (Coordinate c : getPoints()) {
                if (c == null) {
                    continue;
                }

                //MIN LAT
                if (minLat == 0 || (c.Y < minLat)) {
                    minLat = c.Y;
                }
                //MAX LAT
                if (maxLat == 0 || (c.Y > maxLat)) {
                    maxLat = c.Y;
                }
                //MIN LON
                if (minLon == 0 || (c.X < minLon)) {
                    minLon = c.X;
                }
                //MAX LON
                if (maxLon == 0 || (c.X > maxLon)) {
                    maxLon = c.X;
                }

                // Height is averaged over points with a non-zero Z only: heights 100, 0 and 104
                // give 102.
                if (c.Z != 0) {
                    alt += c.Z;
                    altCount++;
                }
            }

            // Bounds are written only when all four are non-zero: points (10, 50) and (12, 48)
            // give latitude 48 to 50, longitude 10 to 12 and centre (11, 49).
            if (!(minLat == 0 || maxLat == 0 || minLon == 0 || maxLon == 0)) {
                geoObject.setMinLat(MapHelper.roundValue(minLat));
                geoObject.setMaxLat(MapHelper.roundValue(maxLat));
                geoObject.setMinLon(MapHelper.roundValue(minLon));
                geoObject.setMaxLon(MapHelper.roundValue(maxLon));
                geoObject.setCenterLat(MapHelper.roundValue((minLat + maxLat) / 2));
                geoObject.setCenterLon(MapHelper.roundValue((minLon + maxLon) / 2));
            }

            if (altCount > 0) {
                geoObject.setCenterAlt(MapHelper.roundValue(alt / altCount));
            }
        }
    }

    /**
     * Built from the stored bounds, not the points, with the top-left corner at minimum longitude
     * and maximum latitude.
     */
    public BoundingBox getBoundingBox() {
        Coordinate topLeft = new Coordinate(geoObject.getMinLon(), geoObject.getMaxLat());
        Coordinate bottomRight = new Coordinate(geoObject.getMaxLon(), geoObject.getMinLat());
        return new BoundingBox(topLeft, bottomRight);
    }


    /**
     * A limit of 0 turns the check off and allows recording; a missing position forbids it; a
     * failed distance calculation allows it; otherwise recording is allowed only within the limit:
     * a limit of 5 with the object 7 away gives false.
     */
    public boolean allowDistanceRecording(Coordinate currentPosition, float distance) {
        boolean result = true;

        //prüfe gewählte distanz
        if (distance != 0) {
            //check distance
            if (currentPosition != null) {
                float d = 0;
                try {
                    d = getDistanceFromPoint(currentPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
                if (d > distance) {
                    result = false;
                }
            } else {
                //distance not possible
                result = false;
            }
        }
        return result;
    }

    /**
     * Measures only to vertices, not segments, and moves the cursor to the nearest vertex, which
     * also sets currentHitLine for type 5. A distance of 0 doubles as "none yet", so any vertex
     * replaces it until a smaller one comes.
     */
    public float getDistanceFromPoint(Coordinate currentPosition) throws Exception {
        float distance = 0;

        // Points use a distance in metres to the last point; a point type with nothing loaded
        // drops to the final branch, which tries the JSON.
        if (geoObject.isPointType() && getLastPoint() != null) {
            distance = Calculations.getDistanceInMeter(getLastPoint(), currentPosition);
        } else if (geoObject.getType() == 5) {
            List<SingleLine> multi = getMultiline();
            for (SingleLine s : multi) {

                for (Coordinate c : s.getPoints()) {
                    // Multi lines use the coordinate's own distance method instead of the metre
                    // calculation used by the other branches.
                    float lastDistance = c.getDistanceBetween(currentPosition);
                    if (lastDistance == 0) {
                        currentHitLine = s;
                        currentPointIndex = s.getPoints().indexOf(c);
                        // An exact hit ends the scan of all lines.
                        return lastDistance;
                    } else if (distance == 0 || (lastDistance < distance)) {
                        currentPointIndex = s.getPoints().indexOf(c);
                        currentHitLine = s;
                        distance = lastDistance;
                    }
                }
            }

        } else {

            //set fallback here!
            if (getPoints().size() == 0) {
                initPointsFromJson();
            }

            if (getPoints().size() == 0) {
                throw new Exception("NO GEOMETRY FOUND FOR POINT! JSON: " + getGeoObject().getGeometry_json());
            }

            // Vertices at 4, 2 and 9 leave the cursor on index 1 and return 2; an exact hit of 0
            // stops the scan early.
            for (Coordinate c : getPoints()) {
                float lastDistance = Calculations.getDistanceInMeter(c, currentPosition);
                if (distance == 0 || (lastDistance < distance)) {
                    currentPointIndex = getPoints().indexOf(c);
                    distance = lastDistance;
                    if (distance == 0) {
                        break;
                    }
                }
            }
        }
        return distance;
    }


    /**
     * A failed calculation is shown as 0. Below 1000 the metres are converted to the small unit;
     * above that the value divided by 1000 goes to the large unit, so 1534 becomes 1.534 in the
     * large unit.
     */
    public String getDistanceFromPointString(Coordinate currentPosition, Context context) {

        float distance = 0;
        try {
            distance = getDistanceFromPoint(currentPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(context);
        if (distance < 1000) {
            return meterFormat.format(UnitHelper.ensureUnits(distance, currentUnit)) + " " + UnitHelper.lengthUnit(currentUnit);
        } else {
            return meterFormat.format(UnitHelper.ensureUnitsLarge(distance / 1000, currentUnit))
                    + " " + UnitHelper.lengthUnitLarge(currentUnit);
        }
    }

    /**
     * Joins the values of the category's important attributes in the category's order, each
     * followed by a newline, skipping missing or empty ones: values A and B give "A\nB\n"; with no
     * attributes on the object the result is empty.
     */
    public String getLabelTextByImportantFlags(GeoObjectCategory geoObjectCategory) {
        String labelText = "";
        List<ObjectAttribute> attributes = geoObject.getAttributes();
        //look for important flags
        if (attributes != null && geoObject.getAttributes().size() > 0) {
            List<ObjectAttributeDesc> importantAttributeDescs =
                    geoObjectCategory.getImportAttributes();
            if (importantAttributeDescs.size() > 0) {
                for (ObjectAttributeDesc desc : importantAttributeDescs) {
                    ObjectAttribute oa = getGeoObject().getAttributeByDesc(desc);
                    if (oa != null && !TextUtils.isEmpty(oa.getValue())) {
                        labelText = labelText + oa.getValue() + "\n";
                    }
                }
            }

        }

        return labelText;
    }


    /**
     * Needs a category id that resolves to an active category which is not a base map, on an
     * object that is neither a point nor type 5.
     */
    public boolean isEditableNonPoint() {
        boolean isEditable = false;

        if (geoObject.getCategory_id() != null) {
            GeoObjectCategory cat = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObject.getCategory_id());

            if (cat != null && cat.isActive()) {

                if (!cat.isBaseMap() && !geoObject.isPointType() && geoObject.getType() != 5) {
                    isEditable = true;
                }
            }
        }
        return isEditable;
    }

    /**
     * Same category checks as the non-point test, but for point types only.
     */
    public boolean isEditablePoint() {
        boolean isEditable = false;

        if (geoObject.getCategory_id() != null) {
            GeoObjectCategory cat = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObject.getCategory_id());

            if (cat != null && cat.isActive()) {

                if (!cat.isBaseMap() && geoObject.isPointType()) {
                    isEditable = true;
                }
            }
        }
        return isEditable;
    }


    /**
     * Deletion needs the object to be editable and its creator to equal the current user id parsed
     * from the Controller parkey; a missing creator never allows it.
     */
    public boolean allowDelete() {
        if (isEditable() && geoObject.getCreatorOid() != null
                && geoObject.getCreatorOid().equals(UUID.fromString(Controller.get().Mosys_GetParkey()))) {
            return true;
        } else return false;
    }

    /**
     * Does not use this object: state 0 is shown when the filter shows active tasks, state 2 when
     * it shows finished ones, and any other state never.
     */
    public boolean isInspectionObjectShown(int taskState) {
        return ((taskState == 0 && FilterHandler.getInstance().isShowActive())
                || (taskState == 2 && FilterHandler.getInstance().isShowFinished()));
    }

    public SingleLine getCurrentHitLine() {
        return currentHitLine;
    }

    /**
     * Wraps the given list without copying, so while it is set getPoints on a type 5 object
     * returns this same list.
     */
    public void setCurrentHitLine(List<Coordinate> coordinates) {
        currentHitLine = new SingleLine();
        currentHitLine.setPoints(coordinates);
    }

    public boolean isMultiLine() {
        return getGeoObject().getType() == 5;
    }

    /**
     * True when the data handler knows at least one linked category for this object's category.
     */
    public boolean hasLinkedCategory() {
        return GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(getGeoObject().getCategory_id()).size() > 0;
    }

    /**
     * Loads the geometry if needed and tests for an exact match by Coordinate.compareTo, with no
     * tolerance.
     */
    public boolean hitsPoint(Coordinate geo){
        if (!isInit()) {
            initPointsFromJson();
        }
        for (Coordinate c : getPoints()) {
            if (c.compareTo(geo) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first index that matches exactly, or -1, the value that addPointToObject with an
     * index treats as append.
     */
    public int findHitPoint(Coordinate geo){
        if (!isInit()) {
            initPointsFromJson();
        }
        List<Coordinate> points = getPoints();
        for (int index = 0; index < points.size(); index++){
            Coordinate coordinate = points.get(index);
            if (coordinate.compareTo(geo) == 0) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Finds the first matching coordinate and removes it; count, JSON and bounds are rewritten
     * only when something was removed.
     */
    public boolean removePoint(Coordinate geo) {
        Coordinate hitGeo = null;
        boolean removed = false;
        if (hitsPoint(geo)) {
            for (Coordinate c : getPoints()) {
                if (c.compareTo(geo) == 0) {
                    hitGeo = c;
                    break;
                }
            }
        }
        if (hitGeo != null) {
            getPoints().remove(hitGeo);
            removed = true;
            geoObject.setPoint_count(getPoints().size());
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();
        }
        return removed;
    }

    /**
     * Splits at a matching vertex that must be inside the list: no match, the first or the last
     * vertex gives null and changes nothing.
     */
    public GeoObjectView splitAtPoint(Coordinate geo) {
        List<Coordinate> originalPoints = getPoints();
        GeoObjectView result = null;

        int atIndex = -1;
        for (int index = 0; index < originalPoints.size(); index++) {
            Coordinate c = originalPoints.get(index);
            if (c.compareTo(geo) == 0) {
               atIndex = index;
               break;
            }
        }

        // Five points split at index 2: this object keeps indexes 0 to 2 and the new one gets 2 to
        // 4, so the split vertex is in both halves.
        if (atIndex > 0 && atIndex < originalPoints.size() - 1) {
            // Both halves are separate copies, so a change to one does not affect the other.
            setPoints(new ArrayList<Coordinate>(originalPoints.subList(0,atIndex + 1)));
            geoObject.setPoint_count(points.size());
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();

            // The clone is taken after this object was shortened, and its count, JSON and bounds
            // are then set from the second half.
            GeoObject cloneSegment = GeoObject.clone(geoObject);
            result = new GeoObjectView(cloneSegment);
            result.setPoints(new ArrayList<Coordinate>(originalPoints.subList(atIndex, originalPoints.size())));
            cloneSegment.setPoint_count(result.points.size());
            cloneSegment.setGeometry_json(MapHelper.toGeoJsonString(result));
            result.setObjectBoundaries();

        }

        return result;
    }

    /**
     * Point types give their centre; other types give the point under the cursor, or null when the
     * cursor is outside the list.
     */
    public Coordinate getCurrentGeoPoint() {
        if (geoObject.isPointType()) {
            return getCenterPoint();
        }
        if (currentPointIndex >= 0 && currentPointIndex < getPoints().size()) {
            return getPoints().get(currentPointIndex);
        }

        return null;
    }

    /**
     * Inserts before the given index, so [A, B, C] with index 1 becomes [A, X, B, C]; -1, an index
     * past the end and point types all take the appending path.
     */
    public void addPointToObject(Coordinate coordinate, int index) {
        if (getGeoObject().isPointType() || index == -1 || index >= getPoints().size()) {
            addPointToObject(coordinate);
        } else {
            getPoints().add(index, coordinate);
            geoObject.setPoint_count(getPoints().size());
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();
        }
    }

    /**
     * An out-of-range index is ignored; the count does not change, so only JSON and bounds are
     * rewritten.
     */
    public void replacePoint(Coordinate coordinate, int index) {
        if (index != -1 && index < getPoints().size()) {
            getPoints().remove(index);
            getPoints().add(index, coordinate);
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();
        }
    }

    public int getCurrentPointIndex() {
        return currentPointIndex;
    }

    public void setCurrentPointIndex(int index) {
        currentPointIndex = index;
    }

    /**
     * Loads geometry if needed and measures a JTS line through the coordinates that Projection
     * returns; JTS length is planar, in the units of those coordinates. A single point gives 0.
     */
    public String getLength(Context context) {
        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(context);
        double result = 0;
        if (!isInit()) {
            initPointsFromJson();
        }

        if (getPoints().isEmpty() || (!getPoints().isEmpty() && getPoints().size() > 1)) {
            GeometryFactory factory = new GeometryFactory();
            com.vividsolutions.jts.geom.Coordinate[] coords = Projection.getWGSCoordinates(getPoints(), false);
            com.vividsolutions.jts.geom.LineString line = new LineString(factory.getCoordinateSequenceFactory().create(coords), factory);

            result = line.getLength();
        }
        return meterFormat.format(UnitHelper.ensureUnits(result, currentUnit)) + " " + UnitHelper.lengthUnit(currentUnit);
    }

    /**
     * Needs more than two points for an area; JTS polygon area is planar, in squared units of the
     * coordinates that Projection returns, and is then formatted with the square unit.
     */
    public String getSize(Context context) {
        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(context);
        double result = 0;
        if (!isInit()) {
            initPointsFromJson();
        }

        if (getPoints().isEmpty() || (!getPoints().isEmpty() && getPoints().size() > 2)) {
            GeometryFactory factory = new GeometryFactory();
            com.vividsolutions.jts.geom.Coordinate[] coords = Projection.getWGSCoordinates(getPoints(), true);
            LinearRing shell = factory.createLinearRing(coords);

            Polygon polygon = new Polygon(shell, null, factory);

            result = polygon.getArea();
        }
        return meterFormat.format(UnitHelper.ensureUnits(result, currentUnit)) + " " + UnitHelper.squareLengthUnit(currentUnit);
    }

    /**
     * Returns the first record in the sensor JSON whose deviceType names the requested enum value;
     * an unknown name is logged and that record skipped, and an empty string or bad JSON gives
     * null.
     */
    public JSONObject getDeviceRecordForType(AbstractSensorRecord.Type type) {
        try {
            if (!TextUtils.isEmpty(getGeoObject().getSensor_json())) {
                JSONArray arr = new JSONArray(getGeoObject().getSensor_json());
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject record = arr.getJSONObject(i);
                    AbstractSensorRecord.Type deviceType = null;
                    try {
                        deviceType = AbstractSensorRecord.Type.valueOf(record.getString("deviceType"));
                    } catch (Exception e) {
                        Log.e("DeviceType", e.getMessage());
                    }
                    if (deviceType == type) {
                        return record;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A point type returns its first point and leaves the cursor alone. Other types reset the
     * cursor to 0, then move it and, for type 5, the hit line to the nearest vertex, stopping at
     * an exact hit. No JSON is loaded here, so an empty list gives null, as does any exception.
     */
    public Coordinate getClosestPointFromObject(Coordinate coordinate) {
        try {
            Coordinate closestPoint = null;
            // For point return it's coordinate
            if (geoObject.isPointType()) {
                return getFirstPoint();
            }
            // Else, calc current point index
            currentPointIndex = 0;
            if (geoObject.getType() == 5) {
                float distance = 0;
                List<SingleLine> multi = getMultiline();
                for (SingleLine s : multi) {
                    for (Coordinate c : s.getPoints()) {
                        float lastDistance = c.getDistanceBetween(coordinate);
                        if (lastDistance == 0) {
                            currentHitLine = s;
                            currentPointIndex = s.getPoints().indexOf(c);
                            closestPoint = c;
                            return closestPoint;
                        } else if (distance == 0 || (lastDistance < distance)) {
                            currentPointIndex = s.getPoints().indexOf(c);
                            currentHitLine = s;
                            distance = lastDistance;
                            closestPoint = c;
                        }
                    }
                }
            } else if (getPoints() != null) {
                float distance = 0;
                for (Coordinate c : getPoints()) {
                    float lastDistance = c.getDistanceBetween(coordinate);
                    if (lastDistance == 0) {
                        currentPointIndex = getPoints().indexOf(c);
                        closestPoint = c;
                        break;
                    } else if (distance == 0 || (lastDistance < distance)) {
                        currentPointIndex = getPoints().indexOf(c);
                        distance = lastDistance;
                        closestPoint = c;
                    }
                }
            }
            return closestPoint;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces any existing sensor JSON with an array of the sensor record then the device record,
     * leaving out nulls; with both null the stored text is an empty JSON array.
     */
    public void setSensorRecordData(AbstractSensorRecord sensorRecord, AbstractSensorRecord deviceRecord) {
        try {
            JSONArray array = new JSONArray();
            if (sensorRecord != null) {
                JSONObject sensor = sensorRecord.toJson();
                Log.i("SENSOR", "SENSORRECORD: " + sensor.toString());
                array.put(sensor);
            }
            if (deviceRecord != null) {
                JSONObject device = deviceRecord.toJson();
                Log.i("SENSOR", "DEVICERECORD: " + device.toString());
                array.put(device);
            }

            getGeoObject().setSensor_json(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order is second record, sensor record, device record; since getDeviceRecordForType returns
     * the first match, the second record wins when two records share a device type.
     */
    public void setSensorRecordData(AbstractSensorRecord sensorRecord, AbstractSensorRecord secondRecord, AbstractSensorRecord deviceRecord) {
        try {
            JSONArray array = new JSONArray();
            if (secondRecord != null) {
                JSONObject sensor = secondRecord.toJson();
                Log.i("SENSOR", "SENSORRECORD: " + sensor.toString());
                array.put(sensor);
            }
            if (sensorRecord != null) {
                JSONObject sensor = sensorRecord.toJson();
                Log.i("SENSOR", "SENSORRECORD: " + sensor.toString());
                array.put(sensor);
            }
            if (deviceRecord != null) {
                JSONObject device = deviceRecord.toJson();
                Log.i("SENSOR", "DEVICERECORD: " + device.toString());
                array.put(device);
            }

            getGeoObject().setSensor_json(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty name with a category falls back to the important attribute values with the trailing
     * newline trimmed; otherwise the stored name is returned as it is, even when empty.
     */
    public String getName(GeoObjectCategory category) {

        if (TextUtils.isEmpty(getGeoObject().getName())) {
            if (category != null) {
                return getLabelTextByImportantFlags(category).trim();
            }
        }
        return getGeoObject().getName();
    }

    /**
     * An accuracy of exactly 0 counts as not recorded and gives an empty string; otherwise the
     * configured decimal precision is used.
     */
    public String getAccuracyString (UnitHelper.Unit currentUnit, Context context){
        String result = "";
        if (geoObject != null && geoObject.getAccuracy() != 0){
            result = new DecimalFormat(GeoDataHandler.getInstance().getDecimalPrecisionFormat(context)).
                    format(UnitHelper.ensureUnits(geoObject.getAccuracy(), currentUnit)) + " " + UnitHelper.lengthUnit(currentUnit);
        }

        return result;
    }

    /**
     * Formatted even when the height is 0; only a missing entity gives an empty string.
     */
    public String getAntennaHeightString(UnitHelper.Unit currentUnit){
        String result = "";
        if (geoObject == null){
            return result;
        }
        result = meterFormat.format(UnitHelper.ensureUnits(geoObject.getAntenna_height(), currentUnit)) + " " + UnitHelper.lengthUnit(currentUnit);
        return result;
    }

    public String getDepthString(UnitHelper.Unit currentUnit){
        String result = "";
        if (geoObject == null){
            return result;
        }

        result = meterFormat.format(UnitHelper.ensureUnits(geoObject.getDepth(), currentUnit)) + " " + UnitHelper.lengthUnit(currentUnit);
        return result;
    }

    public GeoObjectView getLinkedGeoObjectView() {
        return linkedGeoObjectView;
    }

    public void setLinkedGeoObjectView(GeoObjectView linkedGeoObjectView) {
        this.linkedGeoObjectView = linkedGeoObjectView;
    }

    /**
     * Changes the current coordinate object in place, so every list holding that object, such as a
     * multi line part or a ring in multiPoints, sees the new position; the count stays the same,
     * and JSON and bounds are rebuilt.
     */
    public void updateCurrentPoint(Coordinate loc) {

        if (getCurrentGeoPoint() != null) {
            getCurrentGeoPoint().X = loc.X;
            getCurrentGeoPoint().Y = loc.Y;
            getCurrentGeoPoint().Z = loc.Z;
            geoObject.setGeometry_json(MapHelper.toGeoJsonString(this));
            setObjectBoundaries();
        }
    }

    /**
     * With a hit line selected, the box covers only that line; otherwise the stored bounds of the
     * whole object are used.
     */
    public BoundingBox getHitBoundingBox() {
        SingleLine currentLine = getCurrentHitLine();
        if (currentLine != null) {
            return MapHelper.getBoundaryBoxFromCoordinates(currentLine.getPoints());
        } else {
            return getBoundingBox();
        }
    }

    public boolean isMovePointMode() {
        return isMovePointMode;
    }

    public void setMovePointMode(boolean movePointMode) {
        isMovePointMode = movePointMode;
    }

    /**
     * The point counts match getminimumPointSize: polygons need more than two, lines more than
     * one, and every other type passes.
     */
    public boolean isValidSize(){
        if ((getGeoObject().getType() == 1)){
            return getPoints().size() > 2;
        }else if ((getGeoObject().getType() == 4)){
            return getPoints().size() > 1;
        }
        return true;
    }

    public boolean hasIntersections(){
        // only polygons are checked for self intersections
        if ((getGeoObject().getType() == 1)){
            // The array is one longer than the point list because the ring is closed by repeating
            // the first point at the end, as a JTS linear ring needs.
            com.vividsolutions.jts.geom.Coordinate[] coords = new com.vividsolutions.jts.geom.Coordinate[getPoints().size()+1];
            for (int index = 0; index < getPoints().size(); index++){
                coords[index] = getPoints().get(index).toJTSCoordinate();
            }
            coords[getPoints().size()] = getFirstPoint().toJTSCoordinate();
            GeometryFactory gf = new GeometryFactory();

            LinearRing shell = gf.createLinearRing(coords);
            Polygon polygon = gf.createPolygon(shell, null);
            // JTS validity also covers self-intersection, so an invalid polygon is reported as
            // intersecting; every non-polygon type gives false.
            return !polygon.isValid();
        }
        return false;
    }

    public int getminimumPointSize(){
        if ((getGeoObject().getType() == 1)){
            return 3;
        }else if ((getGeoObject().getType() == 4)){
            return 2;
        }
        return 1;
    }

    /**
     * True only when the "type" key is exactly "Point"; a missing key or a null object throws
     * inside and gives false.
     */
    public boolean isJsonPointType(JSONObject json){
        try{
            return json.getString("type").equals("Point");
        }catch (Exception e){
            return false;
        }
    }

    public void setReferencePointIndexForObjext(int indexInConstruction, ActCydania cydania) {
    }

    public int getConstructionPointRef() {
        return constructionPointRef;
    }

    public void setConstructionPointRef(int constructionPointRef) {
        this.constructionPointRef = constructionPointRef;
    }

    public UUID getConstructionRefObject() {
        return constructionRefObject;
    }

    public void setConstructionRefObject(UUID constructionRefObject) {
        this.constructionRefObject = constructionRefObject;
    }

    /**
     * Inner class bound to its enclosing view; it keeps a reference to the list it is given
     * without copying it.
     */
    public class SingleLine {
        private List<Coordinate> points;
        private boolean hit;

        public SingleLine() {
        }

        public List<Coordinate> getPoints() {
            return points;
        }

        public void setPoints(List<Coordinate> points) {
            this.points = points;
        }

        public boolean isHit() {
            return hit;
        }

        public void setHit(boolean hit) {
            this.hit = hit;
        }
    }
}
